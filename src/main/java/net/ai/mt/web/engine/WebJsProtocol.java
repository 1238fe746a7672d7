package net.ai.mt.web.engine;

/**
 * Web 引擎页面脚本协议。
 *
 * <p>集中 JS 注入脚本名、桥 {@code JavascriptInterface} 名、登录页 URL 及各注入
 * JS 片段的生成。纯函数，无状态，与 WebView/IO 解耦。
 *
 * <p>所有拼进脚本的变量都经 {@link #jsQuote} 转义。
 */
public final class WebJsProtocol {

    private WebJsProtocol() {}

    /** JS 桥名（与 addJavascriptInterface(new StageBridge(), N) 对齐）。 */
    public static final String BRIDGE_NAME = "DSPPStage";

    /** JS 函数名：对话入口。 */
    public static final String STREAM_FN = "__agentChatStream";
    /** JS 变量名：Web token 注入。 */
    public static final String TOKEN_VAR = "__cpToken";
    /** JS 函数名：上传入口。 */
    public static final String UPLOAD_FN = "__cpUploadFile";
    /** JS 函数名：按 webSessionId 删会话入口。 */
    public static final String DELETE_SESSION_FN = "__cpDeleteSession";

    /** 网页版登录页。 */
    public static final String LOGIN_URL = "https://chat.deepseek.com/";

    /**
     * 探测引擎是否就绪的 JS 表达式（返回 "function" 即就绪）。
     */
    public static String readyCheck() {
        return "typeof window." + STREAM_FN;
    }

    /** 解析探测结果：字面值含 "function" 即就绪。 */
    public static boolean isReady(String evalResult) {
        // Uses contains because the evaluateJavascript result is JSON-quoted.
        return evalResult != null && evalResult.contains("function");
    }

    /** 构造流式对话调用脚本（所有用户变量经 {@link #jsQuote}）。 */
    public static String streamCall(String prompt, boolean thinking,
                                    String idsJson, String modelType) {
        return streamCall(prompt, thinking, idsJson, modelType, "");
    }

    /** 构造流式对话调用脚本，第6参 reqId 用于 Java 侧按 reqId 路由 onChatResult；
        空串时 onChatResult 回退到 lastReqId。 */
    public static String streamCall(String prompt, boolean thinking,
                                    String idsJson, String modelType, String reqId) {
        // Arguments are passed in this order: prompt, a constant true, thinking, idsJson,
        // modelType, reqId. idsJson is passed as a quoted JS string, not an array. A null reqId
        // becomes "".
        return "window." + STREAM_FN + "(" + jsQuote(prompt) + "," + "true,"
                + (thinking ? "true" : "false") + "," + jsQuote(idsJson) + ","
                + jsQuote(modelType) + "," + jsQuote(reqId == null ? "" : reqId) + ");";
    }

    /** 构造 token 注入小脚本（赋值 {@link #TOKEN_VAR}）。 */
    public static String tokenAssign(String tok) {
        return "window." + TOKEN_VAR + "=" + jsQuote(tok) + ";";
    }

    /**
     * 构造上传调用脚本（异步）：调 {@link #UPLOAD_FN}(b64,fn) → 桥 onUploadResult 回 fid。
     */
    public static String uploadCall(String base64, String filename) {
        // Every completed path calls onUploadResult exactly once: with the id, or with '' on
        // rejection, an empty id, or a missing function. This releases the Java-side wait.
        return "window." + UPLOAD_FN + " ? window." + UPLOAD_FN
                + "(" + jsQuote(base64) + "," + jsQuote(filename) + ")"
                + ".then(function(id){ " + BRIDGE_NAME + ".onUploadResult(id||''); }, function(){ " + BRIDGE_NAME + ".onUploadResult(''); }) : " + BRIDGE_NAME + ".onUploadResult('')";
    }

    /**
     * 构造删会话脚本（异步）：调 {@link #DELETE_SESSION_FN}(webId) → 桥 onDeleteResult(ok)。
     */
    public static String deleteSessionCall(String webId) {
        // Promise.resolve accepts a plain value or a promise from f. ok is coerced to a boolean,
        // and a missing function or a rejection reports false.
        return "(function(){var f=window." + DELETE_SESSION_FN + ";if(typeof f!=='function'){"
                + BRIDGE_NAME + ".onDeleteResult(false);return;}Promise.resolve(f(" + jsQuote(webId)
                + ")).then(function(ok){" + BRIDGE_NAME + ".onDeleteResult(!!ok);},function(){" + BRIDGE_NAME + ".onDeleteResult(false);});})();";
    }

    /**
     * 读登录 token 的脚本（取 localStorage["userToken"]，解 JSON 包装）。返回 token 字符串或 ""。
     * 供 refreshLoginToken 使用。
     */
    public static String readLoginTokenJs() {
        return "(function(){try{var r=localStorage.getItem('userToken');if(!r)return '';var p=null;try{p=JSON.parse(r);}catch(e){}var t=(p&&typeof p==='object')?(p.token||p.value||p.accessToken||''):r;return String(t||'');}catch(e){return '';}})()";
    }

    /**
     * 转义为 JS 字符串字面量（双引号包裹 + 转义反斜杠/双引号/换行）。
     * null → "" 字面量。
     */
    public static String jsQuote(String s) {
        // Backslash is escaped first so the escapes added afterwards are not doubled. For example,
        // a"b\ becomes "a\"b\\". Only backslash, double quote, CR and LF are escaped.
        if (s == null) return "\"\"";
        return "\"" + s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                + "\"";
    }
}
