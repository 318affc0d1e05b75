package com.lefu.ppbase;

/**
 * Stand-in for the Lefu SDK's device description (the SDK is not served by any registry). A page
 * hands it back as JSON ({"deviceMac":..,"deviceName":..,"deviceFuncType":..}), hence the public
 * no-arg constructor and fields.
 */
public class PPDeviceModel {
    public String deviceMac;
    public String deviceName;
    /** Function bits: 1 = body fat (impedance), 2 = stores history data (see PPScaleHelper). */
    public int deviceFuncType;
    public PPScaleDefine.PPDeviceCalcuteType deviceCalcuteType;

    public PPDeviceModel() {
    }

    public PPDeviceModel(String deviceMac, String deviceName) {
        this.deviceMac = deviceMac;
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
