package com.peng.ppscale.business.state;

/**
 * Stand-in for the Lefu SDK's search and connection states (the SDK is not served by any registry).
 */
public enum PPBleWorkState {
    PPBleWorkStateSearching, PPBleWorkSearchTimeOut, PPBleStateSearchCanceled,
    PPBleWorkStateConnecting, PPBleWorkStateConnected, PPBleWorkStateDisconnected
}
