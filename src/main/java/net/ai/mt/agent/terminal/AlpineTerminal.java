package net.ai.mt.agent.terminal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.core.util.TextUtil;

/**
 * Alpine Linux 用户态终端：在 PRoot 里跑 rootfs 的 busybox sh（交互式以免语法错误结束 shell；
 * 无作业控制、无回显、提示符为空）。
 *
 * <p>stdin/stdout 为管道，stderr 并入 stdout；工作目录 /workspace。
 * shell 经 /proc/self/fd/0 把 stdin 当命令文件读：交互式 ash 直接读 stdin 时，后台任务结束的 SIGCHLD
 * 打断 read，它当作输入结束而退出；读命令文件时会重试。代价是语法错误会丢弃同一次 read 里其后的命令。
 * 管道上没有 tty 行规程，控制键由本类模拟：^C 给 shell 的全部子孙进程发 SIGINT（shell 保留），
 * ^U 丢弃。stop() 结束 shell 及其启动的全部进程。
 * PRoot 程序取 nativeLibraryDir/libproot.so，没有时从 PATH 找 proot。
 */
public class AlpineTerminal {

    public interface Listener {
        void onOutput(String text);
        void onClosed(int exitCode, String error);
    }

    private static final String GUEST_PATH = "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin";
    private static final Pattern READY = Pattern.compile("__AT_READY_(\\d+)__\\n?");
    private static final Object INSTALL_LOCK = new Object();

    private final Context ctx;
    private final Listener listener;
    private volatile Listener active;
    private volatile boolean callbackOnMain = true;
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile Process proc;
    private volatile OutputStream stdin;
    private Thread reader;
    private volatile boolean running;
    private volatile boolean ready;
    private volatile boolean stopped;
    private volatile int shellPid = -1;
    private final Object writeLock = new Object();
    private final StringBuilder early = new StringBuilder();

    public AlpineTerminal(Context ctx, Listener listener) {
        this.ctx = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        this.listener = listener;
    }

    /** true（默认）：回调切回主线程；false：在读线程直接回调。 */
    public void setCallbackOnMain(boolean onMain) { this.callbackOnMain = onMain; }

    public boolean isRunning() { return running; }

    public boolean isReady() { return running && ready; }

    public void setActiveListener(Listener l) { active = l; }

    public void clearActiveListener() { active = null; }

    /** 安装 rootfs（首次）、拉起 proot + sh 并等待握手（最多 15 秒）。 */
    public synchronized void start() throws Exception {
        if (running) return;
        stopped = false; ready = false; shellPid = -1;
        synchronized (INSTALL_LOCK) {
            final boolean[] installing = {false};
            RootfsInstaller.ensureRootfs(ctx, new RootfsInstaller.Progress() {
                @Override public void onProgress(int percent, String message) {
                    if (percent == 0) installing[0] = true;
                    if (installing[0]) emitOutput("[" + percent + "%] " + message + "\n");
                }
            });
        }
        File rootfs = RootfsInstaller.rootfsDir(ctx);
        List<String> cmd = new ArrayList<>();
        cmd.add(findProot());
        cmd.add("-0");
        cmd.add("-r"); cmd.add(rootfs.getAbsolutePath());
        cmd.add("-w"); cmd.add("/workspace");
        for (String b : new String[]{"/dev", "/proc", "/sys", "/sdcard", "/storage"}) {
            if (new File(b).exists()) { cmd.add("-b"); cmd.add(b); }
        }
        if (RootfsInstaller.workspaceNeedsBind(ctx)) {
            cmd.add("-b"); cmd.add(RootfsInstaller.workspaceDir(ctx).getAbsolutePath() + ":/workspace");
        }
        String wsErr = RootfsInstaller.lastWorkspaceError;
        if (wsErr != null) emitOutput(wsErr + "\n");
        cmd.add("/bin/busybox"); cmd.add("sh"); cmd.add("+m"); cmd.add("-i"); cmd.add("/proc/self/fd/0");

        File tmp = new File(ctx.getCacheDir(), "proot-tmp");
        tmp.mkdirs();
        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(rootfs);
        pb.redirectErrorStream(true);
        Map<String, String> env = pb.environment();
        env.clear();
        env.put("LD_LIBRARY_PATH", RootfsInstaller.depsDir(ctx).getAbsolutePath());
        env.put("PROOT_TMP_DIR", tmp.getAbsolutePath());
        String nl = ctx.getApplicationInfo() == null ? null : ctx.getApplicationInfo().nativeLibraryDir;
        if (nl != null && new File(nl, "libproot-loader.so").isFile()) env.put("PROOT_LOADER", new File(nl, "libproot-loader.so").getAbsolutePath());
        env.put("HOME", "/root");
        env.put("USER", "root");
        env.put("PATH", GUEST_PATH);
        env.put("TERM", "dumb");
        env.put("LANG", "C.UTF-8");
        env.put("TMPDIR", "/tmp");
        env.put("PS1", "");
        env.put("PS2", "");

        synchronized (early) { early.setLength(0); }
        final Process p = pb.start();
        proc = p;
        stdin = p.getOutputStream();
        running = true;
        reader = new Thread(new Runnable() { @Override public void run() { readLoop(p); } }, "alpine-term-reader");
        reader.setDaemon(true);
        reader.start();
        write("echo __AT_READY_$$__\n");

        long deadline = System.currentTimeMillis() + 15_000;
        while (running && !ready && System.currentTimeMillis() < deadline) Thread.sleep(20);
        if (!running && !ready) {
            String why;
            synchronized (early) { why = early.toString().trim(); }
            throw new IOException("PRoot 终端启动失败" + (why.isEmpty() ? "" : "：" + why));
        }
    }

