package cn.com.drasalor.scalelib.data;

import android.bluetooth.BluetoothDevice;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A device found by the scan, with the scan record it advertised.
 */
public class BleDevice {
    private final BluetoothDevice mDevice;
    private final byte[] mScanRecord;

    public BleDevice(BluetoothDevice device, byte[] scanRecord) {
        mDevice = device;
        mScanRecord = scanRecord;
    }

    /**
     * Kept out of JSON: the host serialises event maps holding this device.
     */
    @JSONField(serialize = false)
    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public String getName() {
        return mDevice.getName();
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }
}
