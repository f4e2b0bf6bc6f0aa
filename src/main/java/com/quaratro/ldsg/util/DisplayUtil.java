/*
 * Forwards the dp-to-pixel conversion to FloatWindowService, so both give the same result.
 */
package com.quaratro.ldsg.util;

import android.content.Context;

import com.quaratro.ldsg.service.FloatWindowService;

public class DisplayUtil {

    /**
     * Rounds to the nearest pixel for positive dp; FloatWindowService.dpToPx does the conversion.
     */
    public static int dpToPx(Context context, float dp) {
        return FloatWindowService.dpToPx(context, dp);
    }
}
