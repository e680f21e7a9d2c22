// Stand-in for the maker's common library (not available).
package com.hpplay.common.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtil {

    /**
     * Width and height in pixels, the longer side first.
     */
    public static int[] getRelScreenSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new int[]{Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels)};
    }
}
