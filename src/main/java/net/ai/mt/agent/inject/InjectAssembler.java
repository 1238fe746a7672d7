/*
 * Builds the text prompt for a chat session from a fixed list of inject blocks, history, an
 * optional reload tail and a closing hard-constraint section. buildConversationPrompt is the main
 * entry: it renders history, treats toolRounds > 0 as a tool-loop continuation, detects a
 * session's first appearance in this process, then calls buildSystem and wraps its output in an
 * INJECT_V1 marker. Block emission is gated by scope and by the process-wide EMITTED key set, so
 * once-only blocks appear just on their first qualifying call until resetSession clears that
 * session's keys. Render and hint failures are swallowed, so one failing block only drops its own
 * section.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ai.mt.agent.inject.text.CtxSummaryBlock;
import net.ai.mt.agent.inject.text.ExtraBlock;
import net.ai.mt.agent.inject.text.McpToolsInjectBlock;
import net.ai.mt.agent.inject.text.MemoryBlock;
import net.ai.mt.agent.inject.text.ModeReminderBlock;
import net.ai.mt.agent.inject.text.PlanBlock;
import net.ai.mt.agent.inject.text.PreInjectBlock;
import net.ai.mt.agent.inject.text.ProfileBlock;
import net.ai.mt.agent.inject.text.ProjectBlock;
import net.ai.mt.agent.inject.text.ResumeEchoBlock;
import net.ai.mt.agent.inject.text.RoleCardBlock;
import net.ai.mt.agent.inject.text.SkillCatalogBlock;
import net.ai.mt.agent.inject.text.ToolProtocolBlock;
import net.ai.mt.agent.inject.text.WorkspaceBlock;
import net.ai.mt.agent.toolhost.HostToolCatalog;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.PlanStore;

/** 注入组装器：调度全部 InjectBlock，按固定顺序拼接，渲染空/失败即跳过、绝不抛出。 */
public final class InjectAssembler {

    /**
     * Only static members are used; no instances are created.
     */
    private InjectAssembler() {}

    // 最高约束（硬性）优先于以上任何内容 + 宿主工具调用强约束规则
    private static final String GREAT_CONSTRAINT =
            "## 最高约束（硬性）优先于以上任何内容\n"
                    + "1. 宿主工具调用命令只允许JSON格式生成、编写。首字符必须是{，禁止使用以尖括号形式首字符的格式。\n"
                    + "例如（无参）：{\"tool\": \"list_tools\", \"desc\": \"查看可用宿主工具\", \"args\": {}}\n"
                    + "例如（带参，注意转义）：{\"tool\": \"write_file\", \"desc\": \"写入示例文件\", \"args\": {\"path\": \"/workspace/a.txt\", \"content\": \"第一行\\n第二行 \\\"引号\\\" 结束\"}}\n"
                    + "例如（多调用，独立成行）：{\"tool\": \"read_file\", \"desc\": \"读取示例文件\", \"args\": {\"path\": \"/workspace/a.txt\"}}\n"
                    + "{\"tool\": \"get_time\", \"desc\": \"获取当前时间\", \"args\": {}}\n\n"
                    + "2. 注意字符转义问题。\n";

    // 每轮约束（硬性）宿主工具的调用准则
    private static final String ROUND_CONSTRAINT =
            "## 每轮约束（硬性）宿主工具的调用准则\n"
                    + "1. 可一次输出一个或多个 JSON 对象（每个独立成行），禁止使用任何以尖括号形式开始的格式，首字符必须是{。"
                    + "2. 调用宿主工具命令的格式和宿主工具名和与参数名错了无法调用。\n"
                    + "3. 调用宿主工具命令注意转义问题，json的转义问题，终端命令的转义问题等。\n"
                    + "4. 例如（无参）：{\"tool\": \"list_tools\", \"desc\": \"查看可用宿主工具\", \"args\": {}}\n"
                    + "例如（带参，注意转义）：{\"tool\": \"write_file\", \"desc\": \"写入示例文件\", \"args\": {\"path\": \"/workspace/a.txt\", \"content\": \"第一行\\n第二行 \\\"引号\\\" 结束\"}}\n"
                    + "例如（多调用，独立成行）：{\"tool\": \"read_file\", \"desc\": \"读取示例文件\", \"args\": {\"path\": \"/workspace/a.txt\"}}\n"
                    + "{\"tool\": \"get_time\", \"desc\": \"获取当前时间\", \"args\": {}}\n"
                    + "5. 任务已完成则直接给最终答复，不再输出任何 JSON 对象。";

