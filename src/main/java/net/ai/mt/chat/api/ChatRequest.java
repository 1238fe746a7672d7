package net.ai.mt.chat.api;

import org.json.JSONArray;

/**
 * 引擎请求契约。
 *
 * <ul>
 *   <li>{@link #prompt}：当前提问（null 归一为空串）</li>
 *   <li>{@link #thinking}：是否深度思考</li>
 *   <li>{@link #attachmentIds}：附件 id 列表（无附件则为空或 null）</li>
 * </ul>
 */
public final class ChatRequest {

    /** 本次提问（当前轮）。 */
    public final String prompt;
    /** 是否启用深度思考。 */
    public final boolean thinking;
    /** 附件 id 列表。无附件为 null/空数组。 */
    public final org.json.JSONArray attachmentIds;

    public ChatRequest(String prompt, boolean thinking,
                       org.json.JSONArray attachmentIds) {
        // A null prompt becomes "" so consumers never need a null check.
        this.prompt = prompt == null ? "" : prompt;
        this.thinking = thinking;
        // The array is kept by reference, so later changes made by the caller show up here.
        this.attachmentIds = attachmentIds;
    }

    /** 仅 prompt 的便捷构造（无附件）。 */
    public static ChatRequest of(String prompt) {
        return new ChatRequest(prompt, false, null);
    }

    /** attachmentIds 序列化；无附件时为 "[]"。 */
    public String attachmentIdsJson() {
        // Null and empty both give "[]", so the output is always a valid JSON array.
        return attachmentIds == null || attachmentIds.length() == 0
                ? "[]" : attachmentIds.toString();
    }

    public boolean hasAttachments() {
        return attachmentIds != null && attachmentIds.length() > 0;
    }

}
