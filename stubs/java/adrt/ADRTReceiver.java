/*
 * Stand-in for the AIDE debugger runtime (package adrt), which can't be had here: the side that
 * takes commands from the IDE. With no IDE there are no commands; it counts the source files
 * ADRTBridge registers.
 */
package adrt;

import android.content.Context;

public final class ADRTReceiver {
    private ADRTReceiver() {}

    static volatile int filesRegistered;

    public static void onContext(Context ctx) {}

    public static void onFileRegistered() {
        filesRegistered++;
    }
}
