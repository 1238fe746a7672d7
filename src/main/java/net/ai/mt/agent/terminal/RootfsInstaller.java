/*
 * Installs an Alpine root filesystem for the device ABI under the app's files directory, and
 * resolves the workspace directory that goes with it. ensureRootfs checks a version marker first.
 * On a mismatch it clears the install tree except rootfs/opt, then streams the gzip asset into
 * extractTar. It then creates the workspace, writes resolv.conf, copies the PRoot libraries,
 * checks for busybox and writes the marker last. installDir, rootfsDir and depsDir all derive from
 * assetAbi, so each ABI gets its own tree. workspaceDir reads AgentStore config and records any
 * creation failure in the shared lastWorkspaceError.
 */
package net.ai.mt.agent.terminal;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.system.Os;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import net.ai.mt.store.AgentStore;

/**
 * 解压 assets/linux/alpine-&lt;arch&gt;-minirootfs.bin（gzip 压缩的 tar 流） 到应用私有目录，
 * 并复制 PRoot 依赖库。
 *
 * 要点：
 *  1. 整包用 GZIPInputStream 解压后按 tar 格式逐条解析。
 *  2. 软链/硬链用 android.system.Os 创建，失败时退化为复制目标文件。
 *  3. 目录、依赖缺失等失败直接向上抛 IOException。
 *  4. 条目路径去掉前导 "/" 并过滤 "../" 路径穿越。
 */
public final class RootfsInstaller {

  private static final String TAG = "RootfsInstaller";

  private RootfsInstaller() {}

  // rootfs 布局版本；与 marker 中记录的不一致时重新安装。
  private static final int ROOTFS_VERSION = 4;
  /**
   * Lives in installDir rather than rootfs and holds ROOTFS_VERSION as decimal text; it is written
   * only after every install step succeeds, so an interrupted install is redone on the next call.
   */
  private static final String MARKER = ".rootfs-version";

  /**
   * 最后一次 workspace 创建失败的详细原因。null 表示上次创建成功或从未失败。
   */
  public static volatile String lastWorkspaceError = null;

  /**
   * 返回 workspace 目录，不存在时创建：
   *
   *   1. cfg.wsRoot 非空且不是默认的 "/workspace" → 使用该路径（去掉末尾 "/"）
   *   2. 否则使用 {@code <rootfs>/workspace}
   *
   * 创建失败时不抛错，只把原因记到 lastWorkspaceError。
   */
  public static File workspaceDir(Context ctx) {
    // Stays the default sentinel when loading config throws or yields null or an empty wsRoot.
    String wsRoot = "/workspace";
    try {
      AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
      if (cfg != null && cfg.wsRoot != null && !cfg.wsRoot.isEmpty()) wsRoot = cfg.wsRoot;
    } catch (Throwable ignore) {}
    // Only the exact string "/workspace" selects the rootfs-local directory; anything else is
    // treated as a device path.
    final boolean useDefault = "/workspace".equals(wsRoot);
    File candidate;
    if (useDefault) {
      candidate = new File(rootfsDir(ctx), "workspace");
    } else {
      // Strips one trailing slash, e.g. "/sdcard/ws/" becomes "/sdcard/ws".
      String trimmed = wsRoot.endsWith("/") ? wsRoot.substring(0, wsRoot.length() - 1) : wsRoot;
      candidate = new File(trimmed);
    }
    boolean ok = true;
    if (!candidate.isDirectory()) {
      // mkdirs returns false if the directory appeared meanwhile, so isDirectory is checked again
      // before reporting failure.
      ok = candidate.mkdirs() || candidate.isDirectory();
      // Cleared on success so the field reflects only the most recent call.
      lastWorkspaceError = ok ? null : buildWsError(candidate);
    } else { lastWorkspaceError = null; }
    return candidate;
  }

  /**
   * Picks a reason from the path prefix: shared-storage paths are checked for all-files access,
   * others get a generic reason. Any throwable from these checks becomes the reason text instead.
   */
  private static String buildWsError(File candidate) {
    StringBuilder sb = new StringBuilder("无法创建工作区目录：").append(candidate.getAbsolutePath());
    try {
      String p = candidate.getAbsolutePath();
      if (p.startsWith("/sdcard") || p.startsWith("/storage")) {
        if (!android.os.Environment.isExternalStorageManager()) {
          sb.append("\n原因：未授予「所有文件访问权限」。")
            .append("\n请到 系统设置 → 应用 → AITerminal → 权限 → 所有文件访问 里开启后重试。");
        } else {
          sb.append("\n原因：外部存储不可写（可能未挂载或路径被占用）。");
        }
      } else {
        sb.append("\n原因：路径不可写或父目录不存在。");
      }
    } catch (Throwable t) {
      sb.append("\n原因：").append(t.getMessage());
    }
    return sb.toString();
  }

