/*
 * Wraps android Log with a fixed default tag. Debug output depends on the public static enabled
 * flag, while error output always logs.
 */
package com.quaratro.ldsg.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "mida_";
    public static boolean enabled = true; //  Change to enable
    private static final int prefixLength = TAG.length();

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
