/*
 * Stand-in for the AIDE debugger runtime (package adrt), which can't be had here: one method frame
 * of the calling thread, as ADRT.onMethodEnter opens it. Reports each event to ADRTSender while
 * debugging is enabled.
 */
package adrt;

public final class ADRTThread {
    final String fileName;
    final boolean active;

    ADRTThread(String fileName, boolean active) {
        this.fileName = fileName;
        this.active = active;
    }

    public void onThisAvailable(Object o) {
        if (active) ADRTSender.send("this " + fileName + " " + o.getClass().getName());
    }

    public void onStatementStart(int sid) {
        if (active) ADRTSender.send("stmt " + fileName + ":" + sid);
    }

    public void onMethodExit() {
        if (active) ADRTSender.send("exit " + fileName);
    }
}
