/*
 * Lets the user place picture and text stickers on a photo, then share or save the combined image.
 * The photo URI comes from the launching intent and is decoded with Glide. Once the bitmap
 * arrives, the views are bound, the sticker grid adapter is built with native ad slots mixed in,
 * and the sticker area is sized to the center container. The first banner callback starts face
 * detection in the sticker area; if the photo is not loaded yet, a flag makes setupStickerArea
 * start it later. Share and save both capture centerContainer through getBitmapForShare and then
 * try an interstitial, showing the result toast when the ad closes, fails, or cannot be shown. The
 * flip, text and bring-to-front buttons are grown and shrunk by scale animations, tracked by
 * animationInProgress and optionsVisible.
 */
package com.elrivik;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ads.admanager.AdManager;
import com.ads.admanager.AdManagerAdapter;
import com.ads.commonmanagers.AdImpressionData;
import com.ads.commonmanagers.listeners.IAdListener;
import com.ads.commonmanagers.listeners.IBannerListener;
import com.ads.commonmanagers.listeners.INativeListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elrivik.helpers.Constants;
import com.elrivik.helpers.SavePictureHelper;
import com.elrivik.helpers.SharedPreferencesHelper;
import com.elrivik.helpers.share.ShareManager;
import com.elrivik.myComponents.CustomDialogOk;
import com.elrivik.myComponents.CustomDialogText;
import com.elrivik.myComponents.ExitEditorScreenDialog;
import com.elrivik.myComponents.StickerTextArea;
import com.elrivik.recylerAdapters.MyStickersAdapter;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The activity where we place our stickers on image.
 */

public class StickersEditorActivity extends MasterActivity implements View.OnClickListener, ShareManager.IShareTaskStatus, MyStickersAdapter.StickerAdapterInterface, ExitEditorScreenDialog.OnExitDialogInterface, CustomDialogText.GetTextEvent, StickerTextArea.OnSelectInterface {

    /**
     * bmp is the decoded photo: it stays null until a Glide load finishes, and findViews,
     * setupStickersAdapter, setupStickerArea and the banner callbacks all branch on that. bitmap
     * is the composed snapshot that SaveTask captures in onPreExecute and writes in
     * doInBackground.
     */
    Bitmap bitmap, bmp;
    private ImageView imgPreview;

    /**
     * Its current width and height size the sticker area, and its drawing is what gets captured
     * for sharing and saving.
     */
    private RelativeLayout centerContainer;

    /**
     * Holds the placed stickers in its images list, tracks which one is selected, and runs face
     * detection on the bitmap it is given.
     */
    private StickerTextArea stickerTextArea;

    /**
     * These three option buttons start at scale 0 and invisible. onClick ignores any view whose
     * scaleX is not positive, so they react only after fadeIn has grown them.
     */
    private ImageView btnFlipSticker;
    private ImageView btnAddTextualSticker;
    private ImageView btnBringToFront;
    private ImageView btnDeleteSticker;

    /**
     * The animator for sticker flip button menu.
     */
    ObjectAnimator flipAnimatorX, flipAnimatorY;

    /**
     * The animator for text sticker button in menu
     */
    ObjectAnimator textAnimatorX, textAnimatorY;

    /**
     * The animator for bring to front menu button
     */
    ObjectAnimator toFrontAnimatorX, toFrontAnimatorY;

    private RecyclerView rvStickersGrid;
    private LinearLayout llStickersGridHolder;
    private ImageView imgTutorial;
    /**
     * Made visible before the delayed face detection in bannerLoaded, and while SaveTask runs.
     */
    public RelativeLayout progressBar;
    public RelativeLayout rlBannerHolder;

    /**
     * The delete button's drawable cast to an AnimationDrawable; it is stopped and started again
     * on each delete so the frames replay from the start.
     */
    AnimationDrawable deleteAnimation;

    /**
     * Parsed from the "uriToFile" extra in onCreate, and loaded again on each configuration
     * change.
     */
    Uri selectedImageUri;

    int bannerHeight;

    /**
     * Replaced on every setupStickersAdapter call. The span lookup reads its span count, so ad
     * rows always fill the full width of the current grid.
     */
    GridLayoutManager gridLayoutManager;

    /**
     * Set once the exit dialog is confirmed. While it is true, onConfigurationChanged stops
     * reloading the photo and rebuilding the screen.
     */
    boolean isShowingInterstitialAfterExitButtonClicked = false;
    /**
     * Shared by both banner callbacks, so only the first of bannerLoaded or bannerError starts
     * face detection.
     */
    boolean faceDetectionAlreadyCalled = false;
    /** Face detection came due before the photo had loaded: setupStickerArea runs it on the photo. */
    boolean faceDetectionWaitsForPhoto = false;

