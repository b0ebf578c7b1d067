/*
 * Converts dp to pixels: 10 dp at density 2.0 gives 20 px.
 */
package com.elrivik.helpers;

import android.content.Context;

public class ImageHelper {

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
