package com.peng.ppscale.vo;

/**
 * Stand-in for the Lefu SDK's command send states (the SDK is not served by any registry).
 */
public enum PPScaleSendState {
    PP_SEND_SUCCESS, PP_SEND_FAIL
}
