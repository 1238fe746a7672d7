package net.ai.mt.agent.terminal;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.ai.mt.core.util.TextUtil;

/**
 * Alpine 终端执行核心 —— 标记式命令执行器 + 后台任务管理器。
 *
 * <p>用途：
 * <ol>
 *   <li><b>Agent 的 exec 能力</b>：{@link #exec(String, int)} 在前台 Alpine shell 内执行一条命令。</li>
 *   <li><b>后台任务管理器</b>：{@link #startBg} / {@link #pollBg} / {@link #killBg} 在后台运行。</li>
 * </ol>
 *
 * <p><b>标记协议</b>：exec 写入一行命令：<br>
 *       <code>( eval &lt;单引号包装的用户命令&gt; ) &lt;/dev/null ; __drc=$?; printf '__IA_RC_%d__\n' $__drc; printf '__IA_DONE_&lt;uuid&gt;__\n'</code><br>
 *       并通过 setActiveListener 安装收集器：onOutput 累积输出、检测 done token（处理跨回调边界）；
 *       onClosed 把命令标记为非正常结束。
 * <p>单例（一个 Alpine shell 进程长活），前台命令由 {@code cmdLock} 串行保护；
 *       默认超时 25 秒，可传入 1～120 秒。
 */
public final class TerminalCore {

    private static final String AI_TERM_ID = "term-ai";
    private static final String TAG = "AIMobileTerminal";
    /** 核心版本号。 */
    private static final String VER = "v2026-10-08-core7";

    /** 行缓冲命令不超过该上限的输出直接落入 `cmdBuf` 回传给 Tool，超过会被截断（防止极端输出爆 OOM）。 */
    private static final int MAX_BUF = 200_000;

    private static volatile TerminalCore INSTANCE;
    private final Context appCtx;
    // 以下「当前命令」上下文只在同步 exec() 中使用；fire-and-forget 的后台任务
    // 不走这些字段，因此 onOutput 对它们的读取需空指针保护。

    private volatile String cmdToken;

    private volatile StringBuilder cmdBuf;
    private volatile AlpineTerminal terminal;
    private volatile boolean starting;
    private final Object cmdLock = new Object();
    private volatile boolean cmdClosed;
    private volatile boolean cmdHit;
    private volatile int cmdScanPos;

    private volatile String cmdCarry = "";       // 跨 onOutput 边界的 token 残留
    private volatile boolean cmdOverflow;        // 当前命令输出是否已达 MAX_BUF 被截断
    private final Object cmdSig = new Object();   // onOutput 有新数据时 notifyAll，供 exec() 醒来判定
    private volatile int timeoutStreak;
    private volatile boolean dirty;
    private volatile String lastStartError = null;
    // 后台任务登记表（id → BgJob）
    private final ConcurrentHashMap<String, BgJob> bgJobs = new ConcurrentHashMap<>();

    private static final Pattern RC_PATTERN = Pattern.compile("__IA_RC_(\\d+)__");

    // AlpineTerminal.Listener：仅在 exec() 中临时安装
    private final AlpineTerminal.Listener collector = new AlpineTerminal.Listener() {
        @Override public void onOutput(String s) {
            StringBuilder b = cmdBuf;
            if (b == null) return;
            String tk = cmdToken;
            if (tk != null && !cmdHit) {
                // token 跨 onOutput 边界 carry：拼上上一次的残留再判
                String probe = cmdCarry + s;
                if (probe.indexOf(tk) >= 0) cmdHit = true;
                // 保留 token.length()-1 的后缀，防止 token 被 buffer 边界切开
                cmdCarry = probe.length() >= tk.length() ? probe.substring(probe.length() - (tk.length() - 1)) : probe;
            }
            // 达上限后不再 append，但继续喂 carry（上面已跑）让 done 标记仍能命中
            if (!cmdOverflow) {
                int room = MAX_BUF - b.length();
                if (s.length() <= room) b.append(s);
                else { if (room > 0) b.append(s, 0, room); cmdOverflow = true; }
            }
            // 唤醒等待中的 exec() 重新检查 done token
            synchronized (cmdSig) { cmdSig.notifyAll(); }
        }
        @Override public void onClosed(int code, String reason) {
            cmdClosed = true;
            StringBuilder b = cmdBuf;
            if (b != null) b.append("\n[终端已退出 ").append(code).append(" ").append(reason == null ? "" : reason).append("]");
            synchronized (cmdSig) { cmdSig.notifyAll(); }
        }
    };