  /**
   * 判断 workspace 是否位于 rootfs 之外，即需要额外 bind 进 proot。
   * 出错时返回 false。
   */
  public static boolean workspaceNeedsBind(Context ctx) {
    try {
      // Calling workspaceDir may create the directory and reset lastWorkspaceError as a side
      // effect.
      String ws = workspaceDir(ctx).getAbsolutePath();
      String rf = rootfsDir(ctx).getAbsolutePath();
      // Appending "/" keeps a sibling such as ".../rootfs2" from counting as inside ".../rootfs".
      return !(ws.equals(rf) || ws.startsWith(rf + "/"));
    } catch (Throwable ignored) { return false; }
  }

  /**
   * Called synchronously on the ensureRootfs thread, with 0, 5, 80 and 100 during a full install
   * or just 100 on a marker hit.
   */
  public interface Progress {
    /** 进度 0-100 */
    void onProgress(int percent, String message);
  }

  /** 设备架构 → assets 里的架构名 */
  public static String assetAbi() {
    // The first SUPPORTED_ABIS entry is the device's preferred ABI; CPU_ABI is used only when that
    // array is absent or empty.
    String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
        ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
    if ("arm64-v8a".equals(abi) || "arm64".equals(abi))      return "aarch64"; // arm64
    if ("armeabi-v7a".equals(abi) || "armeabi".equals(abi))  return "armv7";   // arm
    if ("x86_64".equals(abi))                                return "x86_64";
    if ("x86".equals(abi))                                   return "x86";
    // Yields asset names that are not packaged, so ensureRootfs fails when AssetManager.open
    // throws.
    return "unsupported-" + abi;
  }

  public static File installDir(Context ctx) {
    return new File(ctx.getFilesDir(), "alpine-" + assetAbi());
  }

  public static File rootfsDir(Context ctx) {
    return new File(installDir(ctx), "rootfs");
  }

  public static File depsDir(Context ctx) {
    return new File(installDir(ctx), "deps");
  }

