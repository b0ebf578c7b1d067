/*
 * Home screen of the sticker app. It shows a loading screen while the ad manager starts, then a
 * native ad, and turns gallery and camera picks into a launch of StickersEditorActivity with the
 * image URI and an orientation flag. The request codes 1 (gallery), 102 (storage permission and
 * settings) and 12234 (camera) link each launch to its branch in onActivityResult.
 * cameraCapturedImageUri is set by openCamera, kept across recreation by the instance-state
 * methods, and read when the camera returns. On every resume a flexible Play in-app update check
 * runs, and a snackbar offers a restart once an update has downloaded.
 */
package com.elrivik;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ads.admanager.AdManager;
import com.ads.admanager.IAdManagerListener;
import com.ads.admobadmanager.AdMobAdNetwork;
import com.ads.commonmanagers.AdImpressionData;
import com.ads.commonmanagers.listeners.IAppOpenLoadListener;
import com.ads.commonmanagers.listeners.INativeListener;
import com.ads.commonmanagers.listeners.ITakeoverAdLoadListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.lanbetec.util.PermissionUtil;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.elrivik.helpers.CameraHelper;
import com.elrivik.helpers.Constants;
import com.elrivik.myComponents.CustomDialogMoreApps;
import com.elrivik.myComponents.LoadingScreen;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Button clicks go through the single onClick below; findViews must run before the listeners are
 * attached and before onFirstInit animates the buttons.
 */
public class StickersHomeActivity extends MasterActivity implements View.OnClickListener {

    private static final String LOG_TAG = "StickersHomeActivity";
    private ImageView buttonGallery, buttonCamera,buttonMoreApps;
    private CameraHelper cameraHelper;
    /**
     * Content URI from FileProvider for the file the camera app writes into; saved and restored
     * through instance state so the camera result branch still has it if the activity is recreated
     * while the camera is open.
     */
    private Uri cameraCapturedImageUri;
    private RelativeLayout rlNativeAdHolder;
    private ProgressBar pbLoadingProgress;

    /**
     * Last gallery URI passed to the editor, kept as a string.
     */
    String currentUriString;
    /**
     * Editor class last launched; both result branches set it to StickersEditorActivity just
     * before openEditActivity.
     */
    Class<?> activityToStart;

    private LoadingScreen loadingScreen;
    private FrameLayout flLoadingScreenContainer;
    /**
     * Set before the native ad request so the loading-screen callback asks for the home native ad
     * at most once.
     */
    private boolean isNativeAdLoaded = false;

