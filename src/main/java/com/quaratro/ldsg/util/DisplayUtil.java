package com.quaratro.ldsg.util;

import android.content.Context;

public class DisplayUtil {

    /**
     * Rounds to the nearest pixel for positive dp, as FloatWindowService.dpToPx does.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
