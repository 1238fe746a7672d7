/*
 * Builds a list of the enabled skills from SkillStore as Entry rows. Each row holds the skill
 * name, a display title and a single-line description clipped to DESC_MAX characters. If loading
 * throws, the list keeps whatever was added before the failure, and may be empty.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.ai.mt.store.SkillStore;

public final class CatalogLocal {

    /**
     * For example, a 100-character description becomes its first 80 characters followed by "…".
     */
    private static final int DESC_MAX = 80;

    private CatalogLocal() {}

    public static List<Entry> skills(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            for (SkillStore.Skill s : SkillStore.loadSkills(ctx)) {
                if (s == null || !s.enabled) continue;
                // An empty or null title falls back to the skill name.
                String title = (s.title != null && !s.title.isEmpty()) ? s.title : s.name;
                String desc = (s.desc != null && !s.desc.isEmpty()) ? s.desc : "";
                out.add(new Entry(s.name, title, clip(desc)));
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static String clip(String s) {
        if (s == null) return "";
        // Line breaks become spaces so the description stays on one line; trimming happens before
        // the length check.
        String t = s.replace('\n', ' ').replace('\r', ' ').trim();
        if (t.length() <= DESC_MAX) return t;
        return t.substring(0, DESC_MAX) + "…";
    }

    public static final class Entry {
        public final String id;
        public final String title;
        public final String desc;

        /**
         * Null arguments become empty strings, so callers can read the fields without null checks.
         */
        public Entry(String id, String title, String desc) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.desc = desc == null ? "" : desc;
        }
    }
}
