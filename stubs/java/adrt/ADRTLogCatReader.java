/*
 * Stand-in for the AIDE debugger runtime (package adrt), which can't be had here: the logcat
 * forwarder. With no IDE it forwards nothing.
 */
package adrt;

import android.content.Context;

public final class ADRTLogCatReader {
    private ADRTLogCatReader() {}

    public static void onContext(Context ctx, String subscriptionToken) {}
}
