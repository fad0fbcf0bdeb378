package com.lorvivan.roleplayerpages;

import android.content.Context;

/**
 * Display measures.
 */
public abstract class DisplayUtils {

    /**
     * Conversions between pixels and density-independent pixels, with the screen density of the
     * context.
     */
    public static abstract class Density {
        public static float pxToDp(float px, Context context) {
            return px / AppUtils.getDensity(context);
        }

        public static float dpToPx(float dp, Context context) {
            return dp * AppUtils.getDensity(context);
        }
    }
}
