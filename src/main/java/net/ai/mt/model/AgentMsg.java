package net.ai.mt.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 一条对话消息：用户 / 助手 / 系统卡片（提示卡、工具卡）。
 * 会话 JSON 中 cardItems 存在 "items" 键下，另有 "cardTitle"。
 */
public class AgentMsg {
    public String role;          // "user" / "assistant" / "system"
    public String text;
    public String reasoning;
    public String attachments;
    public boolean isError;
    public boolean isTipCard;
    public boolean isToolCard;
    public String cardTitle;
    public List<ToolCall> cardItems;
    public String cardBody;
    public boolean toolOpen;     // UI 展开态
    public boolean thinkOpen;    // UI 展开态

    /** 一次宿主工具调用。 */
    public static class ToolCall {
        public String name;
        public String desc;
        public String state = "running"; // running / success / error
        public String result;
        public String argsJson;
        public long startMs;
        public long costMs = -1;         // 负数 = 不显示耗时

        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("name", name == null ? "" : name);
                if (desc != null) o.put("desc", desc);
                o.put("state", state == null ? "" : state);
                if (result != null) o.put("result", result);
                if (argsJson != null) o.put("argsJson", argsJson);
                o.put("startMs", startMs);
                o.put("costMs", costMs);
            } catch (Exception ignored) {}
            return o;
        }

        public static ToolCall fromJson(JSONObject o) {
            ToolCall c = new ToolCall();
            c.name = o.optString("name", "");
            c.desc = o.has("desc") ? o.optString("desc") : null;
            c.state = o.optString("state", "error");
            c.result = o.has("result") ? o.optString("result") : null;
            c.argsJson = o.has("argsJson") ? o.optString("argsJson") : null;
            c.startMs = o.optLong("startMs", 0);
            c.costMs = o.optLong("costMs", -1);
            return c;
        }
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("role", role == null ? "" : role);
            o.put("text", text == null ? "" : text);
            if (reasoning != null) o.put("reasoning", reasoning);
            if (attachments != null) o.put("attachments", attachments);
            if (isError) o.put("isError", true);
            if (isTipCard) o.put("isTipCard", true);
            if (isToolCard) o.put("isToolCard", true);
            if (cardTitle != null) o.put("cardTitle", cardTitle);
            if (cardBody != null) o.put("cardBody", cardBody);
            if (cardItems != null) {
                JSONArray a = new JSONArray();
                for (ToolCall c : cardItems) if (c != null) a.put(c.toJson());
                o.put("items", a);
            }
        } catch (Exception ignored) {}
        return o;
    }

    public static AgentMsg fromJson(JSONObject o) {
        AgentMsg m = new AgentMsg();
        m.role = o.optString("role", "");
        m.text = o.optString("text", "");
        m.reasoning = o.has("reasoning") ? o.optString("reasoning") : null;
        m.attachments = o.has("attachments") ? o.optString("attachments") : null;
        m.isError = o.optBoolean("isError", false);
        m.isTipCard = o.optBoolean("isTipCard", false);
        m.isToolCard = o.optBoolean("isToolCard", false);
        m.cardTitle = o.has("cardTitle") ? o.optString("cardTitle") : null;
        m.cardBody = o.has("cardBody") ? o.optString("cardBody") : null;
        JSONArray a = o.optJSONArray("items");
        if (a != null) {
            m.cardItems = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject c = a.optJSONObject(i);
                if (c != null) m.cardItems.add(ToolCall.fromJson(c));
            }
        }
        return m;
    }
}
