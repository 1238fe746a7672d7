package net.ai.mt.store;

import android.content.Context;
import android.content.SharedPreferences;

/** 用量/防护统计：prefs agent_cfg 的 stat_req / stat_blocked / stat_injectTokens / stat_outTokens（int）。 */
public final class StatsStore {
    private StatsStore() {}

    public static final class Stat {
        public int req;
        public int blocked;
        public int injectTokens;
        public int outTokens;
    }

    private static SharedPreferences sp(Context ctx) {
        return ctx.getSharedPreferences("agent_cfg", Context.MODE_PRIVATE);
    }

    public static Stat loadStat(Context ctx) {
        Stat s = new Stat();
        try {
            SharedPreferences sp = sp(ctx);
            s.req = sp.getInt("stat_req", 0);
            s.blocked = sp.getInt("stat_blocked", 0);
            s.injectTokens = sp.getInt("stat_injectTokens", 0);
            s.outTokens = sp.getInt("stat_outTokens", 0);
        } catch (Throwable ignored) {}
        return s;
    }

    /** 累加各计数（一次请求结束时调用）。 */
    public static synchronized void add(Context ctx, int req, int blocked, int injectTokens, int outTokens) {
        try {
            Stat s = loadStat(ctx);
            sp(ctx).edit().putInt("stat_req", s.req + req).putInt("stat_blocked", s.blocked + blocked)
                    .putInt("stat_injectTokens", s.injectTokens + injectTokens)
                    .putInt("stat_outTokens", s.outTokens + outTokens).commit();
        } catch (Throwable ignored) {}
    }
}
