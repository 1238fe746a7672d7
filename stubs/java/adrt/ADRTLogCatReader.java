/*
 * Stand-in for the AIDE debugger runtime (package adrt), which can't be had here: the logcat
 * forwarder. It keeps the context and subscription token; with no IDE it forwards nothing.
 */
package adrt;

import android.content.Context;

public final class ADRTLogCatReader {
    private ADRTLogCatReader() {}

    private static Context context;
    private static String token;

    public static synchronized void onContext(Context ctx, String subscriptionToken) {
        context = ctx;
        token = subscriptionToken;
    }
}
