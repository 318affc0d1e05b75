package cn.com.drasalor.scalelib.scale;

import cn.com.drasalor.scalelib.bean.User;
import cn.com.drasalor.scalelib.data.BleDevice;

/**
 * State every scale driver shares: the device and user of the session, where its results and
 * status changes go, its retry counters and whether the session was stopped.
 */
public abstract class BaseScale {
    protected static final int MAX_NOTIFY_COUNT = 5;
    protected static final int MAX_WRITE_COUNT = 3;

    protected BleDevice mBleDevice;
    protected User mUser;
    protected IScaleStatus iScaleStatus;
    protected IScaleStatusChangeListener listener;
    /**
     * Set by onStop and onDestroy; late BLE callbacks of the session are then ignored.
     */
    protected boolean mManualStop;
    protected int countNotifyNub;
    protected int countWriteNub;
    protected int currentStatus;

    /**
     * Starts a session for this device and user.
     */
    public void setOnScaleStatus(BleDevice bleDevice, User user, IScaleStatus iScaleStatus, IScaleStatusChangeListener listener) {
        this.mBleDevice = bleDevice;
        this.mUser = user;
        this.iScaleStatus = iScaleStatus;
        this.listener = listener;
        mManualStop = false;
    }

    public void onStop() {
        mManualStop = true;
    }

    public void onDestroy() {
        mManualStop = true;
    }
}
