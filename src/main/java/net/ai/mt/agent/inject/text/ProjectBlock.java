/*
 * Builds the project-mode prompt slot and keeps, per session, which registered project is
 * selected. render reads the agent config and the project list from ProjectStore, then emits
 * either a single-project instruction with that project's rules or a numbered pick list. Selection
 * state lives only in a JSON file under DataDirs' aiconfig directory, read whole and rewritten
 * whole on every change. ProjectPicker stores a pick through selectByOrdinal, and selectedItem
 * resolves the stored path back to a current list entry, so a path that is no longer registered
 * reads as unselected. Every file access swallows errors and falls back to an empty state.
 */
package net.ai.mt.agent.inject.text;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.ProjectStore;
import net.ai.mt.store.base.DataDirs;

import org.json.JSONObject;

/**
 * 【block.project】项目模式。
 *
 * <p>状态：每个会话各自记录当前选中的项目，存 JSON 文件（非实例字段）。无实例状态。
 *
 * <ul>
 *   <li>输出到【项目模式】槽位。</li>
 *   <li>项目模式关（AgentStore.Cfg.projectMode == false）-> 本槽位不输出（null）。</li>
 *   <li>未登记任何项目 -> 不输出（null）。</li>
 *   <li>项目模式开 + 已选中项目（按当前会话读取）-> 单项目执行指令，附该项目铁律守则。</li>
 *   <li>项目模式开 + 未选中 -> 序号选择清单（回复序号由 ProjectPicker 路由写入）。</li>
 * </ul>
 */
public final class ProjectBlock implements InjectBlock {

    /** 每会话当前选中项目：{ "sessions": { "<sessionId>": "/path" }, "ts": ms }。 */
    private static final String STATE_FILE = "project_state.json";

    @Override
    public String id() {
        return "project";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_IN_STANDARD;
    }

    /**
     * A null session id maps to the empty-string key, so calls without a session share one slot;
     * trimming makes " a " and "a" the same entry.
     */
    private static String keyOf(String sessionId) {
        return sessionId == null ? "" : sessionId.trim();
    }

