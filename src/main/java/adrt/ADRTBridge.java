/*
 * Connects instrumented code to the ADRT runtime. onContext fills ADRT's private static fields by
 * reflection, registers the sender, receiver and logcat reader, and then sends a connect message;
 * if any step throws, it reports the error through the sender instead. The enter, statement and
 * exit calls keep a per-thread stack of ADRTThread objects, so each statement is reported against
 * the innermost method still open on that thread. Every enter therefore needs a matching exit.
 * registerFile writes file id/name pairs into ADRT's metadata maps and notifies the receiver only
 * when a mapping changes.
 */
package adrt;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Map;

public final class ADRTBridge {
    /**
     * Each thread lazily gets its own empty deque, so nested calls on one thread never mix with
     * calls on another.
     */
    private static final ThreadLocal<ArrayDeque<ADRTThread>> THREADS =
            new ThreadLocal<ArrayDeque<ADRTThread>>() {
                @Override protected ArrayDeque<ADRTThread> initialValue() {
                    return new ArrayDeque<>();
                }
            };
    /**
     * Read and written only inside the synchronized onContext, so a successful setup turns later
     * onContext calls into no-ops.
     */
    private static boolean initialized;
    /**
     * Looked up once, under the class lock in registerFile, and then reused for every call.
     */
    private static Field metadataIdsField;
    private static Field metadataNamesField;

    private ADRTBridge() {}

    /**
     * Starts only the logcat reader, with no debugger setup; a null context or a null or empty
     * token is ignored.
     */
    public static void onContextLogcat(Context context, String subscriptionToken) {
        if (context == null || subscriptionToken == null || subscriptionToken.isEmpty()) return;
        ADRTLogCatReader.onContext(context, subscriptionToken);
    }

    /**
     * The application context is preferred, so the static fields never hold a short-lived
     * component context.
     */
    public static synchronized void onContext(Context context, String subscriptionToken) {
        if (initialized || context == null || subscriptionToken == null || subscriptionToken.isEmpty()) return;
        Context appContext = context.getApplicationContext();
        if (appContext != null) context = appContext;
        try {
            initializeDebugger(context);
            ADRTSender.onContext(context, subscriptionToken);
            ADRTReceiver.onContext(context);
            ADRTLogCatReader.onContext(context, subscriptionToken);
            // This is set before sendConnect; if sendConnect throws, the catch clears it again, so
            // a later call retries the whole setup.
            initialized = true;
            ADRTSender.sendConnect(context.getPackageName());
        } catch (Throwable t) {
            // The sender and logcat reader are still registered here, so the failure can be
            // reported as "bridge_error" with the throwable's class name and its message, or an
            // empty string when the message is null.
            initialized = false;
            ADRTSender.onContext(context, subscriptionToken);
            ADRTSender.sendLogcatStatus("bridge_error",
                    t.getClass().getSimpleName() + ": " + (t.getMessage() == null ? "" : t.getMessage()));
            ADRTLogCatReader.onContext(context, subscriptionToken);
        }
    }

    private static void initializeDebugger(Context context) throws Exception {
        setStatic("context", context);
        setStatic("packageName", context.getPackageName());
        setStatic("processName", context.getPackageName());
        setStatic("isDebuggingDisabled", Boolean.FALSE);
        setStatic("enableAllClasses", Boolean.TRUE);
    }

    /**
     * A missing field throws NoSuchFieldException, which sends onContext into its catch block.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field field = ADRT.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The file is registered before ADRT.onMethodEnter, so the metadata maps already hold the id
     * when the runtime sees the method start.
     */
    public static void enter(long fileId, String fileName, String methodName, Object thisObject) {
        registerFile(fileId, fileName);
        ADRTThread thread = ADRT.onMethodEnter(fileId);
        if (thisObject != null) thread.onThisAvailable(thisObject);
        THREADS.get().push(thread);
    }

    /**
     * Does nothing when no enter is open on this thread.
     */
    public static void statement(int sid) {
        ArrayDeque<ADRTThread> stack = THREADS.get();
        if (!stack.isEmpty()) stack.peek().onStatementStart(sid);
    }

    /**
     * An exit with an empty stack is ignored rather than thrown.
     */
    public static void exit() {
        ArrayDeque<ADRTThread> stack = THREADS.get();
        if (!stack.isEmpty()) stack.pop().onMethodExit();
    }

    @SuppressWarnings("unchecked")
    private static void registerFile(long fileId, String fileName) {
        boolean changed = false;
        // The lock covers both the field lookup and the map update; the receiver is notified only
        // after the lock is released.
        synchronized (ADRTBridge.class) {
            try {
                if (metadataIdsField == null) {
                    metadataIdsField = ADRT.class.getDeclaredField("metadataFileIds");
                    metadataNamesField = ADRT.class.getDeclaredField("metadataFileNames");
                    metadataIdsField.setAccessible(true);
                    metadataNamesField.setAccessible(true);
                }
                Map<String, Long> fileIds = (Map<String, Long>) metadataIdsField.get(null);
                Map<Long, String> fileNames = (Map<Long, String>) metadataNamesField.get(null);
                // Repeating a name with the same id changes nothing. A new id for a known name
                // overwrites its entry in fileIds and adds the new id to fileNames.
                if (!Long.valueOf(fileId).equals(fileIds.get(fileName))) {
                    fileIds.put(fileName, fileId);
                    fileNames.put(fileId, fileName);
                    changed = true;
                }
            } catch (Throwable ignored) {
            }
        }
        // Any reflection failure leaves changed false, so no notification is sent.
        if (changed) ADRTReceiver.onFileRegistered();
    }
}
