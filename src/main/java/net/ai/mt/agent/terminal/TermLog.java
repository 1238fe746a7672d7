/*
 * Writes timestamped log lines to a daily file and mirrors every line to logcat under one tag.
 * init picks the first usable directory once. Before a successful init, write goes to logcat only.
 * Under LOCK, write picks the day's file, truncates it on the first write after init and otherwise
 * rotates it past MAX_BYTES. The logdir header is written once per process.
 */
package net.ai.mt.agent.terminal;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 极简日志工具：
 *
 * <p>路径策略（按可用性优先）：
 *  1. /sdcard/AITerminal/logs/term-&lt;date&gt;.log
 *  2. &lt;ext&gt;/files/logs/
 *  3. &lt;filesDir&gt;/logs/                            —— 兜底
 *
 * <p>init 后的首次写入会清空当天的日志文件，之后 append。文件 &gt; {@value #MAX_BYTES} 时 rotate
 * 一次（覆盖 .log.1）。目录不可用时只输出到 logcat。
 */
public final class TermLog {

  private static final String TAG = "AITermLog";
  /**
   * 2 MiB = 2097152 bytes, checked before each appending write.
   */
  private static final long MAX_BYTES = 2 * 1024 * 1024L;
  private static final SimpleDateFormat TIME_FMT =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
  private static final Object LOCK = new Object();

  /**
   * Set once by init and read without the lock in write, hence volatile.
   */
  private static volatile File dir;
  private static volatile String dirPath;
  private static volatile boolean announced;
  /** 进程内（或 init 后）首次写入时 truncate 一次，让日志从干净起点开始。 */
  private static volatile boolean freshStart = true;

  private TermLog() {}

  /** 初始化目录，优先选可写路径，写一次路径到 logcat。 */
  public static void init(Context ctx) {
    // Double-checked so only the first successful init picks a directory; later calls do nothing.
    if (ctx == null || dir != null) return;
    synchronized (LOCK) {
      if (dir != null) return;
      File d = pickDir(ctx);
      if (d != null) {
        dir = d;
        dirPath = d.getAbsolutePath();
        freshStart = true;
        Log.i(TAG, "logdir=" + dirPath);
      }
    }
  }

  private static File pickDir(Context ctx) {
    // 1. 公共存储
    try {
      File d = new File("/sdcard/AITerminal/logs");
      // Any failure or unwritable location falls through to the next candidate.
      if (d.isDirectory() || d.mkdirs()) return d;
    } catch (Throwable ignored) {}
    // 2. App 私有外部目录
    try {
      File base = ctx.getExternalFilesDir(null);
      if (base != null) {
        File d = new File(base, "logs");
        if (d.isDirectory() || d.mkdirs()) return d;
      }
    } catch (Throwable ignored) {}
    // 3. 内部兜底
    try {
      File d = new File(ctx.getFilesDir(), "logs");
      if (d.isDirectory() || d.mkdirs()) return d;
    } catch (Throwable ignored) {}
    return null;
  }

  /**
   * Returns null until init has found a directory.
   */
  public static String path() {
    return dirPath;
  }

  // ===== 写 API =====

  public static void i(String tag, String msg) { write("I", tag, msg, null); }
  public static void w(String tag, String msg) { write("W", tag, msg, null); }
  public static void e(String tag, String msg) { write("E", tag, msg, null); }
  public static void e(String tag, String msg, Throwable tr) { write("E", tag, msg, tr); }

  /** 优先落文件；文件不可用时回退 logcat（adb 仍可见） */
  private static void write(String level, String tag, String msg, Throwable tr) {
    String body = msg == null ? "" : msg;
    // Only the exception class and message reach the file; the stack trace goes to logcat only.
    if (tr != null) body += " | " + tr.getClass().getSimpleName() + ": " + tr.getMessage();
    if (dir == null) {
      // 文件日志不可用，退化到 Log 输出；adb 侧仍可见。
      if (tr != null) {
        Log.e(TAG, tag + " " + body, tr);
      } else {
        switch (level) {
          case "E": Log.e(TAG, tag + " " + body); break;
          case "W": Log.w(TAG, tag + " " + body); break;
          default:  Log.i(TAG, tag + " " + body); break;
        }
      }
      return;
    }
    synchronized (LOCK) {
      // TIME_FMT is a shared SimpleDateFormat, which is not thread-safe, so it is only used under LOCK.
      String line = TIME_FMT.format(new Date()) + " " + level + "/" + tag + " " + body + "\n";
      FileWriter w = null;
      try {
        // A fresh formatter per write picks the current day, so writes after midnight go to a new
        // file.
        File f = new File(dir, "term-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()) + ".log");
        boolean truncate = freshStart;
        // A truncating write skips rotation since the file is about to be emptied.
        if (!truncate) rotateIfNeeded(f);
        w = new FileWriter(f, !truncate);
        // Cleared only after the writer opened, so a failed open retries truncation next time.
        if (truncate) freshStart = false;
        if (!announced) {
          announced = true;
          w.write(TIME_FMT.format(new Date()) + " I/TermLog logdir=" + dirPath + "\n");
        }
        w.write(line);
        w.flush();
      } catch (Throwable ignored) {
        // 写文件失败，仍输出 logcat
      } finally {
        try { if (w != null) w.close(); } catch (Throwable ignored) {}
      }
    }
    // 同时落 logcat，让 log 显示在 `adb logcat -s AITermLog` 里
    if (tr != null) {
      Log.e(TAG, tag + " " + body, tr);
    } else {
      switch (level) {
        case "E": Log.e(TAG, tag + " " + body); break;
        case "W": Log.w(TAG, tag + " " + body); break;
        default:  Log.i(TAG, tag + " " + body); break;
      }
    }
  }

  private static void rotateIfNeeded(File f) {
    try {
      // E.g. a 2100000-byte file exceeds 2097152, so it replaces any existing ".1" file and the
      // next write starts a new one.
      if (f.isFile() && f.length() > MAX_BYTES) {
        File old = new File(f.getAbsolutePath() + ".1");
        if (old.exists()) old.delete();
        f.renameTo(old);
      }
    } catch (Throwable ignored) {}
  }
}