    /**
     * mData is the adapter's list: the stickers with native ad markers inserted at the indices in
     * nativePositions. The span lookup reads nativePositions, and its size is the number of native
     * ads requested.
     */
    private ArrayList<Object> mData = new ArrayList<>();
    private ArrayList<Integer> nativePositions = new ArrayList<>();
    MyStickersAdapter adapter;
    /**
     * Moves the first ad slot and widens the spacing between ads by one. It is 1 only when a photo
     * is loaded and layoutOrientation is 0.
     */
    int gridOffset = 0;

    /**
     * Blocks a second share tap until onShareTaskFinished clears it.
     */
    private boolean clickedOnShare = false;

    /**
     * Called back by the sticker area. A negative index means the tap hit no sticker, and then an
     * open option menu is animated closed.
     */
    @Override
    public void onSelectImage(int index) {
        if(index < 0 && optionsVisible){ //click outside of any sticker - index is -1. hide the menu
            fadeOut();
            optionsVisible = false;
        }
    }

    /**
     * Binds the views and attaches this activity as click listener. Each button is null-checked,
     * so a layout without it is tolerated. This runs once before the photo loads and again after
     * each load, so listeners are reattached and the tutorial check runs again.
     */
    private void findViews() {

        rlBannerHolder = findViewById(R.id.rlBannerHolder);

        centerContainer = findViewById(R.id.centerContainer);

        imgPreview = findViewById(R.id.imagePreview);

        stickerTextArea = findViewById(R.id.stickerTextArea);
        // Gives the sticker area a reference back to this activity, through which onSelectImage is
        // reached.
        if (stickerTextArea != null) {
            stickerTextArea.context = this;
            stickerTextArea.setEditorActivityInstance(this);
        }

        ImageView btnFacebook = findViewById(R.id.facebook);
        ImageView btnTwitter = findViewById(R.id.twitter);
        ImageView btnInsta = findViewById(R.id.insta);
        ImageView btnShowStickers = findViewById(R.id.stickers);
        btnFlipSticker = findViewById(R.id.btnFlipSticker);
        btnAddTextualSticker = findViewById(R.id.btnAddTextualSticker);
        btnBringToFront = findViewById(R.id.btnBringToFront);
        ImageView btnAdditionalStickerOptions = findViewById(R.id.btnAdditionalStickerOptions);
        btnDeleteSticker = findViewById(R.id.btnDeleteSticker);
        ImageView btnSaveToAlbum = findViewById(R.id.btnSaveToAlbum);

        rvStickersGrid = findViewById(R.id.rvStickersGrid);
        llStickersGridHolder = findViewById(R.id.llStickersGridHolder); //holder for stickers grid
        imgTutorial = findViewById(R.id.tutorial); // first time tutorial screen

        progressBar = findViewById(R.id.progressBar);

        if (btnFacebook != null) {
            btnFacebook.setOnClickListener(this);
        }
        if (btnTwitter != null) {
            btnTwitter.setOnClickListener(this);
        }
        if (btnInsta != null) {
            btnInsta.setOnClickListener(this);
        }
        if (btnShowStickers != null) {
            btnShowStickers.setOnClickListener(this);
        }
        if (btnFlipSticker != null) {
            btnFlipSticker.setOnClickListener(this);
            btnFlipSticker.setScaleX(0);
            btnFlipSticker.setScaleY(0);
            btnFlipSticker.setVisibility(View.INVISIBLE);
        }
        if (btnAddTextualSticker != null) {
            btnAddTextualSticker.setOnClickListener(this);
            btnAddTextualSticker.setScaleX(0);
            btnAddTextualSticker.setScaleY(0);
            btnAddTextualSticker.setVisibility(View.INVISIBLE);
        }
        if (btnBringToFront != null) {
            btnBringToFront.setOnClickListener(this);
            btnBringToFront.setScaleX(0);
            btnBringToFront.setScaleY(0);
            btnBringToFront.setVisibility(View.INVISIBLE);
        }
        if (btnAdditionalStickerOptions != null) {
            btnAdditionalStickerOptions.setOnClickListener(this);
            // Outside template mode the extra-options button gets the text icon, and onClick opens
            // the text dialog at once instead of toggling the menu.
            if (!getResources().getBoolean(R.bool.usedAsTemplate)) {
                btnAdditionalStickerOptions.setImageResource(R.drawable.btn_text);
            }
        }
        if (btnDeleteSticker != null) {
            btnDeleteSticker.setOnClickListener(this);
        }
        if (btnSaveToAlbum != null) {
            btnSaveToAlbum.setOnClickListener(this);
        }

        // The "ShowTutorialValue" flag defaults to true. It is cleared only when bmp exists, so
        // the first call, made before the photo loads, does not use it up. For a 1200×800 photo
        // the landscape tutorial is chosen; for 800×1200 the portrait one. A tap hides the
        // overlay.
        if (SharedPreferencesHelper.getInstance(getApplicationContext()).getBooleanValue("ShowTutorialValue", true)) {
            if(bmp != null) {

                if (bmp.getWidth() > bmp.getHeight()) {
                    imgTutorial.setBackgroundResource(R.drawable.tutorial_land);
                } else {
                    imgTutorial.setBackgroundResource(R.drawable.tutorial);
                }

                SharedPreferencesHelper.getInstance(getApplicationContext()).setBooleanValue("ShowTutorialValue", false);
            }

            imgTutorial.setOnClickListener(view -> view.setVisibility(View.GONE));
        }
    }