    /**
     * Returns the whole state object; a missing file, blank content or unparsable JSON all yield
     * an empty object, which the next write then replaces.
     */
    private static JSONObject loadAll(Context ctx) {
        try {
            File f = DataDirs.aiconfigFile(ctx, STATE_FILE);
            if (!f.isFile()) return new JSONObject();
            String s = readText(f);
            return s == null || s.trim().isEmpty() ? new JSONObject() : new JSONObject(s);
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /** 读取当前选中项目路径（空 = 未选）。按 sessionId 区分。 */
    public static String selectedPath(Context ctx, String sessionId) {
        try {
            JSONObject all = loadAll(ctx);
            JSONObject sess = all.optJSONObject("sessions");
            if (sess == null) return "";
            // A missing key gives the "" default, which callers treat as no selection.
            String p = sess.optString(keyOf(sessionId), "");
            return p == null ? "" : p.trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 写入（或清空）选中项目路径。path 为空即清空。按 sessionId 区分。 */
    public static void setSelectedPath(Context ctx, String sessionId, String path) {
        try {
            JSONObject all = loadAll(ctx);
            JSONObject sess = all.optJSONObject("sessions");
            if (sess == null) {
                sess = new JSONObject();
                all.put("sessions", sess);
            }
            String key = keyOf(sessionId);
            // An empty or whitespace-only path removes the key instead of storing "", so an
            // unselected session has no entry at all.
            String p = path == null ? "" : path.trim();
            if (p.isEmpty()) {
                sess.remove(key);
            } else {
                sess.put(key, p);
            }
            // ts is refreshed on every write, removals included.
            all.put("ts", System.currentTimeMillis());
            // The full object is written back, so the other sessions' entries loaded above are
            // kept.
            writeText(DataDirs.aiconfigFile(ctx, STATE_FILE), all.toString());
        } catch (Throwable ignored) {
            // best-effort
        }
    }

    /** 清空所有会话的选中项目。 */
    public static void clearAll(Context ctx) {
        try {
            // Starts from a fresh object instead of loading, so every session entry and any other
            // top-level key is dropped.
            JSONObject all = new JSONObject();
            all.put("sessions", new JSONObject());
            all.put("ts", System.currentTimeMillis());
            writeText(DataDirs.aiconfigFile(ctx, STATE_FILE), all.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * 序号选择项目：ordinal(1-based) -> 把该项目写入选中（按 sessionId）。
     * @return 被选中的项目；ordinal 非法或无清单返回 null。
     */
    public static ProjectStore.ProjectItem selectByOrdinal(
            Context ctx, String sessionId, int ordinal) {
        List<ProjectStore.ProjectItem> items = ProjectStore.loadProjects(ctx);
        // ordinal is 1-based: with 3 projects, 1..3 map to indices 0..2, while 0 or 4 return null
        // without touching the state file.
        if (ordinal < 1 || ordinal > items.size()) return null;
        ProjectStore.ProjectItem it = items.get(ordinal - 1);
        setSelectedPath(ctx, sessionId, it.path);
        return it;
    }

    /** 取当前选中的项目（按 sessionId）；未选返回 null。 */
    public static ProjectStore.ProjectItem selectedItem(Context ctx, String sessionId) {
        String p = selectedPath(ctx, sessionId);
        if (p.isEmpty()) return null;
        // Matching is exact string equality against the trimmed stored path; if the project was
        // removed or its path changed, null is returned and render shows the pick list again.
        for (ProjectStore.ProjectItem it : ProjectStore.loadProjects(ctx)) {
            if (p.equals(it.path)) return it;
        }
        return null;
    }

    @Override
    public String render(InjectContext env) {
        AgentStore.Cfg cfg = AgentStore.loadCfg(env.ctx);
        if (!cfg.projectMode) return null; // 项目模式未开：本槽位不输出 -> 不拼接
        List<ProjectStore.ProjectItem> items = ProjectStore.loadProjects(env.ctx);
        if (items.isEmpty()) return null; // 未登记任何项目：不出提示

        // A stored path that no longer matches any registered project gives null here, so control
        // falls through to the pick list below.
        ProjectStore.ProjectItem sel = selectedItem(env.ctx, env.sessionId);
        if (sel != null) {
            StringBuilder sb = new StringBuilder("## 项目模式（当前项目）\n");
            sb.append("用途：用户已通过本地界面选定项目，直接以该项目为工作目录。"
                    + "没有选择任何项目时或没有任何已登记项目时，不启用此功能，"
                    + "用户不想启用此功能时可以提醒发信息关闭此功能。\n");
            sb.append("项目：").append(name(sel)).append("  →  ").append(sel.path).append("\n");
            appendRules(sb, sel);
            sb.append("\n【执行规则】")
              .append("\n1. 直接在该项目目录内开展工作，禁止再列清单或要求用户选择。")
              .append("\n2. 后续所有操作严格遵守上述铁律守则，有 铁律守则.md 则先读取遵守。")
              .append("\n3. 若铁律守则与用户临时指令冲突，先提示冲突并请用户确认，不得擅自跳过。");
            return sb.toString();
        }

        // The numbering below matches selectByOrdinal because both index the same loadProjects
        // order.
        StringBuilder sb = new StringBuilder("## 项目模式\n");
        sb.append("用途：用户已登记的项目清单。当前尚未选定项目（项目模式开启时，新会话首条消息会先列出本清单），"
                + "闲聊时候不要列出，没有任何登记项目清单时，不启用此功能，用户可以提出关闭此功能。\n");
        sb.append("请直接回复序号选择项目：\n");
        for (int i = 0; i < items.size(); i++) {
            ProjectStore.ProjectItem it = items.get(i);
            // i + 1 makes the first entry read "1.", which selectByOrdinal maps back to
            // items.get(0).
            sb.append(i + 1).append(". ").append(name(it)).append(" → ").append(it.path).append("\n");
        }
        sb.append("\n选定前不得执行任何指令；用户回复纯序号后由本地校验并记录，你无需自行判断。");
        return sb.toString();
    }

    private static String name(ProjectStore.ProjectItem it) {
        // Falls back to the path when the name is null or empty.
        return it.name == null || it.name.isEmpty() ? it.path : it.name;
    }

    private static void appendRules(StringBuilder sb, ProjectStore.ProjectItem it) {
        // With no rules, no rules heading is written at all.
        if (it.rules == null || it.rules.isEmpty()) return;
        sb.append("【铁律守则】\n");
        for (int j = 0; j < it.rules.size(); j++) {
            sb.append(j + 1).append(") ").append(it.rules.get(j)).append("\n");
        }
    }

    private static String readText(File f) throws Exception {
        // The buffer is sized from the file length at call time; the loop below repeats because a
        // single read may return fewer bytes than requested.
        byte[] buf = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0;
            while (off < buf.length) {
                int n = in.read(buf, off, buf.length - off);
                if (n <= 0) break;
                off += n;
            }
        } finally {
            in.close();
        }
        return new String(buf, StandardCharsets.UTF_8);
    }

    private static void writeText(File f, String text) throws Exception {
        // Append is false, so the file is truncated and replaced rather than extended.
        FileOutputStream out = new FileOutputStream(f, false);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
