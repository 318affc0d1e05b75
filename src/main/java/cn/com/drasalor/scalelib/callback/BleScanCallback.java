package cn.com.drasalor.scalelib.callback;

import cn.com.drasalor.scalelib.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);

    /**
     * Once for each device the scan rule lets through.
     */
    public abstract void onScanning(BleDevice bleDevice);

    /**
     * When the scan's time is up or it was cancelled, with every device reported.
     */
    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