  /**
   * 确保 rootfs 已就绪：版本变了或被清空就重新解压。阻塞调用，建议放子线程。
   */
  public static void ensureRootfs(Context ctx, Progress progress) throws IOException {
    File install = installDir(ctx);
    File rootfs  = rootfsDir(ctx);
    File marker  = new File(install, MARKER);

    // Fast path: a matching marker and an existing rootfs skip extraction entirely.
    if (marker.isFile() && rootfs.isDirectory()) {
      try {
        String v = readText(marker).trim();
        if (String.valueOf(ROOTFS_VERSION).equals(v) && rootfs.isDirectory()) {
          if (progress != null) progress.onProgress(100, "已就绪");
          TermLog.i(TAG, "rootfs marker hit version=" + v + " path=" + rootfs.getAbsolutePath());
          // 自愈：即便版本命中（跳过解包），仍补创 workspace 目录。
          try {
            File ws = new File(rootfs, "workspace");
            if (!ws.isDirectory()) ws.mkdirs();
          } catch (Throwable ignore) {}
          return;
        }
      } catch (Throwable ignore) { /* 走重装 */ }
    }

    if (progress != null) progress.onProgress(0, "准备安装");
    // 重装时保留 rootfs/opt，只清理 install 目录下的其余内容。
    deleteTreeExceptOpt(install, new File(rootfs, "opt"));
    // rootfs may survive the cleanup because a kept opt subtree stops its deletion, so mkdirs
    // returning false is not an error when the directory exists.
    if (!rootfs.mkdirs() && !rootfs.isDirectory()) {
      throw new IOException("无法创建 rootfs 目录: " + rootfs);
    }

    AssetManager am = ctx.getAssets();
    String abi = assetAbi();
    String rootfsAsset = "linux/alpine-" + abi + "-minirootfs.bin";

    // 1) 解压 rootfs（gz(tar)）
    if (progress != null) progress.onProgress(5, "解压 Alpine 根文件系统");
    // raw is closed separately because the GZIPInputStream constructor reads the header and may
    // throw before gz is assigned.
    InputStream raw = am.open(rootfsAsset, android.content.res.AssetManager.ACCESS_STREAMING);
    GZIPInputStream gz = null;
    try {
      gz = new GZIPInputStream(new BufferedInputStream(raw, 64 * 1024));
      extractTar(gz, rootfs);
    } finally {
      close(gz);
      close(raw);
    }

    File workspace = new File(rootfs, "workspace");
    // The archive may already contain workspace, so it is only created when absent.
    if (!workspace.exists() && !workspace.mkdirs() && !workspace.isDirectory()) {
      throw new IOException("无法创建 Alpine 工作区: " + workspace);
    }
    // 补全 /etc/resolv.conf
    try {
      File etc = new File(rootfs, "etc");
      if (!etc.isDirectory()) etc.mkdirs();
      // Overwritten on every install even if the archive supplied one; a failure is only logged.
      File resolv = new File(etc, "resolv.conf");
      writeText(resolv, "nameserver 1.1.1.1\nnameserver 8.8.8.8\n");
    } catch (Throwable e) {
      Log.w(TAG, "写 resolv.conf 失败", e);
    }

    // 2) 解压 PRoot 依赖
    File deps = depsDir(ctx);
    if (!deps.mkdirs() && !deps.isDirectory()) {
      throw new IOException("无法创建 deps 目录: " + deps);
    }
    if (progress != null) progress.onProgress(80, "解压 PRoot 依赖");
    String depPath = "linux/deps/" + abi;
    String[] libs;
    try {
      // Lists the entry names under the ABI folder; an IOException is treated the same as an empty
      // folder.
      libs = am.list(depPath);
    } catch (IOException e) {
      libs = null;
    }
    if (libs == null || libs.length == 0) {
      throw new IOException("设备架构 " + abi + " 缺少 PRoot 依赖 assets/linux/deps/" + abi + "，终端无法启动。请补齐该目录下的 libtalloc.so.2 与 libandroid-shmem.so 后重新打包");
    }
    for (String lib : libs) {
      // Each entry is copied flat into deps under its own name.
      copyAsset(am, depPath + "/" + lib, new File(deps, lib));
    }

    // 3) 校验
    File sh = new File(rootfs, "bin/sh");
    File busybox = new File(rootfs, "bin/busybox");
    if (!busybox.isFile() || !workspace.isDirectory()) {
      // Unlike the reinstall cleanup, this removes rootfs/opt too; with no marker written, the
      // next call starts over.
      deleteTree(install);
      throw new IOException("rootfs 不完整：缺 bin/busybox 或 workspace");
    }
    // bin/sh 缺失兜底：复制 busybox
    if (!sh.exists()) {
      // Runs only when no bin/sh came from the archive; failure is logged, not fatal.
      try { copyFile(busybox, sh); } catch (Throwable e) {
        Log.w(TAG, "兜底复制 bin/sh 失败", e);
      }
    }

    // Written last so the fast path is only taken after a complete install.
    writeText(marker, String.valueOf(ROOTFS_VERSION));
    TermLog.i(TAG, "rootfs install done version=" + ROOTFS_VERSION + " path=" + rootfs.getAbsolutePath());
    if (progress != null) progress.onProgress(100, "安装完成");
  }

