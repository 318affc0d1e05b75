package io.dcloud.feature.uniapp.common;

import android.content.Intent;

import io.dcloud.feature.uniapp.AbsSDKInstance;

/**
 * Stand-in for the uni-app runtime's module base class (the runtime is not served by any registry).
 * The host creates a module, hands it the page's instance and calls its @UniJSMethod methods; it
 * also hands on the page Activity's results.
 */
public class UniModule {
    public AbsSDKInstance mUniSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The page's Activity hands each module the answer to a permission request. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
