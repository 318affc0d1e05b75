/*
 * Tests BleModule's session control. Helpers read, from the host's recorded answers, the gatt
 * connections to the last connected scale and the number of scans started. connected() leaves one
 * live link to a VScale for the disconnect and reconnect tests. Other tests script a refused link,
 * scans that find nothing, and permissions granted late, then count scans, links and results.
 */
package io.dcloud.uniplugin;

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

/**
 * BleModule.disconnect, reconnect (also while a result's teardown is pending), a refused connection
 * that scans again, a scan that ends empty, and a permission the user grants after start asked
 * for it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleSessionTest {

    /** The gatt connections the app opened to the scale it last connected. */
    static List<BluetoothGatt> gatts(UniHost host) {
        // The mac comes from the last ConnectBleListener event that carries a data object, so a
        // later connection overrides an earlier one.
        String mac = null;
        for (JSONObject event : host.answers("ConnectBleListener")) {
            if (event.containsKey("data")) {
                mac = event.getJSONObject("data").getString("mac");
            }
        }
        // The device shadow lists the gatts opened to that device, closed ones included, which is
        // why the size counts every link made.
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
    }

    static int scansStarted(UniHost host) {
        int started = 0;
        for (JSONObject event : host.answers("ScanBleListener")) {
            // Only status 0 counts as a scan started. Other statuses, such as the -1 of a scan
            // that ends empty, are not counted.
            started += event.getIntValue("status") == 0 ? 1 : 0;
        }
        return started;
    }

    private static UniHost connected() throws Exception {
        UniHost host = new UniHost();
        host.run("BleModule.start [30,170,0]");
        host.run("scale VScale weight=66.6 impedance=520");
        // A short wait: the link must be up, while the disconnect test relies on no result having
        // been reported yet.
        host.run("wait 100");
        assertTrue(shadowOf(gatts(host).get(0)).isConnected());
        return host;
    }

    @Test
    public void disconnectTearsDownAtOnce() throws Exception {
        UniHost host = connected();
        // Disconnect answers status 0 and closes the gatt before any wait runs.
        host.run("BleModule.disconnect");
        JSONObject answer = host.answers("BleModule.disconnect").get(0);
        assertEquals(0, answer.getIntValue("status"));
        assertEquals("断开连接", answer.getString("message"));
        assertTrue(shadowOf(gatts(host).get(0)).isClosed());
        // Three seconds later there is still no result, no second connection and no registered
        // scan, so nothing restarts the session.
        host.run("wait 3000");
        assertTrue(host.answers("MeasuringListener").isEmpty());
        assertEquals(1, gatts(host).size());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void reconnectTearsDownAndScansAgain() throws Exception {
        UniHost host = connected();
        // Reconnect closes the first gatt and starts a second scan straight away, and the wait
        // lets the new link measure.
        host.run("BleModule.reconnect");
        assertEquals("断开连接，重新搜索", host.answers("BleModule.reconnect").get(0).getString("message"));
        assertTrue(shadowOf(gatts(host).get(0)).isClosed());
        assertEquals(2, scansStarted(host));
        host.run("wait 3000");
        assertEquals(2, gatts(host).size());
        assertEquals(1, host.answers("MeasuringListener").get(0).getIntValue("status"));
        // Lets the 2 s teardown after the result finish before the test ends.
        host.run("wait 2500");
    }

    @Test
    public void refusedConnectionScansAgain() throws Exception {
        UniHost host = new UniHost();
        host.run("BleModule.start [30,170,0]");
        // refuse=1 makes the scale refuse the first connection. The second ConnectBleListener
        // answer is the retry message, and a second scan follows at once.
        host.run("scale VScale weight=66.6 impedance=520 refuse=1");
        host.run("wait 100");
        assertEquals("连接失败，重新搜索连接", host.answers("ConnectBleListener").get(1).getString("info"));
        assertEquals(2, scansStarted(host));
        host.run("wait 3000");
        assertEquals(1, host.answers("MeasuringListener").get(0).getIntValue("status"));
        // The refused gatt is closed, and a second one carries the measurement.
        assertTrue(shadowOf(gatts(host).get(0)).isClosed());
        assertEquals(2, gatts(host).size());
        host.run("wait 2500");
    }

    /** Reconnect while a result's 2 s teardown is pending: the new session measures and reports. */
    @Test
    public void reconnectSoonAfterAResultMeasuresAgain() throws Exception {
        UniHost host = new UniHost();
        // The scale exists before start, so the first result arrives within 1.5 s.
        host.run("scale VScale_M2 weight=68.4 impedance=512");
        host.run("BleModule.start [35,172,0]");
        host.run("wait 1500");
        assertEquals(1, host.answers("MeasuringListener").size());
        // Reconnect lands inside the teardown still pending after that result, and the test
        // requires the new session to report a second result regardless.
        host.run("BleModule.reconnect");
        host.run("wait 5000");
        List<JSONObject> results = host.answers("MeasuringListener");
        assertEquals(2, results.size());
        assertEquals(1, results.get(1).getIntValue("status"));
    }

    /** After reconnect, a scan that ends without a scale reports -1 and scans on until one comes. */
    @Test
    public void emptyScanAfterReconnectScansOn() throws Exception {
        UniHost host = new UniHost();
        // No scale is scripted, so every scan here ends empty. The last start argument is 1 in
        // this test.
        host.run("BleModule.start [28,181,1]");
        host.run("BleModule.reconnect");
        // 10.5 s lets the scans after reconnect run out: the last answer is the empty-scan -1, and
        // three scans have started in all, counting the one from start.
        host.run("wait 10500");
        List<JSONObject> scan = host.answers("ScanBleListener");
        assertEquals(-1, scan.get(scan.size() - 1).getIntValue("status"));
        assertEquals(3, scansStarted(host));
        // A scale that appears only now is still found by the ongoing scanning, and VScaleM1
        // reports deviceType 7.
        host.run("scale VScaleM1 weight=59.8 impedance=530");
        host.run("wait 3000");
        assertEquals(7, host.answers("MeasuringListener").get(0).getIntValue("deviceType"));
        host.run("wait 2500");
    }

    @Test
    public void grantedPermissionStartsTheScan() throws Exception {
        UniHost host = new UniHost();
        // With permissions denied, start must not scan.
        host.run("permissions denied");
        host.run("scale VScale_M2 weight=71.2 impedance=505");
        host.run("BleModule.start [41,176,0]");
        assertTrue(host.answers("ScanBleListener").isEmpty());
        // Granting the permissions alone starts the scan and the measurement, with no second call
        // to start.
        host.run("permissions granted");
        host.run("wait 3000");
        assertEquals(1, host.answers("MeasuringListener").get(0).getIntValue("status"));
        host.run("wait 2500");
    }
}
