/*
 * Checks StickersGalleryActivity under Robolectric, using a fake MediaStore provider and the
 * helpers and permission constant shared from HomeActivityTest. The first test opens the gallery
 * the way the home screen starts it and checks the grid's photo and native-ad rows. It then taps
 * photos and hands the gallery's result back to home to confirm the editor starts. The second test
 * starts the gallery without the photo permission and checks that the grid stays empty until the
 * grant arrives.
 */
package com.elrivik;

import static com.elrivik.HomeActivityTest.PHOTOS;
import static com.elrivik.HomeActivityTest.idle;
import static com.elrivik.HomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;

import com.ads.admanager.AdManager;
import com.ads.admanager.AdManagerAdapter;
import com.lanbetec.views.CustomPickPhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    /** MediaStore's images: ids 1 to 12, each a landscape picture. */
    public static class Images extends ContentProvider {
        /**
         * Registers a fresh 40x20 PNG for each content URI with ids 1 to 12, so opening any listed
         * photo yields a landscape picture.
         */
        @Override
        public boolean onCreate() {
            for (long id = 1; id <= 12; id++) {
                shadowOf(getContext().getContentResolver()).registerInputStreamSupplier(
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), HomeActivityTest::png);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the _ID column is filled, in ascending order from 1 to 12; the taps below rely
            // on position 0 being id 1 and position 1 being id 2.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID});
            for (long id = 1; id <= 12; id++) cursor.addRow(new Object[]{id});
            // Only the external images URI gets rows; any other URI queried under this authority
            // gets null.
            return uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? cursor : null;
        }

        // MediaStore is only read here
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Photos load off the main thread, so this waits until the adapter holds at least one row
     * before handing the grid back.
     */
    static CustomPickPhotoView loadedGrid(Activity gallery) throws InterruptedException {
        CustomPickPhotoView grid = gallery.findViewById(R.id.gridGallery);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        return grid;
    }

    @Test
    public void galleryListsImagesAndTapReturnsPhotoForEditor() throws Exception {
        StickersHomeActivity home = HomeActivityTest.startHome();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        // The permission is held before the click, so the home button starts the gallery at once
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        idle(300);
        home.findViewById(R.id.button_gallery).performClick();
        // The intent is kept both to build the gallery and to hand its result back to home later,
        // and clearing the queue leaves only the editor intent checked at the end.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).clearNextStartedActivities();
        StickersGalleryActivity gallery = Robolectric.buildActivity(StickersGalleryActivity.class, open.intent).setup().get();

        CustomPickPhotoView grid = loadedGrid(gallery);
        assertEquals(4, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // 12 photos and a native row before the 3rd and the 10th photo
        List<Object> rows = ((AdManagerAdapter) grid.getAdapter()).getDataSet();
        // 12 photos plus 2 native rows make 14: photos fill positions 0 and 1, a native row takes
        // 2, photos 3 to 9 fill positions 3 to 9, and the second native row takes 10.
        assertEquals(14, rows.size());
        assertSame(AdManagerAdapter.AdManagerAdapterItem.NativeAdItem.INSTANCE, rows.get(2));
        assertSame(AdManagerAdapter.AdManagerAdapterItem.NativeAdItem.INSTANCE, rows.get(10));
        // Waits until the native row at position 2 is bound and its container holds exactly one ad
        // view.
        waitFor(() -> grid.findViewHolderForAdapterPosition(2) != null
                && ((RelativeLayout) grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.nativeContainer)).getChildCount() == 1);

        // the editor-enter interstitial is due and shows on the tap
        String placement = gallery.getString(R.string.editor_enter_interstitial_placement_id);
        assertTrue(AdManager.INSTANCE.shouldShowAd(placement));
        // a photo whose file is gone returns nothing, and the next tap is taken
        shadowOf(gallery.getContentResolver()).registerInputStreamSupplier(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2), () -> null);
        // Position 1 is id 2, whose stream is now null, so this tap must leave the gallery open;
        // clicked must be false again before the second tap is made.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> !gallery.clicked);
        assertFalse(gallery.isFinishing());
        // Position 0 is id 1 with a readable picture, so this tap finishes the gallery, and the
        // interstitial shown on the way is no longer due.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(gallery::isFinishing);
        assertFalse(AdManager.INSTANCE.shouldShowAd(placement));
        Intent result = shadowOf(gallery).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), result.getData());
        // The 40x20 pictures are wider than tall, and the gallery reports 0 for them.
        assertEquals(0, result.getIntExtra("layoutOrientation", -1));

        // Replaying the result under the same intent makes home start the editor with the URI as a
        // string; the missing actionId tells this path from the camera path in HomeActivityTest.
        shadowOf(home).receiveResult(open.intent, Activity.RESULT_OK, result);
        Intent editor = shadowOf(home).getNextStartedActivity();
        assertEquals(StickersEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(result.getData().toString(), editor.getStringExtra("uriToFile"));
        assertEquals(0, editor.getIntExtra("layoutOrientation", -1));
        assertFalse(editor.hasExtra("actionId"));
    }

    @Test
    public void galleryAsksForPermissionAndLoadsOnGrant() throws Exception {
        AdManager.INSTANCE.resetAll();
        Robolectric.setupContentProvider(Images.class, MediaStore.AUTHORITY);
        // Built without an intent and without the permission, so setup itself requests it with
        // code 102.
        StickersGalleryActivity gallery = Robolectric.buildActivity(StickersGalleryActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(102, request.requestCode);
        // After 100 ms the grid still has no rows, because the permission is not held.
        idle(100);
        assertEquals(0, ((CustomPickPhotoView) gallery.findViewById(R.id.gridGallery)).getAdapter().getItemCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTOS);
        // The grant is made on the application first and the callback is then called directly, as
        // the system would answer; the full 14 rows then load.
        gallery.onRequestPermissionsResult(102, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(14, loadedGrid(gallery).getAdapter().getItemCount());
    }
}
