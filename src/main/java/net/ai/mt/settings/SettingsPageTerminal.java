/*
 * Lists the top-level entries of the workspace directory that the AI and the terminal share, then
 * adds a row that opens the workspace manager activity. Directories are listed before files, and
 * each file shows its size in bytes. If anything throws while listing, the list is replaced by the
 * root path from cfg.wsRoot.
 */
package net.ai.mt.settings;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import net.ai.mt.agent.terminal.RootfsInstaller;
import net.ai.mt.app.AgentWorkspaceActivity;

public class SettingsPageTerminal {

    private final SettingsActivity settingsActivity;

    public SettingsPageTerminal(SettingsActivity settingsActivity) {
        this.settingsActivity = settingsActivity;
    }

    void subWorkspace() {
        settingsActivity.contentHost.addView(settingsActivity.para("应用私有工作区（AI 与终端共用）"));
        settingsActivity.contentHost.addView(settingsActivity.divider());
        try {
            File d = RootfsInstaller.workspaceDir(settingsActivity);
            // A missing directory is created, so a fresh install shows the empty-directory note
            // instead of failing.
            if (!d.exists()) d.mkdirs();
            // listFiles returns null when the path is not a readable directory, and that case is
            // handled the same as an empty one.
            File[] fs = d.listFiles();
            if (fs == null || fs.length == 0) {
                settingsActivity.contentHost.addView(settingsActivity.para("（空目录）"));
            } else {
                // 目录在前，同类按名称（忽略大小写）排序
                Arrays.sort(fs, new Comparator<File>() {
                    public int compare(File a, File b) {
                        // Directories sort before files; within each group, names are lowercased
                        // before comparing, so "b" and "B" sort together.
                        if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                        return a.getName().toLowerCase().compareTo(b.getName().toLowerCase());
                    }
                });
                for (File f : fs) {
                    // Only the top level is listed, and directories show no size.
                    settingsActivity.contentHost.addView(settingsActivity.item((f.isDirectory() ? "📁 " : "📄 ") + f.getName(),
                            f.isDirectory() ? null : (f.length() + " B"), null));
                }
            }
        } catch (Throwable t) {
            settingsActivity.contentHost.addView(settingsActivity.para("工作区根目录：" + settingsActivity.cfg.wsRoot));
        }
        settingsActivity.contentHost.addView(settingsActivity.divider());
        settingsActivity.contentHost.addView(settingsActivity.item("打开工作区管理器", null, new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // If the activity can't be started, a toast is shown instead of a crash.
                    settingsActivity.startActivity(new Intent(settingsActivity, AgentWorkspaceActivity.class));
                } catch (Throwable e) {
                    Toast.makeText(settingsActivity, "工作区模块不可用", Toast.LENGTH_SHORT).show();
                }
            }
        }));
    }
}
