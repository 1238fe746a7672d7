/*
 * Registers three workspace file tools: a directory tree listing, a whole-file read capped in
 * length, and a whole-file overwrite. Each tool resolves its path argument through the context's
 * WorkspacePaths, so path handling is not repeated here. Only write_file reports modifiesState, so
 * the registry blocks it in PLAN mode while the two readers stay available.
 */
package net.ai.mt.agent.toolhost.impl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.ai.mt.agent.toolhost.api.HostTool;
import net.ai.mt.agent.toolhost.api.HostToolContext;
import net.ai.mt.agent.toolhost.api.HostToolRegistry;
import net.ai.mt.agent.toolhost.api.HostToolResult;
import net.ai.mt.agent.toolhost.util.Args;
import net.ai.mt.agent.toolhost.util.WorkspacePaths;

import org.json.JSONObject;

/**
 * 文件类宿主工具子集（直接读写工作区的工具）。
 */
public final class FileHostTools {

    private FileHostTools() {}

    /**
     * The limit is counted in String chars, not bytes; read_file keeps the first 60000 chars and
     * appends a note with the full length.
     */
    private static final int MAX_READ = 60000;   // read_file 超出此长度截断

    public static void register(HostToolRegistry r) {
        r.register(new ListFiles()).register(new ReadFile()).register(new WriteFile());
    }

    /** 目录树。 */
    static final class ListFiles implements HostTool {
        public String name() { return "list_files"; }
        public String description() { return "获取文件目录树"; }
        public String params() { return "path(可选,string,默认工作区根目录)"; }
        public boolean modifiesState() { return false; }

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            WorkspacePaths paths = ctx.paths();
            // With no path given, "." is passed on, so the listing starts wherever WorkspacePaths
            // resolves ".".
            String rel = Args.str(a, "path", ".");
            File root = paths.resolve(rel);
            if (!root.isDirectory()) {
                return HostToolResult.fail("目录不存在: " + root.getAbsolutePath());
            }
            StringBuilder sb = new StringBuilder();
            // A root whose name is the empty string, such as a filesystem root, is shown as ".".
            sb.append("[d] ").append(root.getName().isEmpty() ? "." : root.getName()).append("\n");
            buildTree(root, new ArrayList<>(), sb);
            if (sb.length() == 0) return HostToolResult.ok("（空目录）");
            return HostToolResult.ok(sb.toString());
        }

        /**
         * Depth-first walk that appends one line per entry. prefixList holds one flag per ancestor
         * level, and a flag is true when that ancestor still has later siblings and so needs a
         * vertical bar.
         */
        private void buildTree(File current, List<Boolean> prefixList, StringBuilder sb) {
            File[] arr = current.listFiles();
            // listFiles returns null when the directory cannot be read, and such a directory
            // simply contributes no children.
            if (arr == null) return;
            // The case-insensitive name sort makes the output order independent of the order
            // listFiles returns.
            Arrays.sort(arr, new Comparator<File>() {
                public int compare(File x, File y) {
                    return x.getName().compareToIgnoreCase(y.getName());
                }
            });
            for (int i = 0; i < arr.length; i++) {
                File f = arr[i];
                boolean isLast = (i == arr.length - 1);
                boolean isSymLink = Files.isSymbolicLink(f.toPath());
                StringBuilder prefix = new StringBuilder();
                // Example: under a non-last ancestor and then a last one, prefixList is
                // [true,false], giving "│   " followed by four spaces before the branch.
                for (boolean needLine : prefixList) prefix.append(needLine ? "│   " : "    ");
                String branch = isLast ? "└── " : "├── ";
                sb.append(prefix).append(branch).append(f.getName());
                if (isSymLink) { sb.append(" [symlink]"); if (f.isDirectory()) sb.append(" skip"); }
                sb.append("\n");
                // Symlinks are listed but never descended into, which keeps the walk from looping
                // through links that point back up the tree.
                if (f.isDirectory() && !isSymLink) {
                    List<Boolean> newPrefixList = new ArrayList<>(prefixList);
                    // Each child gets its own copy, so a deeper level's flag never leaks into its
                    // siblings' prefixes.
                    newPrefixList.add(!isLast);
                    buildTree(f, newPrefixList, sb);
                }
            }
        }
    }

    /** 读文本文件全文。 */
    static final class ReadFile implements HostTool {
        public String name() { return "read_file"; }
        public String description() { return "读取工作区文本文件并返回全文"; }
        public String params() { return "path(必填,string)"; }
        public boolean modifiesState() { return false; }

        public HostToolResult execute(HostToolContext ctx, JSONObject a) throws Exception {
            File f = ctx.paths().resolve(Args.str(a, "path"));
            if (!f.isFile()) return HostToolResult.fail("文件不存在: " + f.getAbsolutePath());
            String content;
            try { content = WorkspacePaths.readText(f); }
            catch (Throwable t) { return HostToolResult.fail("读取失败: " + t.getMessage()); }
            // The note reports the original length; for example, a 75000-char file returns 60000
            // chars plus a note saying 75000.
            if (content.length() > MAX_READ) {
                content = content.substring(0, MAX_READ) + "\n…（截断，共 " + content.length() + " 字符）";
            }
            return HostToolResult.ok(content);
        }
    }

    /** 整文件写入（PLAN 模式禁）。 */
    static final class WriteFile implements HostTool {
        public String name() { return "write_file"; }
        public String description() { return "写入工作区文件（自动创建父目录，覆盖同名文件）"; }
        public String params() { return "path(必填,string), content(必填,string,整份文件内容,需JSON转义)"; }
        public boolean modifiesState() { return true; }

        public HostToolResult execute(HostToolContext ctx, JSONObject a) {
            File f = ctx.paths().resolve(Args.str(a, "path"));
            String content = Args.str(a, "content");
            try {
                WorkspacePaths.writeText(f, content);
                return HostToolResult.ok("写入成功: " + f.getAbsolutePath() + "（" + content.length() + " 字符）");
            } catch (Throwable t) {
                return HostToolResult.fail("写入失败: " + t.getMessage());
            }
        }
    }
}
