package com.lefu.ppbase;

/**
 * Stand-in for the Lefu SDK's scale definitions (the SDK is not served by any registry).
 */
public class PPScaleDefine {

    /** How the body fat is calculated. */
    public enum PPDeviceCalcuteType {
        PPDeviceCalcuteTypeAlternate
    }
}