    private TerminalCore(Context ctx) {
        this.appCtx = ctx.getApplicationContext();
    }

    // --------------------- 获取 / 生命周期 ---------------------
    public static TerminalCore get(Context ctx) {
        if (INSTANCE == null) {
            synchronized (TerminalCore.class) {
                if (INSTANCE == null) INSTANCE = new TerminalCore(ctx);
            }
        }
        return INSTANCE;
    }

    /** 确保终端已拉起，并等待其就绪（最多约 20 秒）。 */
    public AlpineTerminal ensureTerminal() throws Exception {
        if (terminal == null || !terminal.isRunning()) {
            synchronized (this) {
                if (terminal == null || !terminal.isRunning()) {
                    starting = true;
                    TermLog.i("TerminalCore", "ensureTerminal start");
                    AlpineTerminal t = new AlpineTerminal(appCtx, null);
                    // 回调不切回主线程（listener 里会在 cmdSig 上 notifyAll）
                    t.setCallbackOnMain(false);
                    try {
                        t.start();
                        lastStartError = null;
                        TermLog.i("TerminalCore", "ensureTerminal started");
                    } catch (Throwable e) {
                        lastStartError = e.getMessage() == null ? e.toString() : e.getMessage();
                        TermLog.e("TerminalCore", "ensureTerminal start failed", e);
                        starting = false;
                        throw e instanceof Exception ? (Exception) e : new Exception(e);
                    }
                    terminal = t;
                    starting = false;
                }
            }
        }
        AlpineTerminal t = terminal;
        int tries = 0;
        while (t != null && !t.isReady() && tries < 200) {
            Thread.sleep(100); tries++;
            if (tries % 50 == 0) TermLog.w("TerminalCore", "waiting ready " + (tries * 100) + "ms running=" + t.isRunning() + " ready=" + t.isReady() + " err=" + lastStartError);
        }
        TermLog.i("TerminalCore", "ensureTerminal result ready=" + (t != null && t.isReady()) + " waited=" + (tries * 100) + "ms err=" + lastStartError);
        return t;
    }

    /** 主动重启：停止当前终端进程，下次使用时重建。 */
    public synchronized void restart() {
        AlpineTerminal old = terminal;
        terminal = null;
        dirty = false; timeoutStreak = 0;
        if (old != null) {
            try { old.stop(); } catch (Throwable ignore) {}
        }
    }

    // ========================================================================
    // 前台 exec（标记式行缓冲 write）
    // ========================================================================

