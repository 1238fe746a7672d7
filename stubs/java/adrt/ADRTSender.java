/*
 * Stand-in for the AIDE debugger runtime (package adrt), which can't be had here: the channel to
 * the IDE. With no IDE to send to, it keeps the messages (connect, logcat status, frame events)
 * in memory, the newest 1000.
 */
package adrt;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class ADRTSender {
    private ADRTSender() {}

    private static String token;
    static final List<String> sent = new ArrayList<>();

    public static synchronized void onContext(Context ctx, String subscriptionToken) {
        token = subscriptionToken;
    }

    public static void sendConnect(String packageName) {
        send("connect " + packageName + " token=" + token);
    }

    public static void sendLogcatStatus(String status, String detail) {
        send("logcat " + status + " " + detail);
    }

    static synchronized void send(String msg) {
        sent.add(msg);
        while (sent.size() > 1000) sent.remove(0);
    }
}
