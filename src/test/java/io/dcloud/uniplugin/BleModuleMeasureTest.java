package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.UniHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * BleModule.start with each scale model in range gives one MeasuringListener status 1 with the
 * model's deviceType and the weight the scale measured.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleMeasureTest {

    /** Measures 66.6 kg on the scale, then waits out the 2 s teardown that follows a result. */
    static UniHost measure(String scale, int deviceType) throws Exception {
        UniHost host = new UniHost();
        host.run("BleModule.start [30,170,0]");
        host.run("scale " + scale + " weight=66.6 impedance=520");
        host.run("wait 3000");
        List<JSONObject> results = host.answers("MeasuringListener");
        assertEquals(scale, 1, results.size());
        assertEquals(scale, 1, results.get(0).getIntValue("status"));
        assertEquals(scale, deviceType, results.get(0).getIntValue("deviceType"));
        assertEquals(scale, 66.6, results.get(0).getJSONObject("info").getDoubleValue("weight"), 0.05);
        host.run("wait 2500");
        return host;
    }

    @Test
    public void vscale() throws Exception {
        measure("VScale", 1);
    }

    /** Its result comes in two packets; the driver then disconnects, which a shown toast tells. */
    @Test
    public void bodyMini1() throws Exception {
        UniHost host = measure("BodyMini1", 2);
        List<JSONObject> connect = host.answers("ConnectBleListener");
        assertEquals(-2, connect.get(connect.size() - 1).getIntValue("status"));
        assertEquals("连接中断---isActiveDisConnected:true", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void vscaleM2() throws Exception {
        measure("VScale_M2", 6);
    }

    @Test
    public void vscaleM1() throws Exception {
        measure("VScaleM1", 7);
    }

    @Test
    public void vscaleM1ProNew() throws Exception {
        measure("VScaleM1_pro_new", 9);
    }

    /** The scan record's type byte 0, 1, 2 maps to deviceType 1, 6, 3. */
    @Test
    public void vscaleFe() throws Exception {
        measure("VScale_FE type=0", 1);
        measure("VScale_FE type=1", 6);
        measure("VScale_FE type=2", 3);
    }
}
