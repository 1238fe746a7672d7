/*
 * Keeps the agent's switches and display settings in the private SharedPreferences file agent_cfg,
 * with one key per Cfg field under the field's own name. loadCfg builds a fresh Cfg from the
 * stored values and falls back to a literal default for each absent key. saveCfg writes every
 * field back through one editor. A caller that holds a long-lived Cfg can refresh it in place with
 * copyFrom, so references to it elsewhere stay valid. ProjectStore changes projectsJson by loading
 * the whole Cfg, replacing that field and saving every field again.
 */
package net.ai.mt.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 代理配置的数据门面（纯数据，不碰 UI）。
 * <ul>
 *   <li>{@link Cfg}：全部大开关/模式（devMode/antiBlock/retryOnRateLimit/cmdGuard/
 *       evolve/compress/mode/toolRounds/searchEnabled/thinkMode/uploadMenu/wsRoot/
 *       mcpOn/stopBtn/scrollOut/compact/fontScale/theme/bubbleStyle/histMode/
 *       smartInject/projectMode/projectsJson/imageApi）。{@code agent_cfg}(prefs)</li>
 * </ul>
 */
public final class AgentStore {
    private AgentStore() {}

    /* ============ 大开关/模式：agent_cfg(prefs) ============ */
    private static final String CFG = "agent_cfg";

    /**
     * Mutable holder whose field initializers are the defaults; each one must match the default
     * passed in loadCfg, or a fresh Cfg and a first load from empty prefs would differ.
     */
    public static final class Cfg {
        public boolean devMode = false;
        public boolean antiBlock = true;
        public boolean retryOnRateLimit = true;
        public boolean cmdGuard = true;
        public boolean evolve = true;
        public boolean compress = true;
        public String mode = "normal";
        public int toolRounds = 0;
        public boolean searchEnabled = false;
        public String thinkMode = "on";
        public boolean uploadMenu = false;
        public String wsRoot = "/workspace";
        public boolean mcpOn = true;
        public boolean stopBtn = true;
        public boolean scrollOut = false;
        public boolean compact = false;
        public float fontScale = 1.0f;
        public String theme = "midnight";
        public String bubbleStyle = "rounded";
        public String histMode = "full";
        public boolean smartInject = true;
        public boolean projectMode = true;
        /**
         * JSON array text that ProjectStore parses and serializes; the empty array means no
         * projects are stored.
         */
        public String projectsJson = "[]";
        /** generate_image 的出图服务地址（其后拼 urlenc(prompt)?width=…）。 */
        public String imageApi = "https://image.pollinations.ai/prompt/";

        /** 就地覆盖本 Cfg 各字段（保持同一实例/引用不变），null 忽略。 */
        public void copyFrom(Cfg o) {
            // Every field is assigned one by one, so a field added to Cfg must also be added here,
            // in loadCfg and in saveCfg, or it quietly keeps its old value in one of those paths.
            if (o == null) return;
            devMode = o.devMode; antiBlock = o.antiBlock; retryOnRateLimit = o.retryOnRateLimit;
            cmdGuard = o.cmdGuard; evolve = o.evolve; compress = o.compress; mode = o.mode;
            toolRounds = o.toolRounds; searchEnabled = o.searchEnabled; thinkMode = o.thinkMode;
            uploadMenu = o.uploadMenu; wsRoot = o.wsRoot; mcpOn = o.mcpOn; stopBtn = o.stopBtn;
            scrollOut = o.scrollOut; compact = o.compact; fontScale = o.fontScale; theme = o.theme;
            bubbleStyle = o.bubbleStyle; histMode = o.histMode; smartInject = o.smartInject;
            projectMode = o.projectMode; projectsJson = o.projectsJson; imageApi = o.imageApi;
        }
    }

    /**
     * All keys are read from one SharedPreferences instance. A key that was never written returns
     * the literal default given here, so an empty prefs file yields the same values as new Cfg().
     * A key stored with a different type makes its typed getter throw ClassCastException, which is
     * not caught here.
     */
    public static Cfg loadCfg(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(CFG, Context.MODE_PRIVATE);
        Cfg c = new Cfg();
        c.devMode = sp.getBoolean("devMode", false);
        c.antiBlock = sp.getBoolean("antiBlock", true);
        c.retryOnRateLimit = sp.getBoolean("retryOnRateLimit", true);
        c.cmdGuard = sp.getBoolean("cmdGuard", true);
        c.evolve = sp.getBoolean("evolve", true);
        c.compress = sp.getBoolean("compress", true);
        c.mode = sp.getString("mode", "normal");
        c.toolRounds = sp.getInt("toolRounds", 0);
        c.searchEnabled = sp.getBoolean("searchEnabled", false);
        c.thinkMode = sp.getString("thinkMode", "on");
        c.uploadMenu = sp.getBoolean("uploadMenu", false);
        c.wsRoot = sp.getString("wsRoot", "/workspace");
        c.mcpOn = sp.getBoolean("mcpOn", true);
        c.stopBtn = sp.getBoolean("stopBtn", true);
        c.scrollOut = sp.getBoolean("scrollOut", false);
        c.compact = sp.getBoolean("compact", false);
        // fontScale is the only float setting, so it must stay on getFloat/putFloat in both
        // directions.
        c.fontScale = sp.getFloat("fontScale", 1.0f);
        c.theme = sp.getString("theme", "midnight");
        c.bubbleStyle = sp.getString("bubbleStyle", "rounded");
        c.histMode = sp.getString("histMode", "full");
        c.smartInject = sp.getBoolean("smartInject", true);
        c.projectMode = sp.getBoolean("projectMode", true);
        c.projectsJson = sp.getString("projectsJson", "[]");
        c.imageApi = sp.getString("imageApi", "https://image.pollinations.ai/prompt/");
        return c;
    }

    /**
     * All 24 keys go into one Editor and change together. apply() updates the in-memory prefs at
     * once and writes to disk in the background, so a loadCfg right after sees the new values. A
     * null String field counts as removing its key, so the next load returns that key's default. A
     * null c throws NullPointerException on the first field read.
     */
    public static void saveCfg(Context ctx, Cfg c) {
        ctx.getSharedPreferences(CFG, Context.MODE_PRIVATE).edit()
                .putBoolean("devMode", c.devMode)
                .putBoolean("antiBlock", c.antiBlock)
                .putBoolean("retryOnRateLimit", c.retryOnRateLimit)
                .putBoolean("cmdGuard", c.cmdGuard)
                .putBoolean("evolve", c.evolve)
                .putBoolean("compress", c.compress)
                .putString("mode", c.mode)
                .putInt("toolRounds", c.toolRounds)
                .putBoolean("searchEnabled", c.searchEnabled)
                .putString("thinkMode", c.thinkMode)
                .putBoolean("uploadMenu", c.uploadMenu)
                .putString("wsRoot", c.wsRoot)
                .putBoolean("mcpOn", c.mcpOn)
                .putBoolean("stopBtn", c.stopBtn)
                .putBoolean("scrollOut", c.scrollOut)
                .putBoolean("compact", c.compact)
                .putFloat("fontScale", c.fontScale)
                .putString("theme", c.theme)
                .putString("bubbleStyle", c.bubbleStyle)
                .putString("histMode", c.histMode)
                .putBoolean("smartInject", c.smartInject)
                .putBoolean("projectMode", c.projectMode)
                .putString("projectsJson", c.projectsJson)
                .putString("imageApi", c.imageApi)
                .apply();
    }
}