  private static void copyAsset(AssetManager am, String asset, File dst) throws IOException {
    // Any existing dst is truncated by FileOutputStream.
    InputStream in = am.open(asset, android.content.res.AssetManager.ACCESS_STREAMING);
    try {
      OutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 32 * 1024);
      try {
        byte[] b = new byte[16 * 1024];
        int n;
        while ((n = in.read(b)) != -1) out.write(b, 0, n);
      } finally { close(out); }
    } finally { close(in); }
    // 设为所有人可读、可执行
    dst.setExecutable(true, false);
    dst.setReadable(true, false);
  }

  // ===== 极简但够用的 tar 解析器 =====
  // source 已是解压后的明文流；处理普通文件、目录、符号链接、硬链接和 padding。
  // 链接创建失败时退化为复制目标文件。

  private static void extractTar(InputStream in, File dest) throws IOException {
    // hdr holds one 512-byte header block; buf is reused for every file body.
    byte[] hdr = new byte[512];
    byte[] buf = new byte[16 * 1024];
    while (true) {
      // 遇到全零头块即结束
      readFully(in, hdr, 0, 512);
      boolean allZero = true;
      for (byte b : hdr) { if (b != 0) { allZero = false; break; } }
      // A single zero block ends extraction; any trailing block is left unread.
      if (allZero) return;

      String name = field(hdr, 0, 100);
      String prefix = field(hdr, 345, 155);
      if (prefix.length() > 0) name = prefix + "/" + name;
      // Size is octal text, e.g. "00000001750" gives 1*512+7*64+5*8 = 1000 bytes.
      long size = octal(hdr, 124, 12);
      int  type = hdr[156] & 0xff;
      // E.g. mode "0000755" gives 493; 493 & 0111 is non-zero, so the file is made executable.
      int  mode = (int) octal(hdr, 100, 8);

      String relName = safeEntry(name);
      // A name that reduces to empty, such as "/", has its data skipped and no file created.
      if (relName.length() == 0) {
        skip(in, size);
        continue;
      }
      File target = new File(dest, relName);

      if (type == '5') { // 目录
        if (!target.isDirectory() && !target.mkdirs()) {
          throw new IOException("mkdir 失败: " + relName);
        }
        skipPadding(in, size);
      } else if (type == '2') { // 符号链接
        String linkname = field(hdr, 157, 100);
        ensureParent(target);
        // isSymlink catches a dangling link that exists() reports as missing; Os.symlink fails if
        // anything is already at the path.
        if (target.exists() || isSymlink(target)) target.delete();
        try {
          android.system.Os.symlink(linkname, target.getAbsolutePath());
        } catch (Throwable e) {
          // 软链失败：退化为复制链接指向的实际文件
          try {
            // Absolute link targets resolve under dest, relative ones against the entry's parent;
            // if the target is not yet extracted or is not a regular file, nothing is created.
            File src = linkname.startsWith("/") ? new File(dest, linkname) : new File(target.getParentFile(), linkname);
            if (src.isFile()) {
              copyFile(src, target);
            }
          } catch (Throwable e2) { Log.w(TAG, "symlink 兜底失败: " + relName, e2); }
        }
        skip(in, size);
        skipPadding(in, size);
      } else if (type == '1') { // 硬链接
        String linkname = field(hdr, 157, 100);
        // The source is an archive path, so it goes through safeEntry and must have appeared
        // earlier in the stream.
        File src = new File(dest, safeEntry(linkname));
        ensureParent(target);
        if (target.exists()) target.delete();
        try {
          android.system.Os.link(src.getAbsolutePath(), target.getAbsolutePath());
        } catch (Throwable e) {
          // 无法硬链 → 复制内容
          copyFile(src, target);
        }
        skip(in, size);
        skipPadding(in, size);
      } else if (type == '0' || type == 0) { // 普通文件
        ensureParent(target);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(target), 32 * 1024);
        try {
          long left = size;
          while (left > 0) {
            // E.g. a 40000-byte file is read as 16384, 16384 and 7232 bytes, then 448 bytes of
            // padding are skipped.
            int want = (int) Math.min(buf.length, left);
            int n = in.read(buf, 0, want);
            if (n < 0) throw new IOException("tar 数据提前结束: " + relName);
            out.write(buf, 0, n);
            left -= n;
          }
        } finally { close(out); }
        // Only world read and execute are added; write bits from the mode are not applied.
        if ((mode & 0111) != 0) target.setExecutable(true, false);
        target.setReadable(true, false);
        skipPadding(in, size);
      } else {
        // 其他类型（设备/FIFO）忽略
        skip(in, size);
        skipPadding(in, size);
      }
    }
  }

  private static void ensureParent(File f) throws IOException {
    File p = f.getParentFile();
    if (p != null && !p.isDirectory() && !p.mkdirs()) {
      throw new IOException("无法创建父目录: " + p);
    }
  }

  /** 判断 File 是否为符号链接（手工判定） */
  private static boolean isSymlink(File f) {
    try {
      // canonical 路径与绝对路径不一致时视为链接
      File p = f.getParentFile();
      // Returns true whenever the canonical path differs, which covers the entry being a link,
      // dangling or not, and also an ancestor being one.
      return !f.getCanonicalPath().equals(new File(p, f.getName()).getAbsolutePath());
    } catch (Throwable e) { return false; }
  }

  private static void copyFile(File src, File dst) throws IOException {
    // Truncates dst and copies bytes only; permissions are not carried over.
    InputStream in = new BufferedInputStream(new FileInputStream(src));
    try {
      OutputStream out = new BufferedOutputStream(new FileOutputStream(dst));
      try {
        byte[] b = new byte[16 * 1024];
        int n;
        while ((n = in.read(b)) != -1) out.write(b, 0, n);
      } finally { close(out); }
    } finally { close(in); }
  }

  /** 跳过 n 字节；流提前结束时直接返回 */
  private static void skip(InputStream in, long n) throws IOException {
    long left = n;
    while (left > 0) {
      long s = in.skip(left);
      // InputStream.skip may return 0 without reaching end of stream, so one read tells a stall
      // from EOF.
      if (s <= 0) {
        if (in.read() < 0) return;
        s = 1;
      }
      left -= s;
    }
  }

  /** 跳过 tar 按 512 对齐的填充 */
  private static void skipPadding(InputStream in, long size) throws IOException {
    // E.g. size 1000 leaves 1000 % 512 = 488, so 24 bytes are skipped; size 1024 needs none.
    long pad = (512 - size % 512) % 512;
    if (pad > 0) skip(in, pad);
  }

  private static String field(byte[] b, int off, int len) {
    // Stops at the first NUL or at the field width; bytes are decoded with the platform default
    // charset.
    int end = off;
    while (end < off + len && b[end] != 0) end++;
    return new String(b, off, end - off);
  }

  private static long octal(byte[] b, int off, int len) {
    long v = 0;
    for (int i = off; i < off + len; i++) {
      int c = b[i] & 0xff;
      // NUL and space are skipped wherever they appear; the first other non-octal byte ends the
      // number.
      if (c == 0 || c == 0x20) continue;
      if (c < '0' || c > '7') break;
      v = (v << 3) + (c - '0');
    }
    return v;
  }

  /** 防 ../ 路径穿越 + 去前导 / */
  private static String safeEntry(String name) {
    String s = name.replace('\\', '/');
    while (s.startsWith("/")) s = s.substring(1);
    // Rewriting happens only when "../" appears, e.g. "etc/../x" becomes "etc/x"; "." and empty
    // segments are dropped in that case too.
    if (s.contains("../")) {
      StringBuilder sb = new StringBuilder();
      for (String seg : s.split("/")) {
        if (seg.equals("..") || seg.equals(".") || seg.length() == 0) continue;
        if (sb.length() > 0) sb.append('/');
        sb.append(seg);
      }
      s = sb.toString();
    }
    return s;
  }

  /** 必读满 len 字节 */
  private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
    int done = 0;
    while (done < len) {
      int n = in.read(b, off + done, len - done);
      if (n < 0) throw new IOException("读取 tar 头失败");
      done += n;
    }
  }

  // ---- IO 辅助 ----

  /** 递归删除 dir，但保留 keepDir 及其内容 */
  private static void deleteTreeExceptOpt(File dir, File keepDir) {
    if (dir == null || !dir.exists()) return;
    // Compared by absolute path; ancestors of keepDir also survive because their delete fails
    // while non-empty.
    if (keepDir != null && dir.getAbsolutePath().equals(keepDir.getAbsolutePath())) return;
    if (dir.isDirectory()) {
      File[] cs = dir.listFiles();
      if (cs != null) for (File c : cs) deleteTreeExceptOpt(c, keepDir);
    }
    dir.delete();
  }

  private static void deleteTree(File dir) {
    if (dir == null || !dir.exists()) return;
    if (dir.isDirectory()) {
      File[] cs = dir.listFiles();
      if (cs != null) for (File c : cs) deleteTree(c);
    }
    dir.delete();
  }

  private static String readText(File f) throws IOException {
    InputStream in = new java.io.FileInputStream(f);
    try {
      // Sized to the file length but at least one byte; an empty file reads as "", which fails the
      // version compare and triggers a reinstall.
      byte[] b = new byte[(int) Math.max(1L, f.length())];
      int n = in.read(b);
      return n <= 0 ? "" : new String(b, 0, n, "UTF-8");
    } finally { close(in); }
  }

  private static void writeText(File f, String s) throws IOException {
    OutputStream out = new java.io.FileOutputStream(f);
    try { out.write(s.getBytes("UTF-8")); } finally { close(out); }
  }

  private static void close(Closeable c) {
    if (c == null) return;
    try { c.close(); } catch (Throwable ignored) {}
  }
}
