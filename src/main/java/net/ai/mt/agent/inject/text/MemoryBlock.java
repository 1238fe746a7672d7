/*
 * Turns the long-term memory loaded for the context into a bulleted prompt section, with a rule
 * telling the model not to reveal the memory's existence or source.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.store.MemoryStore;

/** 横切：长期记忆 */
public final class MemoryBlock implements InjectBlock {

    @Override
    public String id() {
        return "memory";
    }

    @Override
    public InjectScope scope() {
        return InjectScope.ONCE_IN_STANDARD;
    }

    @Override
    public String render(InjectContext env) {
        MemoryStore.Memory m = MemoryStore.loadMemory(env.ctx);
        // Both conditions must hold, memory switched on and at least one item; for example, on
        // with items a and b renders the heading, two rule lines, then "- a" and "- b", each
        // ending in a newline.
        if (!m.on || m.items.isEmpty()) return null;
        StringBuilder sb = new StringBuilder("## 长期记忆\n");
        sb.append("用途：存储跨会话的用户稳定信息，供长期参考。\n");
        sb.append("规则：自然融入判断，不得在回复中显式提及本记忆的存在或来源。\n");
        for (String it : m.items) sb.append("- ").append(it).append("\n");
        return sb.toString();
    }
}
