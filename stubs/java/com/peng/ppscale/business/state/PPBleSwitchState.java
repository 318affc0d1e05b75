package com.peng.ppscale.business.state;

/**
 * Stand-in for the Lefu SDK's Bluetooth switch states (the SDK is not served by any registry).
 */
public enum PPBleSwitchState {
    PPBleSwitchStateOff, PPBleSwitchStateOn
}
