/*
 * Drives the launcher activity, StickersHomeActivity, under Robolectric through its loading screen
 * and ads, in-app update prompt, links, photo permission flow, camera capture and more-apps
 * dialog. Its static helpers are shared with GalleryActivityTest. startHome gives each test a
 * fresh app start. idle advances the paused main looper by a fixed time, waitFor polls until
 * background work posts back, and png supplies a small landscape picture for registered content
 * URIs. Tests read what the activity started from its shadow's queue of intents and clear that
 * queue before checking the next one.
 */
package com.elrivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import com.ads.admanager.AdManager;
import com.elrivik.myComponents.CustomDialogMoreApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Shared with GalleryActivityTest; tests grant it on the application shadow and echo it in
     * permission results.
     */
    static final String PHOTOS = Manifest.permission.READ_MEDIA_IMAGES;

    /** Starts the manifest's launcher activity as the app starts: with a fresh AdManager. */
    @SuppressWarnings("unchecked")
    static StickersHomeActivity startHome() throws Exception {
        // AdManager.INSTANCE keeps its loaded and shown ads between tests, which would change what
        // shouldShowAd reports in the next test.
        AdManager.INSTANCE.resetAll();
        // FileProvider keeps its roots in a static cache, which would hold an earlier test's files dir
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it; if the field has another name,
        // getDeclaredField fails with NoSuchFieldException before any activity starts.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Runs the androidx startup initializers declared under this authority, as an app start
        // would, before any activity is built.
        Robolectric.setupContentProvider(InitializationProvider.class, BuildConfig.APPLICATION_ID + ".androidx-startup");
        // The launch intent comes from the manifest, so the test starts whatever activity is
        // declared as launcher, with the same intent a home screen would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Class<StickersHomeActivity> launcher = (Class<StickersHomeActivity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(launcher, launch).setup().get();
    }

    /**
     * Robolectric's main looper is paused, so time passes only here: tasks due within ms on its
     * clock run, which makes timed steps such as the loading screen repeatable.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds (Glide and the picker work off it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each round runs only the tasks due now without moving the clock, then sleeps 25 ms so
        // other threads can post; 400 rounds cap the wait near 10 s (400 x 25 ms), and the final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A landscape picture, 40x20. */
    static InputStream png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Width 40 over height 20 makes it landscape; a new stream is built on every call, so
            // each open of a registered URI reads from the start.
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void homeShowsLoadingScreenThenAppOpenNativeAdAndBanner() throws Exception {
        StickersHomeActivity home = startHome();
        View loading = home.findViewById(R.id.flLoadingScreenContainer);
        ProgressBar progress = loading.findViewById(R.id.progressBar);
        String enter = home.getString(R.string.editor_enter_interstitial_placement_id);
        // Visible straight after setup, before any looper time passes.
        assertEquals(View.VISIBLE, loading.getVisibility());

        // 300 ms in, the progress bar has moved but the loading screen is still up.
        idle(300);
        assertTrue(progress.getProgress() > 0);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // the banner holder takes the banner's height (the stand-in's 50 dp)
        assertEquals((int) (50 * home.getResources().getDisplayMetrics().density),
                home.findViewById(R.id.rlBannerHolder).getLayoutParams().height);
        // the interstitials have loaded after the app-open ad
        assertTrue(AdManager.INSTANCE.shouldShowAd(enter));

        // the app-open ad has loaded, so the loading screen ends 1000 ms later, before splashDuration
        idle(1500);
        // 1800 ms after start, the bar is full and the loading screen is gone.
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, loading.getVisibility());
        // the app-open ad was shown: no interstitial is due within showTakeOverMinTime of it
        assertFalse(AdManager.INSTANCE.shouldShowAd(enter));
        // A further 600 ms lets the native ad put its single view into the holder.
        idle(600);
        RelativeLayout nativeHolder = home.findViewById(R.id.rlNativeAdHolder);
        assertEquals(1, nativeHolder.getChildCount());
        assertEquals(View.VISIBLE, nativeHolder.getVisibility());
    }

    /** No Play Store here: the app-update package's own FakeAppUpdateManager plays it. */
    @Test
    public void downloadedFlexibleUpdateOffersRestart() throws Exception {
        StickersHomeActivity home = startHome();
        // The installed version plus one counts as an available update; the field is swapped
        // before onResume so the resume check asks the fake manager.
        FakeAppUpdateManager store = new FakeAppUpdateManager(home);
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1);
        home.appUpdateManager = store;
        home.onResume();
        idle(100);
        // A visible confirmation dialog shows that onResume started an update flow; the next three
        // calls play the user accepting and the download running to completion.
        assertTrue(store.isConfirmationDialogVisible());
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.downloadCompletes();
        idle(100);
        // The snackbar's text is found through the material library's own id and must carry the
        // update message.
        TextView snack = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(home.getString(R.string.in_app_update_message), snack.getText().toString());
    }

    @Test
    public void privacyLinkOpensBrowser() throws Exception {
        StickersHomeActivity home = startHome();
        home.findViewById(R.id.privacyPolicyTextView).performClick();
        // A view intent whose data is the URL parsed from the same string resource.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(home.getString(R.string.privacyPolicyUrl)), browser.getData());
    }

    @Test
    public void galleryButtonAsksForPermissionThenOpensGallery() throws Exception {
        StickersHomeActivity home = startHome();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.button_gallery).performClick();
        // Without the permission the click only requests it, with code 102 and PHOTOS first.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        assertEquals(PHOTOS, request.requestedPermissions[0]);
        // the permission dialog's intent, and not the gallery
        assertNull(shadow.getNextStartedActivity().getComponent());
        // Nothing else was queued, so no gallery was started.
        assertNull(shadow.getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        // The permission is granted on the application before the callback, as the system would
        // have done.
        home.onRequestPermissionsResult(102, new String[]{PHOTOS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult gallery = shadow.getNextStartedActivityForResult();
        // The gallery is started for a result with request code 1, which GalleryActivityTest
        // answers through receiveResult.
        assertEquals(1, gallery.requestCode);
        assertEquals(StickersGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
        shadow.clearNextStartedActivities();

        // held already: the gallery opens at once
        home.findViewById(R.id.button_gallery).performClick();
        assertEquals(StickersGalleryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionAsksAgainOnRationaleElseGoesThroughSettings() throws Exception {
        StickersHomeActivity home = startHome();
        ShadowActivity shadow = shadowOf(home);
        // With rationale allowed, a denial shows the explanation dialog, whose positive button
        // asks again with 102; idle(0) runs work the click posted without moving the clock.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(PHOTOS, true);
        home.onRequestPermissionsResult(102, new String[]{PHOTOS}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_storage_gallery), shadowOf(rationale).getMessage().toString());
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(102, shadow.getLastRequestedPermission().requestCode);

        // With rationale off, the denial leads to this app's details screen in system settings,
        // started for a result with code 102 and a package: URI.
        shadowOf(home.getPackageManager()).setShouldShowRequestPermissionRationale(PHOTOS, false);
        home.onRequestPermissionsResult(102, new String[]{PHOTOS}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settingsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.permission_storage_gallery_settings), shadowOf(settingsDialog).getMessage().toString());
        settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(102, settings.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + home.getPackageName(), settings.intent.getDataString());
        // Clearing the queue leaves only what a return from settings starts; both returns pass
        // result code 0 and no data, so the outcome depends only on whether the permission is held
        // by then.
        shadow.clearNextStartedActivities();

        // back from settings without the permission: nothing; with it: the gallery
        shadow.receiveResult(settings.intent, 0, null);
        assertNull(shadow.getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        shadow.receiveResult(settings.intent, 0, null);
        assertEquals(StickersGalleryActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraResultOpensEditorWithActionId() throws Exception {
        StickersHomeActivity home = startHome();
        // The capture intent is started for result 12234, with EXTRA_OUTPUT pointing at a URI
        // under this package's .provider authority, where the camera app writes the picture.
        home.findViewById(R.id.button_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(12234, camera.requestCode);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(home.getPackageName() + ".provider", output.getAuthority());
        shadowOf(home).clearNextStartedActivities();

        // the camera app's landscape picture
        shadowOf(home.getContentResolver()).registerInputStreamSupplier(output, HomeActivityTest::png);
        // The registered png plays the picture the camera app wrote, and -1 is Activity.RESULT_OK;
        // the editor starts asynchronously, hence the wait.
        shadowOf(home).receiveResult(camera.intent, -1, null);
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(StickersEditorActivity.class.getName(), editor.getComponent().getClassName());
        // The actionId extra carries the camera request code, which the gallery path leaves out.
        assertEquals(12234, editor.getIntExtra("actionId", 0));
        assertEquals(0, editor.getIntExtra("layoutOrientation", -1));
        assertEquals(output.toString(), editor.getStringExtra("uriToFile"));

        // the process dies while the camera app is in front: the photo's address comes back with the state
        home.findViewById(R.id.button_camera).performClick();
        Uri second = shadowOf(home).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shadowOf(home).clearNextStartedActivities();
        Bundle state = new Bundle();
        // Saving state, resetting the ad singleton and building a new activity from that Bundle
        // replays a process restart; onActivityResult then gets no data Intent, so the URI can
        // only come from the saved state.
        home.onSaveInstanceState(state);
        AdManager.INSTANCE.resetAll();
        StickersHomeActivity restored = Robolectric.buildActivity(StickersHomeActivity.class).setup(state).get();
        shadowOf(restored.getContentResolver()).registerInputStreamSupplier(second, HomeActivityTest::png);
        restored.onActivityResult(12234, Activity.RESULT_OK, null);
        waitFor(() -> shadowOf(restored).peekNextStartedActivity() != null);
        assertEquals(second.toString(), shadowOf(restored).getNextStartedActivity().getStringExtra("uriToFile"));
    }

    @Test
    public void missingCameraAppShowsToast() throws Exception {
        StickersHomeActivity home = startHome();
        // checkActivities(true) makes startActivity fail when no activity resolves the intent, as
        // with no camera app installed; home answers with a toast instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        home.findViewById(R.id.button_camera).performClick();
        assertEquals(home.getString(R.string.camera_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAppsDialogOpensStoreOrCloses() throws Exception {
        StickersHomeActivity home = startHome();
        home.findViewById(R.id.button_more_apps).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomDialogMoreApps);
        // The store button both dismisses the dialog and opens the more-apps URL.
        dialog.findViewById(R.id.button_open_store).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(home.getString(R.string.more_apps_url), store.getDataString());

        home.findViewById(R.id.button_more_apps).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // The close button only dismisses the dialog and starts no intent.
        dialog.findViewById(R.id.button_close).performClick();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
