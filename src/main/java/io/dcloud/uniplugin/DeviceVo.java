package io.dcloud.uniplugin;

import com.lefu.ppbase.PPDeviceModel;

/**
 * A scale the Lefu search reported; LeFuModule keeps one per device, in the order found.
 */
public class DeviceVo {
    private PPDeviceModel deviceModel;

    public PPDeviceModel getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(PPDeviceModel deviceModel) {
        this.deviceModel = deviceModel;
    }
}
