package com.peng.ppscale.business.ble.listener;

import com.lefu.ppbase.PPDeviceModel;
import com.peng.ppscale.business.state.PPBleSwitchState;
import com.peng.ppscale.business.state.PPBleWorkState;

/**
 * Stand-in for the Lefu SDK's search/connection state listener (the SDK is not served by any registry).
 */
public interface PPBleStateInterface {
    void monitorBluetoothWorkState(PPBleWorkState bleWorkState, PPDeviceModel deviceModel);

    void monitorBluetoothSwitchState(PPBleSwitchState bleSwitchState);
}