    /**
     * @return {ok:"0"|"1", out:String}
     *   ok="1"：命令退出码为 0（或被 CommandGuard 拦截，out 为拦截说明）；
     *   ok="0"：命令非 0 退出、超时、终端退出、出错或终端尚未就绪。
     *
     * <p>exec() 按「done 标记出现」判定完成。timeoutMs ≤ 0 时按 25 秒，
     *   并限制在 1～120 秒之间。标记为 <code>__IA_DONE_&lt;uuid&gt;__</code>，
     *   由 setActiveListener 安装的收集器在 onOutput 中检测。
     */
    public String[] exec(String cmd, int timeoutMs) {
        // 系统设置「执行器」：默认走 Alpine(proot) 终端；设为 native 时走纯原生 sh。
        if (isNativeBackend(appCtx)) return execNative(cmd, timeoutMs);
        if (cmd == null || cmd.trim().isEmpty()) return new String[]{"0", "命令为空"};

        // 破坏性命令拦截（CommandGuard）。
        if (CommandGuard.isEnabled(appCtx)) {
            String violation = CommandGuard.check(cmd);
            if (violation != null) return new String[]{"1", violation};
        }
        try {
            // 若终端上一次超时留下脏状态，先中断并清行
            if (dirty) {
                try {
                    if (terminal != null && terminal.isRunning()) {
                        terminal.writeRaw("\u0003"); Thread.sleep(60); terminal.writeRaw("\u0003");
                        // 清掉半截输入行，避免脏尾巴把下一条命令吃掉
                        terminal.writeRaw("\u0015"); terminal.write("\n");
                    }
                } catch (Throwable ignore) {}
                dirty = false;
            }
            AlpineTerminal t = ensureTerminal();
            if (t == null || !t.isReady()) {
                String why = lastStartError != null ? lastStartError
                        : (t == null ? "终端实例为空"
                        : (!t.isRunning() ? "终端进程未运行" : "shell 握手未完成"));
                TermLog.e("TerminalCore", "exec not ready: " + why + " running=" + (t != null && t.isRunning()) + " ready=" + (t != null && t.isReady()) + " dirty=" + dirty);
                return new String[]{"0", "终端尚未就绪：" + why};
            }
            long to = Math.max(1000, Math.min(timeoutMs > 0 ? timeoutMs : 25_000, 120_000));
            synchronized (cmdLock) {
                if (cmdBuf != null) return new String[]{"0", "已有终端命令正在执行，请稍后重试"};
                if (dirty) {
                    try { t.writeRaw("\u0003"); Thread.sleep(80); t.writeRaw("\u0003"); t.writeRaw("\u0015"); t.write("\n"); } catch (Throwable ign) {}
                    dirty = false;
                }
                String token = "__IA_DONE_" + UUID.randomUUID().toString().replace("-", "") + "__";
                StringBuilder buf = new StringBuilder();
                cmdBuf = buf; cmdToken = token; cmdClosed = false; cmdHit = false;
                cmdScanPos = 0; cmdCarry = ""; cmdOverflow = false;
                // 子 shell 中 eval 用户命令（stdin 接 /dev/null），随后打印退出码标记与完成 token
                String fullLine = "( eval " + shellQuote(cmd) + " ) </dev/null ; "
                        + "__drc=$?; "
                        + "printf '__IA_RC_%d__\\n' $__drc; "
                        + "printf '" + token + "\\n'";

                // 安装收集器并写入命令
                try {
                    t.setActiveListener(collector);
                    t.write(fullLine + "\n");
                } catch (Throwable we) {
                    cmdBuf = null; cmdToken = null;
                    t.clearActiveListener();
                    return new String[]{"0", we.getMessage() == null ? "写入终端失败" : we.getMessage()};
                }

                // 超时 watchdog：到期仍未完成则发 ^C ^C ^U 中断前台命令（保持 shell 存活），并置 dirty；
                // 下次 exec 入口的 dirty 检测会再清理一次。
                Thread watchdog = new Thread(new Runnable() {
                    @Override public void run() {
                        try { Thread.sleep(to + 150); } catch (InterruptedException ie) { return; }
                        if (token.equals(cmdToken)) {
                            try { t.writeRaw("\u0003"); Thread.sleep(150); t.writeRaw("\u0003"); t.writeRaw("\u0015"); t.write("\n"); } catch (Throwable ign) {}
                            dirty = true;
                        }
                    }
                });
                watchdog.setDaemon(true); watchdog.start();

                // 等 done 标记 / 终端退出 / deadline（超时 + 4 秒）。
                long deadline = System.currentTimeMillis() + to + 4000;
                synchronized (cmdSig) {
                    while (token.equals(cmdToken) && !cmdHit && !cmdClosed
                            && System.currentTimeMillis() < deadline) {
                        cmdSig.wait(40);
                    }
                }
                watchdog.interrupt();
                final boolean hit = cmdHit;
                final boolean closedEarly = cmdClosed && !hit;

                t.clearActiveListener();
                // buf 仍由局部变量持有，这里先清理状态（cmdOverflow 在收尾统一标注）
                cmdBuf = null; cmdToken = null;

                // 拼成最终结果：token 之前就是用户命令的 stdout/stderr
                String full = buf.toString();
                int idx = full.indexOf(token);
                if (idx >= 0) full = full.substring(0, idx);
                // 抽取并剔除 __IA_RC_N__
                int rc = -1;
                java.util.regex.Matcher m = RC_PATTERN.matcher(full);
                StringBuffer clean = new StringBuffer();
                while (m.find()) {
                    try { rc = Integer.parseInt(m.group(1)); } catch (Throwable ign) {} // 取最后一个：前面的可能是超时命令迟到的标记
                    m.appendReplacement(clean, "");
                }
                m.appendTail(clean);
                String out = clean.toString();
                // 去掉开头的空行与命令回显行
                out = stripEcho(out, cmd, fullLine);
                if (cmdOverflow) out += "\n…（输出过长，仅保留前 " + MAX_BUF + " 字符）";

                if (hit) {
                    timeoutStreak = 0;
                    if (rc == 0) return new String[]{"1", out.trim()};
                    String msg = out.trim(); if (msg.isEmpty()) msg = "（命令退出码 " + rc + "）"; else msg += "\n（命令退出码 " + rc + "）";
                    return new String[]{"0", msg};
                }
                if (closedEarly) {
                    // shell 提前退出：停止并丢弃终端
                    try { if (terminal != null) terminal.stop(); } catch (Throwable ignore) {}
                    terminal = null; dirty = false; timeoutStreak = 0;
                    String msg = out.trim(); if (msg.isEmpty()) msg = "（终端已退出，无输出）";
                    return new String[]{"0", msg};
                }
                // 超时：watchdog 已给前台发 ^C。首次超时保留终端，连续超时则重建。
                timeoutStreak++;
                if (timeoutStreak <= 1) {
                    dirty = true; // 标脏而非重启：下次 exec 前会先发 ^C/^U 清理
                    return new String[]{"0", out.trim() + "\n[命令超时 " + to + "ms]（已中断当前命令，终端保留）"};
                }
                try { if (terminal != null) terminal.stop(); } catch (Throwable ignore) {}
                terminal = null; dirty = false; timeoutStreak = 0;
                return new String[]{"0", out.trim() + "\n[命令连续超时 " + to + "ms]（终端已重建）"};
            }
        } catch (Throwable e) {
            return new String[]{"0", "终端执行异常: " + e.getMessage()};
        }
    }

