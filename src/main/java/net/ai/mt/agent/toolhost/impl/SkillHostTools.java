/*
 * Provides six host tools that read and change the saved skill list in SkillStore. Each tool that
 * changes the list loads the whole list, edits it in memory and saves the whole list back. Names
 * are compared case-insensitively against the trimmed argument. create_skill and import_skill
 * share the create helper, which returns a two-element array of a "1"/"0" flag and a message that
 * HostToolResult.fromArray turns into a result. import_skill first downloads text through
 * HttpFetch and checks the status code from the first line of the response.
 */
package net.ai.mt.agent.toolhost.impl;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;
import net.ai.mt.agent.toolhost.util.Args;
import net.ai.mt.agent.toolhost.util.HttpFetch;
import net.ai.mt.store.SkillStore;

import org.json.JSONObject;

/**
 * 技能宿主工具（6 个）：
 * <ul>
 *   <li>{@code list_skills} —— 列举已保存技能名</li>
 *   <li>{@code get_skill}   —— 按名读取全文</li>
 *   <li>{@code create_skill} —— 创建（同名已存在则失败）</li>
 *   <li>{@code update_skill} —— 修改描述或全文</li>
 *   <li>{@code delete_skill} —— 删除</li>
 *   <li>{@code import_skill} —— 从 URL 下载技能文档</li>
 * </ul>
 */
public final class SkillHostTools {

    /**
     * Upper limit in characters on the skill text returned by get_skill.
     */
    private static final int MAX_SKILL_READ = 30000;

    private SkillHostTools() { }

    /**
     * Registration order is list, get, create, update, delete, import.
     */
    public static void register(HostToolRegistry r) {
        r.register(new ListSkills())
         .register(new GetSkill())
         .register(new CreateSkill())
         .register(new UpdateSkill())
         .register(new DeleteSkill())
         .register(new ImportSkill());
    }

    /**
     * Returns {"1", message} on success and {"0", message} on failure. It rejects an empty name
     * and any existing skill whose name matches the trimmed name regardless of case. The trimmed
     * name goes into both of the first two constructor arguments, and null desc or content is
     * stored as "". Messages echo the name untrimmed, and any Throwable from loading or saving
     * becomes a "0" result.
     */
    private static String[] create(HostToolContext hc, String name, String desc, String content) {
        if (Args.empty(name)) return new String[]{"0", "name 不能为空"};
        try {
            List<SkillStore.Skill> all = SkillStore.loadSkills(hc.ctx());
            for (SkillStore.Skill s : all) {
                // Example: with a stored skill "Deploy", the argument " deploy " trims to
                // "deploy", matches ignoring case, and creation fails.
                if (s.name.equalsIgnoreCase(name.trim())) {
                    return new String[]{"0", "技能已存在: " + name};
                }
            }
            // The new skill is appended to the loaded list, and the full list is then written
            // back.
            all.add(new SkillStore.Skill(name.trim(), name.trim(), desc == null ? "" : desc,
                    content == null ? "" : content, true));
            SkillStore.saveSkills(hc.ctx(), all);
            return new String[]{"1", "技能已创建: " + name};
        } catch (Throwable e) {
            return new String[]{"0", "创建失败: " + e.getMessage()};
        }
    }

