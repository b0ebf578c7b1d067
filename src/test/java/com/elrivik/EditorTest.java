/*
 * Robolectric tests of the sticker editor from opening a photo to saving and sharing, plus static
 * helpers that EditorRulesTest reuses. open sets up AdManager through a throwaway home activity
 * and writes a grey PNG into the cache directory. It then starts StickersEditorActivity on that
 * file's URI and waits until the editor's bmp is set. ShadowFaceDetector makes face detection
 * report one face at a fixed place, and face maps that place to view coordinates so taps can hit
 * the face sticker. The touch helpers build MotionEvents by hand, and the main looper is idled
 * after actions so posted work has run before the checks.
 */
package com.elrivik;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.FaceDetector;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.admanager.AdManager;
import com.ads.admanager.AdManagerAdapter;
import com.ads.admobadmanager.AdMobAdNetwork;
import com.elrivik.helpers.Constants;
import com.elrivik.helpers.SharedPreferencesHelper;
import com.elrivik.myComponents.StickerTextArea;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** The editor opened as home opens it, with the real AdManager and the AdMob stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = EditorTest.ShadowFaceDetector.class)
public class EditorTest {

    /** The platform detector's native code does not run here: one face at a quarter of the photo. */
    @Implements(FaceDetector.class)
    public static class ShadowFaceDetector {
        /**
         * The real detector is needed because Face is an inner class of FaceDetector, built
         * through an outer instance.
         */
        @RealObject FaceDetector detector;

