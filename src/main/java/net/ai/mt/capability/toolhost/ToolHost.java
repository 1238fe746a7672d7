/*
 * Turns agent tool calls into pixel-art results, downloaded images and MCP tool calls, and reports
 * every failure as a string that starts with "err:". imageTool routes by tool name. Pixel-art text
 * goes through parsePixelArt into a flat row-major colour list. renderPixelArt wraps that list as
 * JSON, and drawPixelArt paints it into a PNG. generateImage downloads a picture from the
 * configured image API. mcpCall picks an enabled MCP server from the server or tool@host hints and
 * forwards a tools/call request. Both file-writing paths save under the workspace's "generated"
 * folder, and config is reloaded from AgentStore on each call.
 */
package net.ai.mt.capability.toolhost;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.agent.toolhost.HostToolExecutor;
import net.ai.mt.agent.toolhost.util.WorkspacePaths;
import net.ai.mt.capability.mcp.McpClient;
import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.core.util.Http;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.McpServerStore;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具宿主（{@link HostToolExecutor.Host} 的实现）。
 * 提供像素图文本解析/渲染、Pollinations 出图以及 MCP 工具调用。
 */
public final class ToolHost implements HostToolExecutor.Host {

    /**
     * Only used to reach the workspace folder and the stored agent config; the ChatProvider passed
     * to the constructor is not kept.
     */
    private final Context context;

    public ToolHost(Context context, ChatProvider engine) {
        this.context = context;
    }

    /* ===================== 图像 ===================== */

    @Override
    public String imageTool(String tool, JSONObject call) {
        // Any exception, including one from a missing call object, becomes an "err:" string, so
        // callers only ever get a text result back.
        try {
            if ("render_pixel_art".equals(tool)) return renderPixelArt(call.optString("tex", ""));
            if ("draw_pixel_art".equals(tool)) return drawPixelArt(call.optString("tex", ""), call.optString("filename", ""));
            if ("generate_image".equals(tool)) return generateImage(
                    call.optString("prompt", ""), call.optInt("width", 512), call.optInt("height", 512),
                    call.optInt("seed", -1), call.optString("model", "flux"));
            return "err:未知图像宿主工具 " + tool;
        } catch (Throwable e) { return "err:" + e.getMessage(); }
    }

    /**
     * Does not draw anything; it returns the parsed grid inside [PIXEL_ART] tags so the display
     * side can render it.
     */
    private String renderPixelArt(String tex) {
        PixelArt px = parsePixelArt(tex);
        if (px == null) return "err:无法解析像素图文本（需要 \\color{#HEX}{\\rule{1em}{1em}} 矩阵格式）";
        try {
            JSONArray arr = new JSONArray();
            for (String c : px.pixels) arr.put(c);
            JSONObject json = new JSONObject().put("cols", px.cols).put("rows", px.rows).put("pixels", arr);
            // The tagged JSON block comes first and a short human-readable summary with the grid
            // size follows on the next line.
            return "[PIXEL_ART]" + json.toString() + "[/PIXEL_ART]\n已渲染像素图（" + px.cols + "×" + px.rows + "）";
        } catch (Throwable e) { return "err:" + e.getMessage(); }
    }

    private String drawPixelArt(String tex, String filename) {
        PixelArt px = parsePixelArt(tex);
        if (px == null) return "err:无法解析像素图文本（需要 \\color{#HEX}{\\rule{1em}{1em}} 矩阵格式）";
        try {
            Bitmap bmp = Bitmap.createBitmap(px.cols, px.rows, Bitmap.Config.ARGB_8888);
            HashMap<String, Integer> colorCache = new HashMap<>();
            // Each distinct colour string is parsed once and then reused from colorCache, so
            // repeated colours skip Color.parseColor.
            for (int i = 0; i < px.pixels.size(); i++) {
                String cs = px.pixels.get(i);
                Integer cv = colorCache.get(cs);
                if (cv == null) { cv = Color.parseColor(cs); colorCache.put(cs, cv); }
                // Converts the flat index to coordinates; with cols=3, index 4 lands at x=1, y=1.
                bmp.setPixel(i % px.cols, i / px.cols, cv);
            }
            File dir = new File(new WorkspacePaths(context).workspaceDir(), "generated");
            dir.mkdirs();
            String fn = (filename != null && !filename.isEmpty()) ? filename
                    : "pixel_art_" + System.currentTimeMillis() + ".png";
            // A ".png" suffix is appended when missing, compared case-insensitively, so "cat"
            // becomes "cat.png" and "CAT.PNG" stays as it is.
            if (!fn.toLowerCase().endsWith(".png")) fn += ".png";
            File out = new File(dir, fn);
            String base = dir.getCanonicalPath() + File.separator;
            // A name whose canonical path resolves outside the generated folder, for example one
            // containing "../", is refused before anything is written.
            if (!out.getCanonicalPath().startsWith(base)) return "err:文件名无效: " + fn;
            FileOutputStream fos = new FileOutputStream(out);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            return "[IMG]" + out.getAbsolutePath() + "[/IMG]\n已生成像素图（" + px.cols + "×" + px.rows
                    + "）：" + out.getAbsolutePath();
        } catch (Throwable e) { return "err:绘制失败: " + e.getMessage(); }
    }