    /**
     * Changes only the first skill whose name matches, because it saves and returns inside the
     * loop.
     */
    static final class UpdateSkill implements HostTool {
        @Override public String name() { return "update_skill"; }
        @Override public String description() { return "修改技能描述/全文"; }
        @Override public String params() { return "name(必填,string), desc(可选,string), content(可选,string)"; }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String name = Args.str(args, "name");
            if (Args.empty(name)) return HostToolResult.fail("name 不能为空");
            // Checks for the key with has, so an absent desc or content stays null and is left
            // alone.
            String desc = args.has("desc") ? Args.str(args, "desc") : null;
            String content = args.has("content") ? Args.str(args, "content") : null;
            try {
                List<SkillStore.Skill> all = SkillStore.loadSkills(hc.ctx());
                for (SkillStore.Skill s : all) {
                    if (s.name.equalsIgnoreCase(name.trim())) {
                        // An empty value also keeps the old field, so neither desc nor content can
                        // be cleared through this tool.
                        if (desc != null && !desc.isEmpty()) s.desc = desc;
                        if (content != null && !content.isEmpty()) s.content = content;
                        SkillStore.saveSkills(hc.ctx(), all);
                        return HostToolResult.ok("技能已更新: " + name);
                    }
                }
                // Reached only when no name matched; nothing is saved in that case.
                return HostToolResult.fail("技能不存在: " + name);
            } catch (Throwable e) {
                return HostToolResult.fail("更新失败: " + e.getMessage());
            }
        }
    }

    /**
     * Lists names only, one bullet per line, with a placeholder text when the list is empty. It
     * has no try block, so an exception from loadSkills is not turned into a failure result here.
     */
    static final class ListSkills implements HostTool {
        @Override public String name() { return "list_skills"; }
        @Override public String description() { return "列出已保存技能"; }
        @Override public String params() { return ""; }
        @Override public boolean modifiesState() { return false; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            List<SkillStore.Skill> all = SkillStore.loadSkills(hc.ctx());
            if (all.isEmpty()) return HostToolResult.ok("（暂无技能）");
            StringBuilder sb = new StringBuilder();
            for (SkillStore.Skill s : all) {
                // A newline is added before every entry but the first, so the text has no trailing
                // newline.
                if (sb.length() > 0) sb.append("\n");
                sb.append("• ").append(s.name);
            }
            return HostToolResult.ok(sb.toString());
        }
    }

    /**
     * Downloads a document and stores it as a new skill through create, so a duplicate name fails
     * the same way create_skill does.
     */
    static final class ImportSkill implements HostTool {
        @Override public String name() { return "import_skill"; }
        @Override public String description() { return "从 URL 导入技能文档（.md/.txt）"; }
        @Override public String params() { return "url(必填,string)"; }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String url = Args.str(args, "url");
            if (Args.empty(url)) return HostToolResult.fail("缺少 url");
            String[] r = HttpFetch.fetch(url, "GET", "");
            // A flag other than "1" from HttpFetch is passed on unchanged as the result.
            if (!"1".equals(r[0])) return HostToolResult.fromArray(r);
            String raw = r[1];
            // 解析头部 HTTP code
            int nl = raw.indexOf('\n');
            // With no newline, or a newline at index 0, the whole response counts as the first
            // line and the body is empty.
            String firstLine = nl > 0 ? raw.substring(0, nl) : raw;
            String body = nl > 0 ? raw.substring(nl + 1) : "";
            Matcher mm = Pattern.compile("HTTP\\s+(\\d{3})").matcher(firstLine);
            // The first line must contain "HTTP", whitespace and three digits. For example, "HTTP
            // 200" gives 200, while no match gives 0, which falls outside 200–299 and fails.
            int code = mm.find() ? Integer.parseInt(mm.group(1)) : 0;
            if (code < 200 || code >= 300) {
                return HostToolResult.fail("下载失败 HTTP " + code);
            }
            if (body.trim().isEmpty()) return HostToolResult.fail("下载内容为空");
            // Takes the text after the last '/' and strips ".md" or ".txt" only when it ends the
            // URL. For example, a URL ending "/docs/review.md" gives "review".
            String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("\\.(md|txt)$", "");
            // A URL ending in '/' leaves an empty name, so a name is built from the current time
            // in milliseconds.
            if (name.isEmpty()) name = "skill-" + System.currentTimeMillis();
            return HostToolResult.fromArray(create(hc, name, "从 " + url + " 导入", body));
        }
    }

    static final class GetSkill implements HostTool {
        @Override public String name() { return "get_skill"; }
        @Override public String description() { return "读取技能全文"; }
        @Override public String params() { return "name(必填,string)"; }
        @Override public boolean modifiesState() { return false; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String name = Args.str(args, "name");
            if (Args.empty(name)) return HostToolResult.fail("缺少 name 参数");
            // Lookup is left to SkillStore.findSkill, not to the loop-based matching used by the
            // other tools.
            SkillStore.Skill s = SkillStore.findSkill(hc.ctx(), name);
            if (s == null) return HostToolResult.fail("技能不存在: " + name);
            String c = s.content == null ? "" : s.content;
            // Example: 30001 characters of content return the first 30000 followed by a newline
            // and the truncation marker.
            if (c.length() > MAX_SKILL_READ) c = c.substring(0, MAX_SKILL_READ) + "\n…（截断）";
            return HostToolResult.ok(c);
        }
    }

    /**
     * Removes every skill whose name matches the trimmed name ignoring case, not only the first
     * one.
     */
    static final class DeleteSkill implements HostTool {
        @Override public String name() { return "delete_skill"; }
        @Override public String description() { return "删除技能"; }
        @Override public String params() { return "name(必填,string)"; }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String name = Args.str(args, "name");
            if (Args.empty(name)) return HostToolResult.fail("name 不能为空");
            try {
                List<SkillStore.Skill> all = SkillStore.loadSkills(hc.ctx());
                int before = all.size();
                // Walks the list backwards so that removing index i does not shift the next
                // element still to be checked.
                for (int i = all.size() - 1; i >= 0; i--) {
                    if (all.get(i).name.equalsIgnoreCase(name.trim())) all.remove(i);
                }
                // The list is saved only when the size changed, so an unknown name writes nothing.
                if (all.size() == before) return HostToolResult.fail("技能不存在: " + name);
                SkillStore.saveSkills(hc.ctx(), all);
                return HostToolResult.ok("技能已删除: " + name);
            } catch (Throwable e) {
                return HostToolResult.fail("删除失败: " + e.getMessage());
            }
        }
    }

    static final class CreateSkill implements HostTool {
        @Override public String name() { return "create_skill"; }
        @Override public String description() {
            return "创建技能（把某类任务的流程/规范写成技能供以后复用）";
        }
        @Override public String params() {
            return "name(必填,string), desc(必填,string), content(必填,string)";
        }
        @Override public boolean modifiesState() { return true; }
        /**
         * Only name is checked, inside create. The params text lists desc and content as required,
         * but a null value for either is stored as "".
         */
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            return HostToolResult.fromArray(create(hc,
                    Args.str(args, "name"),
                    Args.str(args, "desc"),
                    Args.str(args, "content")));
        }
    }
}
