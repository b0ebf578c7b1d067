/*
 * A holder whose only state is a public Bitmap field, read and written directly by its users.
 */
package com.elrivik.helpers;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * Holds the camera's picture for the home screen, kept across a restart through the saved state.
 */
public class CameraHelper {

    public Bitmap mImageBitmap;

    public CameraHelper(Activity activity) {
    }
}