    /**
     * Replaced in onCreate by the "layoutOrientation" extra, which picks both the layout file and
     * the grid's column count.
     */
    int layoutOrientation = Configuration.ORIENTATION_PORTRAIT;

    /**
     * getExtras() must be non-null here. The portrait branch loads the photo itself; the landscape
     * branch only sets its layout and locks the orientation, and starts no photo load in this
     * method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String uriToBitmap = extras.getString("uriToFile");
        extras.getInt("actionId", 0);
        selectedImageUri = Uri.parse(uriToBitmap);

        //determine orientation of image and set the corresponding layout
        layoutOrientation = extras.getInt("layoutOrientation", Configuration.ORIENTATION_PORTRAIT);

        if(layoutOrientation == Configuration.ORIENTATION_PORTRAIT) {

            setContentView(R.layout.activity_sticker_editor);

            // Must follow setContentView, because findViews inside it needs the inflated layout.
            handleBannerRegardingOrientation();

            //we cannot know the size of view so we have to use width of screen to scale bitmap
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(selectedImageUri)
                    .apply(new RequestOptions().override(Resources.getSystem().getDisplayMetrics().widthPixels))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            // bmp is assigned first because the three calls after it all read it.
                            // findViews uses it for the tutorial, the adapter uses it for the
                            // column count, and the sticker area shows it and runs any deferred
                            // face detection.
                            bmp = resource;
                            findViews();
                            setupStickersAdapter();
                            setupStickerArea();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
        else {
            // onConfigurationChanged is the only method in this class that loads the photo sized
            // to the screen height.
            setContentView(R.layout.activity_sticker_editor_landscape);

            handleBannerRegardingOrientation();

            //in case of landscape orientation force landscape mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Binds the views and starts banner loading. It then registers a banner listener on the shared
     * AdManager, and that listener's first callback starts face detection on the sticker area.
     */
    private void handleBannerRegardingOrientation() {
        // The banner can answer before the photo is loaded, and its listener uses the views.
        findViews();
        //load banner
        handleBannerLoading();

        AdManager.INSTANCE.setBannerListener(new IBannerListener() {
            @Override
            public void bannerLoaded(String s) {

                // The flag is set at once, not inside the delayed block, so a second banner
                // callback during the 1500 ms wait does nothing. When the delay runs, the area is
                // sized from the container. Detection then starts if bmp exists; if not, it is
                // marked to wait for the photo.
                if(!faceDetectionAlreadyCalled){
                    progressBar.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(() -> {
                        stickerTextArea.setWidth(centerContainer.getWidth());
                        stickerTextArea.setHeight(centerContainer.getHeight());
                        if (bmp == null) faceDetectionWaitsForPhoto = true;
                        else stickerTextArea.setBitmapForFaceDetection(bmp);
                    }, 1500);

                    faceDetectionAlreadyCalled = true;
                }
            }

            // Follows the same steps as bannerLoaded but runs them at once, without the progress
            // bar or the delay.
            @Override
            public void bannerError(String s) {
                //banner loading failed so start face detection
                if(!faceDetectionAlreadyCalled) {
                    stickerTextArea.setWidth(centerContainer.getWidth());
                    stickerTextArea.setHeight(centerContainer.getHeight());
                    if (bmp == null) faceDetectionWaitsForPhoto = true;
                    else stickerTextArea.setBitmapForFaceDetection(bmp);
                    faceDetectionAlreadyCalled = true;
                }
            }

            @Override
            public void bannerImpression(String s, AdImpressionData adImpressionData) {

            }
        });
    }

