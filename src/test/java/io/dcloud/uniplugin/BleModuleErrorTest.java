/*
 * Each test builds a fresh host, scripts the Bluetooth state and a scale, calls BleModule.start
 * and waits, then reads the listener answers, the latest toast and the Robolectric Bluetooth
 * shadows.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.UniHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Error paths of a measurement: Bluetooth off, a weight frame out of range, the scale's error flag,
 * a link the scale drops.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleErrorTest {

    @Test
    public void bluetoothOffStartsNoScan() throws Exception {
        UniHost host = new UniHost();
        // Bluetooth is switched off before start, so start must refuse before any scan begins.
        host.run("bluetooth off");
        host.run("scale VScale weight=66.6 impedance=520");
        host.run("BleModule.start [30,170,0]");
        host.run("wait 1000");
        assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(host.answers("ScanBleListener").isEmpty());
        // An empty list of LE scan callbacks on the adapter shows that no scan was registered.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    /** The driver tells the scale it rejects a weight over 90 kg: B4 04 01 with XOR B1. */
    @Test
    public void weightOutOfRangeIsRejectedToTheScale() throws Exception {
        UniHost host = new UniHost();
        host.run("BleModule.start [30,170,0]");
        // Here start comes before the scale appears, so the running scan must still pick it up.
        host.run("scale VScale_M2 weight=95 impedance=520");
        host.run("wait 3000");
        // Uses the session test's helper, which finds the gatt connections to the last connected
        // scale.
        List<BluetoothGatt> gatts = BleModuleSessionTest.gatts(host);
        assertArrayEquals(new byte[]{(byte) 0xB4, 0x04, 0x01, (byte) 0xB1},
                shadowOf(gatts.get(0)).getLatestWrittenBytes());
        host.run("wait 2500");
    }

    @Test
    public void scaleErrorFlagFailsTheMeasurement() throws Exception {
        UniHost host = new UniHost();
        host.run("BleModule.start [30,170,0]");
        // error=1 makes the scale raise its error flag. The one answer must be -1 with the
        // driver's failure message.
        host.run("scale BodyMini1 weight=66.6 impedance=520 error=1");
        host.run("wait 3000");
        List<JSONObject> results = host.answers("MeasuringListener");
        assertEquals(1, results.size());
        assertEquals(-1, results.get(0).getIntValue("status"));
        assertEquals("小白 接收秤面信号ERRF 测量失败", results.get(0).getString("info"));
        host.run("wait 2500");
    }

    /** The scale drops the link before it answers: status -2, then a new scan, link and measurement. */
    @Test
    public void droppedLinkScansAgainAndMeasures() throws Exception {
        UniHost host = new UniHost();
        // drop=1 makes the scale end the link before answering. The scale exists before start
        // here.
        host.run("scale VScale_M2 weight=73.9 impedance=498 drop=1");
        host.run("BleModule.start [39,174,0]");
        host.run("wait 9000");
        boolean dropped = false;
        for (JSONObject event : host.answers("ConnectBleListener")) {
            // The -2 answer must carry isActiveDisConnected false, meaning the scale, not this
            // side, ended the link.
            dropped |= event.getIntValue("status") == -2
                    && "连接中断---isActiveDisConnected:false".equals(event.getString("info"));
        }
        assertTrue(dropped);
        // Two scans and two gatt connections: the first session's, and the one made after the
        // drop.
        assertEquals(2, BleModuleSessionTest.scansStarted(host));
        assertEquals(2, BleModuleSessionTest.gatts(host).size());
        List<JSONObject> results = host.answers("MeasuringListener");
        // Only the second link produces a result, and it is a single status 1.
        assertEquals(1, results.size());
        assertEquals(1, results.get(0).getIntValue("status"));
        assertEquals(73.9, results.get(0).getJSONObject("info").getDoubleValue("weight"), 0.001);
        // BMI comes from weight and height: 73.9 / 1.74² ≈ 24.41.
        assertEquals(24.41, results.get(0).getJSONObject("info").getDoubleValue("bMI"), 0.005);
    }
}
