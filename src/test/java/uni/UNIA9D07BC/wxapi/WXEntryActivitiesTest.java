/*
 * Checks under Robolectric that WXEntryActivity and WXPayEntryActivity each finish themselves when
 * started with no intent.
 */
package uni.UNIA9D07BC.wxapi;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {

    @Test
    public void wechatEntryStartsAndFinishes() {
        Activity activity = Robolectric.buildActivity(WXEntryActivity.class).setup().get();
        // setup() runs create through resume, so isFinishing is true only if finish() was called
        // during those steps.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wechatPayEntryStartsAndFinishes() {
        Activity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