    private String generateImage(String prompt, int w, int h, int seed, String model) {
        if (prompt == null || prompt.trim().isEmpty()) return "err:prompt 不能为空（请提供英文图片描述）";
        // Each side is clamped to 64..1024, so a requested width of 2000 becomes 1024 and a width
        // of 10 becomes 64.
        int gw = Math.max(64, Math.min(w, 1024)), gh = Math.max(64, Math.min(h, 1024));
        // A negative seed means none was given, so a random seed in 0..999998 is drawn; that seed
        // also ends up in the file name.
        int sd = seed >= 0 ? seed : (int) (Math.random() * 999999);
        // Model names outside 1–40 letters, digits, '_' or '-' fall back to "flux" before being
        // placed in the query string.
        String md = (model != null && model.matches("^[a-zA-Z0-9_-]{1,40}$")) ? model : "flux";
        try {
            // The prompt is cut to its first 500 characters and URL-encoded, then appended to the
            // configured imageApi prefix, followed by the query parameters.
            String url = AgentStore.loadCfg(context).imageApi
                    + URLEncoder.encode(prompt.substring(0, Math.min(500, prompt.length())), "UTF-8")
                    + "?width=" + gw + "&height=" + gh + "&seed=" + sd + "&model=" + md + "&nologo=true";
            Response resp = Http.longRead().newCall(new Request.Builder().url(url).build()).execute();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            InputStream is = resp.body().byteStream();
            byte[] buf = new byte[8192]; int n;
            try { while ((n = is.read(buf)) != -1) bo.write(buf, 0, n); } finally { is.close(); resp.close(); }
            byte[] bytes = bo.toByteArray();
            // A body under 1000 bytes is treated as a failed download rather than an image, and
            // nothing is saved.
            if (bytes.length < 1000) return "err:图片下载失败（体积异常 " + bytes.length + "B）";
            File dir = new File(new WorkspacePaths(context).workspaceDir(), "generated");
            dir.mkdirs();
            // The name combines the current time in milliseconds with the seed; the bytes are
            // saved as received under a .jpg name.
            File out = new File(dir, "img_" + System.currentTimeMillis() + "_" + sd + ".jpg");
            FileOutputStream fos = new FileOutputStream(out);
            try { fos.write(bytes); } finally { fos.close(); }
            return "[IMG]" + out.getAbsolutePath() + "[/IMG]\n已生成图片（" + gw + "×" + gh + "，"
                    + (bytes.length / 1024) + "KB）：" + out.getAbsolutePath();
        } catch (Throwable e) { return "err:图片生成失败: " + e.getMessage(); }
    }

    /* ===================== MCP ===================== */

