/*
 * Static helpers over the platform permission calls: checkPermission answers at once whether a
 * permission is granted, while showPermissionDialog only starts a request whose answer arrives
 * later through the activity callback.
 */
package com.lanbetec.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, gives false.
     */
    public static boolean checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission; the answer reaches the activity's onRequestPermissionsResult under
     * requestCode.
     */
    public static void showPermissionDialog(Activity activity, String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
