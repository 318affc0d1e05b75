/*
 * Runs the static main of four scale drivers through the test host and checks what each one prints
 * to standard output.
 */
package cn.com.drasalor.scalelib.scale;

import static org.junit.Assert.assertEquals;

import io.dcloud.uniplugin.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Each driver's main prints the sample user frame A1 06 AA 1D 01 with its XOR checksum 0x11.
 */
@RunWith(RobolectricTestRunner.class)
public class ScaleMainsTest {

    @Test
    public void mainsPrintTheSampleFrameAndChecksum() throws Exception {
        UniHost host = new UniHost();
        PrintStream out = System.out;
        for (String name : new String[]{"FEScale", "M1NewScale", "M1ProScaleXH", "M2Scale"}) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Each driver gets a fresh, autoflushing buffer, so each assertion sees only that
            // driver's output.
            System.setOut(new PrintStream(buf, true));
            try {
                host.run("main cn.com.drasalor.scalelib.scale." + name);
            } finally {
                // The real output is restored even when run throws, so one failing driver does not
                // swallow later output.
                System.setOut(out);
            }
            // The driver name is the failure message, and trim drops the trailing line break
            // before comparing.
            assertEquals(name, "a106aa1d0111,0x11=17", buf.toString().trim());
        }
    }
}
