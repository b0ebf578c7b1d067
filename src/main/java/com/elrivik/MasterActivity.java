/*
 * Base activity that computes a shared screen scale factor on creation and runs a one-time
 * onFirstInit hook on the first window focus change after creation, when the layout has been
 * through measurement. It forwards resume and pause to the ad manager and keeps isInActivity true
 * between onResume and onStop. Subclasses call handleBannerLoading after setContentView to size
 * the banner holder.
 */
package com.elrivik;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ads.admanager.AdManager;
import com.elrivik.helpers.ImageHelper;

public class MasterActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every activity and overwritten on each onCreate.
     */
    public static float scale = 0;
    protected boolean isInActivity = false;
    /**
     * Set in onCreate and cleared after the first focus change, so later focus changes do not
     * repeat onFirstInit.
     */
    boolean firstInit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScale();
        firstInit = true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (firstInit) {
            onFirstInit();
            firstInit = false;
        }
    }

    protected void onFirstInit() {

    }

    @Override
    public void onResume() {
        super.onResume();
        isInActivity = true;
        AdManager.INSTANCE.onResume(this, null);
    }

    @Override
    public void onPause() {
        // The ad manager is told before super.onPause runs.
        AdManager.INSTANCE.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        isInActivity = false;
        super.onStop();
    }

    public void setScale() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 1080x1920 px at 480 dpi gives a diagonal of about 2203 px, or about 4.59 in, so
        // scale stays at the density of 3.0; above 6 in it is multiplied by 1.5, and above 9 in by
        // 2.
        double diagonal = Math.sqrt((metrics.widthPixels * metrics.widthPixels) + (metrics.heightPixels * metrics.heightPixels));
        double screenInches = diagonal / metrics.densityDpi;
        scale = metrics.density;
        if (screenInches > 9) scale *= 2;
        else if (screenInches > 6) scale *= 1.5;
    }

    protected void handleBannerLoading() {
        // If the layout has no view with this id, nothing is resized.
        RelativeLayout rlBannerHolder = findViewById(R.id.rlBannerHolder);
        if (rlBannerHolder != null) {
            // The height changes only for a non-null size whose second value is positive; that
            // value is read as dp and converted to pixels.
            if (AdManager.INSTANCE.getBannerSize(this) != null && AdManager.INSTANCE.getBannerSize(this).getSecond() > 0)
                rlBannerHolder.getLayoutParams().height = (int) ImageHelper.convertDpToPixel(AdManager.INSTANCE.getBannerSize(this).getSecond(), this);
        }
    }
}