    /** 按 \n 切分行（保留空行与末尾的空串）。 */
    private static String[] splitLines(String s) {
        ArrayList<String> out = new ArrayList<>();
        int start = 0, n = s.length();
        for (int i = 0; i < n; i++) {
            if (s.charAt(i) == '\n') { out.add(s.substring(start, i)); start = i + 1; }
        }
        out.add(s.substring(start));
        return out.toArray(new String[0]);
    }
    private static String stripEcho(String res, String cmd, String fullLine) {
        String[] lines = splitLines(res);
        StringBuilder sb = new StringBuilder();
        boolean grabbed = false;
        for (String ln : lines) {
            // 开头的空行以及等于 cmd.trim() / fullLine.trim() 的回显行一律跳过，直到第一行真实输出
            String t = ln.trim();
            if (!grabbed && (t.isEmpty() || t.equals(cmd.trim()) || t.equals(fullLine.trim()))) {
                continue;
            }
            grabbed = true;
            if (sb.length() > 0) sb.append("\n");
            sb.append(ln);
        }
        return sb.toString();
    }

    // ========================================================================
    // 后台任务（日志落在宿主工作区 .bgjobs 目录）
    // ========================================================================

    public static final class BgJob {
        public final String id, cmd; public final File log; public final long startAt;
        public volatile Integer exit;
        /** 原生后端任务的进程（killBg 直接结束它）；Alpine 任务为 null。 */
        public volatile Process proc;
        public BgJob(String id, String cmd, File log) { this.id = id; this.cmd = cmd; this.log = log; this.startAt = System.currentTimeMillis(); }
    }

    private File bgDir() {
        File d = new File(RootfsInstaller.workspaceDir(appCtx), ".bgjobs");
        if (!d.isDirectory()) d.mkdirs(); return d;
    }
    // 宿主侧日志落地取工作区目录 —— 与 proot 内 /workspace 是同一目录，容器内就能直接 pollBg。
    // 容器内路径（令 proot 内命令可见）
    private static final String IN_CONTAINER_WS = "/workspace";
    private static String bgContainerPath(String id) { return IN_CONTAINER_WS + "/.bgjobs/" + id + ".log"; }

    private static java.util.regex.Pattern bgDonePattern(String id) {
        return java.util.regex.Pattern.compile("__BG_DONE_" + java.util.regex.Pattern.quote(id) + "_(\\d+)__");
    }

