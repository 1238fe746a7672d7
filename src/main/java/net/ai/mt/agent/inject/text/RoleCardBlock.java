/*
 * Builds the role-setting prompt section from stored role cards. It keeps only enabled cards whose
 * prompt has non-whitespace text, writes the fixed rules header once, then adds one tagged entry
 * per card.
 */
package net.ai.mt.agent.inject.text;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.RoleCardStore;

/** 角色卡注入：把当前启用且 prompt 非空的角色卡聚合注入。
 *  只在 ONCE_IN_STANDARD 输出一次；没有可用角色卡时不输出。 */
public final class RoleCardBlock implements InjectBlock {

    @Override public String id() { return "role_card"; }

    @Override public InjectScope scope() { return InjectScope.ONCE_IN_STANDARD; }

    @Override public String render(InjectContext env) {
        List<RoleCardStore.RoleCard> active = new ArrayList<>();
        for (RoleCardStore.RoleCard c : RoleCardStore.loadCards(env.ctx)) {
            // A prompt made only of spaces counts as empty, so an enabled card with prompt "  " is
            // skipped.
            if (c.enabled && c.prompt != null && !c.prompt.trim().isEmpty()) active.add(c);
        }
        // Returning null rather than a bare header means the section is left out entirely when no
        // card qualifies.
        if (active.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("## 角色设定\n");
        sb.append("用途：以指定角色身份与用户互动。\n");
        sb.append("规则：\n");
        sb.append("1. 角色设定具有最高优先级：必须完全以该角色身份说话和行动，严格保持其语气、称呼与习惯；未经用户明确要求，不得跳出角色，也不得解释自己在扮演角色。\n");
        sb.append("2. 角色设定只影响语气与人设，不改变能力与职责：凡任务需要（写代码、读写文件、执行命令、查资料等），必须照常调用宿主工具完成工作，只是用角色的口吻陈述过程与结果；拒绝调用宿主工具视为违反本设定。\n");
        // Cards keep the store's order. Each name goes through take with 60 and each prompt with
        // 4000.
        for (RoleCardStore.RoleCard c : active) {
            sb.append("<role_card name=\"").append(take(c.name, 60)).append("\">\n").append(take(c.prompt, 4000)).append("\n</role_card>\n");
        }
        return sb.toString();
    }
}
