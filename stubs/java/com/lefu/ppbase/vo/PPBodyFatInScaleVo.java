package com.lefu.ppbase.vo;

/**
 * Stand-in for the Lefu SDK's body fat figures computed inside a scale (the SDK is not served by any
 * registry). The stand-in scales compute nothing themselves, so this carries nothing.
 */
public class PPBodyFatInScaleVo {
}