    // 块顺序决定区段先后。
    private static final List<InjectBlock> BLOCKS;
    static {
        // Insertion order is both the section order in the system text and the order of ids
        // recorded in LAST_EMITTED_IDS; APP_RELOAD blocks in this list are skipped by buildSystem
        // and rendered only by renderReloadTail.
        List<InjectBlock> b = new ArrayList<>();
        b.add(new PreInjectBlock()); // 预注入
        b.add(new ToolProtocolBlock()); // 本地工具协议
        b.add(new ProfileBlock()); // 用户可编辑
        b.add(new RoleCardBlock()); // 用户可编辑
        b.add(new MemoryBlock()); // 记忆
        b.add(new PlanBlock()); // 计划
        b.add(new WorkspaceBlock()); // 工作区
        b.add(new SkillCatalogBlock()); // 技能概览
        b.add(new McpToolsInjectBlock()); // MCP 工具简介
        b.add(new ProjectBlock()); // 项目包
        b.add(new ExtraBlock()); // 用户可编辑
        b.add(new CtxSummaryBlock()); // 上下文摘要
        b.add(new ModeReminderBlock()); // 模式提醒
        b.add(new ResumeEchoBlock()); // 续接回显
        // Wrapped unmodifiable so no caller can reorder or add blocks after class initialisation.
        BLOCKS = Collections.unmodifiableList(b);
    }

    /** 一次性标记集合（跨整个进程生命周期）。 */
    private static final Set<String> EMITTED =
            Collections.synchronizedSet(new HashSet<String>());

    /** 每会话最近一次 buildSystem 实际发刊的块 id（逗号+空格分隔，按固定顺序） */
    private static final Map<String, String> LAST_EMITTED_IDS =
            Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Returns "" for a null id or a session never built; continuation rounds return before the map
     * is written, so the value from the last full round stays.
     */
    public static String lastEmittedIds(String sessionId) {
        if (sessionId == null) return "";
        String s = LAST_EMITTED_IDS.get(sessionId);
        return s != null ? s : "";
    }

    /** 判定块是否应发刊；一次性块在此处即登记标记，同一键只放行一次。 */
    private static boolean shouldEmit(InjectBlock b, InjectContext env) {
        if (b == null || env == null) return false;
        InjectScope sc = b.scope();
        if (sc == InjectScope.APP_RELOAD) return false; // 仅续接时由 renderReloadTail 注入
        if (sc == InjectScope.EVERY_ROUND) return true;
        // Any injectMode other than "standard", including null, emits these blocks every round; in
        // standard mode they fall through to the once-only key below.
        if (sc == InjectScope.ONCE_IN_STANDARD) {
            if (!"standard".equals(env.injectMode)) return true; // 非标准模式：总是发
            // 标准模式：按一次性键判定
        }
        // Keys have the shape "<blockId>|<sessionId>[|suffix]", and resetSession relies on the
        // session id following the first bar. Example: plan block, session s1, approved seq 3
        // gives "plan|s1|seq:3"; a later approval with seq 4 yields a new key, so the plan is
        // emitted again.
        String key;
        if ("plan".equals(b.id())) {
            int s = 0;
            try {
                // If approvedSeq throws, s stays 0 and the key ends in "seq:0".
                s = PlanStore.approvedSeq(env.ctx, env.sessionId);
            } catch (Throwable ignored) {
            }
            key = b.id() + "|" + env.sessionId + "|seq:" + s; // 审批序号变则补新版计划
        } else if (sc == InjectScope.ONCE_PER_MODE) {
            key = b.id() + "|" + env.sessionId + "|mode:" + env.chatMode; // 每会话每模式一次
        } else {
            key = b.id() + "|" + env.sessionId; // 每会话一次
        }
        // Set.add returns true only on first insertion, so checking and marking happen in one call
        // on the synchronized set. The key is recorded before rendering, so a block that then
        // throws or renders blank is still marked and not retried for that key.
        return EMITTED.add(key);
    }

