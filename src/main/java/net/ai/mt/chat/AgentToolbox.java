/*
 * Builds the toolbox panel as a vertical layout with a title, a horizontally scrolling tab strip,
 * and a content area that rebuild() clears and refills for the selected tab. Each tab reads its
 * store when it is built. Each switch or button reloads the store before saving, so the snapshot
 * taken at build time is never written back whole. The Host callback supplies the current session
 * id and handles session switching, opening the terminal and jumping to a settings page. The
 * header, tab bar and content area must exist before the first rebuild(), because it repaints
 * tabBar and clears content.
 */
package net.ai.mt.chat;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.ai.mt.agent.toolhost.HostToolCatalog;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.McpServerStore;
import net.ai.mt.store.MemoryStore;
import net.ai.mt.store.PlanStore;
import net.ai.mt.store.RoleCardStore;
import net.ai.mt.store.SkillStore;
import net.ai.mt.store.session.SessionFiles;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 工具箱面板：MCP / 宿主工具 / 技能 / 角色卡 / 记忆 / plan / 终端 / 历史 / 更多(跳设置 page)。
 * 各 tab 直接读写对应 store。
 */
public class AgentToolbox extends LinearLayout {
    /**
     * Colours are ARGB ints with the top byte as alpha, so 0xFF… is fully opaque.
     */
    private static final int CLR_BG = 0xFFF7F8FA, CLR_CARD = 0xFFFFFFFF, CLR_TEXT = 0xFF182238,
            CLR_SUB = 0xFF6B7488, CLR_FIELD_BG = 0xFFEFF3FF, CLR_FIELD_BG_FOCUS = 0xFFE1E9FF,
            CLR_FIELD_BORDER = 0xFFB9C6E8, CLR_PRIMARY = 0xFF4D6BFE, CLR_ERR = 0xFFE5484D;

    /**
     * KEYS and LABELS are parallel: index i gives both the tab key and its chip text. paintTabs
     * also assumes chip i in tabBar belongs to KEYS[i], so reordering one array without the other
     * mislabels tabs.
     */
    private static final String[] KEYS = {"mcp", "tools", "skills", "cards", "memory", "plan", "terminal", "history", "more"};
    private static final String[] LABELS = {"🔌MCP", "🧰宿主工具", "📘技能", "🎭角色卡", "🧠记忆", "📋Plan", "💻终端", "🕘历史", "⚙设置"};

    private final Host host;
    /**
     * Key of the selected tab; rebuild() dispatches on it, and any key it does not recognise falls
     * through to the settings shortcuts.
     */
    private String tab = "mcp";
    private LinearLayout content;
    private LinearLayout tabBar;

    /**
     * The order matters: the header and tab strip are added first so they sit above content, and
     * content must be assigned before rebuild() calls removeAllViews on it.
     */
    public AgentToolbox(Context c, Host host) {
        super(c);
        this.host = host;
        setOrientation(VERTICAL);
        setBackgroundColor(CLR_BG);
        setPadding(dp(14), dp(12), dp(14), dp(12));
        buildHeader();
        buildTabBar();
        content = new LinearLayout(c);
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        rebuild();
    }

