package cn.com.drasalor.scalelib.callback;

import cn.com.drasalor.scalelib.exception.BleException;

public abstract class BleWriteCallback {
    /**
     * justWrite is the packet written; current and total count packets from 1.
     */
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
