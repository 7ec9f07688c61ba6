package com.evdalio.pixelart.colorbynumber.images.util;

import android.content.Context;

import com.evdalio.pixelart.colorbynumber.util.CommonUtils;

public class DensityUtils {

    /**
     * Rounds to the nearest pixel, so 2dp gives 3px at a density of 1.5.
     */
    public static int dpToPx(Context context, float dp) {
        return CommonUtils.dpToPx(dp);
    }
}
