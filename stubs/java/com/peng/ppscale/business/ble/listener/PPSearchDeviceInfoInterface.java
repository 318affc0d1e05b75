package com.peng.ppscale.business.ble.listener;

import com.lefu.ppbase.PPDeviceModel;

/**
 * Stand-in for the Lefu SDK's search result listener (the SDK is not served by any registry).
 */
public interface PPSearchDeviceInfoInterface {
    void onSearchDevice(PPDeviceModel ppDeviceModel, String rssi);
}
