/*
 * Drives LeFuModule through the test host. Each test scripts Lefu scales with lefu lines (name,
 * address, weight, impedance and options such as history, rssi and end), calls module methods as
 * text lines, then checks answers by name, lists of statuses and the latest toast. run clears the
 * host's recorded lines first, so each step's assertions see only what that step produced.
 * startWithTwoScales sets up two scales, and the search connects the first one found.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.UniHost;

import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** LeFuModule's methods as a page calls them, with stand-in Lefu scales in range. */
@RunWith(RobolectricTestRunner.class)
public class LeFuModuleTest {
    /**
     * Addresses of the two scales; the tests tell A from B by the deviceMac in the answers.
     */
    private static final String A = "CF:E7:55:27:B0:04";
    private static final String B = "CF:E7:55:27:B0:05";
    /**
     * The JSON device list the commands take, naming A with deviceFuncType 3. deleteHistory
     * accepts this type and refuses 1.
     */
    private static final String DEVICE_A = "[{\"deviceMac\":\"" + A + "\",\"deviceName\":\"LFScale\",\"deviceFuncType\":3}]";
    /**
     * Recreated in setUp before each test, so no scales, answers or settings carry over between
     * tests.
     */
    private UniHost host;

    @Before
    public void setUp() {
        host = new UniHost();
    }

    private void run(String... lines) throws Exception {
        // Clearing the recorded lines also empties every answer list, as statuses after a later
        // run shows.
        host.lines.clear();
        for (String line : lines) {
            host.run(line);
        }
    }

    /**
     * Throws when the name has no answers, since get(-1) is out of range.
     */
    private JSONObject last(String name) {
        List<JSONObject> answers = host.answers(name);
        return answers.get(answers.size() - 1);
    }

    private List<Integer> statuses(String name) {
        List<Integer> statuses = new ArrayList<>();
        for (JSONObject answer : host.answers(name)) {
            // getInteger gives null rather than 0 for an answer with no status.
            statuses.add(answer.getInteger("status"));
        }
        return statuses;
    }

    /** initSDK and start: two scales in range (A history=yes), a 30-year-old woman 165 cm. */
    private void startWithTwoScales() throws Exception {
        // Weights 60.5 and 80 kg let later assertions tell which scale measured. start takes
        // height, age and sex, in that order.
        run("lefu name=LFScale mac=" + A + " weight=60.5 impedance=500 history=yes",
                "lefu name=LFScale2 mac=" + B + " weight=80 impedance=450 rssi=-70",
                "LeFuModule.initSDK [\"appId\",\"secret\"]", "LeFuModule.start [165,30,1]", "wait 3000");
    }

    @Test
    public void startSearchesConnectsTheFirstScaleAndCalculates() throws Exception {
        startWithTwoScales();
        // initSDK answers status 1, whereas start answers 0.
        assertEquals(1, last("LeFuModule.initSDK").getIntValue("status"));
        assertEquals(0, last("LeFuModule.start").getIntValue("status"));
        // searching, A found and connecting, B found, A connected
        List<JSONObject> scan = host.answers("ScanLeFuListener");
        assertEquals(Arrays.asList(1, 0, 2, 0, 3), statuses("ScanLeFuListener"));
        assertEquals(A, scan.get(1).getJSONObject("device").getString("deviceMac"));
        // B's answer carries its signal strength as a string.
        assertEquals("-70", scan.get(3).getString("data"));
        assertEquals(A, scan.get(4).getJSONObject("ppDeviceModel").getString("deviceMac"));
        JSONObject lock = last("ConnectLeFuListener");
        assertEquals(1, lock.getIntValue("status"));
        // Weight comes in hundredths of a kilogram: 60.5 kg becomes 6050.
        assertEquals(6050, lock.getJSONObject("ppBodyBaseModel").getIntValue("weight"));
        assertEquals("测量完成", ShadowToast.getTextOfLatestToast());
        JSONObject calc = last("CalculateListener");
        assertEquals(0, calc.getIntValue("status"));
        // BMI from A's weight and the start height: 60.5 / 1.65² ≈ 22.2.
        assertEquals(22.2, calc.getJSONObject("fat").getDoubleValue("bmi"), 0.001);
        assertTrue(calc.getJSONObject("fat").getDoubleValue("fatPercentage") > 0);
        // the woman's healthy fat range: the sex reached the calculation
        assertEquals(21, calc.getJSONObject("detail").getJSONArray("fatRange").getDoubleValue(0), 0);
    }