    /** 系统设置「执行器」：native=原生快终端（无 Alpine），其余/缺省=Alpine(proot)。 */
    public static boolean isNativeBackend(Context ctx) {
        try {
            return "native".equals(ctx.getApplicationContext()
                    .getSharedPreferences("aimt", Context.MODE_PRIVATE)
                    .getString("term_backend", "alpine"));
        } catch (Throwable e) { return false; }
    }
    /** 设置里切换执行器（true=native / false=alpine）。 */
    public static void setNativeBackend(Context ctx, boolean nativeBackend) {
        try {
            ctx.getApplicationContext()
               .getSharedPreferences("aimt", Context.MODE_PRIVATE)
               .edit().putString("term_backend", nativeBackend ? "native" : "alpine").apply();
        } catch (Throwable ignore) {}
    }

    /** 原生快终端的提示——告诉模型/用户如何切回 Alpine 后端。 */
    private static String nativeBackendHint() {
        return "提示：当前为「原生快终端」后端，只有 Android 系统自带命令（ls/find/grep/sed/awk/tar/du/cp/mv 等），不含 Alpine 生态（python3/node/apk/bash，以及 /usr、/etc、/root 等路径）。如需这些，请到「设置 → 终端与工作区」关闭「原生快终端」切回 Alpine 后端。";
    }
    /** 粗判输出是否像缺命令/路径。 */
    private static boolean looksLikeMissingCmd(String out) {
        if (out == null) return false;
        String s = out.toLowerCase();
        return s.contains("not found") || s.contains("no such file") || s.contains("inaccessible")
                || s.contains("not accessible") || s.contains("command not found")
                || s.contains("permission denied") || s.contains("cannot execute");
    }

    // ==================== 原生快终端（无 proot / 无 Alpine） ====================
    // 以宿主系统 /system/bin/sh 执行，速度快、无 Alpine 生态；/workspace 路径映射到宿主工作区。
    // 仅在设置切到「native」时走到这里；Alpine 后端（默认）仍走 exec()/startBg() 的原路径。

    /** 原生执行：同步返回。签名同 {@link #exec}：out[0] ok("1"/"0"),out[1] 文本。 */
    public String[] execNative(String cmd, int timeoutMs) {
        if (cmd == null || cmd.trim().isEmpty()) return new String[]{"0", "命令为空"};
        if (CommandGuard.isEnabled(appCtx)) {
            String v = CommandGuard.check(cmd);
            if (v != null) return new String[]{"1", v};
        }
        final long to = Math.max(1000, Math.min(timeoutMs > 0 ? timeoutMs : 25_000, 120_000));
        try {
            String real = resolveNativeCmd(cmd);
            ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", "-c", real);
            pb.directory(nativeWorkDir());
            pb.redirectErrorStream(true);
            final Process p = pb.start();
            final StringBuilder buf = new StringBuilder();
            Thread rd = new Thread(new Runnable() { @Override public void run() {
                try {
                    java.io.Reader in = new java.io.InputStreamReader(p.getInputStream(), "UTF-8");
                    char[] b = new char[8192]; int n;
                    while ((n = in.read(b)) != -1) {
                        synchronized (buf) {
                            if (buf.length() < MAX_BUF) buf.append(b, 0, n);
                        }
                    }
                } catch (Throwable ignored) {}
            } });
            rd.setDaemon(true); rd.start();
            long deadline = System.currentTimeMillis() + to;
            while (true) {
                try { int code = p.exitValue();
                    try { rd.join(500); } catch (InterruptedException ignored) {}
                    String out; synchronized (buf) { out = buf.toString(); }
                    if (code == 0) return new String[]{"1", out.trim()};
                    String msg = out.trim();
                    if (msg.isEmpty()) msg = "（命令退出码 " + code + "）"; else msg += " | （命令退出码 " + code + "）";
                    if (looksLikeMissingCmd(out)) msg += "\n" + nativeBackendHint();
                    return new String[]{"0", msg};
                } catch (IllegalThreadStateException stillRunning) { /* still running */ }
                if (System.currentTimeMillis() >= deadline) {
                    p.destroyForcibly();
                    String out; synchronized (buf) { out = buf.toString(); }
                    return new String[]{"0", out.trim() + " | 命令超时 " + to + "ms（原生后端已中断）"};
                }
                try { Thread.sleep(50); } catch (InterruptedException interrupted) {
                    // 被中断时不再等待：进程仍在运行则抛出，由外层报错
                    p.exitValue();
                }
            }
        } catch (Throwable e) {
            return new String[]{"0", "原生终端执行异常: " + e.getMessage()};
        }
    }

