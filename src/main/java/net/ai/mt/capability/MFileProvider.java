/*
 * Serves two kinds of content Uri so other apps can reach private files. Camera targets from
 * createCaptureUri carry a single path segment naming a file in cacheDir/qr. Share Uris from
 * shareUri carry the Base64-encoded absolute path after /share/. openFile and getType both try
 * resolve first and fall back to the camera form when it returns null. The shared authority string
 * ties the built Uris to this provider.
 */
package net.ai.mt.capability;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * 本地文件 Provider：让系统相机 / 分享可读写 app 内私有文件。
 * 两类 URI：
 *   - /<name>        相机拍照目标（cacheDir/qr/name），单段 segment
 *   - /share/<b64>   任意本地文件，路径 Base64(URL_SAFE | NO_WRAP) 后放在 share/ 下
 */
public class MFileProvider extends ContentProvider {

    private static final String AUTHORITY = "net.ai.mt.mfile";

    /** 创建一张专供相机写入的临时 jpg，返回可交给相机的 content:// Uri（失败返回 null） */
    public static Uri createCaptureUri(Context ctx) {
        File dir = new File(ctx.getCacheDir(), "qr");
        if (!dir.exists() && !dir.mkdirs()) return null;
        // The timestamp keeps capture names distinct. Only the file name goes into the Uri, and
        // openFile rebuilds the full path from cacheDir/qr.
        File f = new File(dir, "capture_" + System.currentTimeMillis() + ".jpg");
        try { if (!f.exists()) f.createNewFile(); } catch (Exception e) { return null; }
        return Uri.parse("content://" + AUTHORITY + "/" + f.getName());
    }

    /** 把任意本地文件包装成可分享的 content:// Uri（供系统分享面板使用）。失败返回 null */
    public static Uri shareUri(File f) {
        if (f == null || !f.isFile()) return null;
        String path = f.getAbsolutePath();
        if (path.contains("..")) return null;          // 防路径穿越
        // URL_SAFE keeps '/' out of the encoded text, so the path stays one segment that resolve
        // can read with getLastPathSegment.
        String enc = Base64.encodeToString(path.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        return Uri.parse("content://" + AUTHORITY + "/share/" + enc);
    }

    /** 通过扩展名推断 MIME（分享时给系统用）；查不到返回 application/octet-stream */
    public static String mimeOf(File f) {
        try {
            String name = f == null ? "" : f.getName();
            int dot = name.lastIndexOf('.');
            // Requires a dot followed by at least one character. photo.JPG is looked up as jpg,
            // while "photo." or a missing file falls through to the default.
            if (dot >= 0 && dot < name.length() - 1) {
                String ext = name.substring(dot + 1).toLowerCase(Locale.US);
                String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                if (mime != null && !mime.isEmpty()) return mime;
            }
        } catch (Throwable ignored) { }
        return "application/octet-stream";
    }

    /** 把 /share/ 形式的 content:// Uri 解析为其指向的本地 File。其他 Uri 或失败返回 null */
    private static File resolve(Uri uri) {
        String seg = uri.getLastPathSegment();
        if (seg == null) return null;
        try {
            // Only paths starting with /share/ are decoded. Camera Uris and undecodable segments
            // yield null.
            if (uri.getPath() != null && uri.getPath().startsWith("/share/")) {
                byte[] raw = Base64.decode(seg, Base64.URL_SAFE | Base64.NO_WRAP);
                return new File(new String(raw, StandardCharsets.UTF_8));
            }
        } catch (Throwable ignored) { }
        return null;
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File shared = resolve(uri);
        if (shared != null) {
            if (!shared.isFile()) throw new FileNotFoundException(shared.getAbsolutePath());
            // Shared files open read-only. Camera targets below open read-write so the camera app
            // can write the photo.
            return ParcelFileDescriptor.open(shared, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        // 相机目标：cacheDir/qr 下的文件
        String name = uri.getLastPathSegment();
        if (name == null) throw new FileNotFoundException("no file");
        File f = new File(new File(getContext().getCacheDir(), "qr"), name);
        if (!f.exists()) throw new FileNotFoundException(name);
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Override
    public String getType(Uri uri) {
        File shared = resolve(uri);
        // Any Uri that is not a share Uri is treated as a camera capture.
        return shared != null ? mimeOf(shared) : "image/jpeg";
    }

    /**
     * No table data is exposed here; only openFile and getType serve content.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
