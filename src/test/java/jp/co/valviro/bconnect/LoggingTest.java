/*
 * Checks the on/off switches of AioLog and LogEx against Robolectric's ShadowLog: output appears
 * under each tag only after setMode(true), and the @After hook switches both off so later tests
 * start silent.
 */
package jp.co.valviro.bconnect;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import jp.co.calretec.expert.android.commons.utils.AioLog;
import jp.co.calretec.expert.android.commons.utils.LogEx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Logging goes to android.util.Log only while switched on, and builds no message while off. */
public class LoggingTest extends AppTestBase {

    @After
    public void switchOff() {
        AioLog.setMode(false);
        LogEx.setMode(false);
    }

    @Test
    public void logsOnlyWhileSwitchedOn() {
        ShadowLog.clear();
        // The supplier calls fail, so merely building the message while logging is off would break
        // the test.
        AioLog.info(this, () -> {
            fail("message built while logging is off");
            return "";
        });
        LogEx.i("off");
        assertTrue(ShadowLog.getLogsForTag("LoggingTest").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("AIO").isEmpty());

        AioLog.setMode(true);
        LogEx.setMode(true);
        AioLog.info(this, () -> "on");
        AioLog.e("Network", "failed", new IllegalStateException());
        LogEx.i("on");
        // The entry logged with this as its first argument is expected under the test class's
        // simple name, while LogEx's entry is expected under the AIO tag.
        assertEquals("on", ShadowLog.getLogsForTag("LoggingTest").get(0).msg);
        assertEquals("failed", ShadowLog.getLogsForTag("Network").get(0).msg);
        assertEquals("on", ShadowLog.getLogsForTag("AIO").get(0).msg);
    }
}
