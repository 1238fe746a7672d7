/*
 * Exposes four host tools that run commands through the terminal returned by hc.terminal().
 * terminal_exec runs a command in the foreground with a timeout and converts the result array.
 * terminal_exec_bg starts a background job and replies with its id, log path and ready-made poll
 * and kill calls. terminal_poll and terminal_kill take that id, confirm the job with bgJob first,
 * and fail for an unknown id before calling pollBg or killBg.
 */
package net.ai.mt.agent.toolhost.impl;

import net.ai.mt.agent.terminal.CommandGuard;
import net.ai.mt.agent.terminal.TerminalCore;
import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;
import net.ai.mt.agent.toolhost.util.Args;

import org.json.JSONObject;

/**
 * 终端宿主工具（4 个，走 Alpine）：
 * <ul>
 *   <li>{@code terminal_exec}     —— 前台短命令，返回真实输出</li>
 *   <li>{@code terminal_exec_bg}  —— 后台长任务，立即返回 job id</li>
 *   <li>{@code terminal_poll}     —— 查后台任务增量输出</li>
 *   <li>{@code terminal_kill}     —— 终止后台任务</li>
 * </ul>
 * 均委托 {@link TerminalCore}。
 */
public final class TerminalHostTools {

    /**
     * Holds only the static register method and the nested tools, so no instance is ever created.
     */
    private TerminalHostTools() { }

    public static void register(HostToolRegistry r) {
        // Registers exec, exec_bg, poll and kill in that order.
        r.register(new Exec()).register(new ExecBg()).register(new Poll()).register(new Kill());
    }

    static final class Exec implements HostTool {
        @Override public String name() { return "terminal_exec"; }
        @Override public String description() {
            return "在 Alpine Linux 中执行命令并返回真实输出";
        }
        @Override public String params() {
            return "command(必填,string), timeout_ms(可选,int,默认25000)";
        }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String cmd = Args.str(args, "command");
            // No empty check is done here; the command goes straight to exec. timeout_ms falls
            // back to 25000 when absent or not convertible to an int, as org.json's optInt does.
            String[] res = hc.terminal().exec(cmd, args.optInt("timeout_ms", 25_000));
            return HostToolResult.fromArray(res);
        }
    }

    static final class ExecBg implements HostTool {
        @Override public String name() { return "terminal_exec_bg"; }
        @Override public String description() {
            return "后台运行长任务（搜索/扫描/编译/下载/安装），立即返回 job id";
        }
        @Override public String params() { return "command(必填,string)"; }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String cmd = Args.str(args, "command");
            if (Args.empty(cmd)) return HostToolResult.fail("command 不能为空");
            TerminalCore.BgJob j = hc.terminal().startBg(cmd);
            // The special id "bg-blocked" means startBg did not start the job. The reply is then
            // the text from CommandGuard.check for that command, returned as an ok result.
            if ("bg-blocked".equals(j.id)) return HostToolResult.ok(CommandGuard.check(cmd));
            // The reply embeds the id in example terminal_poll and terminal_kill calls so the id
            // can be passed back unchanged.
            return HostToolResult.ok("后台任务已启动：id=" + j.id + "\n命令：" + cmd
                    + "\n日志：" + j.log.getAbsolutePath()
                    + "\n用 terminal_poll(id=\"" + j.id + "\") 查看进度，terminal_kill(id=\""
                    + j.id + "\") 终止。");
        }
    }

    static final class Poll implements HostTool {
        @Override public String name() { return "terminal_poll"; }
        @Override public String description() { return "查看后台任务状态与增量输出"; }
        @Override public String params() { return "id(必填,string), tail(可选,int,默认200)"; }
        @Override public boolean modifiesState() { return false; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String id = Args.str(args, "id");
            if (Args.empty(id)) return HostToolResult.fail("id 不能为空");
            // Checking bgJob first makes an unknown id a failure instead of passing it to pollBg.
            if (hc.terminal().bgJob(id) == null) return HostToolResult.fail("任务不存在：" + id);
            // tail defaults to 200 and is passed to pollBg as given.
            return HostToolResult.ok(hc.terminal().pollBg(id, args.optInt("tail", 200)));
        }
    }

    static final class Kill implements HostTool {
        @Override public String name() { return "terminal_kill"; }
        @Override public String description() { return "终止后台任务"; }
        @Override public String params() { return "id(必填,string)"; }
        @Override public boolean modifiesState() { return true; }
        @Override public HostToolResult execute(HostToolContext hc, JSONObject args) {
            String id = Args.str(args, "id");
            if (Args.empty(id)) return HostToolResult.fail("id 不能为空");
            if (hc.terminal().bgJob(id) == null) return HostToolResult.fail("任务不存在：" + id);
            // A null reply from killBg becomes an empty ok result. A reply starting with "终止失败" is
            // returned as a failure, and any other text is returned as ok.
            String d = hc.terminal().killBg(id);
            if (d != null && d.startsWith("终止失败")) return HostToolResult.fail(d);
            return HostToolResult.ok(d == null ? "" : d);
        }
    }

}
