/*
 * Drives ADRTBridge through its lifecycle and checks the exact messages appended to
 * ADRTSender.sent, along with the growth of ADRTReceiver.filesRegistered. Each check reads only
 * the messages added after a recorded size, so messages from other tests do not affect it.
 */
package adrt;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ADRTBridgeTest {

    static List<String> sentSince(int from) {
        // Returns a snapshot copy of the messages from index "from" onward, taken while holding
        // the ADRTSender class lock.
        synchronized (ADRTSender.class) { return new ArrayList<>(ADRTSender.sent.subList(from, ADRTSender.sent.size())); }
    }

    @Test public void contextThenEnterStatementExit() {
        Application app = RuntimeEnvironment.getApplication();
        int n0 = ADRTSender.sent.size();

        // before onContext the debugger is off: frames run but report nothing
        ADRTBridge.enter(1L, "Early.java", "m", null);
        ADRTBridge.statement(1);
        ADRTBridge.exit();
        // Calls made before onContext must add no messages at all.
        assertEquals(0, sentSince(n0).size());

        ADRTBridge.onContext(app, "");           // no token: ignored
        assertEquals(0, sentSince(n0).size());
        ADRTBridge.onContext(app, "tok-1");
        ADRTBridge.onContext(app, "tok-2");      // only the first setup runs
        // Only the first non-empty token produces a connect message. Later calls to onContext add
        // nothing.
        assertEquals(List.of("connect " + app.getPackageName() + " token=tok-1"), sentSince(n0));

        int n1 = ADRTSender.sent.size();
        int files = ADRTReceiver.filesRegistered;
        // Any object works as the receiver here. The expected "this" message names its class,
        // which is java.lang.StringBuilder.
        Object self = new StringBuilder();
        ADRTBridge.enter(7L, "Main.java", "onCreate", self);
        ADRTBridge.statement(3);
        ADRTBridge.enter(9L, "Util.java", "helper", null);   // nested call
        ADRTBridge.statement(12);
        ADRTBridge.exit();
        ADRTBridge.statement(4);                              // back in Main
        ADRTBridge.exit();
        ADRTBridge.exit();                                    // unmatched: ignored
        ADRTBridge.statement(5);                              // no frame: dropped
        ADRTBridge.enter(7L, "Main.java", "onResume", null); // same file again: not re-registered
        ADRTBridge.exit();

        // The nested Util frame is entered and exited inside the Main frame, and statement lines
        // are reported under whichever frame is innermost. The unmatched exit and the frameless
        // statement add nothing.
        assertEquals(List.of(
                "enter Main.java [" + app.getPackageName() + "]",
                "this Main.java java.lang.StringBuilder",
                "stmt Main.java:3",
                "enter Util.java [" + app.getPackageName() + "]",
                "stmt Util.java:12",
                "exit Util.java",
                "stmt Main.java:4",
                "exit Main.java",
                "enter Main.java [" + app.getPackageName() + "]",
                "exit Main.java"), sentSince(n1));
        // Exactly two files were registered, Main.java and Util.java. Re-entering Main.java did
        // not count again.
        assertEquals(files + 2, ADRTReceiver.filesRegistered);
    }
}
