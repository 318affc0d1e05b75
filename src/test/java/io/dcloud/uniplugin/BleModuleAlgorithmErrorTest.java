/*
 * Calls BleModule.start twice against a VScaleM1 set up in the test host, each time with one user
 * input the algorithm rejects, and collects every MeasuringListener answer as status plus message.
 */
package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A VScaleM1 measurement the algorithm rejects answers MeasuringListener status -1 with the
 * message of the algorithm's error flag.
 */
@RunWith(RobolectricTestRunner.class)
public class BleModuleAlgorithmErrorTest {

    @Test
    public void algorithmFlagsAnswerTheirMessages() throws Exception {
        UniHost host = new UniHost();
        host.run("scale VScaleM1 weight=66.6 impedance=520");
        // The first element is the age. Age 5 is the rejected input here, and height 170 is in
        // range.
        host.run("BleModule.start [5,170,0]");
        host.run("wait 5000");
        // A valid age with height 260 leaves height as the only rejected input.
        host.run("BleModule.start [30,260,0]");
        host.run("wait 2500");
        List<String> answers = new ArrayList<>();
        for (JSONObject a : host.answers("MeasuringListener")) {
            answers.add(a.getIntValue("status") + " " + a.getString("info"));
        }
        // Exactly two answers must come, in call order: the age error, then the height error.
        assertEquals(Arrays.asList("-1 暂不支持7岁以下人员测量", "-1 暂不支持身高250公分以上人员测量"), answers);
    }
}
