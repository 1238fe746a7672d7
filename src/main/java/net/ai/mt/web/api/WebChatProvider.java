package net.ai.mt.web.api;

import android.webkit.ValueCallback;

import net.ai.mt.chat.api.ChatProvider;

/** Web 引擎专属扩展 API。
 *  基础（对话/清会话/上传/token）用 {@link net.ai.mt.chat.api.ChatProvider}；
 *  仅 Web 独有的（WebView JS 脚本执行）放这里。 */
public interface WebChatProvider extends ChatProvider {
    /** 在页面执行 JS（fire&forget） */
    void evalJs(String code);

    /** 在页面执行 JS 并取回结果字符串 */
    void evalJs(String code, ValueCallback<String> cb);

    /** 初始化 WebView 引擎（绑定 OverlayHost + 加载 gateway 页面） */
    void initAgent();
}