    /** 把命令里的 /workspace 路径映射到宿主工作区（宿主无 Alpine 根，路径不同）。 */
    private String resolveNativeCmd(String cmd) {
        try {
            String hostWs = RootfsInstaller.workspaceDir(appCtx).getAbsolutePath();
            return cmd.replace(IN_CONTAINER_WS, hostWs);
        } catch (Throwable e) { return cmd; }
    }
    /** 原生命令工作目录：宿主工作区，不存在就用 app 私有目录。 */
    private File nativeWorkDir() {
        try { File d = RootfsInstaller.workspaceDir(appCtx); if (!d.isDirectory()) d.mkdirs();
              if (d.isDirectory()) return d;
        } catch (Throwable ignored) {}
        return appCtx.getFilesDir();
    }

    /** 原生后端后台任务：宿主 shell 跑，stdout/stderr 落地到容器外日志（天然可轮询）。 */
    public BgJob startBgNative(String cmd) {
        String guardOut = CommandGuard.isEnabled(appCtx) ? CommandGuard.check(cmd) : null;
        if (guardOut != null) {
            BgJob j = new BgJob("bg-blocked", cmd != null ? cmd : "", new File(bgDir(), "bg-blocked.log"));
            j.exit = 1; return j;
        }
        if (cmd == null || cmd.trim().isEmpty()) {
            BgJob j = new BgJob("bg-empty", "", new File(bgDir(), "bg-empty.log"));
            j.exit = -1; return j;
        }
        final String id = "bg-" + Long.toString(System.currentTimeMillis(), 36);
        final File log = new File(bgDir(), id + ".log");
        BgJob job = new BgJob(id, cmd, log);
        bgJobs.put(id, job);
        final String real = resolveNativeCmd(cmd);
        new Thread(new Runnable() { @Override public void run() {
            int rc = -1;
            try {
                ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", "-c", real);
                pb.directory(nativeWorkDir());
                pb.redirectErrorStream(true);
                pb.redirectOutput(log);
                java.lang.Process p = pb.start();
                job.proc = p;
                rc = p.waitFor();
            } catch (Throwable e) { job.exit = -1; return; }
            if (rc != 0) {
                try { FileOutputStream hf = new FileOutputStream(log, true);
                      hf.write((nativeBackendHint() + "\n").getBytes("UTF-8")); hf.close();
                } catch (Throwable ignore) {}
            }
            try { FileOutputStream fo = new FileOutputStream(log, true);
                  fo.write('\n'); fo.write(("__BG_DONE_" + id + "_" + rc + "__").getBytes("UTF-8")); fo.write('\n'); fo.close();
            } catch (Throwable ignore) {}
        } }).start();
        return job;
    }

    /**
     * 登记并启动后台任务。宿主先做破坏性命令拦截（CommandGuard），再在 Alpine shell 中
     * 以后台子 shell 执行；输出落地到宿主工作区日志，
     * 完成时写入退出码哨兵 __BG_DONE_<id>_<code>__，供 pollBg 判定已结束。
     * 若 Alpine 尚未就绪，复用 ensureTerminal 懒启动终端。
     */
    public BgJob startBg(String cmd) {
        // 系统设置「执行器」：默认走 Alpine(proot)，设为 native 时走纯原生 sh（无 Alpine 生态）。
        if (isNativeBackend(appCtx)) return startBgNative(cmd);
        String guardOut = CommandGuard.isEnabled(appCtx) ? CommandGuard.check(cmd) : null;
        if (guardOut != null) {
            BgJob j = new BgJob("bg-blocked", cmd != null ? cmd : "", new File(bgDir(), "bg-blocked.log"));
            j.exit = 1; return j;
        }
        if (cmd == null || cmd.trim().isEmpty()) {
            BgJob j = new BgJob("bg-empty", "", new File(bgDir(), "bg-empty.log"));
            j.exit = -1; return j;
        }
        final String id = "bg-" + Long.toString(System.currentTimeMillis(), 36);
        final File log = new File(bgDir(), id + ".log");
        BgJob job = new BgJob(id, cmd, log);
        bgJobs.put(id, job);
        final String cpath = bgContainerPath(id);
        new Thread(new Runnable() { @Override public void run() {
            try {
                AlpineTerminal t = ensureTerminal();
                bgDir(); // 首次启动会安装 rootfs，清掉了先前建的 .bgjobs
                // ( trap 被终止时写完成哨兵并退出 TERM; eval CMD > log 2>&1 </dev/null; printf 完成哨兵 >> log ) & 子 shell 的 pid 记到 log.pid
                final String write = "( trap \"printf '__BG_DONE_" + id + "_143__\\n' >> " + cpath + "; exit 143\" TERM; eval " + shellQuote(cmd) + " > " + cpath
                        + " 2>&1 </dev/null; printf '__BG_DONE_" + id + "_%d__\\n' $? >> " + cpath + " ) & echo $! > " + cpath + ".pid\n";
                t.write(write);
            } catch (Throwable e) {
                job.exit = -1;
            }
        } }).start();
        return job;
    }
    public BgJob bgJob(String id) { return bgJobs.get(id); }

