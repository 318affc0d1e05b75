package com.lefu.ppbase.vo;

/**
 * Stand-in for the Lefu SDK's scale state report (the SDK is not served by any registry). The stand-in
 * scales report no state of their own, so this carries nothing.
 */
public class PPScaleState {
}
