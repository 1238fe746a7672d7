/*
 * Lists the available skills from CatalogLocal.skills as one bullet per entry and points the model
 * to get_skill for the full text. An empty list yields null, so no section is emitted.
 */
package net.ai.mt.agent.inject.text;

import java.util.List;

import net.ai.mt.agent.inject.CatalogLocal;
import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;

/** 技能目录注入：列出当前可用技能（名称 + 一句简介）。
 *  只在 ONCE_IN_STANDARD 输出一次；没有技能时不输出。 */
public final class SkillCatalogBlock implements InjectBlock {

    @Override public String id() { return "skill_catalog"; }

    @Override public InjectScope scope() { return InjectScope.ONCE_IN_STANDARD; }

    @Override public String render(InjectContext env) {
        List<CatalogLocal.Entry> entries = CatalogLocal.skills(env.ctx);
        if (entries.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("## 技能目录\n");
        sb.append("用途：列出当前可用技能（仅名称与一句简介）。需要使用某项技能时，用 get_skill 读取其全文。\n");
        for (CatalogLocal.Entry e : entries) {
            sb.append("- ").append(e.id);
            // The title appears in full-width parentheses only when it is non-empty and differs
            // from the id. For example, id "pdf" with title "pdf" gives just "- pdf".
            if (!e.title.isEmpty() && !e.title.equals(e.id)) sb.append("（").append(e.title).append("）");
            // A colon and the description are appended only when the description is non-empty.
            if (!e.desc.isEmpty()) sb.append(": ").append(e.desc);
            sb.append("\n");
        }
        // Trimming drops the newline left by the last bullet.
        return sb.toString().trim();
    }
}