    /**
     * Loads the photo again, sized to the screen height in display metrics, and then rebuilds
     * views, adapter and sticker area just as the portrait load in onCreate does. It is skipped
     * once the exit flow has begun.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        if(!isShowingInterstitialAfterExitButtonClicked) {

            //we cannot know the size of view so we have to use height of screen to scale bitmap
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(selectedImageUri)
                    .apply(new RequestOptions().override(Resources.getSystem().getDisplayMetrics().heightPixels))
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                            bmp = resource;
                            findViews();
                            setupStickersAdapter();
                            setupStickerArea();
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }
                    });
        }
    }

    /**
     * Does nothing while bmp is null. The flag is cleared before detection starts, so a deferred
     * detection runs only once. The container reports 0×0 until it has been laid out, and those
     * sizes are what the area receives.
     */
    private void setupStickerArea() {

        if (bmp != null) {
            stickerTextArea.setWidth(centerContainer.getWidth());
            stickerTextArea.setHeight(centerContainer.getHeight());
            imgPreview.setImageBitmap(bmp);
            if (faceDetectionWaitsForPhoto) {
                faceDetectionWaitsForPhoto = false;
                stickerTextArea.setBitmapForFaceDetection(bmp);
            }
        }
    }

    /**
     * Chooses the columns and the ad offset. With no photo: 4 columns, offset 0. With a photo and
     * layoutOrientation 0: 4 columns, offset 1. With any other value, for example 1 or 2: 3
     * columns, offset 0.
     */
    private void setupStickersAdapter() {
        gridOffset = 0;
        gridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        // Defining Layout Manager and # of columns
        if (bmp != null) {
            if (layoutOrientation == 0) {
                gridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
                gridOffset = 1;
            }else {
                gridLayoutManager = new GridLayoutManager(getApplicationContext(), 3);
                gridOffset = 0;
            }
        }
        rvStickersGrid.setLayoutManager(gridLayoutManager);
        // Native ad positions take a full row, and every other item takes one cell. With 3 columns
        // and an ad at index 3, stickers 0–2 fill row one and the ad fills row two.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return nativePositions.contains(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });

        populateStickersWithNativeAds();

        // The native item layout is picked by the nativeStickersListType integer resource: 1
        // selects type 1, anything else selects type 2.
        adapter = new MyStickersAdapter(StickersEditorActivity.this, mData, getResources().getInteger(R.integer.nativeStickersListType) == 1 ?
                R.layout.native_ad_item_type_1 : R.layout.native_ad_item_type_2, -1, getString(R.string.native_placement_id), 1500L);
        adapter.setStickerAdapterInterface(this);
        rvStickersGrid.setAdapter(adapter);
    }

    @Override
    protected void onFirstInit() {
        super.onFirstInit();
    }

    /**
     * Rebuilds mData from scratch, so repeated setups never stack ads. Worked example, gridOffset
     * 0 and 40 stickers: the first slot is 3, the counter then starts at 4 with i=1, and a slot is
     * added whenever i is a multiple of 16 while the counter is below 39. That gives i=16 → 19 and
     * i=32 → 35, so the slots are [3, 19, 35]. With gridOffset 1 the first slot is 4 and i=17 →
     * 21.
     */
    private void populateStickersWithNativeAds(){
        nativePositions.clear();
        mData.clear();
        mData.addAll((Collection) Constants.getInstance().stickers.clone());

        // Inserting at index 3 + gridOffset requires mData to hold at least that many stickers,
        // because ArrayList.add(index, item) rejects an index beyond the current size.
        if(getResources().getBoolean(R.bool.nativeStickersEnabled)) {

            int nativePosition = 3 + gridOffset; //first native ad position
            nativePositions.add(nativePosition);
            nativePosition++;

            int i = 1;
            while (nativePosition < Constants.getInstance().stickers.size() - 1) {
                if ((i % (16 + gridOffset)) == 0) { //every (16 + gridOffset)-th element in the list of stickers
                    nativePositions.add(nativePosition);
                }
                nativePosition++;
                i++;
            }

            // Slots are inserted in ascending order, so each stored index is already the final
            // adapter index. Every earlier insert has shifted the stickers, leaving 15 stickers
            // between ads when gridOffset is 0.
            for (int pos = 0; pos < nativePositions.size(); pos++) {
                mData.add(nativePositions.get(pos), AdManagerAdapter.AdManagerAdapterItem.NativeAdItem.INSTANCE);
            }
        }
    }