        @Implementation
        protected int findFaces(Bitmap bitmap, FaceDetector.Face[] faces) {
            faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, detector));
            ReflectionHelpers.setField(faces[0], "mMidPointX", bitmap.getWidth() / 4f);
            ReflectionHelpers.setField(faces[0], "mMidPointY", bitmap.getHeight() / 4f);
            ReflectionHelpers.setField(faces[0], "mEyesDist", bitmap.getWidth() / 10f);
            return 1;
        }
    }

    static void idle() {
        // Runs what is due on the paused main looper now, without moving its clock.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Opens with ads enabled.
     */
    static ActivityController<StickersEditorActivity> open(int width, int height, int orientation) throws Exception {
        return open(width, height, orientation, true);
    }

    /** Sets the ads up as home does, writes the photo and opens the editor on it (landscape: 0). */
    static ActivityController<StickersEditorActivity> open(int width, int height, int orientation, boolean ads) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AdManager.INSTANCE.resetAll();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // Ads are enabled before the network is added and ads.json is read, and init gets no
        // listener.
        AdManager.INSTANCE.setAdsEnabled(home).addNetwork(AdMobAdNetwork.class).loadJsonFromFileName("ads.json", home)
                .init(home, null, true, true, true, true);
        // With ads false the same setup runs, then ads are disabled before the looper is idled.
        if (!ads) AdManager.INSTANCE.setAdsDisabled(home);
        idle();
        // Loads the app open and the other ads, with idle draining each step.
        AdManager.INSTANCE.initAllAdsWithAppOpen(home, null, null);
        idle();
        Constants.getInstance().listRaw("rage_", app);
        SharedPreferencesHelper.getInstance(app).setBooleanValue("ShowTutorialValue", true);

        // A flat grey PNG at full quality, whose width and height give the photo its shape: 200 by
        // 300 for portrait and 300 by 200 for landscape in these tests.
        File photo = new File(app.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, StickersEditorActivity.class).putExtra("uriToFile", Uri.fromFile(photo).toString())
                .putExtra("layoutOrientation", orientation).putExtra("actionId", 12234);
        ActivityController<StickersEditorActivity> controller = Robolectric.buildActivity(StickersEditorActivity.class, intent).setup();
        // In landscape the editor must first request landscape; then the qualifiers and
        // configurationChange give it a landscape configuration.
        if (orientation == 0) {
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
            RuntimeEnvironment.setQualifiers("+land");
            controller.configurationChange();
        }
        // a frame: the views get their sizes
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // bmp is set asynchronously, so the loop idles and sleeps up to 200 times at 25 ms, about
        // five seconds; a bmp still null then fails the checks that follow.
        for (int i = 0; i < 200 && controller.get().bmp == null; i++) {
            idle();
            Thread.sleep(25);
        }
        // A last idle delivers whatever the load posted.
        idle();
        return controller;
    }

    /** Lets the banner's 1500 ms pass: face detection runs. */
    static void detectFaces() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
    }

    /** A portrait editor whose face detection has run. */
    static StickersEditorActivity withFace() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        detectFaces();
        return a;
    }

    static Bitmap preview(Activity a) {
        // The preview's drawable must be a BitmapDrawable; the tests compare its bitmap to bmp by
        // identity.
        return ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imagePreview)).getDrawable()).getBitmap();
    }

    static StickerTextArea area(Activity a) {
        return a.findViewById(R.id.stickerTextArea);
    }

    /** Where the shadow's face is shown: a quarter of the photo, fitted and centred in the area. */
    static PointF face(StickersEditorActivity a) {
        View area = area(a);
        // fit scales the photo to fit inside the area, and the face sits a quarter of the way in
        // from the shown photo's top left corner, which reduces to these sums. An area of 300 by
        // 600 with a 200 by 300 bmp gives fit 1.5 and a shown photo of 300 by 450 placed 75 px
        // down, so the face is at (75, 187.5).
        float fit = Math.min((float) area.getWidth() / a.bmp.getWidth(), (float) area.getHeight() / a.bmp.getHeight());
        return new PointF((area.getWidth() - a.bmp.getWidth() * fit / 2) / 2, (area.getHeight() - a.bmp.getHeight() * fit / 2) / 2);
    }

    static void touch(View view, int action, float x, float y) {
        // A single pointer at (x, y), with down time, event time and meta state all 0.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    static MotionEvent fingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Two pointers with ids 0 and 1, precision 1 and every other field 0; for
        // ACTION_POINTER_DOWN the caller must shift the index of the finger going down into the
        // action.
        return MotionEvent.obtain(0, 0, action, 2, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
    }

    static void tap(View view, float x, float y) {
        // Down then up at one point, with no move events between them.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    static int shownResource(View view) {
        // The resource id that Robolectric recorded when the background drawable was created, so a
        // tutorial image can be matched by id.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static int centrePixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Opens the grid and chooses the sticker at adapter position. */
    static void choose(Activity a, int position) {
        // The grid is measured and laid out by hand at 320 by 480 so that view holders exist.
        // findViewHolderForAdapterPosition gives null for a position that was not laid out, so
        // position must fit in that size.
        a.findViewById(R.id.stickers).performClick();
        RecyclerView grid = a.findViewById(R.id.rvStickersGrid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 320, 480);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static AlertDialog dialog() {
        // Idles first, so a dialog posted by the last action is showing before the latest one is
        // taken.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(AlertDialog dialog, int button) {
        // Idles after the click, so the dialog's action has finished.
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void portraitPhotoIsShownAndFacesGetStickers() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        // The preview holds the same Bitmap object as bmp.
        assertSame(a.bmp, preview(a));
        assertEquals(R.drawable.tutorial, shownResource(a.findViewById(R.id.tutorial)));
        // The progress bar stays visible until face detection has run.
        assertEquals(View.VISIBLE, a.progressBar.getVisibility());

        // The shadow's one face gives one face sticker, which a tap on the face selects.
        detectFaces();
        assertEquals(View.GONE, a.progressBar.getVisibility());
        assertEquals(1, area(a).images.size());
        PointF face = face(a);
        tap(area(a), face.x, face.y);
        assertSame(area(a).images.get(0), area(a).getSelectedImage());
    }

    @Test
    public void facesGetStickersWhenTheBannerFailsBeforeThePhotoHasLoaded() throws Exception {
        // with ads off the banner fails on the first pass of the main looper, before Glide delivers
        StickersEditorActivity a = open(200, 300, 1, false).get();
        // detectFaces is not called here, yet the face sticker is already there and the progress
        // bar hidden.
        assertEquals(1, area(a).images.size());
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void landscapePhotoLoadsOnTheConfigurationChange() throws Exception {
        StickersEditorActivity a = open(300, 200, 0).get();
        assertEquals(R.drawable.tutorial_land, shownResource(a.findViewById(R.id.tutorial)));
        assertSame(a.bmp, preview(a));
        // The editor keeps the photo's landscape shape.
        assertTrue(a.bmp.getWidth() > a.bmp.getHeight());
        detectFaces();
        assertEquals(View.GONE, a.progressBar.getVisibility());
        PointF face = face(a);
        tap(area(a), face.x, face.y);
        assertNotNull(area(a).getSelectedImage());
        RecyclerView grid = a.findViewById(R.id.rvStickersGrid);
        // Landscape grid: four columns with the native row at 4, after the first full row, as in
        // portrait with 3 columns it sits at 3.
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(AdManagerAdapter.NATIVE_AD, grid.getAdapter().getItemViewType(4));
    }

    @Test
    public void chosenStickerReplacesTheSelectedFaceSticker() throws Exception {
        StickersEditorActivity a = withFace();
        // With no face sticker selected, choosing closes the grid and only shows a toast.
        choose(a, 4);
        assertEquals(View.GONE, a.findViewById(R.id.llStickersGridHolder).getVisibility());
        assertEquals(a.getString(R.string.face_sticker_not_selected_for_replace), ShadowToast.getTextOfLatestToast());

        PointF face = face(a);
        tap(area(a), face.x, face.y);
        // position 4 is the fourth sticker: the native row sits at 3
        choose(a, 4);
        // The face sticker is replaced rather than joined: there is still one image, now with the
        // chosen sticker's centre colour.
        assertEquals(1, area(a).images.size());
        assertEquals(0xFFFDD835, centrePixel(area(a).images.get(0).stickerBitmap));
    }

    @Test
    public void tapSelectsDragMovesDeleteRemoves() throws Exception {
        StickersEditorActivity a = withFace();
        StickerTextArea area = area(a);
        PointF face = face(a);
        // A tap 60 px right of the face misses the face sticker.
        tap(area, face.x + 60, face.y);
        assertNull(area.getSelectedImage());

        // Dragging from the face moves the sticker 60 px right; afterwards the old spot misses and
        // the new one hits.
        touch(area, MotionEvent.ACTION_DOWN, face.x, face.y);
        touch(area, MotionEvent.ACTION_MOVE, face.x + 60, face.y);
        touch(area, MotionEvent.ACTION_UP, face.x + 60, face.y);
        tap(area, face.x, face.y);
        assertNull(area.getSelectedImage());
        tap(area, face.x + 60, face.y);
        assertNotNull(area.getSelectedImage());

        // two fingers 20 px apart across become 40 px apart upright: twice the size, turned 90 degrees
        float[] before = {1, 0};
        // Mapping (1, 0) through the sticker's matrix gives its x axis, whose length is the scale
        // and whose direction is the rotation.
        area.getSelectedImage().mMatrix.mapVectors(before);
        // Pointer index 1 shifted into the action marks the second finger going down; the two
        // fingers sit 10 px either side of the sticker centre at face.x + 60.
        area.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), face.x + 50, face.y, face.x + 70, face.y));
        area.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, face.x + 60, face.y - 20, face.x + 60, face.y + 20));
        // The tap lifts the fingers; the sticker stays selected for the matrix read that follows.
        tap(area, face.x + 60, face.y);
        float[] after = {1, 0};
        area.getSelectedImage().mMatrix.mapVectors(after);
        // After the turn the x axis points along y, with twice its earlier length.
        assertEquals(0, after[0], 0.01);
        assertEquals(2 * before[0], after[1], 0.01);

        ImageView delete = a.findViewById(R.id.btnDeleteSticker);
        // Delete removes the selected sticker and starts the button's animation; a second press
        // with nothing selected opens the explaining dialog.
        delete.performClick();
        assertTrue(area.images.isEmpty());
        assertTrue(((AnimationDrawable) delete.getDrawable()).isRunning());
        delete.performClick();
        assertEquals(a.getString(R.string.sticker_not_selected), shadowOf(dialog()).getMessage());
    }

    @Test
    public void textStickerIsAddedAndSelected() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        a.findViewById(R.id.btnAdditionalStickerOptions).performClick();
        AlertDialog text = dialog();
        ((EditText) text.findViewById(R.id.etText)).setText("Hello");
        ((RadioGroup) text.findViewById(R.id.rbWhite).getParent()).getChildAt(1).performClick();
        press(text, AlertDialog.BUTTON_POSITIVE);
        StickerTextArea.Img img = area(a).getSelectedImage();
        assertTrue(img.isTextSticker());
        boolean black = false;
        // Scans the middle row for any pure black pixel.
        for (int x = 0; x < img.stickerBitmap.getWidth(); x++) {
            black |= img.stickerBitmap.getPixel(x, img.stickerBitmap.getHeight() / 2) == Color.BLACK;
        }
        assertTrue(black);
    }

    @Test
    public void saveWritesThePictureToTheAlbum() throws Exception {
        StickersEditorActivity a = withFace();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The shadow resolver's first insert is expected at id 1, so the saved PNG is written into
        // png.
        shadowOf(a.getContentResolver()).registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), png);
        a.findViewById(R.id.btnSaveToAlbum).performClick();
        // Saving ends asynchronously, so the loop waits up to about five seconds for the toast.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            idle();
            Thread.sleep(25);
        }
        assertEquals(a.getString(R.string.messageSaved), ShadowToast.getTextOfLatestToast());
        // The picture goes under Pictures and the app name, read back from the first insert's
        // RELATIVE_PATH.
        assertEquals("Pictures/" + a.getString(R.string.app_name),
                shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        Bitmap saved = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
        View container = a.findViewById(R.id.centerContainer);
        // The saved picture is as wide as centerContainer.
        assertEquals(container.getWidth(), saved.getWidth());
        assertEquals(View.GONE, a.progressBar.getVisibility());
    }

    @Test
    public void shareSendsToTheAppOrReportsItMissing() throws Exception {
        ActivityController<StickersEditorActivity> controller = open(200, 300, 1);
        StickersEditorActivity a = controller.get();
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        // Installing the package lets the first share button find its target app.
        shadowOf(a.getPackageManager()).installPackage(twitter);
        a.findViewById(R.id.twitter).performClick();
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.twitter.android", sent.getPackage());
        // The image goes out as a content URI under the app's provider authority: the package name
        // plus .provider.
        assertEquals(a.getPackageName() + ".provider", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(a.getString(R.string.message)));
        // The editor is paused and resumed, as after leaving for the share, before the second
        // button is pressed.
        controller.pause().resume();
        idle();

        // This button's target package is not installed, so only a toast naming that package
        // appears.
        a.findViewById(R.id.facebook).performClick();
        idle();
        assertEquals(a.getString(R.string.app_not_installed, "com.facebook.katana"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheGridThenAsksToExit() throws Exception {
        StickersEditorActivity a = open(200, 300, 1).get();
        a.findViewById(R.id.stickers).performClick();
        // The first back closes the open grid and keeps the activity; the second opens the exit
        // dialog, whose positive button finishes the activity.
        a.onBackPressed();
        assertEquals(View.GONE, a.findViewById(R.id.llStickersGridHolder).getVisibility());
        assertTrue(!a.isFinishing());
        a.onBackPressed();
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
