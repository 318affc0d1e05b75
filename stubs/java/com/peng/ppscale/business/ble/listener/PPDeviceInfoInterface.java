package com.peng.ppscale.business.ble.listener;

import com.lefu.ppbase.PPDeviceModel;

/**
 * Stand-in for the Lefu SDK's device information listener (the SDK is not served by any registry).
 * A caller overrides the answer it waits for.
 */
public interface PPDeviceInfoInterface {
    default void readDeviceInfoComplete(PPDeviceModel deviceModel) {
    }

    default void getDeviceTime(String date) {
    }
}
