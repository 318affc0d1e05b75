/*
 * Checks under Robolectric that each listed string name exists in this module's R.string and
 * resolves to non-empty text.
 */
package uni.dcloud.io.uniplugin_module;

import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StringResourcesTest {

    /** The ids the modules read from the given R resolve through the compiled resources. */
    @Test
    public void codeStringIdsResolve() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (String name : new String[]{"notifyTitle", "gpsNotifyMsg", "cancel", "setting", "stop_scanning",
                "scan_timeout", "scanning", "device_connected", "device_connecting", "device_disconnected",
                "device_status", "bluetooth_status", "system_bluetooth_disconnect", "system_blutooth_on"}) {
            // A name missing from R.string throws NoSuchFieldException and fails the test.
            // getInt(null) reads the static id.
            int id = R.string.class.getField(name).getInt(null);
            // The name is the assertion message, so a failure shows which string is empty.
            assertFalse(name, context.getString(id).isEmpty());
        }
    }
}
