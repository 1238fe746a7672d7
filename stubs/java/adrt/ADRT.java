/*
 * Stand-in for the runtime of the AIDE IDE debugger (package adrt), which loads ADRTBridge but
 * can't be had here. Only the members ADRTBridge calls: the static fields it sets by name
 * (context, packageName, processName, isDebuggingDisabled, enableAllClasses, metadataFileIds,
 * metadataFileNames) and onMethodEnter, which opens a frame (ADRTThread) for the calling thread.
 * Frames report their events to ADRTSender, which keeps them in memory instead of sending them to
 * the IDE.
 */
package adrt;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ADRT {
    private ADRT() {}

    private static Context context;
    private static String packageName;
    private static String processName;
    private static boolean isDebuggingDisabled = true;
    private static boolean enableAllClasses;
    private static final Map<String, Long> metadataFileIds = new ConcurrentHashMap<>();
    private static final Map<Long, String> metadataFileNames = new ConcurrentHashMap<>();

    /** A frame for the method being entered; it reports only while debugging is enabled. */
    public static ADRTThread onMethodEnter(long fileId) {
        String name = metadataFileNames.get(fileId);
        boolean active = context != null && !isDebuggingDisabled && enableAllClasses;
        ADRTThread t = new ADRTThread(name == null ? String.valueOf(fileId) : name, active);
        if (active) ADRTSender.send("enter " + t.fileName + " [" + processName + "]");
        return t;
    }
}
