package com.lefu.ppcalculate;

import android.content.Context;

/**
 * Stand-in for the Lefu SDK's calculation kit entry (the SDK is not served by any registry). The
 * stand-in calculation (PPBodyFatModel) needs no set-up.
 */
public class PPCalculateKit {
    public static final PPCalculateKit INSTANCE = new PPCalculateKit();

    public void initSdk(Context context) {
    }
}
