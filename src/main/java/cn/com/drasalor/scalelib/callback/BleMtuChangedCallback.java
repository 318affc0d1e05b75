/*
 * Receives the outcome of an MTU request: either the failure or the MTU granted.
 */
package cn.com.drasalor.scalelib.callback;

import cn.com.drasalor.scalelib.exception.BleException;

public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
