package com.peng.ppscale.business.ble;

/**
 * Stand-in for the Lefu SDK's device function helper (the SDK is not served by any registry).
 */
public class PPScaleHelper {
    public static final PPScaleHelper INSTANCE = new PPScaleHelper();

    /** PPDeviceModel.deviceFuncType bit of a scale that stores history data. */
    private static final int FUNC_TYPE_HISTORY = 2;

    public boolean isSupportHistoryData(int deviceFuncType) {
        return (deviceFuncType & FUNC_TYPE_HISTORY) != 0;
    }
}