    /**
     * Converts dp to pixels, rounding to nearest. For example, at density 2.75, 14dp gives 38.5 +
     * 0.5 = 39 px.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }
    private Context ctx() { return getContext(); }

    /**
     * Rounded rectangle helper; radius and stroke width are in dp, and a stroke of 0 or less draws
     * no border.
     */
    private GradientDrawable bg(int color, float r, int stroke, int sc) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color); g.setCornerRadius(dp(r));
        if (stroke > 0) g.setStroke(dp(stroke), sc);
        return g;
    }

    /**
     * A StateListDrawable picks the first state set that matches. The focused entry must therefore
     * be added before the empty set, which matches every state and would otherwise always win.
     */
    private Drawable fieldBg() {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable n = new GradientDrawable(); n.setCornerRadius(dp(10)); n.setColor(CLR_FIELD_BG); n.setStroke(dp(1), CLR_FIELD_BORDER);
        GradientDrawable f = new GradientDrawable(); f.setCornerRadius(dp(10)); f.setColor(CLR_FIELD_BG_FOCUS); f.setStroke(dp(2), CLR_PRIMARY);
        s.addState(new int[]{android.R.attr.state_focused}, f);
        s.addState(new int[]{}, n);
        return s;
    }

    private void buildHeader() {
        TextView t = new TextView(ctx()); t.setText("工具箱"); t.setTextSize(15); t.setTypeface(null, Typeface.BOLD); t.setTextColor(CLR_TEXT);
        addView(t);
        TextView s = new TextView(ctx()); s.setText("宿主工具 · 增强"); s.setTextSize(10); s.setTextColor(CLR_SUB);
        addView(s);
    }

    /**
     * The chips are created once. Each click listener captures its own key, sets tab and rebuilds;
     * chips are later only restyled, never recreated.
     */
    private void buildTabBar() {
        HorizontalScrollView scroll = new HorizontalScrollView(ctx());
        scroll.setHorizontalScrollBarEnabled(false);
        tabBar = new LinearLayout(ctx()); tabBar.setOrientation(HORIZONTAL);
        scroll.addView(tabBar);
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.topMargin = dp(8);
        addView(scroll, lp);
        for (int i = 0; i < KEYS.length; i++) {
            final String k = KEYS[i];
            TextView ch = new TextView(ctx()); ch.setText(LABELS[i]); ch.setTextSize(12);
            ch.setPadding(dp(12), dp(7), dp(12), dp(7));
            ch.setOnClickListener(new OnClickListener() { public void onClick(View v) { tab = k; rebuild(); } });
            LayoutParams ct = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); ct.rightMargin = dp(4);
            tabBar.addView(ch, ct);
        }
    }

    /**
     * Restyles every chip so that only the one whose key equals tab is bold and highlighted.
     */
    private void paintTabs() {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            TextView ch = (TextView) tabBar.getChildAt(i);
            boolean sel = KEYS[i].equals(tab);
            ch.setTextColor(sel ? CLR_PRIMARY : CLR_SUB);
            ch.setTypeface(null, sel ? Typeface.BOLD : Typeface.NORMAL);
            // Colour 0 is fully transparent, so unselected chips keep the rounded shape but show
            // no fill.
            ch.setBackground(sel ? bg(0xFFE4EAFF, 10, 0, 0) : bg(0, 10, 0, 0));
        }
    }

    /**
     * The tabs are repainted first, then the old tab views are dropped so the new tab's rows
     * replace them rather than pile up.
     */
    private void rebuild() {
        paintTabs();
        content.removeAllViews();
        if ("mcp".equals(tab)) tabMcp();
        else if ("tools".equals(tab)) tabTools();
        else if ("skills".equals(tab)) tabSkills();
        else if ("cards".equals(tab)) tabCards();
        else if ("memory".equals(tab)) tabMemory();
        else if ("plan".equals(tab)) tabPlan();
        else if ("terminal".equals(tab)) tabTerminal();
        else if ("history".equals(tab)) tabHistory();
        else tabMore();
    }

    // ------------- 公共小部件 -------------

    private LinearLayout rowCard() {
        // The card sets its own layout params with a bottom gap, so callers can add it with plain
        // addView(r).
        LinearLayout r = new LinearLayout(ctx());
        r.setOrientation(HORIZONTAL); r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(bg(CLR_CARD, 12, 0, 0));
        r.setPadding(dp(12), dp(10), dp(12), dp(10));
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(6);
        r.setLayoutParams(lp);
        return r;
    }

    private TextView hint(String s) {
        TextView t = new TextView(ctx()); t.setText(s); t.setTextSize(11); t.setTextColor(CLR_SUB);
        t.setPadding(0, dp(2), 0, dp(8));
        return t;
    }

    private TextView empty(String s) {
        TextView t = new TextView(ctx()); t.setText(s); t.setTextSize(12); t.setTextColor(CLR_SUB);
        t.setPadding(0, dp(4), 0, dp(4));
        return t;
    }

    private TextView section(String s) {
        TextView t = new TextView(ctx()); t.setText(s); t.setTextSize(12); t.setTypeface(null, Typeface.BOLD);
        t.setTextColor(CLR_TEXT); t.setPadding(0, dp(6), 0, dp(6));
        return t;
    }

    private Button btn(String s) {
        Button b = new Button(ctx()); b.setText(s); b.setTextSize(11); b.setAllCaps(false);
        return b;
    }

    /**
     * A clickable text link used as a small inline button, with left padding separating it from
     * the row text.
     */
    private TextView action(String s, int color, OnClickListener l) {
        TextView t = new TextView(ctx()); t.setText(s); t.setTextSize(11); t.setTextColor(color);
        t.setPadding(dp(8), dp(4), 0, dp(4));
        t.setOnClickListener(l);
        return t;
    }

    // ------------- MCP（总开关 + 每服务器开关）-------------

    private void tabMcp() {
        // Used only for the switch's starting state; the listener loads a fresh copy before
        // saving.
        final AgentStore.Cfg cfg = AgentStore.loadCfg(ctx());
        // ---- MCP 总开关（mcpOn）----
        LinearLayout m = rowCard();
        LinearLayout mcol = new LinearLayout(ctx()); mcol.setOrientation(VERTICAL);
        mcol.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView mt = new TextView(ctx()); mt.setText("MCP 总开关"); mt.setTextSize(13); mt.setTypeface(null, Typeface.BOLD); mt.setTextColor(CLR_TEXT);
        mcol.addView(mt);
        mcol.addView(hint("关闭后 mcp_call（调用 MCP Server Tool）拒绝执行"));
        m.addView(mcol);
        Switch msw = new Switch(ctx()); msw.setChecked(cfg.mcpOn);
        // Reloading here keeps other config fields that may have changed since the tab was built;
        // only mcpOn is overwritten.
        msw.setOnCheckedChangeListener((bv, v) -> { AgentStore.Cfg c = AgentStore.loadCfg(ctx()); c.mcpOn = v; AgentStore.saveCfg(ctx(), c); });
        m.addView(msw);
        content.addView(m);

        // 每服务器启用开关
        JSONArray arr = McpServerStore.loadMcpServers(ctx());
        // With no servers there is nothing to toggle, so the tab stops after the master switch and
        // a hint.
        if (arr.length() == 0) {
            content.addView(empty("（未配置服务器，请在 设置 → MCP 服务器 添加）"));
            return;
        }
        for (int i = 0; i < arr.length(); i++) {
            // The position is captured so the toggle can find this server again in a freshly
            // loaded array by the same index.
            final int idx = i;
            final JSONObject sv = arr.optJSONObject(i);
            if (sv == null) continue;
            // A missing status counts as "off". The dot is green for "ok", red for "err", and grey
            // for anything else.
            String status = sv.optString("status", "off");
            LinearLayout r = rowCard();
            View dot = new View(ctx()); dot.setBackground(bg("ok".equals(status) ? 0xFF34C759 : "err".equals(status) ? CLR_ERR : 0xFFB0B6C2, 4, 0, 0));
            r.addView(dot, new LayoutParams(dp(8), dp(8)));
            LinearLayout col = new LinearLayout(ctx()); col.setOrientation(VERTICAL); col.setPadding(dp(8), 0, 0, 0);
            col.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // Without a remark, the row shows a 1-based label, so the first entry reads 服务器 1.
            TextView n = new TextView(ctx()); n.setText(sv.optString("remark", "服务器 " + (i + 1))); n.setTextSize(12); n.setTextColor(CLR_TEXT);
            TextView u = new TextView(ctx()); u.setText(sv.optString("url")); u.setTextSize(10); u.setTextColor(CLR_SUB); u.setTypeface(android.graphics.Typeface.MONOSPACE);
            col.addView(n); col.addView(u);
            r.addView(col);
            Switch s = new Switch(ctx());
            // A server with no enabled key is treated as enabled.
            s.setChecked(sv.optBoolean("enabled", true));
            // Rebuilds the whole array from a fresh load, copying each object through a JSON round
            // trip and changing only the entry at idx. Turning a server off also resets its status
            // to "off". If any step throws, nothing is saved and the switch stays where the user
            // put it.
            s.setOnCheckedChangeListener((bv, v) -> {
                JSONArray cur = McpServerStore.loadMcpServers(ctx());
                try {
                    JSONArray out = new JSONArray();
                    for (int j = 0; j < cur.length(); j++) {
                        JSONObject src = cur.optJSONObject(j); if (src == null) continue;
                        JSONObject copy = new JSONObject(src.toString());
                        if (j == idx) { copy.put("enabled", v); if (!v) copy.put("status", "off"); }
                        out.put(copy);
                    }
                    McpServerStore.saveMcpServers(ctx(), out);
                } catch (Throwable e) {}
            });
            r.addView(s);
            content.addView(r);
        }
    }

    // ------------- 宿主工具（内置工具清单）-------------

    private void tabTools() {
        // The count comes from the same catalog the loop below iterates.
        content.addView(hint(HostToolCatalog.entries().size() + " 个内置宿主工具，对话中模型可直接调用。"));
        for (final HostToolCatalog.Entry ti : HostToolCatalog.entries()) {
            LinearLayout r = rowCard();
            LinearLayout col = new LinearLayout(ctx()); col.setOrientation(VERTICAL);
            TextView n = new TextView(ctx()); n.setText(ti.name); n.setTextSize(11); n.setTypeface(android.graphics.Typeface.MONOSPACE); n.setTextColor(CLR_TEXT);
            TextView d = new TextView(ctx()); d.setText(ti.desc); d.setTextSize(10); d.setTextColor(CLR_SUB);
            col.addView(n); col.addView(d);
            r.addView(col);
            content.addView(r);
        }
    }

    // ------------- 技能（启用=注入；增强：添加内置技能）-------------

    private void tabSkills() {
        content.addView(hint("开启后仅注入「名称+描述」；AI 用 get_skill 按需取全文。"));
        Button add = btn("添加内置技能");
        LayoutParams blp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); blp.bottomMargin = dp(8);
        add.setLayoutParams(blp);
        // A built-in skill is added only if no existing skill has the same name ignoring case, so
        // an existing "Foo" blocks a built-in "foo". New skills start enabled. The list is saved
        // even when nothing was added, and rebuild() shows the new rows.
        add.setOnClickListener(v -> {
            List<SkillStore.Skill> list = SkillStore.loadSkills(ctx());
            int added = 0;
            for (SkillStore.BuiltinSkill b : SkillStore.builtinSkills(ctx())) {
                boolean has = false;
                for (SkillStore.Skill x : list) if (x.name != null && x.name.equalsIgnoreCase(b.name)) { has = true; break; }
                if (has) continue;
                list.add(new SkillStore.Skill(b.name, b.title, b.desc, b.content, true));
                added++;
            }
            SkillStore.saveSkills(ctx(), list);
            Toast.makeText(ctx(), added > 0 ? "已添加 " + added + " 个内置技能" : "内置技能已存在", Toast.LENGTH_SHORT).show();
            rebuild();
        });
        content.addView(add);
        // Loaded after the add button is placed, so the button appears even when the list is
        // empty.
        List<SkillStore.Skill> list = SkillStore.loadSkills(ctx());
        if (list.isEmpty()) { content.addView(empty("（暂无技能）")); return; }
        for (final SkillStore.Skill s : list) {
            LinearLayout r = rowCard();
            LinearLayout col = new LinearLayout(ctx()); col.setOrientation(VERTICAL);
            col.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView n = new TextView(ctx()); n.setText(s.name); n.setTextSize(12); n.setTypeface(null, Typeface.BOLD); n.setTextColor(CLR_TEXT);
            TextView d = new TextView(ctx()); d.setText(s.desc == null ? "" : s.desc); d.setTextSize(10); d.setTextColor(CLR_SUB);
            col.addView(n); col.addView(d);
            r.addView(col);
            Switch sw = new Switch(ctx()); sw.setChecked(s.enabled);
            // Matches by exact, case-sensitive name, unlike the add button. Every stored skill
            // with that name is switched together.
            sw.setOnCheckedChangeListener((bv, v) -> {
                List<SkillStore.Skill> cur = SkillStore.loadSkills(ctx());
                for (SkillStore.Skill x : cur) if (x.name != null && x.name.equals(s.name)) x.enabled = v;
                SkillStore.saveSkills(ctx(), cur);
            });
            r.addView(sw);
            content.addView(r);
        }
    }

    // ------------- 角色卡（启用=每轮隐形注入）-------------

    private void tabCards() {
        content.addView(hint("开启的角色卡随每轮对话隐形注入，开关即时生效。"));
        List<RoleCardStore.RoleCard> cards = RoleCardStore.loadCards(ctx());
        if (cards.isEmpty()) { content.addView(empty("（暂无角色卡）")); return; }
        for (final RoleCardStore.RoleCard c : cards) {
            LinearLayout r = rowCard();
            LinearLayout col = new LinearLayout(ctx()); col.setOrientation(VERTICAL);
            col.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView n = new TextView(ctx()); n.setText(c.name); n.setTextSize(12); n.setTypeface(null, Typeface.BOLD); n.setTextColor(CLR_TEXT);
            // Only the first 46 UTF-16 chars of the prompt are previewed; a 100-char prompt shows
            // chars 0–45.
            String p = c.prompt == null ? "" : c.prompt; if (p.length() > 46) p = p.substring(0, 46);
            TextView d = new TextView(ctx()); d.setText(p); d.setTextSize(10); d.setTextColor(CLR_SUB);
            col.addView(n); col.addView(d);
            r.addView(col);
            Switch sw = new Switch(ctx());
            sw.setChecked(c.enabled);
            sw.setOnCheckedChangeListener((bv, v) -> {
                List<RoleCardStore.RoleCard> cur = RoleCardStore.loadCards(ctx());
                // Cards are matched by id, so a card whose id is null in the store is never
                // changed by its switch.
                for (RoleCardStore.RoleCard x : cur) if (x.id != null && x.id.equals(c.id)) x.enabled = v;
                RoleCardStore.saveCards(ctx(), cur);
            });
            r.addView(sw);
            content.addView(r);
        }
    }

    // ------------- 记忆（总开关 + 增强：记忆条目 删除）-------------

    private void tabMemory() {
        // This snapshot drives the switch's start state and the item list; both edits below reload
        // the store before saving.
        final MemoryStore.Memory mem = MemoryStore.loadMemory(ctx());
        LinearLayout r = rowCard();
        LinearLayout col = new LinearLayout(ctx()); col.setOrientation(VERTICAL);
        col.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView t = new TextView(ctx()); t.setText("自动记忆"); t.setTextSize(13); t.setTypeface(null, Typeface.BOLD); t.setTextColor(CLR_TEXT);
        col.addView(t);
        col.addView(hint("AI 自主记住长期信息，跨会话持续"));
        r.addView(col);
        Switch sw = new Switch(ctx());
        sw.setChecked(mem.on);
        sw.setOnCheckedChangeListener((bv, v) -> {
            MemoryStore.Memory m = MemoryStore.loadMemory(ctx());
            m.on = v;
            MemoryStore.saveMemory(ctx(), m);
        });
        r.addView(sw);
        content.addView(r);

        // 增强：记忆条目列表 + 删除
        content.addView(section("记忆条目（" + mem.items.size() + "/20）"));
        if (mem.items.isEmpty()) { content.addView(empty("（暂无记忆）")); return; }
        for (int i = 0; i < mem.items.size(); i++) {
            // Delete removes by position from a fresh load; the bounds check skips removal if the
            // list has since shrunk below idx. rebuild() then recreates the rows so the remaining
            // indices line up again.
            final int idx = i;
            LinearLayout rr = rowCard();
            TextView tv = new TextView(ctx()); tv.setText(mem.items.get(i)); tv.setTextSize(11); tv.setTextColor(CLR_TEXT);
            tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            rr.addView(tv);
            rr.addView(action("删除", CLR_ERR, v -> {
                MemoryStore.Memory m = MemoryStore.loadMemory(ctx());
                if (idx < m.items.size()) m.items.remove(idx);
                MemoryStore.saveMemory(ctx(), m);
                rebuild();
            }));
            content.addView(rr);
        }
    }

    // ------------- Plan 模式（审核后才执行）-------------

    private void tabPlan() {
        // The plan belongs to whatever session the host reports at build time.
        final PlanStore.Plan plan = PlanStore.loadPlan(ctx(), host.sessionId());
        String st = plan.status;
        // Four labels map approved, pending and draft; any other status, including null, shows 空.
        content.addView(hint("approved".equals(st) ? "状态：已批准（注入中，AI 可执行修改类操作）"
                : "pending".equals(st) ? "状态：待确认 —— 请在下方确认后 AI 才会执行"
                : "draft".equals(st) ? "状态：草稿" : "状态：空"));
        final EditText et = new EditText(ctx());
        et.setText(plan.draft == null ? "" : plan.draft);
        et.setHint("计划内容（或让 AI 用 plan_mode 生成）");
        et.setTextSize(12);
        et.setMaxLines(10); et.setMinLines(4);
        et.setBackground(fieldBg());
        et.setPadding(dp(10), dp(10), dp(10), dp(10));
        LayoutParams elp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT); elp.bottomMargin = dp(8);
        content.addView(et, elp);
        LinearLayout bar = new LinearLayout(ctx()); bar.setOrientation(HORIZONTAL);
        Button ok = btn("批准执行"); ok.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ok.setOnClickListener(v -> {
            // The approved text is whatever is in the editor now, not the loaded draft, and the
            // session id is read again at click time.
            PlanStore.approvePlan(ctx(), host.sessionId(), et.getText().toString());
            Toast.makeText(ctx(), "计划已批准，AI 将可执行", Toast.LENGTH_SHORT).show();
            rebuild();
        });
        Button draft = btn("存草稿"); draft.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // Saving a draft sets status "draft" and the boolean to false, but carries over
        // approvedSeq from the plan loaded when the tab was built.
        draft.setOnClickListener(v -> { PlanStore.savePlan(ctx(), host.sessionId(), new PlanStore.Plan("draft", et.getText().toString(), false, plan.approvedSeq)); rebuild(); });
        Button del = btn("删"); del.setTextColor(CLR_ERR);
        // Deleting stores status "empty" with blank text, keeping approvedSeq; rebuild() then
        // replaces the editor with a fresh one.
        del.setOnClickListener(v -> { PlanStore.savePlan(ctx(), host.sessionId(), new PlanStore.Plan("empty", "", false, plan.approvedSeq)); et.setText(""); rebuild(); });
        bar.addView(ok); bar.addView(draft); bar.addView(del);
        content.addView(bar);
    }

    // ------------- 终端（与 AI 的 terminal_exec 共用会话）-------------

    private void tabTerminal() {
        content.addView(hint("Alpine Linux 用户态终端与 AI 的 terminal_exec 共用同一会话。"));
        Button open = btn("打开终端");
        open.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The terminal itself is opened by the host; this tab only forwards the request.
        open.setOnClickListener(v -> host.openTerminal());
        content.addView(open);
    }

    // ------------- 历史会话（列表 + 切换）-------------

    private void tabHistory() {
        // Each entry is {id, title, updatedAt as decimal string}, already sorted newest first.
        List<String[]> sessions = loadSessionList();   // [id, title, updatedAt]
        // 顶部小计
        LinearLayout r = rowCard();
        TextView t = new TextView(ctx()); t.setText("共 " + sessions.size() + " 个会话"); t.setTextSize(12); t.setTextColor(CLR_TEXT);
        t.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        r.addView(t);
        content.addView(r);
        if (sessions.isEmpty()) { content.addView(empty("（暂无记录）")); return; }
        for (final String[] s : sessions) {
            LinearLayout rr = rowCard();
            // s[0] is never empty here, because loadSessionList skips entries without an id.
            boolean cur = s[0].equals(host.sessionId());
            if (cur) rr.setBackground(bg(CLR_PRIMARY, 12, 0, 0));
            LinearLayout col = new LinearLayout(ctx()); col.setOrientation(VERTICAL);
            col.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView n = new TextView(ctx()); n.setText(s[1]); n.setTextSize(12);
            n.setTextColor(cur ? 0xFFFFFFFF : CLR_TEXT);
            // Entries from loadSessionList always have three fields. An updatedAt of 0 formats to
            // "", so the row then shows the session id instead.
            String rts = s.length > 2 ? fmtRelTime(Long.parseLong(s[2])) : "";
            TextView tmv = new TextView(ctx()); tmv.setText(rts.length() > 0 ? rts : s[0]);
            tmv.setTextSize(10); tmv.setTextColor(cur ? 0x99FFFFFF : CLR_SUB);
            tmv.setTypeface(Typeface.MONOSPACE);
            col.addView(n); col.addView(tmv);
            rr.addView(col);
            // On the current session the action only reads 当前, and the click does nothing; other
            // rows switch through the host and redraw so the highlight moves.
            rr.addView(action(cur ? "当前" : "切换", cur ? 0x99FFFFFF : CLR_PRIMARY, v -> {
                if (!cur) { host.switchSession(s[0]); rebuild(); }
            }));
            content.addView(rr);
        }
    }

    /**
     * Uses integer division in each band. For example, d = 5,400,000 ms (90 minutes) yields 1 小时前.
     * From 30 days on, it prints the absolute date in the default locale.
     */
    private String fmtRelTime(long t) {
        if (t <= 0) return "";
        long d = System.currentTimeMillis() - t;
        if (d < 60000) return "刚刚";
        if (d < 3600000) return (d / 60000) + " 分钟前";
        if (d < 86400000) return (d / 3600000) + " 小时前";
        if (d < 86400000L * 30) return (d / 86400000) + " 天前";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(t));
    }

    /**
     * Entries without an id are dropped, a blank title becomes (空会话), and a missing updatedAt is
     * stored as "0".
     */
    private List<String[]> loadSessionList() {
        List<String[]> out = new ArrayList<>();
        try {
            JSONArray list = SessionFiles.readIndex(ctx());
            for (int i = 0; i < list.length(); i++) {
                JSONObject o = list.optJSONObject(i); if (o == null) continue;
                String id = o.optString("id"); if (id.length() == 0) continue;
                String title = o.optString("title"); if (title.length() == 0) title = "(空会话)";
                out.add(new String[]{id, title, String.valueOf(o.optLong("updatedAt", 0))});
            }
        } catch (Throwable e) { /* 索引读不到就返回已收集的部分 */ }
        // Sorts by updatedAt descending; a field that fails to parse counts as 0 and sorts last.
        // Collections.sort is stable, so ties keep index order.
        Collections.sort(out, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                long ta = 0, tb = 0;
                try { ta = Long.parseLong(a[2]); } catch (Throwable e) {}
                try { tb = Long.parseLong(b[2]); } catch (Throwable e) {}
                return Long.compare(tb, ta);
            }
        });
        return out;
    }

    // ------------- 更多（跳设置 page）-------------

    private void tabMore() {
        // Each row is {label, subtitle, settings page}. The first three pass an empty page string
        // to openSettings.
        String[][] quick = {
            {"外观界面", "主题 / 缩放 / 气泡", ""},
            {"深度思考", "思考模式", ""},
            {"显示与行为", "压缩 / 自动重试", ""},
            {"MCP 服务器", "增删改", "MCP 服务器"},
            {"对话记录", "导入 / 导出", "对话记录"},
            {"宿主工具清单", "内置宿主工具", "宿主工具清单"},
            {"交付文件", "导出结果", "交付文件"},
        };
        for (String[] q : quick) {
            LinearLayout r = rowCard();
            TextView n = new TextView(ctx()); n.setText(q[0]); n.setTextSize(12); n.setTextColor(CLR_TEXT);
            n.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            r.addView(n);
            TextView v = new TextView(ctx()); v.setText(q[1]); v.setTextSize(10); v.setTextColor(CLR_SUB);
            r.addView(v);
            // q is the loop variable of an enhanced for, so each listener captures its own row's
            // page.
            r.setOnClickListener(view -> host.openSettings(q[2]));
            content.addView(r);
        }
    }

    /** Host —— 承载面板的一方实现，给面板回调用。 */
    public interface Host { String sessionId(); void switchSession(String id); void openTerminal(); void openSettings(String page); }
}
