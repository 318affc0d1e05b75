package com.lefu.ppbase.util;

import android.util.Log;

/**
 * Stand-in for the Lefu SDK's logger (the SDK is not served by any registry): writes to android.util.Log.
 */
public class Logger {
    private static final String TAG = "PPScale";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