    @Test
    public void connectDisconnectAndReconnect() throws Exception {
        startWithTwoScales();
        // connect [1] picks the second scale in the order found, so B connects and its 80 kg
        // reading arrives as 8000.
        run("LeFuModule.connect [1]", "wait 3000");
        assertEquals(0, last("LeFuModule.connect").getIntValue("status"));
        assertEquals(Arrays.asList(-2, 2, 3), statuses("ScanLeFuListener"));
        assertEquals(B, last("ScanLeFuListener").getJSONObject("ppDeviceModel").getString("deviceMac"));
        assertEquals(8000, last("ConnectLeFuListener").getJSONObject("ppBodyBaseModel").getIntValue("weight"));

        // the link drops with the search: a command gets no answer
        run("LeFuModule.disconnect", "LeFuModule.readDeviceInfo " + DEVICE_A, "wait 1000");
        assertEquals(0, last("LeFuModule.disconnect").getIntValue("status"));
        // Disconnect reports -2 and then 0 on the scan listener.
        assertEquals(Arrays.asList(-2, 0), statuses("ScanLeFuListener"));
        assertTrue(host.answers("LeFuModule.readDeviceInfo").isEmpty());

        // Reconnect runs the full search again and connects A, the first found, as start did.
        run("LeFuModule.reconnect", "wait 3000");
        assertEquals(0, last("LeFuModule.reconnect").getIntValue("status"));
        assertEquals(Arrays.asList(1, 0, 2, 0, 3), statuses("ScanLeFuListener"));
        assertEquals(A, last("ScanLeFuListener").getJSONObject("ppDeviceModel").getString("deviceMac"));
    }

    @Test
    public void deviceCommands() throws Exception {
        startWithTwoScales();
        run("LeFuModule.readDeviceInfo " + DEVICE_A);
        // readDeviceInfo answers status 1 with A's device model.
        assertEquals(1, last("LeFuModule.readDeviceInfo").getIntValue("status"));
        assertEquals(A, last("LeFuModule.readDeviceInfo").getJSONObject("ppDeviceModel").getString("deviceMac"));

        run("LeFuModule.getDeviceTime " + DEVICE_A);
        // Here the status is a string code, not a number.
        assertEquals("PP_SEND_SUCCESS", last("LeFuModule.getDeviceTime").getString("status"));
        assertTrue(last("getDeviceTime").getString("time").startsWith("2000-01-01 00:00"));
        // After syncTime, the time read back starts with the current year instead of the scale's
        // initial clock value.
        run("LeFuModule.syncTime " + DEVICE_A, "LeFuModule.getDeviceTime " + DEVICE_A);
        assertEquals("syncTime send success", last("LeFuModule.syncTime").getString("message"));
        assertTrue(last("getDeviceTime").getString("time").startsWith(Year.now() + "-"));

        run("LeFuModule.resetDevice " + DEVICE_A);
        assertEquals("PP_SEND_SUCCESS", last("LeFuModule.resetDevice").getString("status"));
        // The reset's outcome arrives under the getDeviceTime answer name, as a message.
        assertEquals("monitorResetStateSuccess", last("getDeviceTime").getString("message"));

        run("LeFuModule.deleteHistory " + DEVICE_A);
        assertEquals("deleteHistory send success", last("LeFuModule.deleteHistory").getString("message"));
        // The same device with deviceFuncType 1 is refused with status -1.
        run("LeFuModule.deleteHistory " + DEVICE_A.replace(":3}", ":1}"));
        assertEquals(-1, last("LeFuModule.deleteHistory").getIntValue("status"));
        assertEquals("device does not support", last("LeFuModule.deleteHistory").getString("message"));

        // syncUnit and broadcast: the unit set reaches the next reading the broadcast brings; an unknown code keeps kg
        run("LeFuModule.syncUnit [9]", "lefu mac=" + A + " weight=61", "LeFuModule.broadcast " + DEVICE_A, "wait 2000");
        assertEquals("syncUnit send success", last("LeFuModule.syncUnit").getString("message"));
        assertEquals(0, last("LeFuModule.broadcast").getIntValue("status"));
        // Unit code 9 becomes the fluid-ounce water unit in the next reading that the broadcast
        // brings.
        assertEquals("PPUnitFL_OZ_WATER", last("ConnectLeFuListener").getJSONObject("ppBodyBaseModel").getString("unit"));
        run("LeFuModule.syncUnit [99]", "lefu mac=" + A + " weight=62", "LeFuModule.broadcast " + DEVICE_A, "wait 2000");
        assertEquals("Unit_KG", last("ConnectLeFuListener").getJSONObject("ppBodyBaseModel").getString("unit"));
    }

