/*
 * Brings user-picked attachments into the app. displayName and readBytes pull a name and the
 * content from a content Uri. saveToWorkspace writes the bytes under the workspace uploads folder
 * with a unique name. extOf, isImage and isText classify the file by MIME type or extension.
 */
package net.ai.mt.capability;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.ai.mt.agent.terminal.RootfsInstaller;

/** 附件导入：从 Uri 读字节 / 落盘到 workspace，并给基础分类与扩展判断。 */
public final class AttachImporter {

    private AttachImporter() {}

    public static final Set<String> IMAGE_EXTS = new HashSet<>(Arrays.asList(
        "png", "jpg", "jpeg", "webp", "bmp", "gif", "tiff", "tif"));

    /**
     * Entries are lower-case and have no dot, to match extOf output. "gitignore" matches a file
     * named .gitignore, because its extension is everything after the last dot.
     */
    public static final Set<String> TEXT_EXTS = new HashSet<>(Arrays.asList(
        "txt", "md", "markdown", "json", "js", "ts", "py", "java", "kt", "c", "cpp", "h", "hpp",
        "css", "html", "xml", "yml", "yaml", "log", "csv", "ini", "cfg", "conf", "sh", "bat",
        "sql", "go", "rs", "toml", "properties", "env", "gitignore"));

    /**
     * Prefers the provider's DISPLAY_NAME column. Whenever the name is still the default "file",
     * it falls back to the Uri's last path segment, so the result is never empty.
     */
    public static String displayName(Context ctx, Uri uri) {
        String name = "file";
        try {
            ContentResolver cr = ctx.getContentResolver();
            Cursor c = cr.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (c.moveToFirst() && idx >= 0) {
                        String s = c.getString(idx);
                        if (s != null && s.length() > 0) name = s;
                    }
                } finally { c.close(); }
            }
        } catch (Throwable ignored) { }
        if ("file".equals(name)) {
            try {
                String seg = uri.getLastPathSegment();
                if (seg != null && seg.length() > 0) name = seg;
            } catch (Throwable ignored) { }
        }
        return name;
    }

    /** 读取 Uri 全部字节（调用线程需可做 IO） */
    public static byte[] readBytes(Context ctx, Uri uri) {
        // Loads the entire stream into memory in 4 KB chunks. Returns null if the resolver gives
        // no stream or any read fails.
        try {
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            try { while ((n = in.read(buf)) > 0) bo.write(buf, 0, n); } finally { in.close(); }
            return bo.toByteArray();
        } catch (Throwable e) { return null; }
    }

    /** 把字节写入 /workspace/uploads/<name>（只取名字的末段，自动去重），返回 shell 可访问路径（失败返回空串） */
    public static String saveToWorkspace(Context ctx, byte[] bytes, String name) {
        try {
            File dir = new File(RootfsInstaller.workspaceDir(ctx), "uploads");
            dir.mkdirs();
            // Folder parts of the name are dropped, so the file always lands in uploads.
            name = new File(name).getName();
            String fn = name;
            int i = 1;
            // Adds a counter before the extension until the name is free: with a.txt and a_1.txt
            // present, the file becomes a_2.txt. A leading dot does not count as an extension, so
            // .env becomes .env_1.
            while (new File(dir, fn).exists()) {
                int dot = name.lastIndexOf('.');
                fn = dot > 0 ? (name.substring(0, dot) + "_" + i + name.substring(dot))
                             : (name + "_" + i);
                i++;
            }
            File out = new File(dir, fn);
            FileOutputStream fo = new FileOutputStream(out);
            // A failed write deletes the partial file and rethrows, so the outer catch returns an
            // empty string instead of a path.
            try { fo.write(bytes); } catch (Throwable e) { out.delete(); throw e; } finally { fo.close(); }
            return "/workspace/uploads/" + fn;
        } catch (Throwable e) { return ""; }
    }

    public static String extOf(String name) {
        // Returns the text after the last dot, lower-cased: archive.tar.GZ gives gz. A name
        // without a dot, or a null name, gives an empty string.
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
    }

    /**
     * Either a MIME type starting with image/ or a known extension is enough. isText applies the
     * same rule with text/ and TEXT_EXTS.
     */
    public static boolean isImage(String mime, String ext) {
        return (mime != null && mime.startsWith("image/")) || IMAGE_EXTS.contains(ext);
    }

    public static boolean isText(String mime, String ext) {
        return (mime != null && mime.startsWith("text/")) || TEXT_EXTS.contains(ext);
    }
}
