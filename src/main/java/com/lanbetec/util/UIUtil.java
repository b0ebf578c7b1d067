/*
 * Makes the status bar translucent and tints the status and navigation bars with a color resource,
 * but only on KitKat. Every other API level returns at once. The translucent flag is set on the
 * window before the tint manager is created and configured.
 */
package com.lanbetec.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class UIUtil {
    public static void setTranslucentStatusColor(Activity activity, int colorRes) {
        // An equality check, not a minimum level, so later versions are skipped as well.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) return;
        setTranslucentStatus(activity, true);
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
        tintManager.setStatusBarTintResource(colorRes);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            // OR sets only this flag, and AND-NOT in the else branch clears only it, leaving other
            // window flags as they are.
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        // The changed attributes are assigned back to the window so that the flag change is
        // applied.
        win.setAttributes(winParams);
    }
}
