/*
 * Runs the terminal tools through HostToolExecutor and HostToolRunner.execOne, exactly as the chat
 * runs them, against the real TerminalCore shell. Each test starts and ends with a fresh
 * TerminalCore. The checks cover output and exit codes, timeouts that keep the same shell,
 * background job start, poll and kill, and the destructive-command guard together with its
 * cmdGuard switch.
 */
package net.ai.mt.agent.terminal;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.ai.mt.agent.toolhost.HostToolExecutor;
import net.ai.mt.agent.toolhost.HostToolRunner;
import net.ai.mt.store.AgentStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The agent's terminal tools, run as the chat runs them: HostToolExecutor + HostToolRunner. */
@RunWith(RobolectricTestRunner.class)
public class TerminalToolsTest {

    private Context ctx;
    private HostToolExecutor exec;

    @Before public void setUp() throws Exception {
        resetCore();   // TerminalCore is a process-wide singleton holding the first test's context
        ctx = RuntimeEnvironment.getApplication();
        exec = new HostToolExecutor(ctx, null, "AUTO", "s1");
    }

    @After public void tearDown() throws Exception { resetCore(); }

    /**
     * Restarts any existing instance and then clears the static INSTANCE field, so the next
     * TerminalCore.get builds a new one with the current context.
     */
    private static void resetCore() throws Exception {
        Field f = TerminalCore.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        TerminalCore c = (TerminalCore) f.get(null);
        if (c != null) c.restart();
        f.set(null, null);
    }

    private HostToolRunner.Result run(String tool, Object... kv) throws Exception {
        JSONObject call = new JSONObject().put("tool", tool);
        // The extra arguments are key/value pairs. An odd count runs past the array, and a
        // non-String key fails the cast.
        for (int i = 0; i < kv.length; i += 2) call.put((String) kv[i], kv[i + 1]);
        return HostToolRunner.execOne(ctx, exec, call, tool, "s1");
    }

    @Test public void execReturnsOutputAndExitCode() throws Exception {
        HostToolRunner.Result r = run("terminal_exec", "command", "echo 你好; pwd");
        assertTrue(r.output, r.ok);
        // Output comes back without a trailing newline, and the shell starts in /workspace.
        assertEquals("你好\n/workspace", r.output);
        r = run("terminal_exec", "command", "echo out; ls /nonexistent; exit 3");
        assertFalse(r.ok);
        // A non-zero exit gives ok = false. Standard output and the error text both appear,
        // followed by the suffix "（命令退出码 3）".
        assertTrue(r.output, r.output.startsWith("out\n") && r.output.contains("/nonexistent")
                && r.output.endsWith("（命令退出码 3）"));
    }

    @Test public void timeoutInterruptsCommandAndKeepsTerminal() throws Exception {
        // Records the shell's pid, so later commands can prove the same shell survived.
        String pid = run("terminal_exec", "command", "echo $$").output;
        long t0 = System.currentTimeMillis();
        HostToolRunner.Result r = run("terminal_exec", "command", "sleep 30; echo never", "timeout_ms", 1000);
        // With timeout_ms = 1000 the call must return well inside 8 s, not after the 30 s sleep.
        assertTrue(System.currentTimeMillis() - t0 < 8000);
        assertFalse(r.ok);
        assertFalse(r.output, r.output.contains("never"));
        r = run("terminal_exec", "command", "sleep 1; echo $$; echo after");   // no late second ^C may hit it
        assertTrue(r.output, r.ok);
        // The same pid, with nothing left over from the interrupted command, shows the terminal
        // was kept.
        assertEquals(pid + "\nafter", r.output);

        // a command that ignores SIGINT outlives its timeout; its late exit marker must not become the next one's
        r = run("terminal_exec", "command", "trap '' INT; sleep 6", "timeout_ms", 1000);
        assertTrue(r.output, !r.ok && r.output.contains("[命令超时 1000ms]（已中断当前命令，终端保留）"));
        // false must report its own exit code 1, not a late marker left by the timed-out command.
        r = run("terminal_exec", "command", "false");
        assertFalse(r.ok);
        assertTrue(r.output, r.output.endsWith("（命令退出码 1）"));
    }