    //in app updates
    AppUpdateManager appUpdateManager;
    Task<AppUpdateInfo> appUpdateInfoTask;
    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED; the launcher is handed to
     * startUpdateFlowForResult.
     */
    ActivityResultLauncher<IntentSenderRequest> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
        // the update flow result is ignored
    });
    /**
     * Created in setupInAppUpdate, registered in onResume and removed in onStop, so download
     * progress is only observed while the screen is visible.
     */
    private InstallStateUpdatedListener installStateUpdatedListener;

    /**
     * Reset to false when the camera result arrives.
     */
    public boolean isCameraOn = false;

    /**
     * Must run after setContentView, otherwise every lookup returns null.
     */
    private void findViews(){
        buttonGallery = findViewById(R.id.button_gallery);
        buttonCamera = findViewById(R.id.button_camera);
        buttonMoreApps = findViewById(R.id.button_more_apps);
        flLoadingScreenContainer = findViewById(R.id.flLoadingScreenContainer);
        rlNativeAdHolder = findViewById(R.id.rlNativeAdHolder);
        pbLoadingProgress = findViewById(R.id.loadingProgress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers_home);
        // Created before anything else because onSaveInstanceState and onRestoreInstanceState read
        // its mImageBitmap.
        cameraHelper = new CameraHelper(this);
        findViews();

        Constants.getInstance().listRaw("rage_", getApplicationContext());

        TextView privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        // OR-ing the underline flag keeps the paint flags the view already has.
        privacyPolicyTextView.setPaintFlags(privacyPolicyTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        privacyPolicyTextView.setText(getString(R.string.privacyPolicyText));
        privacyPolicyTextView.setTextColor(ContextCompat.getColor(this, R.color.privacyPolicyTextColor));
        privacyPolicyTextView.setOnClickListener(view -> {
            String privacyPolicyUrl = getString(R.string.privacyPolicyUrl);
            // An empty URL string makes the tap do nothing, and any failure to parse or open the
            // link, such as no app handling ACTION_VIEW, is swallowed.
            if (privacyPolicyUrl.length() > 0){
                try{
                    Uri uri = Uri.parse(privacyPolicyUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception ex){}
            }
        });

        buttonGallery.setOnClickListener(this);
        buttonCamera.setOnClickListener(this);
        buttonMoreApps.setOnClickListener(this);

        // The loading screen is created before ad setup because the app-open callbacks call
        // finishLoadingScreenAnimation on loadingScreen, and the failure callback does not
        // null-check it.
        showLoadingScreen();
        setupAdManagerAndLoadAds();
        // Must run in onCreate so appUpdateManager and the listener exist before onResume uses
        // them.
        setupInAppUpdate();
    }

    private void setupInAppUpdate(){
        //in app update
        appUpdateManager = AppUpdateManagerFactory.create(this);

        // Create a listener to track request state updates.
        installStateUpdatedListener = state -> {
            // Only the DOWNLOADED status matters here; pending, downloading and failed states are
            // ignored.
            if (state.installStatus() == InstallStatus.DOWNLOADED)
                // After the update is downloaded, show a notification
                // and request user confirmation to restart the app.
                popupSnackbarForCompleteUpdate();
        };
    }

    /**
     * Uses LENGTH_INDEFINITE so the message stays until the user acts. The action calls
     * completeUpdate, which installs the downloaded update and restarts the app;
     * R.id.rlRootOfContent must exist in the layout as the snackbar anchor.
     */
    private void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.rlRootOfContent),
                        R.string.in_app_update_message,
                        Snackbar.LENGTH_INDEFINITE);

        snackbar.setAction(R.string.in_app_update_restart_app, view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.snackbar_action_text_color));
        snackbar.show();
    }

    private void checkForFlexibleAppUpdates(){
        // Each resume asks for a new AppUpdateInfo: one can start the update flow only once.
        appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        // Only success is handled; a failed query leaves the screen as is. A downloaded update
        // gets the restart snackbar. An available or already started update starts the flexible
        // flow. Any other state does nothing.
        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            // An update downloaded while the activity was stopped is offered for install here.
            if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                popupSnackbarForCompleteUpdate();
            }
            // For a flexible update, use AppUpdateType.FLEXIBLE
            else if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                            || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS)) {

                appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                resultLauncher,
                                AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE)
                                        .build());
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // The listener is assigned in onCreate, so on the normal path this check always passes.
        if (installStateUpdatedListener != null) {
            appUpdateManager.registerListener(installStateUpdatedListener);
        }
        // Checking on every resume means coming back from the camera, the gallery or the
        // background queries the store again.
        checkForFlexibleAppUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onResume so the listener does not outlive the visible
        // activity.
        if (installStateUpdatedListener != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
        }
    }

    private void showLoadingScreen(){
        // Inflates R.layout.loading_screen into flLoadingScreenContainer; the ad callbacks later
        // end it through finishLoadingScreenAnimation.
        loadingScreen = new LoadingScreen(this, R.layout.loading_screen, flLoadingScreenContainer);
        loadingScreen.setListener(new LoadingScreen.LoadingScreenListener() {
            @Override
            public void onLoadingScreenOrADRemoved() {
                // When the loading screen or its ad goes away, the container is hidden, and the
                // native ad is requested only if the boolean resource nativeHomeEnabled is true
                // and none was requested yet.
                flLoadingScreenContainer.setVisibility(View.GONE);
                if (!isNativeAdLoaded && getResources().getBoolean(R.bool.nativeHomeEnabled)){
                    isNativeAdLoaded = true;
                    displaySingleNativeAd(pbLoadingProgress, rlNativeAdHolder, null, getString(R.string.native_placement_id), true);
                }
            }
        });
        loadingScreen.startLoadingScreen();
    }

    private void setupAdManagerAndLoadAds(){
        // Builder chain: enable ads, register the network class, read placement settings from the
        // asset "ads.json", list test device ids, then init with the listener below.
        AdManager.INSTANCE.setAdsEnabled(this)
                .addNetwork(AdMobAdNetwork.class)
                .loadJsonFromFileName("ads.json", this)
                .addTestDevice(new ArrayList<>(Arrays.asList(
                        "E4B719C4519334D51D71AB0B87FBD5BD",
                        "1172CF63B18891EC761D2308B3359061",
                        "B913226228069AA3FCF68B610D9B02E8",
                        "79A4C1E8E9D930E9118E597B7B0A227A",
                        "F280E859428F4330B5264522CE7DF057",
                        "E4B719C4519334D51D71AB0B87FBD5BD",
                        "37A217312E9D985C6D1C5443CA5C14F2"
                )))
                .init(this, new IAdManagerListener() {
                    @Override
                    public void allAdNetworkInitialized() {
                        // Banners, then app-open and takeover ads, load only after every ad
                        // network reports it is initialized.
                        handleBannerLoading();
                        AdManager.INSTANCE.initAllAdsWithAppOpen(StickersHomeActivity.this, new IAppOpenLoadListener() {
                            @Override
                            public void onAppOpenLoaded() {
                                // After an app-open ad loads, waits 1000 ms and then ends the
                                // loading screen, but only if isInActivity is still true when the
                                // delay expires.
                                new Handler().postDelayed(() -> {
                                    if (isInActivity){
                                        if (loadingScreen != null){
                                            loadingScreen.finishLoadingScreenAnimation();
                                        }
                                    }
                                }, 1000);
                            }

                            @Override
                            public void onAppOpenFailedToLoad(String message) {
                                // On failure the loading screen ends at once, with no delay, again
                                // only while isInActivity is true.
                                if (isInActivity){
                                    loadingScreen.finishLoadingScreenAnimation();
                                }
                            }
                        }, new ITakeoverAdLoadListener() {
                            @Override
                            public void onTakeoverLoaded(String placementId) {

                            }

                            @Override
                            public void onTakeoverFailedToLoad(String placementId, String message) {

                            }
                        });
                    }

                    @Override
                    public void onAppMinimized() {

                    }
                }, true, true, true, true);
    }

    //postavljanje native reklame
    private void displaySingleNativeAd(final ProgressBar loadingProgress, final RelativeLayout adFrame, final ImageView image, final String nativePlacementId, boolean isBackApp) {
        // The only caller passes a null image and isBackApp true, so this branch runs. It shows
        // the spinner, hides the ad frame, and loads the native ad into adFrame using
        // native_ad_item_type_1 when the integer resource nativeHomeType is 1 and
        // native_ad_item_type_2 for any other value.
        if (isBackApp) {
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.VISIBLE);
            }
            if (image != null) {
                image.setVisibility(View.INVISIBLE);
            }
            if (adFrame != null) {
                adFrame.setVisibility(View.INVISIBLE);
            }
            if (adFrame != null) {
                AdManager.INSTANCE.loadNativeAd(this, nativePlacementId, adFrame,
                        getResources().getInteger(R.integer.nativeHomeType) == 1 ? R.layout.native_ad_item_type_1 : R.layout.native_ad_item_type_2,
                        new INativeListener() {
                            @Override
                            public void onNativeReady(int i, List<?> list) {
                                // The 500 ms delay lets the filled frame lay out so getHeight is
                                // no longer 0. The spinner then takes the frame's height, for
                                // example 300 px, and becomes INVISIBLE, which keeps its space,
                                // while the frame becomes visible.
                                adFrame.postDelayed(() -> {
                                    loadingProgress.getLayoutParams().height = adFrame.getHeight();
                                    loadingProgress.setVisibility(View.INVISIBLE);
                                    adFrame.setVisibility(View.VISIBLE);
                                }, 500);
                            }

                            @Override
                            public void onNativeNotReady() {
                                // With no ad, the spinner is removed with GONE and the frame stays
                                // INVISIBLE.
                                if (loadingProgress != null){
                                    loadingProgress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onNativeImpression(String s, AdImpressionData adImpressionData) {

                            }
                        });
            }
        } else {
            // Non-ad path: drop the spinner and show the fallback image, each only when it was
            // passed.
            if (loadingProgress != null) {
                loadingProgress.setVisibility(View.GONE);
            }
            if (image != null) {
                image.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Ids other than the three buttons fall through and are ignored.
        switch (view.getId()) {
            case R.id.button_gallery:
                checkPermissionAndRun();
                break;
            case R.id.button_camera:
                openCamera();
                break;
            case R.id.button_more_apps:
                new CustomDialogMoreApps(StickersHomeActivity.this).show();
                break;
        }
    }

    public void checkPermissionAndRun(){
        boolean permissionGranted = true;
        // API 33 and later use READ_MEDIA_IMAGES and older releases use READ_EXTERNAL_STORAGE. A
        // missing permission triggers a request with code 102 instead of opening the gallery, and
        // onRequestPermissionsResult opens it after a grant.
        if (Build.VERSION.SDK_INT >= 33) {
            if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_MEDIA_IMAGES)) {
                permissionGranted = false;
                PermissionUtil.showPermissionDialog(this, Manifest.permission.READ_MEDIA_IMAGES, 102);
            }
        } else {
            if (!PermissionUtil.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionGranted = false;
                PermissionUtil.showPermissionDialog(this, Manifest.permission.READ_EXTERNAL_STORAGE, 102);
            }
        }
        if (permissionGranted) {
            openGallery();
        }
    }

    public void openCamera(){
        // Prevents an app-open ad from showing when the user comes back from the camera app.
        AdManager.INSTANCE.setDisableAppOpenOnNextAppResume();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // Stays null if the file cannot be created; then no camera intent starts and the error is
        // only logged.
        File photoFile = null;
        try{
            photoFile = createImageFile(this);
        } catch (IOException ex){
            Log.e(LOG_TAG, "Ne moze da se kreira fajl za sliku :(", ex);
        }

        if (photoFile != null){
            // The authority is the package name plus ".provider", which must match the
            // FileProvider entry in the manifest, or getUriForFile throws.
            cameraCapturedImageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", photoFile);
            grantUriPermission(getPackageName(), cameraCapturedImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraCapturedImageUri);
            try{
                // Code 12234 selects the camera branch of onActivityResult; if no camera app is
                // installed, a toast reports it instead.
                startActivityForResult(intent, 12234);
            } catch (ActivityNotFoundException ex){
                Toast.makeText(this, getString(R.string.camera_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    private File createImageFile(Context context) throws IOException{
        // The name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp plus "_". createTempFile appends a
        // generated unique part before ".jpg", so two shots in the same second still get different
        // files in the app's internal files directory.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getFilesDir();
        File folderphoto = new File(storageDir, "com.MaleToFemaleFaceMaker.katija");
        folderphoto.mkdir();
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        return image;
    }

    public void openGallery(){
        // Code 1 selects the gallery branch, which expects the picked URI as the result data and
        // an int extra "layoutOrientation".
        startActivityForResult(new Intent(this, StickersGalleryActivity.class), 1);
    }

    /**
     * The editor receives "uriToFile" and "layoutOrientation" always, and "actionId" only for a
     * positive actionCode: the camera path passes 12234 and sets it, while the gallery path passes
     * 0 and leaves the key out.
     */
    public void openEditActivity(Class<?> activityClass, String uri, int actionCode, int orientation){
        Intent intent = new Intent(this, activityClass);
        Bundle args = new Bundle();
        args.putString("uriToFile", uri);
        args.putInt("layoutOrientation", orientation);
        if (actionCode > 0){
            args.putInt("actionId", actionCode);
        }
        intent.putExtras(args);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request can return empty arrays, which this guard skips; only the first
        // permission and result are examined.
        if (grantResults.length > 0 && permissions.length > 0) {

            switch (grantResults[0]) {
                case PackageManager.PERMISSION_GRANTED:
                    // Permission granted
                    if (requestCode == 102){
                        openGallery();
                    }
                    break;
                case PackageManager.PERMISSION_DENIED:
                    // Permission denied
                    if (requestCode == 102){
                        // True means the user denied but can still be asked, so the dialog
                        // explains and requests again. False after a denial means the system will
                        // no longer prompt, so the other branch sends the user to the app's
                        // settings page.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(StickersHomeActivity.this, permissions[0])) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(StickersHomeActivity.this);
                            builder.setTitle(getString(R.string.permission_denied));
                            builder.setMessage(getString(R.string.permission_storage_gallery));
                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(StickersHomeActivity.this, new String[]{permissions[0]}, 102);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // User cancelled the dialog
                                }
                            });
                            builder.show();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(StickersHomeActivity.this);
                            builder.setTitle(getString(R.string.permission_denied));
                            builder.setMessage(getString(R.string.permission_storage_gallery_settings));
                            builder.setPositiveButton(getString(R.string.goToSettings), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    // Started for result with code 102 so that, back from
                                    // settings, onActivityResult checks the permission again and
                                    // opens the gallery if it is now granted.
                                    startActivityForResult(intent, 102);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //User cancelled
                                }
                            });
                            builder.show();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        // Repeats the per-API permission choice from checkPermissionAndRun; if the user still has
        // not granted it, nothing happens.
        if (requestCode == 102){
            if (Build.VERSION.SDK_INT >= 33) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                }
            }
        } else if (requestCode == 12234){
            isCameraOn = false;
            // Only a successful capture with a known URI continues. Glide decodes the photo with
            // override(10), a tiny bitmap enough to compare width and height cheaply; a 4000x3000
            // photo comes back at about 10x8 and yields landscape.
            if (resultCode == Activity.RESULT_OK && cameraCapturedImageUri != null){
                Glide.with(getApplicationContext())
                        .asBitmap()
                        .load(cameraCapturedImageUri)
                        .override(10)
                        .into(new CustomTarget<Bitmap>(){
                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {

                            }

                            @Override
                            public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                // 0 = landscape, 1 = portrait
                                int screenOrientation = resource.getHeight() < resource.getWidth() ? 0 : 1;
                                activityToStart = StickersEditorActivity.class;
                                openEditActivity(activityToStart, cameraCapturedImageUri.toString(), 12234, screenOrientation);
                            }
                        });
            }
        } else if (requestCode == 1){
            // A cancelled pick or a result without a data URI opens nothing. A missing orientation
            // extra defaults to 1, portrait.
            if (resultCode == RESULT_OK){
                Uri uri = intent.getData();
                if (uri != null){
                    currentUriString = uri.toString();
                    int screenOrientation = intent.getIntExtra("layoutOrientation", 1);
                    activityToStart = StickersEditorActivity.class;
                    openEditActivity(activityToStart, currentUriString, 0, screenOrientation);
                }
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The URI must be saved so the camera branch still works after recreation; the bitmap and
        // its visibility flag are stored beside it.
        savedInstanceState.putParcelable("viewbitmap", cameraHelper.mImageBitmap);
        savedInstanceState.putBoolean("imageviewvisibility", cameraHelper.mImageBitmap !=null);
        savedInstanceState.putParcelable("cameraCapturedImageUri", cameraCapturedImageUri);
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores what onSaveInstanceState stored; keys absent from the bundle come back as null.
        cameraHelper.mImageBitmap = savedInstanceState.getParcelable("viewbitmap");
        cameraCapturedImageUri = savedInstanceState.getParcelable("cameraCapturedImageUri");
    }

    @Override
    protected void onFirstInit(){
        super.onFirstInit();
        // All three buttons scale from 0 to 1 on both axes together over 600 ms; the
        // OvershootInterpolator lets them grow slightly past full size and then settle back to 1.
        ObjectAnimator scaleGalleryX = ObjectAnimator.ofFloat(buttonGallery, "scaleX", 0f, 1f);
        ObjectAnimator scaleGalleryY = ObjectAnimator.ofFloat(buttonGallery, "scaleY", 0f, 1f);
        ObjectAnimator scaleCameraX = ObjectAnimator.ofFloat(buttonCamera, "scaleX", 0f, 1f);
        ObjectAnimator scaleCameraY = ObjectAnimator.ofFloat(buttonCamera, "scaleY", 0f, 1f);
        ObjectAnimator scaleMoreAppsX = ObjectAnimator.ofFloat(buttonMoreApps, "scaleX", 0f, 1f);
        ObjectAnimator scaleMoreAppsY = ObjectAnimator.ofFloat(buttonMoreApps, "scaleY", 0f, 1f);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(scaleGalleryX, scaleGalleryY, scaleCameraX, scaleCameraY, scaleMoreAppsX, scaleMoreAppsY);
        animSet.setInterpolator(new OvershootInterpolator());
        animSet.setDuration(600);
        animSet.start();
    }
}
