/*
 * Stores workspace projects, each with a name, root path and rule list, as JSON text inside
 * AgentStore's projectsJson preference. loadProjects parses that text and skips entries it cannot
 * use. saveProjects serializes the list and writes it back by loading the whole Cfg, replacing
 * projectsJson and saving every field.
 */
package net.ai.mt.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工作区档案（多项目）：每项目 {名称, 根路径, 规则}。
 * <p>
 * 持久化复用 agent_cfg(prefs) 的 projectsJson 字段。
 */
public final class ProjectStore {
    private ProjectStore() {}

    /** 一个工作区档案。 */
    public static final class ProjectItem {
        public String name;
        public String path;
        public List<String> rules = new ArrayList<>();
        public ProjectItem(String name, String path) { this.name = name; this.path = path; }
    }

    public static List<ProjectItem> loadProjects(Context ctx) {
        List<ProjectItem> out = new ArrayList<>();
        try {
            // Unparsable projectsJson makes the constructor throw before any item is added, so the
            // caught result is an empty list.
            JSONArray arr = new JSONArray(AgentStore.loadCfg(ctx).projectsJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String p = o.optString("path");
                // Entries that are not objects or have no non-empty path are skipped, which makes
                // the path the one required field.
                if (p == null || p.isEmpty()) continue;
                ProjectItem it = new ProjectItem(o.optString("name"), p);
                JSONArray ra = o.optJSONArray("rules");
                if (ra != null) for (int j = 0; j < ra.length(); j++) {
                    String r = ra.optString(j);
                    // Blank rules are dropped here and again in saveProjects, so they never
                    // survive a round trip.
                    if (r != null && !r.trim().isEmpty()) it.rules.add(r);
                }
                out.add(it);
            }
        } catch (Throwable ignored) {}
        return out;
    }

    public static void saveProjects(Context ctx, List<ProjectItem> items) {
        try {
            JSONArray arr = new JSONArray();
            for (ProjectItem it : items) {
                JSONArray ra = new JSONArray();
                if (it.rules != null) for (String r : it.rules) if (r != null && !r.trim().isEmpty()) ra.put(r);
                // A null name or path is stored as empty text, and an item saved with an empty
                // path is then skipped by the next loadProjects.
                arr.put(new JSONObject().put("name", it.name == null ? "" : it.name)
                        .put("path", it.path == null ? "" : it.path).put("rules", ra));
            }
            // Loading the current Cfg first keeps the other settings as they are; a Cfg object
            // already held elsewhere still has the old projectsJson until it is reloaded or
            // refreshed with copyFrom.
            AgentStore.Cfg c = AgentStore.loadCfg(ctx);
            c.projectsJson = arr.toString();
            AgentStore.saveCfg(ctx, c);
        } catch (Throwable ignored) {}
    }
}
