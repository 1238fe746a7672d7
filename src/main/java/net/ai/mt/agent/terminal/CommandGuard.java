package net.ai.mt.agent.terminal;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.ai.mt.store.AgentStore;

/**
 * 破坏性命令拦截：在命令写入终端之前由宿主检查。
 *
 * <p>按 ; && || | & 换行切分成段，逐段去掉引号、sudo 等前缀后匹配规则；
 * 命中返回拦截说明（会作为工具输出交给模型），否则返回 null。
 */
public final class CommandGuard {

    private CommandGuard() { }

    /** 受保护路径：rm -r 的目标落在这些路径（整体）上即拦截。 */
    private static final List<String> PROTECTED = Arrays.asList(
            "/", "/*", "~", "~/", "~/*", "$HOME", "$HOME/", "$HOME/*", "${HOME}", "${HOME}/*",
            "/workspace", "/workspace/", "/workspace/*", "/sdcard", "/sdcard/", "/sdcard/*",
            "/storage", "/storage/", "/storage/emulated", "/storage/emulated/0", "/storage/emulated/0/",
            "/storage/emulated/0/*", "/system", "/data", "/etc", "/usr", "/bin", "/sbin", "/lib",
            "/root", "/var", "/home", "/opt");

    private static final Pattern SEPARATORS = Pattern.compile("\\|\\||&&|[;|&\\n]");
    private static final Pattern FORK_BOMB = Pattern.compile(":\\(\\)\\{:\\|:&\\};:");
    private static final Pattern RAW_DEVICE = Pattern.compile(">\\s*/dev/(sd[a-z]|block/|mmcblk|nvme|hd[a-z]|vd[a-z])");

    /** 开关：AgentStore 的 cmdGuard（默认开；读取失败按开处理）。 */
    public static boolean isEnabled(Context ctx) {
        try {
            return AgentStore.loadCfg(ctx).cmdGuard;
        } catch (Throwable e) {
            return true;
        }
    }

    /** @return null 放行；否则为拦截说明。 */
    public static String check(String cmd) {
        if (cmd == null || cmd.trim().isEmpty()) return null;
        String flat = cmd.replace("\"", "").replace("'", "").replace("\\", "");
        if (FORK_BOMB.matcher(flat.replaceAll("\\s+", "")).find()) return block(cmd, "fork 炸弹会耗尽进程资源");
        if (RAW_DEVICE.matcher(flat).find()) return block(cmd, "直接写入块设备会破坏磁盘数据");
        for (String seg : SEPARATORS.split(flat)) {
            String why = checkSegment(seg.trim());
            if (why != null) return block(seg.trim(), why);
        }
        return null;
    }

    private static String checkSegment(String seg) {
        List<String> tk = new ArrayList<>(Arrays.asList(seg.split("\\s+")));
        // 去掉 sudo / command / exec / nohup / busybox / env 等前缀与 VAR=x 赋值
        while (!tk.isEmpty() && (tk.get(0).isEmpty() || tk.get(0).matches("sudo|doas|command|exec|nohup|busybox|env|time|nice|[A-Za-z_][A-Za-z0-9_]*=.*"))) tk.remove(0);
        if (tk.isEmpty()) return null;
        String c = tk.get(0);
        int slash = c.lastIndexOf('/');
        if (slash >= 0) c = c.substring(slash + 1);
        List<String> args = tk.subList(1, tk.size());

        if (c.equals("rm")) {
            boolean recursive = false;
            for (String a : args) {
                if (a.equals("--recursive") || (a.startsWith("-") && !a.startsWith("--") && (a.contains("r") || a.contains("R")))) recursive = true;
            }
            if (recursive) {
                for (String a : args) {
                    if (!a.startsWith("-") && PROTECTED.contains(a)) return "递归删除受保护目录 " + a;
                }
            }
            return null;
        }
        if (c.startsWith("mkfs") || c.equals("mke2fs") || c.equals("mkswap") || c.equals("fdisk") || c.equals("wipefs")) return "格式化/分区会清空磁盘";
        if (c.equals("dd")) {
            for (String a : args) if (a.startsWith("of=/dev/")) return "dd 写入设备 " + a.substring(3);
            return null;
        }
        if (c.equals("chmod") || c.equals("chown") || c.equals("chgrp")) {
            boolean recursive = false;
            for (String a : args) if (a.equals("--recursive") || (a.startsWith("-") && a.contains("R"))) recursive = true;
            if (recursive) for (String a : args) if (a.equals("/") || a.equals("/*")) return "递归修改根目录权限";
            return null;
        }
        if (c.equals("kill")) {
            // 首个参数是信号时跳过；其后出现 -1 即「全部进程」（与本应用同用户，会连 App 一起杀掉）
            for (int i = 1; i < args.size(); i++) if (args.get(i).equals("-1")) return "kill -1 会终止全部进程（包括本应用）";
            return null;
        }
        if (c.equals("pkill") || c.equals("killall")) {
            for (String a : args) {
                if (a.matches("proot|sh|ash|busybox|net\\.ai\\.mt.*|libproot\\.so")) return "终止终端/应用自身进程";
            }
            return null;
        }
        if (c.matches("reboot|shutdown|halt|poweroff")) return "重启/关机";
        if (c.equals("find") && !args.isEmpty() && args.get(0).equals("/")) {
            for (int i = 0; i < args.size(); i++) {
                if (args.get(i).equals("-delete")) return "find " + args.get(0) + " -delete 会批量删除";
                if (args.get(i).matches("-exec(dir)?") && i + 1 < args.size() && args.get(i + 1).equals("rm")) return "find " + args.get(0) + " -exec rm 会批量删除";
            }
        }
        return null;
    }

    private static String block(String what, String why) {
        return "⛔ 已拦截破坏性命令：" + what + "\n原因：" + why
                + "\n该命令未执行。请改用更精确的路径或命令；如确需执行，请向用户说明原因，由用户自行操作。";
    }
}
