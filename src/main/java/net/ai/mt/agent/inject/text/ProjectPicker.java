/*
 * Catches a user message that is only a project number, before it reaches the AI, while project
 * mode is on and the session has no valid selection. tryPick checks the config, then the current
 * selection via ProjectBlock.selectedItem, then parses the text with parseOrdinal, and finally
 * delegates to ProjectBlock.selectByOrdinal, which writes the per-session state file. Numbers
 * therefore follow ProjectStore.loadProjects order, the same order ProjectBlock.render lists. The
 * returned PickResult tells the caller whether to swallow the message and which feedback text to
 * show.
 */
package net.ai.mt.agent.inject.text;

import android.content.Context;

import java.util.List;

import net.ai.mt.store.AgentStore;
import net.ai.mt.store.ProjectStore;

/**
 * 项目序号选择：工具类（非 inject-block）。
 *
 * <p>项目模式（{@link net.ai.mt.store.AgentStore.Cfg#projectMode}）下，【项目模式】
 * 槽位（{@link ProjectBlock#render}）会把已登记的项目清单给 AI，并请用户回复序号选择。
 * 本类是接住该序号的本地路由：
 *
 * <ul>
 *   <li>{@link #tryPick} 判断用户当前消息是否为序号；是则校验并写入**当前会话**选中。
 *   <li>调用方据 {@link PickResult#consumed} 决定“吞掉”（不发给 AI）。
 * </ul>
 *
 * <p>路由条件（全部满足才吞掉）：
 * <pre>
 *   1. 项目模式开（cfg.projectMode == true）
 *   2. 该会话尚未选中项目（ProjectBlock.selectedItem 为空——只在选前接管序号）
 *   3. 消息为序号（可带“请选择/选择/选/项目”前缀、括号、“第”、尾随标点或空白）
 *   4. 项目清单非空（序号越界时也吞掉并提示）
 * </pre>
 * 否则一律放行（不吞），原样发给 AI。
 */
public final class ProjectPicker {

    /** 序号路由结果。 */
    public static final class PickResult {
        /**
         * true=消息已被本地消费（不发给 AI）；false=放行给 AI。
         */
        public final boolean consumed;

        /** 路由反馈文案（consumed 时展示给用户；放行时为 null）。 */
        public final String message;

        PickResult(boolean consumed, String message) {
            this.consumed = consumed;
            this.message = message;
        }

        static PickResult none() {
            return new PickResult(false, null);
        }
    }

    private ProjectPicker() {}

    /**
     * 尝试把当前消息当作序号选择项目，会话标识为 ""。
     *
     * @param ctx 上下文
     * @param raw 用户发送的原文
     * @return 不吞返回 {@link PickResult#none()}；吞返回 PickResult，consumed=true
     */
    public static PickResult tryPick(Context ctx, String raw) {
        // The one-argument form uses "" as the session key, the same key ProjectBlock uses for a
        // null session id.
        return tryPick(ctx, "", raw);
    }

    /** 同 {@link #tryPick(Context, String)}，按会话标识区分选中状态。 */
    public static PickResult tryPick(Context ctx, String sessionId, String raw) {
        if (ctx == null) return PickResult.none();
        AgentStore.Cfg cfg = AgentStore.loadCfg(ctx);
        // 1. 项目模式关：不路由，原样放行
        if (!cfg.projectMode) return PickResult.none();
        // 2. 已选中：本会话之后的数字不再路由。存的路径已不在清单里时 render 会重列清单，序号照常接管。
        if (ProjectBlock.selectedItem(ctx, sessionId) != null) return PickResult.none();

        // 3. 序号识别
        int ordinal = parseOrdinal(raw);
        // parseOrdinal returns -1 for anything that is not a number; 0 (for example "第0") is also
        // let through to the AI here instead of being reported as out of range.
        if (ordinal <= 0) return PickResult.none();

        // 4. 清单非空才接管（无清单时给 AI 的是 null，AI 不会要求回复序号）
        List<ProjectStore.ProjectItem> items = ProjectStore.loadProjects(ctx);
        if (items.isEmpty()) return PickResult.none();

        // Out of range, e.g. 5 with 3 projects: picked is null and the reply reads "没有第 5 个项目，请回复
        // 1~3 之间的序号。"; the message is still consumed.
        ProjectStore.ProjectItem picked = ProjectBlock.selectByOrdinal(ctx, sessionId, ordinal);
        if (picked == null) {
            // 序号越界：吞掉并反馈
            return new PickResult(true,
                    "没有第 " + ordinal + " 个项目，请回复 1~" + items.size() + " 之间的序号。");
        }
        // Same display fallback as ProjectBlock.name: the path stands in for an empty name.
        String name = picked.name == null || picked.name.isEmpty() ? picked.path : picked.name;
        return new PickResult(true, "已选择项目：" + name + "（" + picked.path + "）");
    }

    /** 仅当消息是序号时返回序号（1-based），否则 -1。 */
    private static int parseOrdinal(String raw) {
        if (raw == null) return -1;
        String s = raw.trim();
        if (s.isEmpty()) return -1;
        // Ten characters still allow "9999999999", which overflows int; parseInt then throws and
        // the catch below returns -1.
        if (s.length() > 10) return -1; // 防超大数

        // 跳过“请选择/选择/选/项目”前缀
        int i = 0;
        int n = s.length();
        // "请选择" is tested first so it skips 3 characters: "请选择2" → i=3, "选择2" → 2, "选2" → 1, "项目2"
        // → 2.
        if (s.startsWith("请选择") || s.startsWith("选择") || s.startsWith("选")) {
            i = s.startsWith("请选择") ? 3 : s.startsWith("选择") ? 2 : 1;
        } else if (s.startsWith("项目")) {
            i = 2;
        }
        // At most one opening bracket and then at most one 第, in that order; "第(2)" fails because
        // '(' is not a digit.
        if (i < n && (s.charAt(i) == '(' || s.charAt(i) == '（')) i++;
        if (i < n && s.charAt(i) == '第') i++;

        int start = i;
        while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') i++;
        if (i == start) return -1; // 一个数字都没有
        int num;
        try {
            num = Integer.parseInt(s.substring(start, i));
        } catch (Throwable e) {
            return -1;
        }
        // 数字后可跟一个 . 或 、，再一个右括号，以及空格/制表符
        if (i < n && (s.charAt(i) == '.' || s.charAt(i) == '、')) i++;
        if (i < n && (s.charAt(i) == ')' || s.charAt(i) == '）')) i++;
        while (i < n && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) i++;
        if (i != n) return -1; // 还有其它内容：视为对话，交给 AI
        return num;
    }

}
