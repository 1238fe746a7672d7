/*
 * Builds the AI-related settings sub-pages (role cards, skills, memory, user profile, registered
 * projects and the session plan) by appending rows, switches and buttons into the host activity's
 * contentHost. Each sub-page method loads its data from a store into one local list or object. It
 * then builds views whose listeners close over that object and a row index. Every change saves the
 * whole object back through the same store and then calls activity.render() to redraw the page.
 * Dialog helpers edit one entry in place and follow the same save-then-render order, and the
 * project rule dialogs also dismiss and reopen themselves so their numbering stays current. Store
 * exceptions are swallowed throughout, so a failed load shows an empty page and a failed save goes
 * unreported.
 */
package net.ai.mt.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.ai.mt.agent.inject.text.ProjectBlock;
import net.ai.mt.agent.terminal.RootfsInstaller;
import net.ai.mt.chat.engine.ChatCore;
import net.ai.mt.core.util.ColorUtil;
import net.ai.mt.store.MemoryStore;
import net.ai.mt.store.MemoryStore.Memory;
import net.ai.mt.store.PlanStore;
import net.ai.mt.store.PlanStore.Plan;
import net.ai.mt.store.ProfileStore;
import net.ai.mt.store.ProjectStore;
import net.ai.mt.store.RoleCardStore;
import net.ai.mt.store.RoleCardStore.RoleCard;
import net.ai.mt.store.SkillStore;
import net.ai.mt.store.SkillStore.Skill;

/** 设置页中 AI 相关的子页，构造注入持有宿主 SettingsActivity。 */
public class SettingsPageAi {

    /**
     * Host activity that every page method draws through: contentHost receives the views,
     * para/divider/switchRow/smallAction/field build them, td supplies theme colors, cfg holds
     * config flags, and save/render persist and redraw.
     */
    private final SettingsActivity activity;

    /**
     * Only stores the host; no views are built until one of the sub-page methods is called.
     */
    public SettingsPageAi(SettingsActivity activity) { this.activity = activity; }