    @Override
    public String mcpCall(JSONObject call) {
        // The global MCP switch is checked before anything else, so a disabled switch
        // short-circuits even malformed calls.
        try {
            if (!AgentStore.loadCfg(context).mcpOn) {
                return "err:MCP 总开关已关闭（设置 → MCP 服务器 可开启）";
            }
            String tool = call.optString("tool", "");
            String server = call.optString("server", "");
            JSONObject args = call.optJSONObject("args");
            if (args == null) args = new JSONObject();
            if (tool.isEmpty()) return "err:缺少 tool 参数";
            List<JSONObject> servers = McpServerStore.enabledMcpServers(context);
            if (servers.isEmpty()) return "err:未配置或未启用 MCP 服务器";

            // "tool@host" 形式：按主机名挑选服务器
            String wantHost = null;
            // Splitting on the last '@' lets the tool name itself contain '@'; "search@host"
            // yields tool "search" and wantHost "host".
            int at = tool.contains("@") ? tool.lastIndexOf('@') : -1;
            if (at >= 0) { wantHost = tool.substring(at + 1); tool = tool.substring(0, at); }
            List<JSONObject> candidates = new ArrayList<>();
            if (!server.isEmpty()) {
                for (JSONObject s : servers) {
                    String s_url = s.optString("url");
                    String s_remark = s.optString("remark");
                    // An explicit server matches a URL, a remark, or the short host of the remark
                    // (or of the URL when the remark is empty), and it takes priority over any
                    // @host suffix.
                    if (server.equals(s_url) || server.equals(s_remark)
                            || server.equals(McpClient.shortHostPublic(s_remark.isEmpty() ? s_url : s_remark)))
                        candidates.add(s);
                }
            } else if (wantHost != null) {
                for (JSONObject s : servers) {
                    String s_url = s.optString("url");
                    String s_remark = s.optString("remark");
                    if (wantHost.equals(McpClient.shortHostPublic(s_remark.isEmpty() ? s_url : s_remark)))
                        candidates.add(s);
                }
            }
            // When no hint matches, every enabled server becomes a candidate instead of returning
            // an error.
            if (candidates.isEmpty()) candidates = servers;

            // 多个候选时，选第一个提供该工具的服务器；都没有则退回第一个
            String chosen = "";
            // A single candidate is used directly without listing its tools, so a wrong tool name
            // only fails at call time.
            if (candidates.size() == 1) {
                chosen = candidates.get(0).optString("url");
            } else {
                for (JSONObject s : candidates) {
                    String url = s.optString("url");
                    McpClient.Pair<Boolean, List<McpClient.Pair<String, String>>> lr = McpClient.mcpListTools(url);
                    // A server whose tool listing fails is skipped, and the search moves on to the
                    // next candidate.
                    if (lr.first) for (McpClient.Pair<String, String> t : lr.second) {
                        if (t.first.equals(tool)) { chosen = url; break; }
                    }
                    if (!chosen.isEmpty()) break;
                }
                // When no candidate reports the tool, the first candidate gets the call anyway.
                if (chosen.isEmpty()) chosen = candidates.get(0).optString("url");
            }
            if (chosen.isEmpty()) return "err:MCP 服务器未配置 url";

            McpClient.Pair<Boolean, String> r = McpClient.mcpCall(chosen, "tools/call",
                    new JSONObject().put("name", tool).put("arguments", args));
            // On success the server's reply is returned unchanged; on failure its message gets the
            // "err:" prefix.
            return r.first ? r.second : ("err:" + r.second);
        } catch (Throwable e) { return "err:" + e.getMessage(); }
    }

    /* ===================== 像素图解析 ===================== */

    private static final class PixelArt {
        /**
         * Pixels are stored row-major, and their count is always cols × rows.
         */
        final int cols, rows; final List<String> pixels;
        PixelArt(int c, int r, List<String> p) { cols = c; rows = r; pixels = p; }
    }

    /**
     * 将像素图文本解析为像素颜色列表（cols × rows）。
     * 输入格式（矩阵模式）：\color{#HEX}{\rule{1em}{1em}} 逐格，含 \kern 的行作为行分隔；
     * 较短的行以透明像素补齐。
     */
    private static PixelArt parsePixelArt(String srcRaw) {
        if (srcRaw == null) return null;
        String src = srcRaw.trim();
        if (src.isEmpty()) return null;
        // The '#' in the source is optional, and 3 to 8 hex digits are accepted; every captured
        // colour is stored with a leading '#'.
        Pattern colorRe = Pattern.compile("\\\\color\\{#?([0-9A-Fa-f]{3,8})\\}");
        List<List<String>> rows = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        // Colour cells from consecutive lines without \kern keep accumulating in the same row, so
        // a row can span several text lines.
        for (String line : src.split("\n")) {
            // A \kern line closes the current row and contributes no pixels; repeated \kern lines
            // do not create empty rows.
            if (line.contains("\\kern")) { if (!cur.isEmpty()) { rows.add(cur); cur = new ArrayList<>(); } continue; }
            Matcher m = colorRe.matcher(line);
            while (m.find()) cur.add("#" + m.group(1));
        }
        if (!cur.isEmpty()) rows.add(cur);
        if (rows.isEmpty()) return null;
        int cols = 0;
        // The widest row sets the grid width, so with rows of 3 and 2 cells cols is 3 and rows is
        // 2.
        for (List<String> r : rows) cols = Math.max(cols, r.size());
        if (cols == 0) return null;
        List<String> flat = new ArrayList<>();
        for (List<String> r : rows) {
            flat.addAll(r);
            // Short rows are padded with transparent "#00000000" cells, so the 2-cell row in that
            // example gains one.
            for (int i = 0; i < cols - r.size(); i++) flat.add("#00000000");
        }
        return new PixelArt(cols, rows.size(), flat);
    }
}
