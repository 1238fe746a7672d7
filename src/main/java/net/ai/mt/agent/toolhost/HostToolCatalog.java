/*
 * Builds the tool registry and keeps a lazily built shared copy plus a cached name, description
 * and params listing of it. build registers the tool groups in a fixed order, then installs
 * McpFallback through fallback. Each call to build returns a fresh registry, which
 * HostToolExecutor uses for its own instance. registry() and entries() fill two volatile static
 * fields with double-checked locking on the class. entries() reads from registry(), so both
 * describe the same registry instance.
 */
package net.ai.mt.agent.toolhost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.impl.FileHostTools;
import net.ai.mt.agent.toolhost.impl.HostToolSet;
import net.ai.mt.agent.toolhost.impl.ImageHostTools;
import net.ai.mt.agent.toolhost.impl.McpFallback;
import net.ai.mt.agent.toolhost.impl.MiscHostTools;
import net.ai.mt.agent.toolhost.impl.PlanMemoryHostTools;
import net.ai.mt.agent.toolhost.impl.SkillHostTools;
import net.ai.mt.agent.toolhost.impl.TerminalHostTools;

/**
 * 宿主工具目录：持有 {@link HostToolRegistry}。
 *
 * <p>注册顺序即"工具 → 执行器"映射顺序，未命中的调用交给 MCP 兜底。
 * {@code entries()} 提供工具名、描述与参数列表。</p>
 */
public final class HostToolCatalog {
    /**
     * volatile makes a registry that one thread has fully built visible to the others without
     * locking on each read.
     */
    private static volatile HostToolRegistry SINGLETON;
    private static volatile List<Entry> ENTRIES;

    /** 工具条目（名称、描述、参数）。 */
    public static final class Entry {
        public final String name;
        public final String desc;
        public final String params;
        public Entry(String name, String desc, String params) {
            this.name = name; this.desc = desc; this.params = params;
        }
    }

    private HostToolCatalog() {}

    /** 构建一份新的注册表。 */
    public static HostToolRegistry build() {
        HostToolRegistry r = new HostToolRegistry();
        TerminalHostTools.register(r);
        FileHostTools.register(r);
        SkillHostTools.register(r);
        PlanMemoryHostTools.register(r);
        MiscHostTools.register(r);
        HostToolSet.register(r);
        ImageHostTools.register(r);
        // The fallback is set after all groups are registered.
        r.fallback(new McpFallback());
        return r;
    }

    /** 惰性单例（首次调用构建，线程安全）。 */
    public static HostToolRegistry registry() {
        // The field is read once into a local, so the fast path costs a single volatile read.
        HostToolRegistry r = SINGLETON;
        if (r == null) {
            synchronized (HostToolCatalog.class) {
                r = SINGLETON;
                // The second check under the lock means only the first thread through calls
                // build().
                if (r == null) { r = build(); SINGLETON = r; }
            }
        }
        return r;
    }

    /** 工具条目列表（惰性缓存，跳过无名工具）。 */
    public static List<Entry> entries() {
        List<Entry> e = ENTRIES;
        if (e == null) {
            synchronized (HostToolCatalog.class) {
                e = ENTRIES;
                if (e == null) {
                    e = new ArrayList<>();
                    for (HostTool t : registry().all()) {
                        String n = t.name();
                        // Tools without a name are left out of the listing but stay in the
                        // registry.
                        if (n == null || n.isEmpty()) continue;
                        String d = t.description();
                        // A null description becomes "", while params is passed as given.
                        e.add(new Entry(n, d != null ? d : "", t.params()));
                    }
                    // The cached list is shared by every caller, so it is made read-only.
                    e = Collections.unmodifiableList(e);
                    ENTRIES = e;
                }
            }
        }
        return e;
    }
}
