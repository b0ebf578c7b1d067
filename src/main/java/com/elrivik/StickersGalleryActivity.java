/*
 * Single-pick photo grid with ads that returns a chosen photo to the caller. onCreate builds the
 * views, sizes the banner, sets up the grid and asks for read permission, and permission results
 * are passed on to the grid. A tap on a photo shows an interstitial, and then goToEditorScreen
 * decodes a small bitmap to get the orientation, puts the content URI and orientation in the
 * result and finishes. The clicked flag is shared by the tap handler and the load-failure
 * callback.
 */
package com.elrivik;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ads.admanager.AdManager;
import com.ads.commonmanagers.AdImpressionData;
import com.ads.commonmanagers.listeners.IAdListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanbetec.PickConfig;
import com.lanbetec.adapter.ThumbPhotoAdapter;
import com.lanbetec.model.Photo;
import com.lanbetec.util.PermissionUtil;
import com.lanbetec.views.CustomPickPhotoView;

import java.util.ArrayList;

/**
 * Of the listener methods, only itemSingleClicked has a body.
 */
public class StickersGalleryActivity extends MasterActivity implements ThumbPhotoAdapter.IItemsListener, CustomPickPhotoView.IProgressSetter {
    private CustomPickPhotoView mGridGallery;
    boolean clicked = false;

    private void findViews() {
        mGridGallery = findViewById(R.id.gridGallery);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_gallery);
        // Must follow setContentView, because setupGallery and the permission path depend on
        // mGridGallery being found.
        findViews();
        handleBannerLoading();
        setupGallery();
        handleStoragePermission();
    }

    private void handleStoragePermission() {
        // API 33 and above ask for READ_MEDIA_IMAGES, earlier versions for READ_EXTERNAL_STORAGE,
        // with request code 102 in both cases.
        if (Build.VERSION.SDK_INT >= 33) {
            if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                PermissionUtil.showPermissionDialog(this, Manifest.permission.READ_MEDIA_IMAGES, 102);
            }
        } else {
            if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                PermissionUtil.showPermissionDialog(this, Manifest.permission.READ_EXTERNAL_STORAGE, 102);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mGridGallery != null) {
            // The grid gets the raw result, so it can react once access is granted or denied.
            mGridGallery.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    private void setupGallery() {
        if (mGridGallery != null) {
            mGridGallery.setProgressSetter(this);
            mGridGallery.setup(CustomPickPhotoView.TYPE.GALLERY_WITH_IMAGES, new ArrayList<Uri>(), 0, 4, PickConfig.MODE_SINGLE_PICK, Integer.MAX_VALUE, true, -1, -1, 0, 7, 2);
            mGridGallery.refreshNativeAds(true);
        }
    }

    @Override
    public void itemClick(Object chosenItem) {

    }

    @Override
    public void itemSelected(Object chosenItem) {

    }

    @Override
    public void itemDeselected(Object chosenItem) {

    }

    @Override
    public void itemSingleClicked(Object chosenItem) {
        // Set here and reset only when the photo fails to load, so further taps cannot start a
        // second ad or a second editor launch. Items that are not a Photo are ignored.
        if (!clicked && chosenItem instanceof Photo) {
            clicked = true;
            // When showAd returns false, the editor step starts at once; otherwise it starts from
            // onAdFailedToShow or onAdDismissed.
            if (!AdManager.INSTANCE.showAd(getString(R.string.editor_enter_interstitial_placement_id), this, new IAdListener() {
                @Override
                public void onAdShowed(String placement) {

                }

                @Override
                public void onAdNotShowed(String placement) {

                }

                @Override
                public void onAdClicked(String placement) {

                }

                @Override
                public void onAdImpression(String placement, AdImpressionData adImpressionData) {

                }

                @Override
                public void onAdFailedToShow(String placement) {
                    goToEditorScreen((Photo) chosenItem);
                }

                @Override
                public void onAdDismissed(String placement) {
                    goToEditorScreen((Photo) chosenItem);
                }
            })) {
                goToEditorScreen((Photo) chosenItem);
            }
        }
    }

    private void goToEditorScreen(Photo chosenPhoto) {
        // The URI is built from the media id in the external images collection, so id 42 ends in
        // /images/media/42.
        Uri selectedPhotoUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, chosenPhoto.getId());
        // The application context is used, and a 10-pixel target keeps the decode small, since
        // only height against width is used from the bitmap.
        Glide.with(getApplicationContext()).asBitmap().load(selectedPhotoUri).override(10).into(new CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {

            }

            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                // The photo can't be read: another one may be chosen.
                clicked = false;
            }

            @Override
            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                Intent intent = new Intent();
                // 1 = portrait, 0 = landscape
                int selectedPhotoLayoutOrientation;
                // Square images count as portrait: 10x10 gives 1, while 10 wide by 7 tall gives 0.
                if (resource.getHeight() >= resource.getWidth()) {
                    selectedPhotoLayoutOrientation = 1;
                } else {
                    selectedPhotoLayoutOrientation = 0;
                }
                intent.setData(selectedPhotoUri);
                // The caller reads the photo URI from the result data and the orientation from the
                // "layoutOrientation" extra.
                intent.putExtra("layoutOrientation", selectedPhotoLayoutOrientation);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void itemMaxReached(Object chosenItem) {

    }

    @Override
    public void itemNumOverflow(Object chosenItem) {

    }

    @Override
    public void allSelected() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The grid is stopped only when the activity is finishing, so moving to the background
        // leaves it running.
        if (mGridGallery != null && isFinishing()) {
            mGridGallery.stop();
        }
    }

    @Override
    public void startProgressBar() {

    }

    @Override
    public void stopProgressBar() {

    }

    @Override
    public void allSelectedFromGallery() {

    }

    @Override
    public void allSelectedFromResources() {

    }

    @Override
    public void dataReady() {

    }
}
