package com.peng.ppscale.business.ble.listener;

import com.peng.ppscale.vo.PPScaleSendState;

/**
 * Stand-in for the Lefu SDK's command send result callback (the SDK is not served by any registry).
 */
public interface PPBleSendResultCallBack {
    void onResult(PPScaleSendState sendState);
}