    @Test
    public void grantedPermissionStartsTheSearch() throws Exception {
        // Permissions are denied before initSDK and start, so start must search nothing.
        run("lefu name=LFScale mac=" + A + " weight=58.3 impedance=480", "permissions denied",
                "LeFuModule.initSDK [\"appId\",\"secret\"]", "LeFuModule.start [162,27,1]");
        assertTrue(host.answers("ScanLeFuListener").isEmpty());
        // Granting alone starts the search, which ends in a calculation without a second start.
        run("permissions granted", "wait 3000");
        assertEquals(0, last("CalculateListener").getIntValue("status"));
    }

    /** Bluetooth off: no search. The switch during a search is reported; switching on cancels it. */
    @Test
    public void bluetoothOffAndSwitchDuringSearch() throws Exception {
        run("bluetooth off", "LeFuModule.initSDK [\"appId\",\"secret\"]", "LeFuModule.start [170,40,0]");
        assertTrue(host.answers("ScanLeFuListener").isEmpty());
        assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());

        // Switching off and on during the search adds two status 1 answers carrying the Bluetooth
        // state messages, followed by a 0.
        run("bluetooth on", "LeFuModule.start [171,36,1]", "bluetooth off", "bluetooth on");
        assertEquals(Arrays.asList(1, 1, 1, 0), statuses("ScanLeFuListener"));
        assertEquals("蓝牙状态：系统蓝牙已关闭", host.answers("ScanLeFuListener").get(1).getString("info"));
        assertEquals("系统蓝牙已打开", host.answers("ScanLeFuListener").get(2).getString("info"));
    }

    /** A light, tall man: the formula's fat-free mass would pass his weight, yet fat stays above 0. */
    @Test
    public void calculateAndSearchTimeout() throws Exception {
        // No scale is scripted: calculate works from weight 55 and impedance 400 while the search
        // is still running.
        run("LeFuModule.initSDK [\"appId\",\"secret\"]", "LeFuModule.start [182,52,0]",
                "LeFuModule.calculate [55,400,\"LFScale\"]");
        JSONObject calc = last("CalculateListener");
        assertEquals(0, calc.getIntValue("status"));
        JSONObject fat = calc.getJSONObject("fat");
        // BMI from the start height: 55 / 1.82² ≈ 16.6.
        assertEquals(16.6, fat.getDoubleValue("bmi"), 0.001);
        assertTrue(fat.getDoubleValue("fatPercentage") > 0);
        assertTrue(fat.getDoubleValue("fatPercentage") + fat.getDoubleValue("waterPercentage") < 100);
        // The man's fat range has 22 as its second bound, while the woman in the first test has 21
        // as her first.
        assertEquals(22, calc.getJSONObject("detail").getJSONArray("fatRange").getDoubleValue(1), 0);

        // With no scale in range, the five-minute wait ends the search with a single -1.
        run("wait 300000");
        assertEquals(Arrays.asList(-1), statuses("ScanLeFuListener"));
    }

    @Test
    public void dataFailShutdownAndOverWeight() throws Exception {
        // end=fail makes A's reading end in failure: the connection answers -2, a toast appears
        // and no calculation follows.
        run("lefu mac=" + A + " weight=70 impedance=500 end=fail", "LeFuModule.initSDK [\"appId\",\"secret\"]",
                "LeFuModule.start [170,40,0]", "wait 3000");
        assertEquals(-2, last("ConnectLeFuListener").getIntValue("status"));
        assertEquals("连接中断", ShadowToast.getTextOfLatestToast());
        assertTrue(host.answers("CalculateListener").isEmpty());

        // A broadcast to A with end=shutdown must put the shutdown message on both the listener
        // answer and the toast.
        run("lefu mac=" + A + " weight=70 impedance=500 end=shutdown", "LeFuModule.broadcast " + DEVICE_A, "wait 2000");
        assertEquals("设备关闭", last("ConnectLeFuListener").getString("info"));
        assertEquals("设备关闭", ShadowToast.getTextOfLatestToast());

        // A 200 kg reading makes the calculation answer -1 with its message instead of results.
        run("lefu mac=" + A + " weight=200 impedance=500", "LeFuModule.broadcast " + DEVICE_A, "wait 2000");
        assertEquals(-1, last("CalculateListener").getIntValue("status"));
        assertEquals("超重", last("CalculateListener").getString("info"));
    }
}
