/*
 * Turns raw provider or HTTP error text into messages for users. explainError maps the text to one
 * fixed advice string by checking substrings in a fixed priority order, cleanErrorDetail reduces
 * server-sent event envelopes to their content and finish_reason values, and formatRequestError
 * joins the two with a length cap. extractTechnicalFields pulls out only the finish_reason values.
 * All methods are static and keep no state.
 */
package net.ai.mt.chat.api;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 错误文本处理工具 —— 把供应商/HTTP 的原始错误转成用户可读的说明（纯字符串工具）。
 */
public final class ErrorText {

    private ErrorText() {
    }

    /** 把原始错误文本转成用户可读的诊断说明（识别常见原因 + 给出处理建议）。 */
    public static String explainError(String err) {
        // Null yields a fixed marker rather than null, so formatRequestError still has text to
        // return.
        if (err == null) return "err is empty";
        // Matching on the lower-cased copy makes English keywords case-insensitive, while Chinese
        // keywords are checked on the original text, where case does not apply.
        String e = err.toLowerCase(Locale.ROOT);
        // Checks run in order and the first match wins, so rate-limit wording is caught before the
        // bare 429 check further down, and a text such as "401 busy" reports busy rather than an
        // expired login.
        if (e.contains("too frequent") || e.contains("try again later") || e.contains("rate limit")) {
            return "请求过于频繁，已被服务端限流。请稍等 30 秒左右再试。";
        }
        if (e.contains("busy") || err.contains("繁忙")) {
            return "服务器繁忙，请稍后重试。";
        }
        // These are plain substring tests, so "401" anywhere in the text matches.
        if (e.contains("missing token") || e.contains("cptoken:none") || e.contains("401")) {
            return "登录状态失效。请重新登录（在对话页完成登录），并发送一条消息后再试。";
        }
        if (err.contains("上下文") || (e.contains("context") && (e.contains("long") || err.contains("长度")))) {
            return "上下文过长，超出模型可处理范围。请新建对话，或让我总结当前对话后继续。";
        }
        if (e.contains("429")) {
            return "请求过于频繁（429），服务器限流。请稍等 30 秒左右再试。";
        }
        if (e.contains("403")) {
            return "请求被拒绝（403）：可能触发风控或账号受限。请重新登录确认账号状态。";
        }
        // The first code found in list order is reported, so a text containing both 502 and 500
        // reports 500.
        for (String c : new String[]{"500", "502", "503", "504"}) {
            if (e.contains(c)) {
                return "服务器错误（HTTP " + c + "），请稍后重试。";
            }
        }
        if (err.contains("网络") || e.contains("timeout") || err.contains("连接")) {
            return "网络连接失败：请检查网络后重试。";
        }
        if (err.contains("无输出") || err.contains("为空")) {
            return "模型返回为空：可能是内容被风控拦截，换个说法重试。";
        }
        // Unrecognised text is returned unchanged.
        return err;
    }

    /**
     * 把错误文本整形成「可读说明 + 原始详情」：前半是 explainError 的友好说明，
     * 后半是清理后的原始错误信息（超过 800 字符截断）；详情为空或与说明相同时只返回说明。
     */
    public static String formatRequestError(String msg) {
        String friendly = explainError(msg);
        String detail = cleanErrorDetail(msg);
        // The cap applies to the cleaned detail, but the reported total counts the characters of
        // the raw message.
        if (detail.length() > 800) {
            detail = detail.substring(0, 800) + "\n…（原始信息过长，已截断，共 " + msg.length() + " 字符）";
        }
        // Skips the detail section when it adds nothing, such as a short single-line message with
        // no recognised keyword, which explainError returns as is and cleaning leaves unchanged.
        if (detail.length() == 0 || detail.equals(friendly)) {
            return friendly;
        }
        return friendly + "\n\n—— 原始错误信息 ——\n" + detail;
    }

