package io.dcloud.uniplugin;

import static org.junit.Assert.assertEquals;

import com.app.sicwvbiaalg.SicWvBiaAlgInInfJClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * BleModule.start with a VScaleM1 that sends a raw water ratio of 55: the driver hands it to the algorithm
 * as 5500, in the 1/10000 unit of the algorithm's ratios, not wrapped past a short. Its own class, as the recording
 * shadow needs a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleModuleWaterRatioTest.ShadowAlgorithmInput.class)
public class BleModuleWaterRatioTest {

    /** Records the water ratio that M1NewScale hands the algorithm. */
    @Implements(SicWvBiaAlgInInfJClass.class)
    public static class ShadowAlgorithmInput {
        static short bwr;

        @Implementation
        protected void setBWR(short bwr) {
            ShadowAlgorithmInput.bwr = bwr;
        }
    }

    @Test
    public void vscaleM1WaterRatioDoesNotWrap() throws Exception {
        BleModuleMeasureTest.measure("VScaleM1 water=55", 7);
        assertEquals(5500, ShadowAlgorithmInput.bwr);
    }
}
