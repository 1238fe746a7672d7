/*
 * Builds the paths-and-workspace section afresh on every render from RootfsInstaller. The physical
 * workspace directory and the bind flag decide which sentences appear, while the PATHS table is
 * always listed. Any Throwable thrown while building turns the whole result into null, so a
 * failure omits the section instead of emitting part of it.
 */
package net.ai.mt.agent.inject.text;

import net.ai.mt.agent.inject.InjectBlock;
import net.ai.mt.agent.inject.InjectContext;
import net.ai.mt.agent.inject.InjectScope;
import net.ai.mt.agent.terminal.RootfsInstaller;

/** 路径与工作区说明注入：只在 ONCE_IN_STANDARD 输出一次，每次构建时现算。
 *  内容随工作区是否为外部绑定（workspaceNeedsBind）而不同；出错时不输出。 */
public final class WorkspaceBlock implements InjectBlock {

    @Override public String id() { return "workspace"; }

    @Override public InjectScope scope() { return InjectScope.ONCE_IN_STANDARD; }

    /** 各类路径访问能力表：路径、文件类宿主工具、终端、说明。 */
    private static final String[][] PATHS = {
        { "/workspace/...", "有", "有", "同一目录" },
        { "/sdcard/...、/storage/emulated/0/...", "有", "有", "手机真实存储，proot 已挂载 /sdcard" },
        { "/data/... 等 App 私有路径", "有", "无", "容器内不存在，禁止在 terminal_exec 中使用" },
    };

    @Override public String render(InjectContext env) {
        try {
            // The physical path is written into the text only in bind mode, both in the location
            // line and in the closing note.
            String phys = RootfsInstaller.workspaceDir(env.ctx).getAbsolutePath();
            boolean bind = RootfsInstaller.workspaceNeedsBind(env.ctx);
            StringBuilder sb = new StringBuilder("## 路径与工作区\n");
            sb.append("工作区统一路径：**`/workspace`**（相对路径如 `a/b.txt` 等价于 `/workspace/a/b.txt`）。\n");
            if (bind) {
                sb.append("当前为外部工作区：`/workspace` 实际位于手机存储 ").append(phys).append("\n");
            } else {
                sb.append("当前为内部工作区：`/workspace` 位于 App 私有目录内，文件类宿主工具与终端看到同一份内容。\n");
            }
            sb.append("\n**各类路径的访问能力**：\n");
            for (String[] p : PATHS) {
                sb.append("- `").append(p[0]).append("`：文件类宿主工具 ").append(p[1])
                  .append(" / 终端 ").append(p[2]).append("（").append(p[3]).append("）\n");
            }
            sb.append("\n**注意**：`/workspace` 与 `/sdcard` 是两个不同位置和概念，不要混用。");
            if (bind) {
                sb.append("仅当前外部工作区模式下，`/workspace` 等价于 ").append(phys).append("。");
            } else {
                sb.append("当前 `/workspace` 与 `/sdcard` 互不相通，跨目录请用绝对路径明确指定。");
            }
            return sb.toString();
        } catch (Throwable e) {
            return null;
        }
    }
}