    @Test public void backgroundJobPollAndKill() throws Exception {
        // one shell outlives its background jobs, whether they end by themselves or are killed
        String pid = run("terminal_exec", "command", "echo $$").output;
        HostToolRunner.Result r = run("terminal_exec_bg", "command", "sleep 1");
        String id0 = jobId(r);
        // Polls for up to about 10 s until the job reports "已结束".
        for (int i = 0; i < 100 && !run("terminal_poll", "id", id0).output.contains("已结束"); i++) Thread.sleep(100);
        Thread.sleep(500);   // the job's subshell has exited and the shell has had its SIGCHLD
        // The shell's pid is unchanged after the job ends.
        assertEquals(pid, run("terminal_exec", "command", "echo $$").output);

        r = run("terminal_exec_bg", "command", "sleep 37");
        assertTrue(r.ok);
        String id = jobId(r);
        File log = TerminalCore.get(ctx).bgJob(id).log;
        // Waits until the job's log + ".pid" file has content before polling it.
        for (int i = 0; i < 100 && new File(log + ".pid").length() == 0; i++) Thread.sleep(100);   // as a user polls first
        assertTrue(run("terminal_poll", "id", id).output.contains("运行中"));
        r = run("terminal_kill", "id", id);
        assertTrue(r.output, r.ok && r.output.startsWith("已请求终止任务 " + id));
        String done = "__BG_DONE_" + id + "_143__";   // the job's own shell saw SIGTERM
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(done); i++) Thread.sleep(100);
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains(done));
        // After the kill, poll reports "已结束（exit=-9）".
        assertTrue(run("terminal_poll", "id", id).output.contains("已结束（exit=-9）"));
        Thread.sleep(500);
        assertEquals(pid, run("terminal_exec", "command", "echo $$").output);
        // Polling an unknown id fails.
        assertFalse(run("terminal_poll", "id", "bg-none").ok);

        // a compound command is ended whole: its running child and the rest of the list
        r = run("terminal_exec_bg", "command", "sleep 39; echo rest");
        String id2 = jobId(r);
        File log2 = TerminalCore.get(ctx).bgJob(id2).log;
        // Waits until both the sleep process and the pid file exist, so the kill hits a running
        // child.
        for (int i = 0; i < 100 && (!processWith("sleep 39") || new File(log2 + ".pid").length() == 0); i++) Thread.sleep(100);
        run("terminal_kill", "id", id2);
        String done2 = "__BG_DONE_" + id2 + "_143__";
        for (int i = 0; i < 100 && !new String(Files.readAllBytes(log2.toPath()), "UTF-8").contains(done2); i++) Thread.sleep(100);
        String out2 = new String(Files.readAllBytes(log2.toPath()), "UTF-8");
        // The kill's marker is present and "rest" never ran, so the whole list was ended.
        assertTrue(out2, out2.contains(done2) && !out2.contains("rest"));
        assertFalse(processWith("sleep 39"));

        // stopping the terminal ends its background jobs too
        run("terminal_exec_bg", "command", "sleep 38");
        for (int i = 0; i < 100 && !processWith("sleep 38"); i++) Thread.sleep(100);
        assertTrue(processWith("sleep 38"));
        // Restarting the terminal must end the background sleep within about 3 s.
        TerminalCore.get(ctx).restart();
        for (int i = 0; i < 30 && processWith("sleep 38"); i++) Thread.sleep(100);
        assertFalse(processWith("sleep 38"));
    }

    private static String jobId(HostToolRunner.Result r) {
        // Takes the text between "id=" and the first newline. For example, "id=J1\n…" gives "J1".
        return r.output.substring(r.output.indexOf("id=") + 3, r.output.indexOf('\n'));
    }

    private static boolean processWith(String cmdline) throws Exception {
        File[] ps = new File("/proc").listFiles();
        for (File p : ps) {
            try {
                String c = new String(Files.readAllBytes(new File(p, "cmdline").toPath()), "UTF-8").replace('\0', ' ').trim();
                if (c.equals(cmdline)) return true;
            } catch (Exception ignore) { }
        }
        return false;
    }

    @Test public void destructiveCommandRefused() throws Exception {
        File marker = new File(RootfsInstaller.workspaceDir(ctx), "keep.txt");
        run("terminal_exec", "command", "echo keep > keep.txt");
        assertTrue(marker.isFile());
        HostToolRunner.Result r = run("terminal_exec", "command", "cd /tmp && rm -rf /workspace");
        // A blocked command still returns ok = true, and its output starts with the blocked
        // message.
        assertTrue(r.ok);
        assertTrue(r.output, r.output.startsWith("⛔ 已拦截破坏性命令：rm -rf /workspace"));
        // The background tool also blocks the command, even with a double space and a quoted path.
        r = run("terminal_exec_bg", "command", "rm -rf  \"/workspace\"/");
        assertTrue(r.output, r.output.startsWith("⛔ 已拦截破坏性命令"));
        assertTrue(marker.isFile());

        AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
        // With cmdGuard turned off, the same kind of deletion runs: "gone" is printed and the
        // marker file is removed.
        cfg.cmdGuard = false;
        AgentStore.saveCfg(ctx, cfg);
        r = run("terminal_exec", "command", "rm -rf /workspace/* && echo gone");
        assertEquals("gone", r.output);
        assertFalse(marker.exists());
    }
}