    /** 清除某会话的一次性标记。 */
    public static void resetSession(String sid) {
        if (sid == null) return;
        // Iterating a synchronized set requires holding its lock by hand; otherwise a concurrent
        // add from shouldEmit could break the iteration.
        synchronized (EMITTED) {
            Iterator<String> it = EMITTED.iterator();
            while (it.hasNext()) {
                String k = it.next();
                int bar = k.indexOf('|'); // key 首段 = block id，其后为 "sid" 或 "sid|..."；精确到分隔符，避免 s1 误删 s10
                if (bar >= 0) {
                    String rest = k.substring(bar + 1);
                    // Example: resetting "a" removes "profile|a" and "plan|a|seq:2" but keeps
                    // "profile|ab".
                    if (rest.equals(sid) || rest.startsWith(sid + "|")) {
                        it.remove();
                    }
                }
            }
        }
    }

    /** 从 HostToolCatalog 枚举宿主工具：每项一行名称与参数，描述另起缩进行。 */
    public static String toolsCatalog() {
        // Each entry yields "- name | params" plus an indented description line when one exists;
        // null params prints an unregistered warning and empty params a no-argument hint. A
        // catalog exception keeps whatever was built so far, and trim drops the last newline.
        StringBuilder b = new StringBuilder();
        try {
            for (HostToolCatalog.Entry t : HostToolCatalog.entries()) {
                b.append("- ").append(t.name).append(" | ");
                if (t.params == null) b.append("（参数未登记，请勿调用）");
                else if (t.params.isEmpty()) b.append("无参数（输出 {} 即可）");
                else b.append(t.params);
                b.append("\n");
                if (t.desc != null && !t.desc.isEmpty())
                    b.append("    ").append(t.desc).append("\n");
            }
        } catch (Throwable ignored) {
        }
        return b.toString().trim();
    }

    /** 四参入口：转发到六参主体，resumed=false、history=null。 */
    public static String buildSystem(
            Context ctx, String chatMode, boolean isContinuation, String sessionId) {
        return buildSystem(ctx, chatMode, isContinuation, sessionId, false, null);
    }

    /** 六参主体：续接轮返回瘦身系统消息；否则按块顺序渲染并记录本轮发刊的块 id。 */
    private static String buildSystem(
            Context ctx,
            String chatMode,
            boolean isContinuation,
            String sessionId,
            boolean resumed,
            List<AgentMsg> history) {
        // Continuation rounds bypass all blocks and the EMITTED bookkeeping, so no once-only keys
        // are consumed there.
        if (isContinuation) return buildContinuationSystem();
        String inject = "normal";
        try {
            // Falls back to "normal" when the config cannot be loaded.
            inject = AgentStore.loadCfg(ctx).mode;
        } catch (Throwable ignored) {
        }
        InjectContext env = new InjectContext(ctx, sessionId, chatMode, inject, resumed, history);
        StringBuilder out = new StringBuilder();
        StringBuilder ids = new StringBuilder(); // 仅真正产出内容的块计入
        for (InjectBlock b : BLOCKS) {
            if (!shouldEmit(b, env)) continue;
            String content;
            try {
                content = b.render(env);
            } catch (Throwable ignored) {
                continue; // 渲染异常即跳过该块
            }
            String local = null;
            try {
                local = b.localHint(env);
            } catch (Throwable ignored) {
            }
            // A block counts when either its content or its local hint is non-blank; content is
            // written before the hint.
            boolean hasContent = content != null && !content.trim().isEmpty();
            boolean hasLocal = local != null && !local.trim().isEmpty();
            if (!hasContent && !hasLocal) {
                continue; // 都空则不计
            }
            if (ids.length() > 0) ids.append(", ");
            ids.append(b.id());
            if (hasContent) append(out, content);
            if (hasLocal) append(out, local);
        }
        // Overwritten on every full round, storing "" when no block produced text.
        LAST_EMITTED_IDS.put(env.sessionId, ids.toString());
        return out.toString().trim();
    }

    /** 续接尾段：仅 resumed 时渲染 APP_RELOAD 块；否则为空串。 */
    private static String renderReloadTail(InjectContext env) {
        // Only resumed contexts get a tail; the other callers build env with resumed false.
        if (env == null || !env.resumed) return "";
        StringBuilder out = new StringBuilder();
        for (InjectBlock b : BLOCKS) {
            if (b.scope() != InjectScope.APP_RELOAD) continue;
            String content;
            try {
                content = b.render(env);
            } catch (Throwable ignored) {
                continue;
            }
            // Unlike buildSystem, no localHint is added here; append skips blank content, so empty
            // reload blocks leave no gap.
            append(out, content);
        }
        return out.toString().trim();
    }

