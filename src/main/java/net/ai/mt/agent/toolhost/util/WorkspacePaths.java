/*
 * Maps tool-supplied paths onto the workspace directory given by RootfsInstaller.workspaceDir, and
 * reads or writes whole files as UTF-8. resolve is the instance entry and needs the Context.
 * readText and writeText are static and take the File it returns.
 */
package net.ai.mt.agent.toolhost.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ai.mt.agent.terminal.RootfsInstaller;

/** 工作区路径解析 + UTF-8 读写帮助。 */
public final class WorkspacePaths {
    private final Context ctx;
    public WorkspacePaths(Context ctx) { this.ctx = ctx; }

    public File workspaceDir() { return RootfsInstaller.workspaceDir(ctx); }

    /** 解析工具想用的路径：相对 → 拼进 workspace；以 / 開頭 → 真實路徑。 */
    public File resolve(String path) {
        File base = workspaceDir();
        // Empty, ".", "/workspace" and "~" all mean the workspace root itself.
        if (path == null || path.isEmpty() || ".".equals(path)
                || "/workspace".equals(path) || "~".equals(path)) return base;
        // Example: "/workspace/src/a.txt" becomes <workspace>/src/a.txt, while any other absolute
        // path is used as-is, outside the workspace.
        if (path.startsWith("/workspace/")) return new File(base, path.substring("/workspace/".length()));
        if (path.startsWith("/"))           return new File(path);
        return new File(base, path);
    }

    public static String readText(File f) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192]; int n;
        FileInputStream in = new FileInputStream(f);
        try { while ((n = in.read(buf)) != -1) bo.write(buf, 0, n); } finally { try { in.close(); } catch (IOException ignore) {} }
        return new String(bo.toByteArray(), "UTF-8");
    }

    public static void writeText(File f, String s) throws IOException {
        File parent = f.getParentFile();
        // Missing parent directories are created first; an existing file is overwritten, and null
        // text writes an empty file.
        if (parent != null) parent.mkdirs();
        FileOutputStream fos = new FileOutputStream(f);
        try { fos.write((s == null ? "" : s).getBytes("UTF-8")); } finally { try { fos.close(); } catch (IOException ignore) {} }
    }
}