    /**
     * 从错误文本中提取 finish_reason 字段（忽略 stop / null），以「；」连接。
     */
    public static String extractTechnicalFields(String msg) {
        if (msg == null || msg.length() == 0) return "";
        StringBuilder sb = new StringBuilder();
        // Only quoted string values match; an unquoted JSON null never matches, while the quoted
        // string "null" is skipped below.
        Matcher fr = Pattern.compile("\"finish_reason\"\\s*:\\s*\"([^\"]+)\"").matcher(msg);
        while (fr.find()) {
            String v = fr.group(1).trim();
            if (v.length() <= 0 || "stop".equals(v) || "null".equals(v)) continue;
            if (sb.length() > 0) sb.append("；");
            sb.append("finish_reason=").append(v);
        }
        return sb.toString();
    }

    /**
     * 从原始错误文本提炼干净的错误说明：无 event:/data: 信封时只压缩空白；
     * 否则只保留 content 片段与非 stop 的 finish_reason，都没有时取第一个 event: 之前的文本。
     */
    public static String cleanErrorDetail(String msg) {
        if (msg == null) return "";
        String s = msg.trim();
        if (s.isEmpty()) return "";
        // Text without an event: or data: marker is not treated as a stream, so it is only trimmed
        // and its whitespace runs collapsed to single spaces.
        if (s.indexOf("event:") < 0 && s.indexOf("data:") < 0) {
            return s.replaceAll("\\s+", " ");
        }
        // A LinkedHashSet keeps first-seen order and drops repeats, so a message repeated across
        // several stream frames appears once.
        LinkedHashSet<String> parts = new LinkedHashSet<>();
        // The group accepts backslash escapes, so a value containing an escaped quote is captured
        // whole and then unescaped.
        Matcher m = Pattern.compile("\"content\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(s);
        while (m.find()) {
            String v = unescapeJson(m.group(1)).trim();
            if (v.length() > 0) parts.add(v);
        }
        Matcher fr = Pattern.compile("\"finish_reason\"\\s*:\\s*\"([^\"]+)\"").matcher(s);
        while (fr.find()) {
            String v = fr.group(1).trim();
            if (v.length() > 0 && !"stop".equals(v) && !"null".equals(v)) {
                parts.add("finish_reason=" + v);
            }
        }
        if (!parts.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String p : parts) {
                if (sb.length() > 0) sb.append("；");
                sb.append(p);
            }
            return sb.toString();
        }
        // With no usable fields, only the text before the first event: is kept; when event: starts
        // the text, or only data: markers are present, head is empty and a fixed notice is
        // returned.
        int i = s.indexOf("event:");
        String head = (i > 0 ? s.substring(0, i) : "").trim();
        return head.length() > 0 ? head : "（收到流式事件，但未包含错误内容）";
    }

    /** 还原 JSON 字符串中的常见转义。 */
    private static String unescapeJson(String v) {
        // Strings without a backslash are returned as the same object, skipping the copy.
        if (v == null || v.indexOf('\\') < 0) return v;
        StringBuilder sb = new StringBuilder(v.length());
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // A trailing lone backslash has no next character, so it is copied as is.
            if (c == '\\' && i + 1 < v.length()) {
                char n = v.charAt(++i);
                switch (n) {
                    case 'n':
                        sb.append('\n');
                        break;
                    case 'r':
                        sb.append('\r');
                        break;
                    case 't':
                        sb.append('\t');
                        break;
                    case '"':
                        sb.append('"');
                        break;
                    case '\\':
                        sb.append('\\');
                        break;
                    case 'u':
                        // A 'u' and four hex digits give that character, "00e9" giving 'é';
                        // without them only the 'u' is kept.
                        if (i + 4 < v.length() && v.substring(i + 1, i + 5).matches("[0-9a-fA-F]{4}")) {
                            sb.append((char) Integer.parseInt(v.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        }
                        sb.append(n);
                        break;
                    // Other escapes, such as an escaped slash, keep just the escaped character.
                    default:
                        sb.append(n);
                        break;
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