    /** 轮询后台任务：返回运行状态 + 最近 N 行输出（宿主侧读日志）。 */
    public String pollBg(String id, int tail) {
        BgJob j = bgJobs.get(id);
        if (j == null) return "任务不存在：" + id;
        int n = Math.max(10, Math.min(tail, 500));
        String out = "（暂无输出）";
        // 宿主侧读日志文件；拼出末 N 行与退出码哨兵。
        try {
            java.util.ArrayList<String> all = new java.util.ArrayList<>();
            // try-with-resources 确保 reader/流在读取异常时也能关闭。
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(new java.io.FileInputStream(j.log), "UTF-8"))) {
                String ln; while ((ln = br.readLine()) != null) all.add(ln);
            }
            // 解析本任务的完成哨兵得到退出码，并从输出中剔除所有哨兵行。
            java.util.regex.Pattern dp = bgDonePattern(j.id);
            java.util.ArrayList<String> clean = new java.util.ArrayList<>();
            for (String s : all) {
                java.util.regex.Matcher mm = dp.matcher(s.trim());
                if (mm.matches()) { if (j.exit == null) { try { j.exit = Integer.parseInt(mm.group(1)); } catch (Throwable ignore) {} } continue; }
                if (s.trim().matches("__BG_DONE_.+__")) continue; // 其它 done 行同样不展示
                clean.add(s);
            }
            if (!clean.isEmpty()) {
                int from = Math.max(0, clean.size() - n);
                StringBuilder os = new StringBuilder();
                for (int i = from; i < clean.size(); i++) { if (os.length() > 0) os.append("\n"); os.append(clean.get(i)); }
                out = os.toString();
            }
        } catch (Throwable e) {
            // 日志尚不存在或读取失败：保持「暂无输出」
        }
        String status = (j.exit == null) ? ("运行中（已 " + ((System.currentTimeMillis() - j.startAt) / 1000) + "s）") : ("已结束（exit=" + j.exit + "）");
        return "任务 " + id + "：" + status + "\n命令：" + j.cmd + "\n\n--- 最近 " + n + " 行输出 ---\n" + out;
    }

    public String killBg(String id) {
        BgJob j = bgJobs.get(id);
        if (j == null) return "任务不存在：" + id;
        try {
            // 回复里只列命令前 60 个字符
            String c = j.cmd.length() > 60 ? j.cmd.substring(0, 60) : j.cmd;
            // 原生任务直接结束其进程；Alpine 任务给 log.pid 记下的子 shell 及其全部子孙发 TERM
            // （子 shell 的 trap 等当前命令结束后写完成哨兵并退出，列表里余下的命令不再执行）
            if (j.proc != null) j.proc.destroy();
            else AlpineTerminal.signal("-TERM", AlpineTerminal.descendants(Integer.parseInt(
                    TextUtil.readText(new File(j.log + ".pid")).trim())));
            j.exit = -9;
            return "已请求终止任务 " + id + "（命令：" + c + "）";
        } catch (Throwable e) { return "终止失败：" + e.getMessage(); }
    }
    public static String shellQuote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }

    /** 供外部判定就绪。 */
    public boolean isReady() { return terminal != null && terminal.isReady(); }
}