    /** 写入 UTF-8 文本；^C 中断前台命令，^U 丢弃（管道上没有行编辑）。 */
    public void write(String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        StringBuilder plain = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u0003') { flush(plain); interrupt(); }
            else if (c != '\u0015') plain.append(c);
        }
        flush(plain);
    }

    /** 控制键（不带换行）。 */
    public void writeRaw(String s) throws IOException { write(s); }

    private void flush(StringBuilder plain) throws IOException {
        if (plain.length() == 0) return;
        OutputStream out = stdin;
        if (!running || out == null) throw new IOException("终端未运行");
        synchronized (writeLock) {
            out.write(plain.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
        plain.setLength(0);
    }

    /** 给 shell 的子孙进程（前台命令）发 SIGINT；shell 本身与后台子 shell（忽略 SIGINT）保留。 */
    private void interrupt() {
        int pid = shellPid;
        if (!running || pid <= 0) return;
        List<Integer> kids = descendants(pid);
        kids.remove(Integer.valueOf(pid));
        signal("-INT", kids);
    }

    /** 结束 shell 及其启动的全部进程（含后台任务），幂等。 */
    public void stop() {
        stopped = true;
        boolean was = running;
        running = false; ready = false;
        Process p = proc;
        int pid = shellPid;
        if (pid > 0) signal("-KILL", descendants(pid));
        try { OutputStream o = stdin; if (o != null) o.close(); } catch (Throwable ignore) { }
        if (p != null) {
            try { p.destroyForcibly(); } catch (Throwable ignore) { }
        }
        Thread r = reader;
        if (was && r != null && r != Thread.currentThread()) {
            try { r.join(2000); } catch (InterruptedException ignore) { }
        }
        proc = null; stdin = null; shellPid = -1;
    }

    private void readLoop(Process p) {
        CharsetDecoder dec = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer in = ByteBuffer.allocate(16 * 1024);
        CharBuffer out = CharBuffer.allocate(16 * 1024);
        InputStream is = p.getInputStream();
        try {
            int n;
            while ((n = is.read(in.array(), in.position(), in.remaining())) != -1) {
                in.position(in.position() + n);
                in.flip();
                dec.decode(in, out, false);
                in.compact();
                out.flip();
                if (out.hasRemaining()) onText(out.toString());
                out.clear();
            }
        } catch (Throwable ignore) { }
        int code = -1;
        try { code = p.waitFor(); } catch (Throwable ignore) { }
        if (proc != p && proc != null) return;
        boolean wasReady = ready;
        running = false; ready = false;
        if (stopped) return;
        if (!wasReady) {
            String rest;
            synchronized (early) { rest = early.toString(); }
            if (!rest.isEmpty()) emitOutput(rest);
        }
        final int fc = code;
        dispatch(new Runnable() { @Override public void run() {
            Listener a = listener, b = active;
            if (a != null) a.onClosed(fc, null);
            if (b != null) b.onClosed(fc, null);
        } });
    }

    /** 握手（__AT_READY_<shell pid>__）之前的输出（交互 shell 的横幅）先攒着，握手成功后连同握手行丢弃。 */
    private void onText(String s) {
        if (ready) { emitOutput(s); return; }
        String after;
        synchronized (early) {
            early.append(s);
            Matcher m = READY.matcher(early);
            if (!m.find()) return;
            try { shellPid = Integer.parseInt(m.group(1)); } catch (Throwable ignore) { }
            after = early.substring(m.end());
            early.setLength(0);
        }
        ready = true;
        if (!after.isEmpty()) emitOutput(after);
    }

    private void emitOutput(final String s) {
        dispatch(new Runnable() { @Override public void run() {
            Listener a = listener, b = active;
            if (a != null) a.onOutput(s);
            if (b != null) b.onOutput(s);
        } });
    }

    private void dispatch(final Runnable r) {
        if (!callbackOnMain) { r.run(); return; }
        main.post(new Runnable() { @Override public void run() { if (!stopped) r.run(); } });
    }

    private String findProot() throws IOException {
        String nl = ctx.getApplicationInfo() == null ? null : ctx.getApplicationInfo().nativeLibraryDir;
        if (nl != null) {
            File f = new File(nl, "libproot.so");
            if (f.isFile()) return f.getAbsolutePath();
        }
        String path = System.getenv("PATH");
        if (path != null) {
            for (String d : path.split(":")) {
                File f = new File(d, "proot");
                if (!d.isEmpty() && f.isFile() && f.canExecute()) return f.getAbsolutePath();
            }
        }
        throw new IOException("找不到 PRoot 程序（nativeLibraryDir/libproot.so 或 PATH 中的 proot）");
    }

    /** pid 及其全部子孙（读 /proc/<pid>/stat 的 ppid；proot 不虚拟化 pid）。 */
    static List<Integer> descendants(int root) {
        Map<Integer, List<Integer>> children = new HashMap<>();
        File[] ps = new File("/proc").listFiles();
        if (ps != null) {
            for (File f : ps) {
                String name = f.getName();
                if (name.isEmpty() || !Character.isDigit(name.charAt(0))) continue;
                try {
                    String st = TextUtil.readText(new File(f, "stat"));
                    String[] rest = st.substring(st.lastIndexOf(')') + 2).split(" ");
                    int ppid = Integer.parseInt(rest[1]);
                    List<Integer> l = children.get(ppid);
                    if (l == null) { l = new ArrayList<>(); children.put(ppid, l); }
                    l.add(Integer.parseInt(name));
                } catch (Throwable ignore) { }
            }
        }
        List<Integer> out = new ArrayList<>();
        out.add(root);
        for (int i = 0; i < out.size(); i++) {
            List<Integer> l = children.get(out.get(i));
            if (l != null) for (Integer c : l) if (!out.contains(c)) out.add(c);
        }
        return out;
    }

    /** android.os.Process.sendSignal 在 JVM 主机（Robolectric）上不生效，统一用宿主 sh 的内建 kill。 */
    static void signal(String sig, List<Integer> pids) {
        if (pids.isEmpty()) return;
        StringBuilder cmd = new StringBuilder("kill ").append(sig);
        for (Integer p : pids) cmd.append(' ').append(p);
        String sh = new File("/system/bin/sh").exists() ? "/system/bin/sh" : "/bin/sh";
        try {
            Process k = new ProcessBuilder(sh, "-c", cmd + " 2>/dev/null").redirectErrorStream(true).start();
            k.getInputStream().close();
            k.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();   // 调用方（如超时 watchdog）据此停止
        } catch (Throwable ignore) { }
    }
}
