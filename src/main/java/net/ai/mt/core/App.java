/*
 * Sets up process-wide behavior at startup: it initializes terminal logging, snapshots the
 * cumulative stats counters as baselines, and installs a default uncaught-exception handler. The
 * handler appends a crash report through writeCrashLog, opens the crash-log screen in a fresh task
 * and kills the process. If any of those steps throws, it hands the exception to whichever handler
 * was installed before. writeCrashLog is synchronized and keeps the log file bounded by rewriting
 * it when an append would pass MAX_LOG.
 */
package net.ai.mt.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.ai.mt.core.crash.AgentCrashLogActivity;
import net.ai.mt.store.StatsStore;

/**
 * Application：未捕获异常落盘到 files/crash.log 并弹出崩溃日志界面；
 * 启动时记下统计基线（设置页「本次运行」= 累计 − 基线）。
 */
public class App extends Application {
    /**
     * Written once in onCreate and read from other threads, hence volatile; they stay 0 if loading
     * the stats fails.
     */
    public static volatile int baseReq, baseInject, baseOut;

    /** crash.log 超过此大小时只保留后半部分。 */
    static final int MAX_LOG = 256 * 1024;

    @Override public void onCreate() {
        super.onCreate();
        net.ai.mt.agent.terminal.TermLog.init(this);
        // A failure loading the stats is swallowed so that startup and handler installation still
        // go ahead.
        try {
            StatsStore.Stat s = StatsStore.loadStat(this);
            baseReq = s.req; baseInject = s.injectTokens; baseOut = s.outTokens;
        } catch (Throwable ignored) {}
        final Context app = this;
        // The previous handler is captured before it is replaced, so it can be chained when this
        // handler's own work fails.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread t, Throwable e) {
                try {
                    writeCrashLog(app, t, e);
                    Intent it = new Intent(app, AgentCrashLogActivity.class);
                    // NEW_TASK is needed to start an activity from an Application context;
                    // CLEAR_TASK starts the crash screen in a cleared task.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.startActivity(it);
                    // On this path the previous handler is never called; the process is killed
                    // right after the activity is requested.
                    android.os.Process.killProcess(android.os.Process.myPid());
                } catch (Throwable ig) {
                    // This is reached only if logging, launching or killing threw, and it falls
                    // back to the prior handler's behavior.
                    if (prev != null) prev.uncaughtException(t, e);
                }
            }
        });
    }

    /** 追加一条崩溃记录（时间、线程、版本、机型、堆栈）。 */
    public static synchronized void writeCrashLog(Context ctx, Thread thread, Throwable t) {
        // Every exception is swallowed here, so a logging failure never propagates into the
        // caller, including the crash handler.
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The value stays "?" when the package info lookup fails.
            String ver = "?";
            try {
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                ver = pi.versionName + " (" + pi.versionCode + ")";
            } catch (Throwable ignored) {}
            pw.println("===== " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " =====");
            pw.println("线程: " + (thread == null ? "?" : thread.getName()));
            pw.println("版本: " + ver);
            pw.println("机型: " + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            if (t != null) t.printStackTrace(pw); else pw.println("(无异常信息)");
            pw.println();
            pw.flush();
            File f = new File(ctx.getFilesDir(), "crash.log");
            byte[] add = sw.toString().getBytes(StandardCharsets.UTF_8);
            // With MAX_LOG = 262144, a 260000-byte file and a 4000-byte entry exceed the cap, so
            // keep = 131072 − 4000 = 127072. The newest 127072 old bytes are kept, followed by the
            // entry. An entry larger than half the cap makes keep 0, leaving only the new entry.
            if (f.isFile() && f.length() + add.length > MAX_LOG) {
                byte[] old = java.nio.file.Files.readAllBytes(f.toPath());
                int keep = Math.max(0, MAX_LOG / 2 - add.length);
                FileOutputStream out = new FileOutputStream(f, false);
                try {
                    // The offset takes the tail of the old log, and the cut is made by bytes
                    // rather than by lines.
                    out.write(old, old.length - Math.min(keep, old.length), Math.min(keep, old.length));
                    out.write(add);
                } finally { out.close(); }
                return;
            }
            FileOutputStream out = new FileOutputStream(f, true);
            try { out.write(add); } finally { out.close(); }
        } catch (Throwable ignored) {}
    }
}