    /** 工具循环续接轮的瘦身系统消息：每轮约束 + 宿主工具名速查。 */
    private static String buildContinuationSystem() {
        StringBuilder out = new StringBuilder();
        out.append(ROUND_CONSTRAINT).append("\n\n");
        out.append("### 宿主工具名速查（参数以首轮清单为准）\n");
        try {
            // Tool names only, each as "-name" followed by two spaces on a single line; trim
            // removes the trailing spaces.
            for (HostToolCatalog.Entry t : HostToolCatalog.entries()) out.append("-").append(t.name).append("  ");
        } catch (Throwable ignored) {
        }
        return out.toString().trim();
    }

    /** 拼装整段 prompt：注入段（含续接后缀）+ 历史 + 续接尾段 + 最高约束。 */
    public static String buildConversationPrompt(
            Context ctx,
            List<AgentMsg> msgs,
            int toolRounds,
            String chatMode,
            String sessionId,
            String histMode) {
        String body = HistoryRenderer.render(ctx, msgs, histMode);
        boolean isCont = toolRounds > 0;
        // resume：同会话在本进程内首次出现，且 msgs 含已落定的历史
        boolean resume = false;
        if (!isCont && sessionId != null && sessionId.length() > 0) {
            // The session is marked seen even when the history has no completed turn, so a session
            // first seen with a single user message is never treated as resumed later in this
            // process.
            boolean first = BOOT_SEEN.add(sessionId); // add 返回 true=本进程首次见到该会话
            resume = first && hasPriorCompletedTurn(msgs);
        }
        // Passing msgs lets blocks read the history during a resume round.
        String systemMsg = buildSystem(ctx, chatMode, isCont, sessionId, resume, msgs);
        String tail = isCont ? buildContinuationPrompt(msgs) : "";
        String trimmed = (systemMsg == null ? "" : systemMsg).trim();
        if (tail != null && tail.trim().length() > 0) {
            // Example: system text "A" and tail "B" give "A\n\nB"; an empty system text gives just
            // "B".
            trimmed = trimmed.isEmpty() ? tail.trim() : trimmed + "\n\n" + tail.trim();
        }
        // 注入段包在 INJECT_V1 标记内；为空则不加
        String pre = trimmed.length() > 0 ? "[[INJECT_V1]]\n" + trimmed + "\n[[/INJECT_V1]]\n\n" : "";
        String prompt = pre + body;
        String reloadTail = "";
        if (resume) {
            String im = "normal";
            try {
                // The config is read again here to build a separate resumed context for the reload
                // tail.
                im = AgentStore.loadCfg(ctx).mode;
            } catch (Throwable ignored) {
            }
            InjectContext env = new InjectContext(ctx, sessionId, chatMode, im, true, msgs);
            reloadTail = renderReloadTail(env);
        }
        if (reloadTail != null && reloadTail.length() > 0) prompt += "\n\n" + reloadTail;
        // 最高约束置于末尾
        // History blocks end with a blank line; the trimmed reload tail does not, so it gets one
        // here and the GREAT_CONSTRAINT heading starts its own section.
        prompt += (prompt.isEmpty() || prompt.endsWith("\n") ? "" : "\n\n") + GREAT_CONSTRAINT;
        return prompt;
    }

