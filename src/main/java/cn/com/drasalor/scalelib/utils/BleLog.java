/*
 * Logs debug and error messages under a fixed default tag or a given one, gated by the public
 * static isPrint switch, which starts false.
 */
package cn.com.drasalor.scalelib.utils;

import android.util.Log;

/**
 * android.util.Log, printing only while BleManager.enableLog(true) is in force.
 */
public final class BleLog {
    private static final String DEFAULT_TAG = "ScaleBle";
    public static boolean isPrint = false;

    private BleLog() {
    }

    public static void d(String msg) {
        d(DEFAULT_TAG, msg);
    }

    public static void d(String tag, String msg) {
        // A null message is dropped here rather than passed to Log.
        if (isPrint && msg != null) {
            Log.d(tag, msg);
        }
    }

    public static void e(String msg) {
        e(DEFAULT_TAG, msg);
    }

    public static void e(String tag, String msg) {
        if (isPrint && msg != null) {
            Log.e(tag, msg);
        }
    }
}