    /**
     * handles the onclick events
     */
    @Override
    public void onClick(View v) {

        // Every button passes this gate. Hidden option buttons sit at scale 0, so taps on them are
        // ignored until fadeIn has started growing them.
        if (v.getScaleX() > 0) {
            int btnId = v.getId();

            if (btnId == R.id.facebook) {
                // Captures the composed image, prepares ShareManager with it, a store link built
                // from the package name, and the message and title strings, then shares to the
                // given app package. clickedOnShare stays true until onShareTaskFinished.
                if(!clickedOnShare) {
                    clickedOnShare = true;
                    ShareManager.getInstance().initShareManager(this, getBitmapForShare(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                    ShareManager.getInstance().shareViaSocialNetworks("com.facebook.katana");
                }

            } else if (btnId == R.id.twitter) {
                if(!clickedOnShare) {
                    clickedOnShare = true;
                    ShareManager.getInstance().initShareManager(this, getBitmapForShare(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                    ShareManager.getInstance().shareViaSocialNetworks("com.twitter.android");
                }

            } else if (btnId == R.id.insta) {
                if(!clickedOnShare) {
                    clickedOnShare = true;
                    ShareManager.getInstance().initShareManager(this, getBitmapForShare(), "http://play.google.com/store/apps/details?id=" + getPackageName(), getString(R.string.message), getString(R.string.title));
                    ShareManager.getInstance().shareViaSocialNetworks("com.instagram.android");
                }

            } else if (btnId == R.id.stickers) {
                // Shows the grid. Unless an animation is running, the option buttons are collapsed
                // at once by scale alone, with no animation; they stay VISIBLE but are tap-proof
                // because of the scale gate.
                if(llStickersGridHolder!=null) {
                    llStickersGridHolder.setVisibility(View.VISIBLE);
                }
                rvStickersGrid.setVisibility(View.VISIBLE);
                rvStickersGrid.invalidate();

                if (!animationInProgress) {

                    if(optionsVisible) {
                        btnFlipSticker.setScaleX(0);
                        btnFlipSticker.setScaleY(0);
                        btnAddTextualSticker.setScaleX(0);
                        btnAddTextualSticker.setScaleY(0);
                        btnBringToFront.setScaleX(0);
                        btnBringToFront.setScaleY(0);
                        optionsVisible = false;
                    }

                    // Asks AdManager for as many native ads as there are ad slots, and refreshes
                    // the adapter when they are ready so the ad items can bind.
                    if(!nativePositions.isEmpty()) {
                        AdManager.INSTANCE.prepareNativeAds(this, getString(R.string.native_placement_id), nativePositions.size(), new INativeListener() {
                            @Override
                            public void onNativeReady(int i, @NonNull List<?> list) {
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onNativeNotReady() {

                            }

                            @Override
                            public void onNativeImpression(String s, @NonNull AdImpressionData adImpressionData) {

                            }
                        });
                    }
                }

            } else if (btnId == R.id.btnFlipSticker) {
                // The sticker's mMatrix is reset and then set to a horizontal mirror, so it holds
                // only that mirror afterwards. The new bitmap is built from a mutable copy of the
                // current one, which means a second flip mirrors it back. The drawable is replaced
                // because the area draws from it.
                StickerTextArea.Img img = stickerTextArea.getSelectedImage();
                if(img != null) {
                    //to flip by x: set x to -1 and y to 1
                    //to flip by y: set x to 1 and y to -1
                    img.mMatrix.reset();
                    img.mMatrix.preScale(-1, 1);
                    img.stickerBitmap = Bitmap.createBitmap(img.stickerBitmap.copy(img.stickerBitmap.getConfig(), true), 0, 0, img.stickerBitmap.getWidth(), img.stickerBitmap.getHeight(), img.mMatrix, true);

                    img.drawable = new BitmapDrawable(getResources(), img.stickerBitmap);
                    stickerTextArea.invalidate();
                }
                else {
                    Info(5); //sticker is not selected for flip
                }

            } else if (btnId == R.id.btnAddTextualSticker) {
                new CustomDialogText(StickersEditorActivity.this).show();

            } else if (btnId == R.id.btnBringToFront) {

                StickerTextArea.Img img = stickerTextArea.getSelectedImage();
                if(img != null) {
                    //The sticker which we select we will put as last element in list and this means that it will be drawn as last one
                    //on background and be on top of others
                    stickerTextArea.images.remove(img);
                    stickerTextArea.images.add(img); //this is now the last element so will be drawn over others on the screen
                    stickerTextArea.invalidate();
                }
                else {
                    Info(6); //sticker is not selected for bring front
                }

            } else if (btnId == R.id.btnAdditionalStickerOptions) {

                // In template mode this toggles the option menu, and taps during an animation are
                // ignored. In any other mode it opens the text dialog, the same as
                // btnAddTextualSticker.
                if(getResources().getBoolean(R.bool.usedAsTemplate)) {
                    if (!animationInProgress) {
                        if (!optionsVisible) {
                            optionsVisible = true;
                            fadeIn();
                        } else {
                            fadeOut();
                            optionsVisible = false;
                        }
                    }
                }
                else {
                    new CustomDialogText(StickersEditorActivity.this).show();
                }

            } else if (btnId == R.id.btnDeleteSticker) {

                // Stopping first matters: AnimationDrawable.start() does nothing while the
                // animation is already running, so stop then start replays the frames. The cast
                // requires the delete button's drawable to be an AnimationDrawable. The delayed
                // invalidate redraws the area again 100 ms later.
                if (stickerTextArea.getSelectedImage() != null) {
                    deleteAnimation = (AnimationDrawable) btnDeleteSticker.getDrawable();
                    deleteAnimation.stop();
                    deleteAnimation.start();

                    stickerTextArea.removeSelected();
                    stickerTextArea.invalidate();
                    stickerTextArea.postInvalidateDelayed(100);
                } else {
                    Info(3); //sticker not selected
                }
            } else if (btnId == R.id.btnSaveToAlbum) {
                checkPermissionAndRun();
            }
        }
    }

    /**
     * animationInProgress blocks toggling during a scale animation; optionsVisible records whether
     * the option menu is open or opening.
     */
    boolean animationInProgress = false;
    boolean optionsVisible = false;

    /**
     * Attached to whichever animator finishes last: flipAnimatorX after fadeIn, toFrontAnimatorX
     * after fadeOut. When the menu is closed, the buttons are made INVISIBLE only after shrinking
     * has finished.
     */
    Animator.AnimatorListener animEnd = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animationInProgress = false;
            if (!optionsVisible) {
                btnFlipSticker.setVisibility(View.INVISIBLE);
                btnAddTextualSticker.setVisibility(View.INVISIBLE);
                btnBringToFront.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animationInProgress = false;
        }
    };

    /**
     * animations for buttons visible when user clicks on additional options in sticker edit mode
     */
    private void fadeIn() {

        //turn on the buttons that we want to animate
        btnFlipSticker.setVisibility(View.VISIBLE);
        btnAddTextualSticker.setVisibility(View.VISIBLE);
        btnBringToFront.setVisibility(View.VISIBLE);

        animationInProgress = true;

        flipAnimatorX = ObjectAnimator.ofFloat(btnFlipSticker, "scaleX", 0f, 1f);
        flipAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        flipAnimatorX.setStartDelay(400);

        flipAnimatorY = ObjectAnimator.ofFloat(btnFlipSticker, "scaleY", 0f, 1f);
        flipAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        flipAnimatorY.setStartDelay(400);

        textAnimatorX = ObjectAnimator.ofFloat(btnAddTextualSticker, "scaleX", 0f, 1f);
        textAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());
        textAnimatorX.setStartDelay(200);

        textAnimatorY = ObjectAnimator.ofFloat(btnAddTextualSticker, "scaleY", 0f, 1f);
        textAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());
        textAnimatorY.setStartDelay(200);

        toFrontAnimatorX = ObjectAnimator.ofFloat(btnBringToFront, "scaleX", 0f, 1f);
        toFrontAnimatorX.setInterpolator(new AccelerateDecelerateInterpolator());

        toFrontAnimatorY = ObjectAnimator.ofFloat(btnBringToFront, "scaleY", 0f, 1f);
        toFrontAnimatorY.setInterpolator(new AccelerateDecelerateInterpolator());

        flipAnimatorX.setDuration(500);
        flipAnimatorY.setDuration(500);
        textAnimatorX.setDuration(500);
        textAnimatorY.setDuration(500);
        toFrontAnimatorX.setDuration(500);
        toFrontAnimatorY.setDuration(500);

        flipAnimatorX.start();
        flipAnimatorY.start();

        textAnimatorX.start();
        textAnimatorY.start();

        toFrontAnimatorX.start();
        toFrontAnimatorX.removeListener(animEnd);
        // The listener goes on flipAnimatorX because it has the largest delay and ends last, so
        // animationInProgress clears only after every button is fully grown.
        flipAnimatorX.addListener(animEnd);
        toFrontAnimatorY.start();
    }

    /**
     * fadeOut animation for buttons visible when user clicks on additional options in sticker edit mode
     */
    private void fadeOut() {
        animationInProgress = true;

        flipAnimatorX.setStartDelay(0);
        flipAnimatorX.removeListener(animEnd);
        flipAnimatorY.setStartDelay(0);
        textAnimatorX.setStartDelay(200);
        textAnimatorY.setStartDelay(200);
        toFrontAnimatorX.setStartDelay(400);
        toFrontAnimatorY.setStartDelay(400);

        flipAnimatorX.reverse();
        flipAnimatorY.reverse();

        textAnimatorX.reverse();
        textAnimatorY.reverse();
        toFrontAnimatorX.reverse();
        toFrontAnimatorX.addListener(animEnd);
        toFrontAnimatorY.reverse();
    }

    /**
     * Returns the currently active bitmap. It is the bitmap drawn in
     * centerContainer, with the stickers on top of it
     */
    private Bitmap getBitmapForShare() {
        stickerTextArea.nothingSelected();
        stickerTextArea.invalidate();
        return getViewBitmap(centerContainer);
    }

    /**
     * Returns the Bitmap representation of the given view
     *
     * @param v the view for which bitmap is extracted
     * @return the bitmap of the view
     */
    private Bitmap getViewBitmap(View v) {
        // Clear any pre-existing focus
        v.clearFocus();
        v.setPressed(false);

        // Store current state
        boolean willNotCache = v.willNotCacheDrawing();

        // Enable the drawing cache
        v.setWillNotCacheDrawing(false);

        // Store current background color and set to transparent color
        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(Color.TRANSPARENT);

        // Drop the old cache if it was built with another background color
        if (color != 0) {
            v.destroyDrawingCache();
        }

        v.buildDrawingCache();

        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        // Restore the view
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * Set only when a share fails. Whichever path shows the toast clears it first, so the message
     * appears at most once.
     */
    boolean showMessageAfterInterstitial = false; //needed for showing the share result message after interstitial is dismissed

    /**
     * called once the sharing task is finished
     *
     * @param shareOK specifies where the sharing is successful or not
     */
    @Override
    public void onShareTaskFinished(boolean shareOK, String shareProcessMessage) {

        //in case the below calling of showAd is unsuccessful in showing interstitial
        if(!shareOK) {
            showMessageAfterInterstitial = true;
        }

        //callback after ad is shown
        if(AdManager.INSTANCE.showAd(getString(R.string.share_interstitial_placement_id), this, new IAdListener() {
            @Override
            public void onAdShowed(String s) {

            }

            @Override
            public void onAdDismissed(String s) {
                if(showMessageAfterInterstitial) {
                    showMessageAfterInterstitial = false;
                    Toast.makeText(getApplicationContext(), shareProcessMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdFailedToShow(String s) {
                if (showMessageAfterInterstitial) {
                    showMessageAfterInterstitial = false;
                    Toast.makeText(getApplicationContext(), shareProcessMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAdClicked(String s) {

            }

            @Override
            public void onAdImpression(String s, @NotNull AdImpressionData adImpressionData) {

            }

            @Override
            public void onAdNotShowed(String s) {

            }
        })) {

        }
        else if(showMessageAfterInterstitial){
            //In case that we couldn't show interstitial
            showMessageAfterInterstitial = false;
            Toast.makeText(getApplicationContext(), shareProcessMessage, Toast.LENGTH_SHORT).show();
        }
        clickedOnShare = false;
    }

    @Override
    public void onStickerClick(int position) {

        rvStickersGrid.setVisibility(View.GONE);
        if(llStickersGridHolder!=null) {
            llStickersGridHolder.setVisibility(View.GONE);
        }
        //in case of template activity stickers are added directly
        if(getResources().getBoolean(R.bool.usedAsTemplate)) {
            stickerTextArea.addImage(position, 0, null);
        }else {

            boolean facialStickerWasNotSelected = false;

            if (stickerTextArea.images.isEmpty() || ((stickerTextArea.images.size() == 1 && stickerTextArea.images.get(0).isTextSticker()))) {
                stickerTextArea.addImage(position, 0, null);
            } else {
                //try to replace the selected sticker with the chosen one
                facialStickerWasNotSelected = !stickerTextArea.isReplaceOfSelectedStickerPossible(position);
            }

            // A final copy of the flag, so the anonymous ad listener can read it.
            final boolean finalFacialStickerWasNotSelected = facialStickerWasNotSelected;

            if (AdManager.INSTANCE.showAd(getString(R.string.sticker_chosen_placement_id), this, new IAdListener() {
                @Override
                public void onAdShowed(String s) {

                }

                @Override
                public void onAdDismissed(String s) {
                    if (finalFacialStickerWasNotSelected)
                        Toast.makeText(StickersEditorActivity.this, getString(R.string.face_sticker_not_selected_for_replace), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdFailedToShow(String s) {
                    if (finalFacialStickerWasNotSelected)
                        Toast.makeText(StickersEditorActivity.this, getString(R.string.face_sticker_not_selected_for_replace), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdClicked(String s) {

                }

                @Override
                public void onAdImpression(String s, @NotNull AdImpressionData adImpressionData) {

                }

                @Override
                public void onAdNotShowed(String s) {

                }
            })) {}
            else if(facialStickerWasNotSelected){
                Toast.makeText(StickersEditorActivity.this, getString(R.string.face_sticker_not_selected_for_replace), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (llStickersGridHolder!=null && llStickersGridHolder.getVisibility() == View.VISIBLE) {
            llStickersGridHolder.setVisibility(View.GONE);
        }
        else if (rvStickersGrid != null && rvStickersGrid.isShown()) {
            rvStickersGrid.setVisibility(View.GONE);
        }else {
            ExitEditorScreenDialog exitDialog = new ExitEditorScreenDialog(this, this);
            exitDialog.show();
        }
    }

    /**
     * Show info dialog about specified info code
     */
    void Info(int code) {
        CustomDialogOk dialog = null;
        if (code == 3) {
            dialog = new CustomDialogOk(this, getString(R.string.sticker_not_selected));
        } else if (code == 4) {
            dialog = new CustomDialogOk(this, getString(R.string.no_stickers));
        } else if (code == 6) {
            dialog = new CustomDialogOk(this, getString(R.string.sticker_not_selected_for_bringfront));
        } else if (code == 5) {

            dialog = new CustomDialogOk(this, getString(R.string.sticker_not_selected_for_flip));
        }
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * On API 29 and higher, saving starts at once with no storage permission. Below that, the
     * permission is requested with request code 102, and the answer arrives in
     * onRequestPermissionsResult.
     */
    public void checkPermissionAndRun() {
        if (Build.VERSION.SDK_INT >= 29) {
            saveAs();
        } else {
            if (ContextCompat.checkSelfPermission(StickersEditorActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(StickersEditorActivity.this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, 102);
            } else {
                saveAs();
            }
        }
    }

    /**
     * The thread-pool executor lets the save run beside any other AsyncTask instead of waiting in
     * the serial queue.
     */
    private void saveAs() {
        new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onExitDialogClosed() {
        isShowingInterstitialAfterExitButtonClicked = true;

        if(!AdManager.INSTANCE.showAd(getString(R.string.back_interstitial_placement_id), this, new IAdListener() {
            @Override
            public void onAdShowed(String s) {

            }

            @Override
            public void onAdDismissed(String s) {
                finish();
            }

            @Override
            public void onAdFailedToShow(String s) {
                finish();
            }

            @Override
            public void onAdClicked(String s) {

            }

            @Override
            public void onAdImpression(String s, @NotNull AdImpressionData adImpressionData) {

            }

            @Override
            public void onAdNotShowed(String s) {

            }
        })) {
            finish();
        }
    }

    @Override
    public void onGetText(String text, boolean isWhite) {
        stickerTextArea.makeBitmapByText(text, isWhite ? Color.WHITE : Color.BLACK, "Normal");
        stickerTextArea.selectLastImage();
    }

    @Override
    public void onResume() {
        super.onResume();
        ShareManager.getInstance().onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 102)
            if (ContextCompat.checkSelfPermission(StickersEditorActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                saveAs();
            }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 102) {
                saveAs();
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (requestCode == 102) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(StickersEditorActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StickersEditorActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.permission_denied));
                    alertDialogBuilder.setMessage(getString(R.string.permission_storage_gallery));
                    alertDialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(StickersEditorActivity.this,
                                            new String[]{Manifest.permission
                                                    .WRITE_EXTERNAL_STORAGE}, 102);
                                }
                            });
                    alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogBuilder.show();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StickersEditorActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.permission_denied));
                    alertDialogBuilder.setMessage(getString(R.string.permission_storage_gallery_settings));
                    alertDialogBuilder.setPositiveButton(getString(R.string.goToSettings),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivityForResult(intent, 102);
                                }
                            });
                    alertDialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
        }
    }

    /**
     * Captures the composed image on the UI thread in onPreExecute, where view drawing is allowed.
     * It writes the image off the main thread with the current time in milliseconds as the file
     * name and the app name as the album. After that it hides the progress bar and shows the
     * "saved" toast when the save interstitial closes or fails, or at once when no ad is shown.
     */
    public class SaveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            System.gc();

            if (bitmap != null) {
                SavePictureHelper.INSTANCE.saveImage(StickersEditorActivity.this, String.valueOf(System.currentTimeMillis()), getString(R.string.app_name), bitmap);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            bitmap = getBitmapForShare();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            findViewById(R.id.progressBar).setVisibility(View.GONE);

            if(!AdManager.INSTANCE.showAd(getString(R.string.editor_save_interstitial_placement_id), StickersEditorActivity.this, new IAdListener() {
                @Override
                public void onAdShowed(String s) {

                }

                @Override
                public void onAdDismissed(String s) {
                    Toast.makeText(getApplicationContext(), getString(R.string.messageSaved), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdFailedToShow(String s) {
                    Toast.makeText(getApplicationContext(), getString(R.string.messageSaved), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onAdClicked(String s) {

                }

                @Override
                public void onAdImpression(String s, @NotNull AdImpressionData adImpressionData) {

                }

                @Override
                public void onAdNotShowed(String s) {

                }
            })) {
                Toast.makeText(getApplicationContext(), getString(R.string.messageSaved), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the progress bar is hidden here instead.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
        }
    }
}
