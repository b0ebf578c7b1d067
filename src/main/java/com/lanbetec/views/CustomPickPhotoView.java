/*
 * Shows the device's images in a RecyclerView grid that can hold full-width native ad rows. setup
 * builds the layout manager and ThumbPhotoAdapter over the shared data list. If the read
 * permission is already granted, it starts loadImages; otherwise the host must pass the permission
 * answer to onRequestPermissionsResult. loadImages queries MediaStore on a background thread into
 * a fresh list, then swaps it into data on the UI thread, so the adapter and span lookup only see
 * data change there. stop makes a running load drop its result, and refreshNativeAds redraws the
 * grid once ads are prepared.
 */
package com.lanbetec.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.admanager.AdManager;
import com.ads.admanager.AdManagerAdapter;
import com.ads.commonmanagers.AdImpressionData;
import com.ads.commonmanagers.listeners.INativeListener;
import com.lanbetec.adapter.ThumbPhotoAdapter;
import com.lanbetec.model.Photo;
import com.lanbetec.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid of the device's images (MediaStore.Images), newest first, with a native ad row every
 * nativeEvery photos from position nativeStart. The activity holding it is its
 * ThumbPhotoAdapter.IItemsListener.
 */
public class CustomPickPhotoView extends RecyclerView {

    public enum TYPE {
        GALLERY_WITH_IMAGES
    }

    public interface IProgressSetter {
        void startProgressBar();

        void stopProgressBar();

        void allSelectedFromGallery();

        void allSelectedFromResources();

        void dataReady();
    }

    /**
     * Shared by the adapter and the span lookup; it is changed only inside the block that
     * loadImages posts to the UI thread.
     */
    private final ArrayList<Object> data = new ArrayList<>();
    private ThumbPhotoAdapter adapter;
    private IProgressSetter progressSetter;
    private boolean nativeAds;
    private int nativeEvery;
    private int nativeStart;
    /**
     * Set by stop and read by the loading thread, so volatile makes the write visible to that
     * thread.
     */
    private volatile boolean stopped;

    public CustomPickPhotoView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressSetter(IProgressSetter progressSetter) {
        this.progressSetter = progressSetter;
    }

    /**
     * type, selectedUris and maxPick are taken as the gallery passes them: one type, and single pick,
     * which has no pre-selection or maximum.
     *
     * @param spacing   padding of each cell, in pixels
     * @param nativeAds whether native ad rows go between the photos
     */
    public void setup(TYPE type, ArrayList<Uri> selectedUris, int spacing, int columns, int pickMode, int maxPick,
                      boolean nativeAds, int nativeViewId, int nativeContainerId, long nativeLoadingDuration,
                      int nativeEvery, int nativeStart) {
        this.nativeAds = nativeAds;
        this.nativeEvery = nativeEvery;
        this.nativeStart = nativeStart;
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columns);
        // a native ad row fills the whole width
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Anything that is not a Photo is an ad row: with columns 3 a photo takes 1 span
                // and an ad row takes 3.
                return data.get(position) instanceof Photo ? 1 : columns;
            }
        });
        setLayoutManager(layoutManager);
        // The context must implement ThumbPhotoAdapter.IItemsListener, or this cast throws; the
        // adapter gets this same data list, so later changes to data reach it after a notify.
        adapter = new ThumbPhotoAdapter(data, columns, spacing, pickMode, (ThumbPhotoAdapter.IItemsListener) getContext(),
                nativeViewId, nativeContainerId, nativeLoadingDuration);
        setAdapter(adapter);
        // API 33 and above read images under READ_MEDIA_IMAGES, older releases under
        // READ_EXTERNAL_STORAGE; without the grant nothing loads until onRequestPermissionsResult
        // receives a granted result.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (PermissionUtil.checkPermission(getContext(), permission)) {
            loadImages();
        }
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, whatever requestCode or permissions hold; an empty
        // grantResults loads nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        }
    }

    /**
     * Prepares native ads through AdManager for the ad rows, then redraws the grid.
     */
    public void refreshNativeAds(boolean prepare) {
        // Without prepare only the grid is redrawn; setup must have run first, since adapter is
        // set there.
        if (!prepare) {
            adapter.notifyDataSetChanged();
            return;
        }
        // 5: AdManager's default number of ads to prepare
        AdManager.INSTANCE.prepareNativeAds((Activity) getContext(), "native", 5, new INativeListener() {
            @Override
            public void onNativeReady(int numberOfAds, @NonNull List<?> nativeAds) {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNativeNotReady() {
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onNativeImpression(@NonNull String placementId, @NonNull AdImpressionData adImpressionData) {

            }
        });
    }

    /**
     * Ends a load still running; its result is dropped.
     */
    public void stop() {
        stopped = true;
    }

    private void loadImages() {
        // Progress starts here on the calling thread, before the background query, and ends in the
        // posted block below.
        if (progressSetter != null) progressSetter.startProgressBar();
        new Thread(() -> {
            ArrayList<Object> rows = new ArrayList<>();
            // Only _ID is requested, so column 0 is the id; rows belongs to this thread until it
            // is posted. A null cursor leaves rows empty, and try-with-resources skips closing a
            // null resource.
            try (Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
                // photos counts photos only, not ad rows, and the loop also ends as soon as stop
                // is called.
                for (int photos = 0; cursor != null && cursor.moveToNext() && !stopped; photos++) {
                    // An ad row goes before each photo whose index past nativeStart is a multiple
                    // of nativeEvery: with nativeStart 2 and nativeEvery 3 the rows are P0 P1 ad
                    // P2 P3 P4 ad P5. nativeEvery must be above zero when nativeAds is on, because
                    // it is the divisor.
                    if (nativeAds && photos >= nativeStart && (photos - nativeStart) % nativeEvery == 0) {
                        rows.add(AdManagerAdapter.AdManagerAdapterItem.NativeAdItem.INSTANCE);
                    }
                    rows.add(new Photo(cursor.getLong(0)));
                }
            }
            // post hands the block to the UI thread, the only thread that changes data; stopped is
            // read again there, so a stop during the query still drops the rows.
            post(() -> {
                if (stopped) return;
                data.clear();
                data.addAll(rows);
                // The whole list changed, so the whole grid is redrawn before the listener hears
                // dataReady.
                adapter.notifyDataSetChanged();
                if (progressSetter != null) {
                    progressSetter.stopProgressBar();
                    progressSetter.dataReady();
                }
            });
        }).start();
    }
}