    /** 续接后缀：续跑说明 + 宿主工具调用格式提醒 + 完成/继续准则 + 原任务（首条 user 消息）。 */
    public static String buildContinuationPrompt(List<AgentMsg> msgs) {
        StringBuilder out = new StringBuilder();
        out.append("【续跑/Agent Loop（智能体循环）】以下是上一轮你调用的宿主工具的执行结果（见上方 <tool_results>标记处），请继续推进任务。\n");
        out.append("宿主工具调用格式提醒：\n"
                + "**宿主工具调用唯一合法格式**：单个 JSON 对象为一个宿主工具调用命令。第一个字符是左花括号，最后一个字符是右花括号，前后不得有任何其他字符（含空格、换行、自然语言、标点、代码围栏）。\n"
                + "结构：一个json对象，含 tool、desc、args 三个键，即{tool:\"\", desc:\"\", args:{}}。tool 的值是宿主工具名字符串，必须与宿主工具清单逐字符一致，不带前导横线或冒号，不带参数签名。desc 是用一句话简述本次调用要干什么（中文，不超过30字），会显示在宿主工具卡片上，必须写。args 的值必须是对象；无参数时写空对象{}。args 的 key 只能取宿主工具清单里列出的参数名，不得自造。\n"
                + "转义：字符串内的双引号必须用反斜杠转义，反斜杠自身必须写成两个反斜杠，换行必须写成反斜杠加 n，制表写成反斜杠加 t。字符串内禁止裸换行、禁止中文引号、禁止尾逗号。\n"
                + "- 一次回复可输出多个 JSON 对象（每个独立成行）；多条将按顺序依次执行，需等本轮结果返回后继续。建议一次回复多条命令，避免浪费对话速率，多次生成单条命令去执行再发送命令结果回传会导致AI模型服务商的频率限制。\n"
                + "\n"
                + "关于宿主工具调用命令的生成，禁止DSML格式，但是有兜底宿主转译为JSON格式，请尽量使用JSON。例如（无参）：{\"tool\": \"list_tools\", \"desc\": \"查看可用宿主工具\", \"args\": {}}\n"
                + "例如（带参，注意转义）：{\"tool\": \"write_file\", \"desc\": \"写入示例文件\", \"args\": {\"path\": \"/workspace/a.txt\", \"content\": \"第一行\\n第二行 \\\"引号\\\" 结束\"}}\n"
                + "例如（多调用，独立成行）：{\"tool\": \"read_file\", \"desc\": \"读取示例文件\", \"args\": {\"path\": \"/workspace/a.txt\"}}\n"
                + "{\"tool\": \"get_time\", \"desc\": \"获取当前时间\", \"args\": {}}\n");
        out.append("若任务已全部完成：直接以普通文本输出最终答复，不要再输出任何 JSON 对象。\n");
        out.append("若还需继续任务：输出一个或多个 JSON 对象（每个独立成行，将按顺序依次执行），等结果返回后继续。\n");
        // The original task is taken from the first "user" message only: its attachments string
        // placed directly before its text with no separator, with null parts read as "".
        String originalTask = "";
        if (msgs != null) {
            for (AgentMsg m : msgs) {
                if ("user".equals(m.role)) {
                    originalTask =
                            (m.attachments == null ? "" : m.attachments)
                                    + (m.text != null ? m.text : "");
                    break;
                }
            }
        }
        // The task section is left out when blank; otherwise the result ends at the closing tag
        // with no newline.
        if (originalTask != null && originalTask.trim().length() > 0) {
            out.append("<original_task>\n").append(originalTask.trim()).append("\n</original_task>");
        }
        // Returned untrimmed; buildConversationPrompt trims it before joining.
        return out.toString();
    }

    // 本进程内已见过的会话
    private static final Set<String> BOOT_SEEN = Collections.synchronizedSet(new HashSet<String>());

    /** msgs 是否含已落定历史：任一非空 assistant，或至少两条非空 user。 */
    private static boolean hasPriorCompletedTurn(List<AgentMsg> msgs) {
        // Null or empty history means nothing is settled, so no resume.
        if (msgs == null || msgs.isEmpty()) return false;
        int n = 0;
        for (AgentMsg m : msgs) {
            if (m == null) continue;
            String t = m.text == null ? "" : m.text.trim();
            boolean has = t.length() > 0;
            if ("assistant".equals(m.role)) {
                if (has) return true; // assistant 非空即落定
            } else if ("user".equals(m.role)) {
                // Example: users "hi", "", "next" reach the count of 2 at the third message and
                // return true; a lone user message with only blank assistant replies returns
                // false. Null entries are skipped.
                if (has && (++n >= 2)) return true; // 至少两条非空 user
            }
        }
        return false;
    }

    private static void append(StringBuilder out, String s) {
        // Two newlines after each non-blank piece separate sections; callers trim the final
        // trailing gap.
        if (s != null && !s.trim().isEmpty()) out.append(s).append("\n\n");
    }
}
