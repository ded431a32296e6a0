package cn.talvafen.android.base.utils;

import android.content.res.Resources;

public class DensityUtils {
    /**
     * Converts dp to pixels with the display density.
     */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
