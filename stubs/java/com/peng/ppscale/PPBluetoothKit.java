package com.peng.ppscale;

import android.content.Context;

import com.lefu.ppbase.util.Logger;

/**
 * Stand-in for the Lefu SDK's Bluetooth kit entry (the SDK is not served by any registry). The
 * stand-in scales need no credentials, so initSdk only logs them when debug is on. It keeps the
 * application context, through which a search hears the phone's Bluetooth switch.
 */
public class PPBluetoothKit {
    public static final PPBluetoothKit INSTANCE = new PPBluetoothKit();

    private boolean debug;
    private Context context;

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void initSdk(Context context, String appKey, String appSecret, String configPath) {
        this.context = context.getApplicationContext();
        if (debug) {
            Logger.d("initSdk " + context.getPackageName() + " appKey=" + appKey + " config=" + configPath);
        }
    }

    /** The application context initSdk was given, or null before initSdk. */
    public Context getContext() {
        return context;
    }
}