    // ---- 角色卡 ----
    void subRoleCards() {
        // One mutable list shared by every switch, edit and delete listener below, so whichever
        // listener fires mutates and saves the same instance.
        final List<RoleCard> cards = new ArrayList<RoleCard>();
        // If loading throws, the exception is discarded before addAll runs, leaving the list empty
        // and the page showing only the intro text and the add/import buttons.
        try { cards.addAll(RoleCardStore.loadCards(activity)); } catch (Throwable e) {}
        activity.contentHost.addView(activity.para("角色卡互斥：任意时刻最多启用一张，开启一张会自动关闭其余。"));
        activity.contentHost.addView(activity.divider());
        // Per card the page adds a switch row, edit/delete actions for non-builtin cards, the
        // prompt text, and a divider.
        for (int i = 0; i < cards.size(); i++) {
            // Final copies of the index and card let the anonymous listeners capture the values
            // for this iteration.
            final int idx = i; final RoleCard c = cards.get(i);
            // Turning a card on clears every other card's flag before saving. Example: with A on
            // among A, B and C, enabling C leaves only C on, and all three are written back in one
            // save.
            activity.contentHost.addView(activity.switchRow(c.name, c.enabled, new SettingsActivity.BoolPick(){public void pick(boolean v){
                if (v) { // 互斥：开启一张，关闭其余
                    for (int j = 0; j < cards.size(); j++) if (j != idx) cards.get(j).enabled = false;
                    c.enabled = true;
                    Toast.makeText(activity, "已开启「" + c.name + "」（其余角色卡自动关闭）", Toast.LENGTH_SHORT).show();
                } else c.enabled = false;
                // The whole list is saved after either branch, and render() redraws so the
                // switches of cards that were turned off here show their new state.
                try { RoleCardStore.saveCards(activity, cards); } catch (Throwable e) {}
                activity.render();
            }}));
            // Builtin cards get no edit or delete actions, so on this page they can only be
            // switched on or off.
            if (!c.builtin) {
                LinearLayout ops = new LinearLayout(activity); ops.setOrientation(LinearLayout.HORIZONTAL);
                ops.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(8));
                TextView ed = activity.smallAction("编辑人设", activity.td.primary);
                // Opens the prompt editor on the same shared list and the index captured for this
                // row.
                ed.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editCardPrompt(cards, idx); }});
                ops.addView(ed);
                TextView del = activity.smallAction("删除", activity.td.error);
                del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                    // Removes by the index captured when the row was built; saving and redrawing
                    // rebuilds the rows so the remaining cards get fresh indices.
                    cards.remove(idx);
                    try { RoleCardStore.saveCards(activity, cards); } catch (Throwable e) {}
                    activity.render(); }});
                ops.addView(del);
                activity.contentHost.addView(ops);
            }
            // A null prompt is shown as an empty paragraph rather than the text "null".
            activity.contentHost.addView(activity.para(c.prompt == null ? "" : c.prompt));
            activity.contentHost.addView(activity.divider());
        }
        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        Button add = new Button(activity); add.setText("新增角色卡"); add.setAllCaps(false);
        // The add dialog appends to the same list that the rows were built from.
        add.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ addCardDialog(cards); }});
        btns.addView(add);
        Button imp = new Button(activity); imp.setText("导入(JSON/MD)"); imp.setAllCaps(false);
        imp.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("*/*"); it.addCategory(Intent.CATEGORY_OPENABLE);
            // The chosen file is delivered to the host activity's onActivityResult.
            try { activity.startActivityForResult(it, SettingsActivity.REQ_IMPORT_CARDS); } catch (Throwable e) { Toast.makeText(activity, "无法打开文件选择", Toast.LENGTH_SHORT).show(); }
        }});
        btns.addView(imp);
        activity.contentHost.addView(btns);
    }

    // ---- 技能 Tab ----
    void subSkills() {
        // Local copy of the stored skills that every listener in this page mutates and saves.
        final List<Skill> sk = new ArrayList<Skill>();
        try { sk.addAll(SkillStore.loadSkills(activity)); } catch (Throwable e) {}
        // Built-in catalogue used twice: for the per-row "+" buttons and for the bulk "add
        // built-in skills" button.
        final List<SkillStore.BuiltinSkill> builtins = SkillStore.builtinSkills(activity);
        activity.contentHost.addView(activity.para("技能＝某类任务的流程/规范文档。开启后仅注入名称+描述，AI 需要时用 get_skill 读全文。"));
        activity.contentHost.addView(activity.divider());
        // Counts enabled skills for the summary line; with 5 stored and 3 enabled the text reads
        // "已开启 3 / 5 个".
        int on = 0; for (Skill s : sk) if (s.enabled) on++;
        activity.contentHost.addView(activity.para("已开启 " + on + " / " + sk.size() + " 个"));

        // 内置技能库（点「+」单独添加）
        activity.contentHost.addView(activity.subH("内置技能库（" + builtins.size() + " 个，点「+」单独添加）"));
        // Each built-in entry gets a row showing its title and description, plus either an
        // "already added" marker or a "+" action.
        for (final SkillStore.BuiltinSkill b : builtins) {
            boolean exists = false;
            // A built-in counts as present when any stored skill has the same name ignoring case,
            // so a stored "Code_Review" hides the "+" for a built-in "code_review"; skills with a
            // null name are skipped.
            for (Skill s : sk) if (s.name != null && s.name.equalsIgnoreCase(b.name)) { exists = true; break; }
            LinearLayout rowB = new LinearLayout(activity); rowB.setOrientation(LinearLayout.HORIZONTAL);
            rowB.setGravity(android.view.Gravity.CENTER_VERTICAL);
            rowB.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
            LinearLayout colB = new LinearLayout(activity); colB.setOrientation(LinearLayout.VERTICAL);
            // Zero width with weight 1 lets the text column take all remaining width, pushing the
            // marker or "+" action to the right edge.
            colB.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView t1 = new TextView(activity); t1.setText(b.title); t1.setTextSize(12); t1.setTextColor(activity.td.onSurface);
            TextView t2 = new TextView(activity); t2.setText(b.desc); t2.setTextSize(10); t2.setTextColor(activity.td.onSurfaceVariant);
            colB.addView(t1); colB.addView(t2);
            rowB.addView(colB);
            if (exists) {
                TextView ex = new TextView(activity); ex.setText("已添加");
                ex.setTextSize(10); ex.setTextColor(activity.td.primary);
                rowB.addView(ex);
            } else {
                TextView addB = activity.smallAction("+ 添加", activity.td.primary);
                addB.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                    // Copies the built-in's name, title, description and content into a new
                    // enabled Skill at the end of the list, then saves and redraws so this row
                    // switches to the "already added" marker.
                    sk.add(new Skill(b.name, b.title, b.desc, b.content, true));
                    try { SkillStore.saveSkills(activity, sk); } catch (Throwable e) {}
                    activity.render(); }});
                rowB.addView(addB);
            }
            activity.contentHost.addView(rowB);
        }
        activity.contentHost.addView(activity.divider());

        // Rows for the stored skills follow, each with a switch and edit/delete actions.
        for (int i = 0; i < sk.size(); i++) {
            final int idx = i; final Skill s = sk.get(i);
            // The switch label falls back to the skill name when the title is null or empty.
            activity.contentHost.addView(activity.switchRow(s.title != null && s.title.length() > 0 ? s.title : s.name, s.enabled, new SettingsActivity.BoolPick(){public void pick(boolean v){
                // Only this skill's flag changes; unlike role cards, any number of skills can be
                // enabled at once.
                s.enabled = v;
                try { SkillStore.saveSkills(activity, sk); } catch (Throwable e) {}
                activity.render(); }}));
            LinearLayout ops = new LinearLayout(activity); ops.setOrientation(LinearLayout.HORIZONTAL);
            ops.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(8));
            TextView ed = activity.smallAction("编辑", activity.td.primary);
            // Edits the skill at the index captured for this row, inside the same shared list.
            ed.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editSkillDialog(sk, idx); }});
            ops.addView(ed);
            TextView del = activity.smallAction("删除", activity.td.error);
            del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
                // Removes by the captured index; the save-and-redraw rebuilds every row so later
                // indices are renumbered.
                sk.remove(idx);
                try { SkillStore.saveSkills(activity, sk); } catch (Throwable e) {}
                activity.render(); }});
            ops.addView(del);
            activity.contentHost.addView(ops);
            activity.contentHost.addView(activity.divider());
        }
        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        Button up = new Button(activity); up.setText("上传 .md"); up.setAllCaps(false);
        up.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The chosen file is returned to the host under REQ_UPLOAD_SKILL. If the picker cannot
            // start, the exception is dropped without the toast that the card import shows.
            Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("*/*");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            try { activity.startActivityForResult(it, SettingsActivity.REQ_UPLOAD_SKILL); } catch (Throwable e) {}
        }});
        btns.addView(up);
        Button bi = new Button(activity); bi.setText("添加内置技能"); bi.setAllCaps(false);
        bi.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Bulk add appends only built-ins whose name is not already stored (ignoring case) and
            // counts them for the toast.
            int added = 0;
            for (SkillStore.BuiltinSkill b : builtins) {
                boolean has = false;
                for (Skill s : sk) if (s.name.equalsIgnoreCase(b.name)) { has = true; break; }
                if (!has) { sk.add(new Skill(b.name, b.title, b.desc, b.content, true)); added++; }
            }
            // The list is saved even when nothing was added, which just rewrites the existing
            // skills.
            try { SkillStore.saveSkills(activity, sk); } catch (Throwable e) {}
            // With 2 of 5 built-ins missing the toast reports 2 added; with none missing it says
            // all built-ins already exist.
            Toast.makeText(activity, added > 0 ? "已添加 " + added + " 个内置技能" : "内置技能均已存在", Toast.LENGTH_SHORT).show();
            activity.render();
        }});
        btns.addView(bi);
        activity.contentHost.addView(btns);

        // 手动新建技能
        activity.contentHost.addView(activity.subH("新建技能"));
        // Form for a hand-written skill: ID, title and description are single-line fields, and
        // only the content field is multi-line.
        final EditText nName = activity.field(false); nName.setHint("技能 ID（英文唯一），如 code_review"); nName.setTextSize(13); nName.setTextColor(activity.td.onSurface); nName.setHintTextColor(activity.td.onSurfaceVariant);
        final EditText nTitle = activity.field(false); nTitle.setHint("标题（显示名）"); nTitle.setTextSize(13); nTitle.setTextColor(activity.td.onSurface); nTitle.setHintTextColor(activity.td.onSurfaceVariant);
        final EditText nDesc = activity.field(false); nDesc.setHint("描述（一句话，注入用）"); nDesc.setTextSize(13); nDesc.setTextColor(activity.td.onSurface); nDesc.setHintTextColor(activity.td.onSurfaceVariant);
        final EditText nContent = activity.field(true); nContent.setHint("技能全文（流程/规范/示例）…"); nContent.setTextSize(13); nContent.setTextColor(activity.td.onSurface); nContent.setHintTextColor(activity.td.onSurfaceVariant);
        nContent.setMinLines(4); nContent.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        LinearLayout nbox = new LinearLayout(activity); nbox.setOrientation(LinearLayout.VERTICAL);
        nbox.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(4));
        nbox.addView(nName); nbox.addView(nTitle); nbox.addView(nDesc); nbox.addView(nContent);
        activity.contentHost.addView(nbox);
        Button addBtn = new Button(activity); addBtn.setText("添加技能"); addBtn.setAllCaps(false);
        LinearLayout addWrap = new LinearLayout(activity);
        addWrap.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(12));
        addWrap.addView(addBtn);
        activity.contentHost.addView(addWrap);
        addBtn.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // The ID and the content are trimmed and both are required; an empty one shows a toast
            // and aborts without touching the list.
            String nm = nName.getText().toString().trim();
            String ct = nContent.getText().toString().trim();
            if (nm.length() == 0 || ct.length() == 0) { Toast.makeText(activity, "技能 ID 和全文不能为空", Toast.LENGTH_SHORT).show(); return; }
            String tt = nTitle.getText().toString().trim();
            // A blank title falls back to the ID so the switch row always has a label.
            if (tt.length() == 0) tt = nm;
            // ID 冲突：替换旧同名
            for (int k = sk.size()-1; k >= 0; k--) if (sk.get(k).name != null && sk.get(k).name.equalsIgnoreCase(nm)) sk.remove(k);
            // The new skill is enabled and appended at the end, so a replaced skill moves from its
            // old position to the bottom of the list.
            sk.add(new Skill(nm, tt, nDesc.getText().toString().trim(), ct, true));
            try { SkillStore.saveSkills(activity, sk); } catch (Throwable e) {}
            activity.render();
        }});
    }

    /**
     * Edits the skill at idx in place, pre-filling each field from its current value, with null
     * shown as empty.
     */
    void editSkillDialog(final List<Skill> sk, final int idx) {
        final Skill s = sk.get(idx);
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        final EditText eName = activity.field(false); eName.setHint("技能 ID"); eName.setText(s.name == null ? "" : s.name); eName.setTextSize(13); eName.setTextColor(activity.td.onSurface); eName.setHintTextColor(activity.td.onSurfaceVariant);
        final EditText eTitle = activity.field(false); eTitle.setHint("标题"); eTitle.setText(s.title == null ? "" : s.title); eTitle.setTextSize(13); eTitle.setTextColor(activity.td.onSurface); eTitle.setHintTextColor(activity.td.onSurfaceVariant);
        final EditText eDesc = activity.field(false); eDesc.setHint("描述（注入用）"); eDesc.setText(s.desc == null ? "" : s.desc); eDesc.setTextSize(13); eDesc.setTextColor(activity.td.onSurface); eDesc.setHintTextColor(activity.td.onSurfaceVariant);
        final EditText eContent = activity.field(true); eContent.setHint("技能全文（Markdown）"); eContent.setText(s.content == null ? "" : s.content); eContent.setTextSize(13); eContent.setTextColor(activity.td.onSurface); eContent.setHintTextColor(activity.td.onSurfaceVariant);
        eContent.setMinLines(5); eContent.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        box.addView(eName); box.addView(eTitle); box.addView(eDesc); box.addView(eContent);
        // The ScrollView wrapper keeps the save and cancel buttons reachable when the content
        // field grows long.
        android.widget.ScrollView sv = new android.widget.ScrollView(activity); sv.addView(box);
        new android.app.AlertDialog.Builder(activity).setTitle("编辑技能").setView(sv)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                String nm = eName.getText().toString().trim();
                // A blank ID keeps the previous name, so a skill's name cannot be cleared from
                // this dialog.
                if (nm.length() == 0) nm = s.name;
                s.name = nm; String tt = eTitle.getText().toString().trim();
                // A blank title falls back to the ID, matching the rule used when creating a
                // skill.
                s.title = tt.length() == 0 ? nm : tt; s.desc = eDesc.getText().toString().trim();
                // Content is stored without trimming, unlike the other fields, so leading and
                // trailing whitespace in the Markdown survives.
                s.content = eContent.getText().toString();
                // Saves the whole list containing the edited object, then redraws so the switch
                // row shows the new title.
                try { SkillStore.saveSkills(activity, sk); } catch (Throwable e) {}
                activity.render();
            }})
            .setNegativeButton("取消", null).show();
    }

    // ---- 记忆 Tab ----
    void subMemory() {
        // One Memory object that the master switch, the row deletes, clear, add and export all act
        // on.
        final Memory mem = MemoryStore.loadMemory(activity);
        // The master switch only flips mem.on and saves; the stored items stay as they are.
        activity.contentHost.addView(activity.switchRow("自动记忆总开关", mem.on, new SettingsActivity.BoolPick(){public void pick(boolean v){ mem.on = v;
            try { MemoryStore.saveMemory(activity, mem); } catch (Throwable e) {} activity.render(); }}));
        activity.contentHost.addView(activity.divider());
        // The cap of 20 shown here is enforced when an entry is added by hand in addMemoryDialog.
        activity.contentHost.addView(activity.para("已记忆 " + mem.items.size() + " 条（上限 20）。"));
        for (int i = 0; i < mem.items.size(); i++) {
            final int idx = i;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
            row.setBackgroundColor(activity.td.surface);
            // Entries are numbered from 1 in list order.
            TextView t = new TextView(activity); t.setText((i + 1) + ". " + mem.items.get(i)); t.setTextSize(13); t.setTextColor(activity.td.onSurface);
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(t);
            TextView del = activity.smallAction("删除", activity.td.error);
            // Deletes by the index captured at build time, then saves and redraws so the numbering
            // is rebuilt.
            del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ mem.items.remove(idx);
                try { MemoryStore.saveMemory(activity, mem); } catch (Throwable e) {} activity.render(); }});
            row.addView(del);
            activity.contentHost.addView(row);
            activity.contentHost.addView(activity.divider());
        }
        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        Button add = new Button(activity); add.setText("手动添加"); add.setAllCaps(false);
        add.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ addMemoryDialog(mem); }});
        btns.addView(add);
        Button clr = new Button(activity); clr.setText("清空记忆"); clr.setAllCaps(false);
        // Clearing empties the items but leaves the on/off flag unchanged.
        clr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ mem.items.clear();
            try { MemoryStore.saveMemory(activity, mem); } catch (Throwable e) {} activity.render(); }});
        btns.addView(clr);
        Button exp = new Button(activity); exp.setText("导出"); exp.setAllCaps(false);
        exp.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ exportMemory(mem); }});
        btns.addView(exp);
        activity.contentHost.addView(btns);
    }

    /**
     * Replaces only the prompt text of the card at idx; the card's name and enabled state stay as
     * they are.
     */
    void editCardPrompt(final List<RoleCard> cards, final int idx) {
        final RoleCard c = cards.get(idx);
        final EditText et = activity.field(true); et.setText(c.prompt == null ? "" : c.prompt); et.setMinLines(4);
        new AlertDialog.Builder(activity).setTitle("编辑人设：" + c.name).setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                // The prompt is stored untrimmed, exactly as typed.
                c.prompt = et.getText().toString();
                try { RoleCardStore.saveCards(activity, cards); } catch (Throwable e) {}
                activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    /**
     * Two-field dialog that appends a new card to the shared list, with a random UUID string as
     * its id.
     */
    void addCardDialog(final List<RoleCard> cards) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        final EditText name = activity.field(false); name.setHint("卡名，如：产品经理");
        final EditText prompt = activity.field(true); prompt.setHint("人设 Prompt…"); prompt.setMinLines(4);
        box.addView(name); box.addView(prompt);
        new AlertDialog.Builder(activity).setTitle("新增角色卡").setView(box)
            .setPositiveButton("添加", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                String n = name.getText().toString().trim();
                // An empty name shows a toast and returns. Builder buttons dismiss the dialog
                // after their listener runs, so the typed prompt is discarded and nothing is
                // added.
                if (n.isEmpty()) { Toast.makeText(activity, "请填写卡名", Toast.LENGTH_SHORT).show(); return; }
                cards.add(new RoleCard(UUID.randomUUID().toString(), n, prompt.getText().toString(), false));
                try { RoleCardStore.saveCards(activity, cards); } catch (Throwable e) {}
                activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    /** 记忆导出：将自动记忆条目按行写为 .txt 到 /sdcard/记忆导出_yyyyMMdd_HHmmss.txt。 */
    private void exportMemory(final Memory mem) {
        // A null or empty list only shows a toast; no file is created.
        if (mem.items == null || mem.items.isEmpty()) { Toast.makeText(activity, "暂无记忆可导出", Toast.LENGTH_SHORT).show(); return; }
        try {
            // df formats the readable time in the header line and fs the compact stamp in the file
            // name; each formats its own new Date().
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            SimpleDateFormat fs = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            StringBuilder sb = new StringBuilder();
            sb.append("# 自动记忆导出 ").append(df.format(new Date())).append("\n\n");
            // Each entry becomes a line "n. text", numbered from 1 like the on-screen rows.
            for (int i = 0; i < mem.items.size(); i++) sb.append(i + 1).append(". ").append(mem.items.get(i)).append("\n");
            File f = new File("/sdcard/记忆导出_" + fs.format(new Date()) + ".txt");
            // The false argument overwrites any existing file of that name, and the finally block
            // closes the stream even if write throws.
            FileOutputStream fos = new FileOutputStream(f, false);
            // Encoding as UTF-8 keeps the Chinese header and entries intact in the file.
            try { fos.write(sb.toString().getBytes(StandardCharsets.UTF_8)); } finally { fos.close(); }
            Toast.makeText(activity, "已导出到 " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Throwable e) { Toast.makeText(activity, "导出失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    void addMemoryDialog(final Memory mem) {
        // The hint states the 200-character limit that the save handler enforces by truncation.
        final EditText et = activity.field(true); et.setHint("要记住的内容（≤200字）"); et.setMinLines(2);
        new AlertDialog.Builder(activity).setTitle("添加记忆").setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                // Blank input returns without saving, and the dialog closes anyway.
                String t = et.getText().toString().trim(); if (t.isEmpty()) return;
                // New entries go to the front and are cut to their first 200 chars. The loop below
                // then drops entries from the end, so with 20 stored the oldest-positioned last
                // item falls off when a 21st is added.
                mem.items.add(0, t.length() > 200 ? t.substring(0, 200) : t);
                while (mem.items.size() > 20) mem.items.remove(mem.items.size() - 1);
                try { MemoryStore.saveMemory(activity, mem); } catch (Throwable e) {}
                activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    // ============================================================
    // 用户画像 Profile（跨会话：AI 回复的 [PROFILE]…[/PROFILE] → ProfileStore）
    // 设置页可看 / 增删改；总开关 cfg.evolve。
    // ============================================================

    void subProfile() {
        // Local list of profile entries shared by the edit, delete, clear, add and export
        // listeners.
        final List<String> items = new ArrayList<String>();
        try { items.addAll(ProfileStore.loadProfile(activity)); } catch (Throwable e) {}
        // The profile master switch is stored in cfg.evolve and persisted through activity.save(),
        // not through ProfileStore.
        activity.contentHost.addView(activity.switchRow("用户画像总开关", activity.cfg.evolve, new SettingsActivity.BoolPick(){public void pick(boolean v){
            activity.cfg.evolve = v; activity.save();
            Toast.makeText(activity, v ? "已开启：AI 会跨会话积累对你的了解" : "已关闭：不再采集画像", Toast.LENGTH_SHORT).show();
            activity.render(); }}));
        activity.contentHost.addView(activity.divider());
        // The cap of 50 mentioned here is enforced in addProfileDialog.
        activity.contentHost.addView(activity.para("已积累 " + items.size() + " 条（上限 50）。AI 回复带 [PROFILE]…[/PROFILE] 时自动入库；也可在此手动增删改。"));
        if (items.isEmpty()) activity.contentHost.addView(activity.para("（暂无画像。开启总开关后，多聊几轮 AI 会自动了解你。）"));
        for (int i = 0; i < items.size(); i++) {
            final int idx = i;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
            row.setBackgroundColor(activity.td.surface);
            TextView t = new TextView(activity); t.setText((i + 1) + ". " + items.get(i)); t.setTextSize(13); t.setTextColor(activity.td.onSurface);
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(t);
            TextView ed = activity.smallAction("编辑", activity.td.primary);
            // Edits the entry at the index captured for this row.
            ed.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editProfileDialog(items, idx); }});
            row.addView(ed);
            TextView del = activity.smallAction("删除", activity.td.error);
            // Removes by captured index, saves the whole list and redraws so the rows are
            // renumbered.
            del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ items.remove(idx);
                try { ProfileStore.saveProfile(activity, items); } catch (Throwable e) {} activity.render(); }});
            row.addView(del);
            activity.contentHost.addView(row);
            activity.contentHost.addView(activity.divider());
        }
        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        Button add = new Button(activity); add.setText("手动添加"); add.setAllCaps(false);
        add.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ addProfileDialog(items); }});
        btns.addView(add);
        Button clr = new Button(activity); clr.setText("清空画像"); clr.setAllCaps(false);
        // Clears every entry; the evolve switch is left as it is.
        clr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ items.clear();
            try { ProfileStore.saveProfile(activity, items); } catch (Throwable e) {} activity.render(); }});
        btns.addView(clr);
        Button exp = new Button(activity); exp.setText("导出"); exp.setAllCaps(false);
        exp.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ exportProfile(items); }});
        btns.addView(exp);
        activity.contentHost.addView(btns);
    }

    /**
     * Appends a hand-written profile entry; the hint states the 300-character limit enforced
     * below.
     */
    void addProfileDialog(final List<String> items) {
        final EditText et = activity.field(true); et.setHint("关于你的信息（≤300字）"); et.setMinLines(2);
        new AlertDialog.Builder(activity).setTitle("添加画像").setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                String t = et.getText().toString().trim(); if (t.isEmpty()) return;
                // Unlike memory, new profile entries are appended and the loop below drops entries
                // from the front. With 50 stored, adding one removes the first item, and text over
                // 300 chars is cut to its first 300.
                items.add(t.length() > 300 ? t.substring(0, 300) : t);
                while (items.size() > 50) items.remove(0);
                try { ProfileStore.saveProfile(activity, items); } catch (Throwable e) {} activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    /**
     * Replaces one entry in place; the count cannot change, so no cap check is needed.
     */
    void editProfileDialog(final List<String> items, final int idx) {
        final EditText et = activity.field(true); et.setText(items.get(idx)); et.setMinLines(2);
        new AlertDialog.Builder(activity).setTitle("编辑画像 #" + (idx + 1)).setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                // Blank input returns and the dialog closes, so the entry keeps its old text
                // instead of being cleared.
                String t = et.getText().toString().trim(); if (t.isEmpty()) return;
                items.set(idx, t.length() > 300 ? t.substring(0, 300) : t);
                try { ProfileStore.saveProfile(activity, items); } catch (Throwable e) {} activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    /** 画像导出：条目写为 .txt 到 /sdcard/画像导出_yyyyMMdd_HHmmss.txt。 */
    private void exportProfile(final List<String> items) {
        // Same flow as the memory export: a toast and no file when the list is null or empty,
        // otherwise one "n. text" line per entry under a timestamped header.
        if (items == null || items.isEmpty()) { Toast.makeText(activity, "暂无画像可导出", Toast.LENGTH_SHORT).show(); return; }
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            SimpleDateFormat fs = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            StringBuilder sb = new StringBuilder();
            sb.append("# 用户画像导出 ").append(df.format(new Date())).append("\n\n");
            for (int i = 0; i < items.size(); i++) sb.append(i + 1).append(". ").append(items.get(i)).append("\n");
            File f = new File("/sdcard/画像导出_" + fs.format(new Date()) + ".txt");
            FileOutputStream fos = new FileOutputStream(f, false);
            // Overwrites any file of the same name, written as UTF-8 bytes and closed in finally.
            try { fos.write(sb.toString().getBytes(StandardCharsets.UTF_8)); } finally { fos.close(); }
            Toast.makeText(activity, "已导出到 " + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Throwable e) { Toast.makeText(activity, "导出失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    // ============================================================
    // 项目模式：目录清单（ProjectStore）+ 用户选定（ProjectBlock）+ 开关
    // ============================================================

    void subProject() {
        // 1) 项目模式开关
        activity.contentHost.addView(activity.switchRow("项目模式", activity.cfg.projectMode, new SettingsActivity.BoolPick(){public void pick(boolean v){
            // The flag is stored in cfg.projectMode and persisted through activity.save(); the
            // project list itself is not touched.
            activity.cfg.projectMode = v; activity.save();
            Toast.makeText(activity, v ? "已开启：新会话首条消息会先列出项目清单" : "已关闭", Toast.LENGTH_SHORT).show();
            activity.render(); }}));
        activity.contentHost.addView(activity.para("开启后，新会话的首条消息会先列出下面登记的项目清单，你回复纯序号即选定，选定数据会记录到本地，永久有效，选定后本会话内 AI 直接在该文件夹内工作。项目 = 你手动挑选的文件夹（不递归其子文件夹，AI 只能看到该文件夹这一层路径，子目录需你另行指定）。"));
        activity.contentHost.addView(activity.divider());

        // 2) 已登记项目列表
        final List<ProjectStore.ProjectItem> items = new ArrayList<ProjectStore.ProjectItem>();
        // A load failure leaves the list empty, so the page shows the "none yet" hint.
        try { items.addAll(ProjectStore.loadProjects(activity)); } catch (Throwable e) {}
        activity.contentHost.addView(activity.subH("已登记 " + items.size() + " 个项目"));
        if (items.isEmpty()) activity.contentHost.addView(activity.para("（暂无。点下方「添加项目」选择文件夹）"));
        for (int i = 0; i < items.size(); i++) {
            // Final copies of the index and item let the row listeners act on this project.
            final int idx = i; final ProjectStore.ProjectItem it = items.get(i);
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(10));
            row.setBackgroundColor(activity.td.surface);
            // A null or empty name is shown as the "(未命名)" placeholder; the stored name stays as
            // it is.
            TextView t = new TextView(activity); t.setText((i + 1) + ". " + (it.name == null || it.name.isEmpty() ? "(未命名)" : it.name)); t.setTextSize(14); t.setTextColor(activity.td.onSurface); t.setTypeface(null, android.graphics.Typeface.BOLD);
            row.addView(t);
            TextView pv = new TextView(activity); pv.setText(it.path); pv.setTextSize(11); pv.setTextColor(activity.td.onSurfaceVariant);
            row.addView(pv);
            LinearLayout ops = new LinearLayout(activity); ops.setOrientation(LinearLayout.HORIZONTAL);
            ops.setPadding(0, activity.dp(6), 0, 0);
            TextView ed = activity.smallAction("改名", activity.td.primary);
            ed.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editProjectName(items, idx); }});
            ops.addView(ed);
            // The rules action shows the current rule count, treating a null rules list as 0.
            TextView ru = activity.smallAction("铁律(" + (it.rules == null ? 0 : it.rules.size()) + ")", activity.td.ext.success);
            // Opens the rules dialog for this project; that dialog saves the whole project list,
            // not just this item.
            ru.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ manageRulesDialog(items, idx); }});
            ops.addView(ru);
            TextView del = activity.smallAction("移除", activity.td.error);
            // Removes the project by captured index from the registry list and saves; the page is
            // then redrawn.
            del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ items.remove(idx);
                try { ProjectStore.saveProjects(activity, items); } catch (Throwable e) {} activity.render(); }});
            ops.addView(del);
            row.addView(ops);
            activity.contentHost.addView(row);
            activity.contentHost.addView(activity.divider());
        }
        // 3) 添加 / 从工作区选 / 导出 / 导入 / 清除
        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        Button add = new Button(activity); add.setText("添加项目"); add.setAllCaps(false);
        // The folder browser starts at /sdcard and can navigate upward from there.
        add.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ pickFolderDialog("/sdcard", items); }});
        btns.addView(add);
        Button ws = new Button(activity); ws.setText("从工作区选"); ws.setAllCaps(false);
        ws.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Starts from the workspace directory reported by RootfsInstaller; if that call
            // throws, the literal "/workspace" is used instead.
            String wsd = "/workspace"; try { wsd = RootfsInstaller.workspaceDir(activity).getAbsolutePath(); } catch (Throwable e) {}
            pickFolderDialog(wsd, items); }});
        btns.addView(ws);
        Button exp = new Button(activity); exp.setText("导出"); exp.setAllCaps(false);
        exp.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ exportProjects(items); }});
        btns.addView(exp);
        Button imp = new Button(activity); imp.setText("导入"); imp.setAllCaps(false);
        imp.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            Intent it = new Intent(Intent.ACTION_GET_CONTENT); it.setType("*/*");
            it.addCategory(Intent.CATEGORY_OPENABLE);
            // Unlike the card import, the picker intent is wrapped in a titled chooser; the result
            // comes back to the host under REQ_IMPORT_PROJECTS.
            try { activity.startActivityForResult(Intent.createChooser(it, "选择项目清单 JSON"), SettingsActivity.REQ_IMPORT_PROJECTS); }
            catch (Throwable e) { Toast.makeText(activity, "无法打开文件选择", Toast.LENGTH_SHORT).show(); }
        }});
        btns.addView(imp);
        Button clr = new Button(activity); clr.setText("清除当前选择"); clr.setAllCaps(false);
        clr.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Clears the current selection through ProjectBlock; the registered project list is
            // not changed, and the toast appears even if clearAll threw.
            try { ProjectBlock.clearAll(activity); } catch (Throwable e) {}
            Toast.makeText(activity, "已清除当前项目选择", Toast.LENGTH_SHORT).show();
            activity.render(); }});
        btns.addView(clr);
        activity.contentHost.addView(btns);
    }

    /** 管理某项目的铁律守则：列出所有守则，可增/改/删，守则存于 ProjectItem.rules。 */
    void manageRulesDialog(final List<ProjectStore.ProjectItem> items, final int idx) {
        // The item is read once here; each change below saves the full list so the item's new
        // rules are persisted with it.
        final ProjectStore.ProjectItem it = items.get(idx);
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(8));
        TextView hint = new TextView(activity);
        hint.setText("该项目的铁律守则。可逐条登记，也可在项目文件夹内放一个 铁律守则.md 文件（注入时优先读取）。选定项目后，AI 的后续操作必须遵守这些守则；与你的临时指令冲突时，AI 会先提示冲突并请你确认。");
        hint.setTextSize(12); hint.setTextColor(activity.td.onSurfaceVariant); hint.setPadding(0, 0, 0, activity.dp(8));
        box.addView(hint);
        // A null rules list is replaced on the item so the code below can add, count and index it;
        // this is only persisted when a later change saves.
        if (it.rules == null) it.rules = new ArrayList<String>();
        if (it.rules.isEmpty()) { TextView empty = new TextView(activity); empty.setText("（暂无守则，点下方添加）"); empty.setTextSize(12); empty.setTextColor(activity.td.onSurfaceVariant); box.addView(empty); }
        // 守则列表：每条可编辑(改) / 删除
        final android.app.AlertDialog[] holder = new android.app.AlertDialog[1];
        for (int i = 0; i < it.rules.size(); i++) {
            // The rule index is captured per row for the edit and delete listeners.
            final int ri = i;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(0, activity.dp(6), 0, activity.dp(6));
            TextView t = new TextView(activity); t.setText((i + 1) + ". " + it.rules.get(i)); t.setTextSize(13); t.setTextColor(activity.td.onSurface);
            t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(t);
            TextView ed = activity.smallAction("改", activity.td.primary);
            // The listeners read holder[0] only when clicked, after show() below has stored the
            // dialog, so they can dismiss it. A single-element array is used because the dialog
            // does not exist yet while the rows are built.
            ed.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editRuleDialog(items, idx, ri, holder[0]); }});
            row.addView(ed);
            TextView del = activity.smallAction("删", activity.td.error);
            del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ it.rules.remove(ri);
                // A removal makes the rule indices baked into the rows stale. The dialog is
                // therefore closed and rebuilt from the updated list instead of being patched in
                // place. The page is redrawn too, so the project row's rule count follows.
                try { ProjectStore.saveProjects(activity, items); } catch (Throwable e) {} if (holder[0] != null) holder[0].dismiss(); activity.render(); manageRulesDialog(items, idx); }});
            row.addView(del);
            box.addView(row);
        }
        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(0, activity.dp(10), 0, 0);
        Button add = new Button(activity); add.setText("添加守则"); add.setAllCaps(false);
        // A rule index of -1 tells editRuleDialog to append a new rule instead of replacing one.
        add.setOnClickListener(new View.OnClickListener(){public void onClick(View v){ editRuleDialog(items, idx, -1, holder[0]); }});
        btns.addView(add);
        box.addView(btns);
        // Storing the shown dialog fills the holder that the row and add listeners read when
        // clicked.
        holder[0] = new android.app.AlertDialog.Builder(activity).setTitle("铁律守则：" + (it.name == null || it.name.isEmpty() ? "(未命名)" : it.name))
            .setView(box).setNegativeButton("关闭", null).show();
    }

    /** 编辑/新增单条守则（ri<0=新增）。保存后关闭父框 parent 并重新打开守则管理框。 */
    private void editRuleDialog(final List<ProjectStore.ProjectItem> items, final int idx, final int ri, final android.app.AlertDialog parent) {
        // ri of 0 or more edits that rule in place; a negative ri appends a new rule.
        final ProjectStore.ProjectItem it = items.get(idx);
        // The text field is pre-filled with the current rule when editing and left empty when
        // adding.
        final EditText et = activity.field(true); et.setText(ri >= 0 ? it.rules.get(ri) : ""); et.setHint("例如：改代码前先备份；只改 X 目录；不引入新依赖…"); et.setMinLines(2);
        new AlertDialog.Builder(activity).setTitle(ri >= 0 ? "编辑守则" : "添加守则").setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                // Blank input returns without saving; this dialog closes but the parent manage
                // dialog stays open unchanged.
                String t = et.getText().toString().trim(); if (t.isEmpty()) return;
                // set keeps the rule's position, so its number in the list stays the same, while
                // add places the new rule last.
                if (ri >= 0) it.rules.set(ri, t); else it.rules.add(t);
                try { ProjectStore.saveProjects(activity, items); } catch (Throwable e) {}
                // The parent is closed and a new manage dialog is built, so its numbering and rule
                // count reflect the change; the page is redrawn for the project row's rule count.
                if (parent != null) parent.dismiss();
                activity.render();
                manageRulesDialog(items, idx);
            }}).setNegativeButton("取消", null).show();
    }

    /** 改名。 */
    private void editProjectName(final List<ProjectStore.ProjectItem> items, final int idx) {
        // Pre-fills the current name; the saved name is trimmed, and an empty name is accepted and
        // later shown as the placeholder.
        final EditText et = activity.field(false); et.setText(items.get(idx).name); et.setHint("备注名");
        new AlertDialog.Builder(activity).setTitle("项目备注名").setView(et)
            .setPositiveButton("保存", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                items.get(idx).name = et.getText().toString().trim();
                // Saves the whole list so the renamed item is persisted with the others.
                try { ProjectStore.saveProjects(activity, items); } catch (Throwable e) {}
                activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    /** 逐级目录选择器：列出 cur 下的子目录，进入导航，"选择当前目录"完成挑选。 */
    private void pickFolderDialog(final String cur, final List<ProjectStore.ProjectItem> items) {
        // Every navigation step opens a fresh list dialog; a setItems dialog closes on selection,
        // so only one level is on screen at a time.
        File dir = new File(cur);
        // Only directories whose names do not start with a dot are listed; listFiles returns null
        // when cur is unreadable or not a directory, leaving just the two fixed entries.
        File[] subs = dir.listFiles(new FileFilter(){public boolean accept(File f){ return f.isDirectory() && !f.getName().startsWith("."); }});
        List<String> names = new ArrayList<String>();
        final List<String> paths = new ArrayList<String>();
        // names and paths are parallel lists, so the clicked position w indexes both. The two
        // fixed entries use marker strings that cannot equal an absolute path, since those begin
        // with "/".
        names.add("✓ 选择当前目录"); paths.add("__PICK__");
        names.add("⬆ 上级目录"); paths.add("__UP__");
        if (subs != null) {
            // Sorting on lowercased names gives a case-insensitive alphabetical order.
            Arrays.sort(subs, new Comparator<File>(){public int compare(File a, File b){ return a.getName().toLowerCase().compareTo(b.getName().toLowerCase()); }});
            for (File f : subs) { names.add("📁 " + f.getName()); paths.add(f.getAbsolutePath()); }
        }
        new AlertDialog.Builder(activity).setTitle(cur).setItems(names.toArray(new String[0]), new android.content.DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
            String sel = paths.get(w);
            // Picking confirms the current folder. Going up uses getParent(), which is null at
            // "/", so the same folder is reopened with a toast; any other entry opens that
            // subfolder.
            if ("__PICK__".equals(sel)) addProjectConfirm(cur, items);
            else if ("__UP__".equals(sel)) { String parent = new File(cur).getParent(); if (parent == null) { Toast.makeText(activity, "已到顶层", Toast.LENGTH_SHORT).show(); pickFolderDialog(cur, items); } else pickFolderDialog(parent, items); }
            else pickFolderDialog(sel, items);
        }}).setNegativeButton("取消", null).show();
    }

    /** 当前目录选定后，确认备注名并登记（去重）。 */
    private void addProjectConfirm(final String path, final List<ProjectStore.ProjectItem> items) {
        // Duplicate check is exact string equality on the path; a match shows a toast and stops
        // before any dialog opens.
        for (ProjectStore.ProjectItem it : items) if (path.equals(it.path)) { Toast.makeText(activity, "该项目已在列表中", Toast.LENGTH_SHORT).show(); return; }
        // The suggested name is the last path segment, for example "demo" for /sdcard/demo.
        final EditText et = activity.field(false); et.setText(new File(path).getName()); et.setHint("项目备注名");
        new AlertDialog.Builder(activity).setTitle("添加项目").setMessage(path).setView(et)
            .setPositiveButton("添加", new DialogInterface.OnClickListener(){public void onClick(DialogInterface d, int w){
                String nm = et.getText().toString().trim();
                // A name left blank falls back to the folder name, so a new project always has a
                // name.
                items.add(new ProjectStore.ProjectItem(nm.isEmpty() ? new File(path).getName() : nm, path));
                try { ProjectStore.saveProjects(activity, items); } catch (Throwable e) {}
                Toast.makeText(activity, "已添加：" + path, Toast.LENGTH_SHORT).show();
                activity.render();
            }}).setNegativeButton("取消", null).show();
    }

    /** 项目清单导出：items 序列化为 JSON 写 /sdcard（[{name,path,rules}...]）。 */
    private void exportProjects(final List<ProjectStore.ProjectItem> items) {
        // An empty list only shows a toast and writes no file.
        if (items.isEmpty()) { Toast.makeText(activity, "暂无项目可导出", Toast.LENGTH_SHORT).show(); return; }
        try {
            SimpleDateFormat fs = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
            String stamp = fs.format(new Date());
            org.json.JSONArray ja = new org.json.JSONArray();
            for (ProjectStore.ProjectItem it : items) {
                org.json.JSONArray ra = new org.json.JSONArray();
                // Null or blank rules are skipped, and a null rules list exports as an empty
                // array.
                if (it.rules != null) for (String r : it.rules) if (r != null && !r.trim().isEmpty()) ra.put(r);
                // Null name or path is written as an empty string so every object has all three
                // keys.
                ja.put(new org.json.JSONObject().put("name", it.name == null ? "" : it.name).put("path", it.path == null ? "" : it.path).put("rules", ra));
            }
            File jf = new File("/sdcard/项目清单_" + stamp + ".json");
            FileOutputStream jfos = new FileOutputStream(jf, false);
            // Overwrites any existing file of the same name, encoded as UTF-8 and closed in
            // finally.
            try { jfos.write(ja.toString().getBytes("UTF-8")); } finally { jfos.close(); }
            // The toast rebuilds the same path string from the stamp used for the file name.
            Toast.makeText(activity, "已导出：/sdcard/项目清单_" + stamp + ".json", Toast.LENGTH_LONG).show();
        } catch (Throwable e) { Toast.makeText(activity, "导出失败：" + e.getMessage(), Toast.LENGTH_SHORT).show(); }
    }
    // ---- 计划 Plan ----
    void subPlan() {
        // The plan is keyed by the current chat session id, or "" when no ChatCore instance
        // exists; each listener below looks the id up again at click time.
        final Plan plan = PlanStore.loadPlan(activity, ChatCore.get() != null ? ChatCore.get().getSessionId() : "");
        activity.contentHost.addView(activity.para("计划由你或 AI 提出；批准后 AI 才会执行修改类操作（终端、写文件等）。批准的计划会注入每轮对话。"));
        activity.contentHost.addView(activity.divider());
        // Maps the stored status to a label. Any status other than empty, approved or pending,
        // including null, is shown as a draft.
        String st;
        if ("empty".equals(plan.status)) st = "空";
        else if ("approved".equals(plan.status)) st = "已批准（注入中）";
        else if ("pending".equals(plan.status)) st = "待确认";
        else st = "草稿";
        activity.contentHost.addView(activity.item("状态", st, null));
        activity.contentHost.addView(activity.divider());

        // The editor is pre-filled with the stored draft, with null shown as empty.
        final EditText et = activity.field(true); et.setText(plan.draft == null ? "" : plan.draft);
        et.setHint("在此写计划，或让 AI 用 plan_mode 生成…");
        et.setTextSize(12); et.setMinLines(6);
        et.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
        et.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        et.setTextColor(activity.td.onSurface); et.setHintTextColor(activity.td.onSurfaceVariant);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.setMargins(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
        et.setLayoutParams(elp); activity.contentHost.addView(et);

        LinearLayout okRow = new LinearLayout(activity); okRow.setOrientation(LinearLayout.HORIZONTAL);
        okRow.setPadding(activity.dp(18), activity.dp(2), activity.dp(18), activity.dp(2));
        Button ok = new Button(activity); ok.setText("批准执行"); ok.setAllCaps(false);
        ok.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Approves whatever is in the editor right now, even unsaved text, and the toast
            // reports the approvedSeq of the Plan returned by the store.
            String d = et.getText().toString();
            Plan p = PlanStore.approvePlan(activity, ChatCore.get() != null ? ChatCore.get().getSessionId() : "", d);
            Toast.makeText(activity, "计划已批准（seq " + p.approvedSeq + "）：回到聊天页 AI 自动切回 AUTO 执行", Toast.LENGTH_LONG).show();
            activity.render();
        }});
        okRow.addView(ok);
        activity.contentHost.addView(okRow);

        // 计划模板：可一键填入编辑框，修改后再保存或批准。
        activity.contentHost.addView(activity.subH("计划模板（示例）"));
        TextView tplBox = new TextView(activity);
        // The same template text is written again in the fill handler below, so a change to one
        // copy must be made to both for the sample and the inserted text to match.
        tplBox.setText("# 目标\n一句话说明要达成的结果（可量化）\n\n## 现状与约束\n当前状态 / 已有条件 / 限制（时间、权限、不能碰的东西）\n\n## 执行步骤\n1. 第一步：具体动作（用哪个宿主工具、改哪个文件）\n2. 第二步：...\n3. 第三步：...\n\n## 预期产物\n- 文件路径 / 运行结果 / 交付物\n\n## 风险与回滚\n- 可能失败点\n- 出问题如何恢复（备份路径等）");
        tplBox.setTextSize(12); tplBox.setTextColor(activity.td.onSurfaceVariant);
        tplBox.setLineSpacing(activity.dp(3), 1f);
        tplBox.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        // Rounded ripple background on the container color, with the primary color at alpha 0x28
        // as the press highlight; the text is selectable for copying.
        tplBox.setBackground(activity.ripple(10, activity.td.surfaceContainerHigh, ColorUtil.withAlpha(activity.td.primary, 0x28)));
        tplBox.setTextIsSelectable(true);
        LinearLayout.LayoutParams tplLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tplLp.setMargins(activity.dp(18), 0, activity.dp(18), activity.dp(8));
        tplBox.setLayoutParams(tplLp);
        activity.contentHost.addView(tplBox);
        LinearLayout tplBtns = new LinearLayout(activity); tplBtns.setOrientation(LinearLayout.HORIZONTAL);
        tplBtns.setPadding(activity.dp(18), 0, activity.dp(18), activity.dp(8));
        Button fill = new Button(activity); fill.setText("填入编辑框"); fill.setAllCaps(false);
        fill.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Current editor text decides between replacing and appending, per the rule noted
            // below.
            String cur = et.getText().toString();
            String tplTxt = "# 目标\n一句话说明要达成的结果（可量化）\n\n## 现状与约束\n当前状态 / 已有条件 / 限制（时间、权限、不能碰的东西）\n\n## 执行步骤\n1. 第一步：具体动作（用哪个宿主工具、改哪个文件）\n2. 第二步：...\n3. 第三步：...\n\n## 预期产物\n- 文件路径 / 运行结果 / 交付物\n\n## 风险与回滚\n- 可能失败点\n- 出问题如何恢复（备份路径等）";
            // 不覆盖已有草稿：空则直接填入，非空则追加到末尾
            if (cur == null || cur.trim().isEmpty()) et.setText(tplTxt);
            else et.setText(cur + "\n\n" + tplTxt);
            // Moves the cursor to the end so typing continues after the inserted template.
            et.setSelection(et.getText().length());
            Toast.makeText(activity, "模板已填入，按需修改后保存/批准", Toast.LENGTH_SHORT).show();
        }});
        tplBtns.addView(fill);
        activity.contentHost.addView(tplBtns);

        LinearLayout btns = new LinearLayout(activity); btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(8));
        Button sv = new Button(activity); sv.setText("保存草稿"); sv.setAllCaps(false);
        sv.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Saves the editor text as status "draft" and carries over the approvedSeq read when
            // the page loaded.
            PlanStore.savePlan(activity, ChatCore.get() != null ? ChatCore.get().getSessionId() : "", new Plan("draft", et.getText().toString(), false, plan.approvedSeq));
            Toast.makeText(activity, "草稿已保存", Toast.LENGTH_SHORT).show(); activity.render();
        }});
        btns.addView(sv);
        TextView del = activity.smallAction("删除", activity.td.error);
        del.setOnClickListener(new View.OnClickListener(){public void onClick(View v){
            // Deleting writes status "empty" with empty text while keeping the loaded approvedSeq,
            // then redraws so the status reads empty.
            PlanStore.savePlan(activity, ChatCore.get() != null ? ChatCore.get().getSessionId() : "", new Plan("empty", "", false, plan.approvedSeq)); activity.render(); }});
        btns.addView(del);
        activity.contentHost.addView(btns);
    }
}
