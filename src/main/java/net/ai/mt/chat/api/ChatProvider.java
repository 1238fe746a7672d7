package net.ai.mt.chat.api;

import org.json.JSONObject;

/**
 * 聊天引擎契约。
 *
 * <ul>
 *   <li>宿主侧通过 {@link #askEngine(ChatRequest, Cb)} 发起一次对话，
 *       入参＝对话内容(prompt) + 深度思考(thinking) + 附件 id 列表。</li>
 *   <li>结果经 {@link Cb#onResult(JSONObject)} 回调；
 *       宿主侧回调接口见 {@link Host}。</li>
 *   <li>错误文本可交给 {@link ErrorText} 转成用户可读说明。</li>
 * </ul>
 */
public interface ChatProvider {

    /** 结果回调：回传一个 JSON 结果。 */
    interface Cb {
        void onResult(JSONObject result);
    }

    /**
     * 执行一次对话，完成后通过 cb 回调结果。
     *
     * @param req 引擎请求契约（prompt / thinking / attachments）
     * @param cb  结果回调
     */
    void askEngine(ChatRequest req, Cb cb);

    /** 释放资源。 */
    void destroy();

    /** 流式输出观察者：接收下行到来的增量内容。 */
    interface StreamObserver {
        /**
         * @param content 增量/累计文本（由具体引擎语义决定）
         */
        void onDelta(String content);
    }

    /** 设置流式输出观察者。 */
    void setStreamObserver(StreamObserver observer);

    /** 宿主侧回调。 */
    interface Host {
        /**
         * 上抛引擎结果。
         *
         * @param detail 结果 JSON
         */
        void onEngineResult(JSONObject detail);

        /**
         * 把流式增量回传给宿主。
         *
         * @param reasoning 累计思考文本
         * @param answer    累计正文文本
         * @param done      该帧是否为流结束
         */
        void onEngineStreamDelta(String reasoning, String answer, boolean done);

        /**
         * 通知删除结果（可选，默认空实现）。
         *
         * @param webId   会话标识
         * @param deleted 是否已删除
         */
        default void onDeleteResult(String webId, boolean deleted) {
        }
    }

    /** 设置是否深度思考。默认空实现。 */
    default void setThinking(boolean thinking) {
    }

    /**
     * 上传附件。
     *
     * @param data     附件原始字节
     * @param filename 文件名
     * @return 附件 id；默认返回 null
     */
    default String uploadAttachment(byte[] data, String filename) {
        // Engines without upload support return null here, so callers must treat null as no
        // attachment id.
        return null;
    }

    /** 重置引擎侧会话状态。默认空实现。 */
    default void resetSession() {
    }

    /** 发请求前的校验：返回非空即为错误原因。默认返回 null。 */
    default String preflightError() {
        // Null means the request may go ahead. Any non-null text is the reason to stop before
        // askEngine is called.
        return null;
    }

    /** 服务端会话 id；为空表示尚未创建。默认返回 null。 */
    default String serverSessionId() {
        // Null also means there is nothing yet to pass to deleteServerSession.
        return null;
    }

    /**
     * 删除服务端会话。默认空实现。
     *
     * @param sessionId 要删除的会话 id
     */
    default void deleteServerSession(String sessionId) {
    }

    /** 该引擎的重试 + 退避策略（默认 {@link RetryPolicy#DEFAULT}）。 */
    default RetryPolicy retryPolicy() {
        // The shared DEFAULT keeps no cooldown state, so an engine that needs markRateLimited to
        // have an effect must return its own policy.
        return RetryPolicy.DEFAULT;
    }

}
