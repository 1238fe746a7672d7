/*
 * Stand-in for the AIDE debugger runtime (package adrt), which can't be had here: one method frame
 * of the calling thread, as ADRT.onMethodEnter opens it. Keeps the current statement and the
 * this-object and reports each event to ADRTSender while debugging is enabled.
 */
package adrt;

public final class ADRTThread {
    final long fileId;
    final String fileName;
    final boolean active;
    Object thisObject;
    int statement = -1;
    boolean exited;

    ADRTThread(long fileId, String fileName, boolean active) {
        this.fileId = fileId;
        this.fileName = fileName;
        this.active = active;
    }

    public void onThisAvailable(Object o) {
        thisObject = o;
        if (active) ADRTSender.send("this " + fileName + " " + o.getClass().getName());
    }

    public void onStatementStart(int sid) {
        statement = sid;
        if (active) ADRTSender.send("stmt " + fileName + ":" + sid);
    }

    public void onMethodExit() {
        exited = true;
        if (active) ADRTSender.send("exit " + fileName);
    }
}
