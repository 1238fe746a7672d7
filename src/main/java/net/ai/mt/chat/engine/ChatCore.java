package net.ai.mt.chat.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ai.mt.agent.inject.HistoryRenderer;
import net.ai.mt.agent.inject.LocalActions;
import net.ai.mt.agent.inject.text.ProjectPicker;
import net.ai.mt.agent.toolhost.HostToolCallParser;
import net.ai.mt.agent.toolhost.HostToolExecutor;
import net.ai.mt.agent.toolhost.HostToolRunner;
import net.ai.mt.capability.mcp.McpClient;
import net.ai.mt.capability.toolhost.ToolHost;
import net.ai.mt.chat.api.BlockDetector;
import net.ai.mt.chat.api.ChatProvider;
import net.ai.mt.chat.api.ChatRequest;
import net.ai.mt.chat.api.ErrorText;
import net.ai.mt.chat.api.RetryPolicy;
import net.ai.mt.chat.provider.ChatProviderFactory;
import net.ai.mt.model.AgentMsg;
import net.ai.mt.modelsource.ModelSourceConfig;
import net.ai.mt.store.AgentStore;
import net.ai.mt.store.CtxSummaryStore;
import net.ai.mt.store.PlanStore;
import net.ai.mt.store.ProfileStore;
import net.ai.mt.store.StatsStore;
import net.ai.mt.store.ToolHistoryStore;
import net.ai.mt.store.session.SessionFiles;
import net.ai.mt.store.session.SessionStore;
import net.ai.mt.store.session.SessionTokens;
import net.ai.mt.web.engine.WebAgentEngine;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 聊天核心（进程级单例，由 ChatService / 聊天页 init）：持有当前会话与消息，
 * 驱动一轮对话 → 流式思考/正文 → 解析宿主工具调用 → 后台执行并以工具卡展示 → 结果回灌续跑，
 * 直到回复不再调用工具。状态只在主线程改动，监听也在主线程回调。
 */
public final class ChatCore implements ChatProvider.Host {

    /** UI 监听（均在主线程回调）。 */
    public interface Listener {
        void onChanged();
        void onMsgUpdated(AgentMsg msg);
        void onBusy(boolean busy);
        void onSession(String sessionId);
        void onToast(String text);
    }

    /** compress 开时历史预算（字）的八成：新增内容达到即自动压缩。 */
    private static final int AUTO_COMPACT_CHARS = 4800;

    private static volatile ChatCore sInst;

    private final Context app;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final SessionStore store;
    private final List<AgentMsg> msgs = new ArrayList<>();
    private String sid = "";
    private String title = "";
    private String webId = "";
    private String chatMode = "AUTO";
    private boolean busy;
    private Listener listener;

    private ChatProvider provider;
    private String providerType;
    /** 正在流式写入的助手消息。 */
    private AgentMsg live;
    /** 轮次代号：stop / 切会话后自增，迟到的回调据此丢弃。 */
    private int gen;
    /** 本轮工具循环序号（0=首轮）。 */
    private int toolRounds;
    /** 本轮起点（触发本轮的用户消息下标）。 */
    private int turnStart;
    private int attempt;
    private boolean autoRetryTurn;
    private boolean blockedResent;
    private JSONArray turnAttIds;
    private Runnable pendingTimer;
    /** 自上次压缩起的消息下标。 */
    private int compactFrom;
    /** 远端删除：在途的 webId 与本进程已尝试过的 id。 */
    private String pendingDelete;
    private final Set<String> triedDeletes = new HashSet<>();

    private ChatCore(Context app) {
        this.app = app;
        this.store = new SessionStore(app);
        McpClient.setAppContext(app);
        String last = store.lastId();
        JSONObject e = last == null || last.isEmpty() ? null : store.entry(last);
        if (e != null) {
            sid = last;
            title = e.optString("title");
            webId = e.optString("webId");
            msgs.addAll(store.loadMsgs(last));
        } else {
            sid = store.newId();
            store.setLastId(sid);
        }
    }

    /** 幂等；只有应用上下文换了（新进程/新 Application）才重建。 */
    public static ChatCore init(Context ctx) {
        if (ctx == null) return sInst;
        Context a = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        synchronized (ChatCore.class) {
            if (sInst == null || sInst.app != a) sInst = new ChatCore(a);
        }
        return sInst;
    }

    public static ChatCore get() { return sInst; }

    public String getSessionId() { return sid == null ? "" : sid; }

    /** 挂上监听即检查待自动执行的已批准计划。 */
    public void setListener(Listener l) {
        listener = l;
        if (l != null) ui.post(new Runnable() { public void run() { checkPendingAuto(); } });
    }

    public List<AgentMsg> msgs() { return msgs; }

    public boolean isBusy() { return busy; }

    public String chatMode() { return chatMode; }

    public void setChatMode(String mode) { chatMode = "PLAN".equalsIgnoreCase(mode) ? "PLAN" : "AUTO"; }

    public ChatProvider provider() { return provider; }

    /* ===================== 发送与一轮对话 ===================== */

    public void send(String text, String attachmentsPrefix, JSONArray attachmentIds) {
        if (busy) { toast("正在生成，请稍候"); return; }
        String t = text == null ? "" : text.trim();
        boolean hasAtt = attachmentsPrefix != null && !attachmentsPrefix.isEmpty();
        if (t.isEmpty() && !hasAtt) return;
        if (!hasAtt) {
            // 本地命令（记住/忘记/批准/拒绝、项目序号）不经模型
            String local = null;
            try {
                LocalActions.Result r = LocalActions.tryHandle(app, sid, t);
                if (r.consumed) local = r.message;
                else {
                    ProjectPicker.PickResult p = ProjectPicker.tryPick(app, sid, t);
                    if (p.consumed) local = p.message;
                }
            } catch (Throwable ignored) {}
            if (local != null) {
                addUser(t, null);
                addTip(local);
                persist();
                changed();
                checkPendingAuto();
                return;
            }
        }
        addUser(t, hasAtt ? attachmentsPrefix : null);
        persist();
        startTurn(attachmentIds);
    }

    private void addUser(String text, String att) {
        AgentMsg u = new AgentMsg();
        u.role = "user";
        u.text = text;
        u.attachments = att;
        msgs.add(u);
        if (title == null || title.isEmpty()) {
            String s = text == null ? "" : text.replace('\n', ' ').trim();
            title = s.isEmpty() ? "附件" : (s.length() > 30 ? s.substring(0, 30) : s);
        }
    }

    private AgentMsg addTip(String text) {
        AgentMsg m = new AgentMsg();
        m.role = "system";
        m.isTipCard = true;
        m.text = text;
        msgs.add(m);
        return m;
    }

    private void startTurn(JSONArray attIds) {
        busy = true;
        gen++;
        toolRounds = 0;
        attempt = 0;
        autoRetryTurn = false;
        blockedResent = false;
        turnAttIds = attIds;
        turnStart = lastUserIndex(msgs.size() - 1);
        busy(true);
        changed();
        askRound();
    }

    private int lastUserIndex(int from) {
        for (int i = Math.min(from, msgs.size() - 1); i >= 0; i--) if ("user".equals(msgs.get(i).role)) return i;
        return 0;
    }

    /** 供应商随模型源类型变化而重建。 */
    private ChatProvider ensureProvider() {
        String type = ChatProviderFactory.TYPE_WEB;
        try {
            String t = ModelSourceConfig.load(app).providerType;
            if (t != null && t.length() > 0) type = t.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {}
        if (provider != null && type.equals(providerType)) return provider;
        if (provider != null) { try { provider.destroy(); } catch (Throwable ignored) {} }
        provider = ChatProviderFactory.create(app, this);
        providerType = type;
        pendingDelete = null;
        return provider;
    }

    private void askRound() {
        final ChatProvider p;
        try { p = ensureProvider(); } catch (Throwable e) { failTurn("引擎初始化失败：" + e.getMessage()); return; }
        String pre = null;
        try { pre = p.preflightError(); } catch (Throwable ignored) {}
        if (pre != null) { failTurn(pre); return; }
        long cd = 0;
        try { cd = p.retryPolicy().cooldownRemainingMs(); } catch (Throwable ignored) {}
        if (cd > 0) {
            final AgentMsg tip = addTip("限流冷却中，" + ((cd + 999) / 1000) + " 秒后自动发送");
            changed();
            final int g = gen;
            schedule(new Runnable() { public void run() {
                msgs.remove(tip);
                if (g == gen) askRound();
            }}, cd);
            return;
        }
        AgentStore.Cfg cfg = AgentStore.loadCfg(app);
        // 续跑轮只给本轮（自触发的用户消息起），使 <original_task> 是本轮任务；
        // 首轮从上次压缩处起（已压缩的轮次由摘要块代替）
        List<AgentMsg> view = new ArrayList<>(msgs.subList(
                Math.min(toolRounds > 0 ? turnStart : compactFrom, msgs.size()), msgs.size()));
        String prompt = PromptBuilder.buildConversationPrompt(app, view, toolRounds, chatMode, sid, cfg.histMode);
        final AgentMsg ph = new AgentMsg();
        ph.role = "assistant";
        ph.text = "";
        ph.reasoning = "";
        live = ph;
        msgs.add(ph);
        changed();
        boolean thinking = !"off".equals(cfg.thinkMode);
        try { StatsStore.add(app, 1, 0, (int) (prompt.length() / 3.2), 0); } catch (Throwable ignored) {}
        final int g = gen;
        try {
            p.setThinking(thinking);
            p.askEngine(new ChatRequest(prompt, thinking, toolRounds == 0 ? turnAttIds : null), new ChatProvider.Cb() {
                @Override public void onResult(final JSONObject result) {
                    onUi(new Runnable() { public void run() {
                        if (g != gen || live != ph) return;
                        onRoundResult(ph, result == null ? new JSONObject() : result);
                    }});
                }
            });
        } catch (Throwable e) {
            onRoundResult(ph, errJson("请求失败：" + e.getMessage()));
        }
    }

    private void onRoundResult(AgentMsg ph, JSONObject res) {
        live = null;
        AgentStore.Cfg cfg = AgentStore.loadCfg(app);
        String err = res.optString("err", "");
        if (!err.isEmpty()) {
            ph.isError = true;
            ph.text = ErrorText.formatRequestError(err);
            RetryPolicy pol = provider != null ? provider.retryPolicy() : RetryPolicy.DEFAULT;
            if (pol.isRateLimited(err)) pol.markRateLimited();
            if (pol.isAuthError(err) && provider instanceof WebAgentEngine) {
                try { ((WebAgentEngine) provider).refreshLoginToken(this); } catch (Throwable ignored) {}
            }
            // retryOnRateLimit 开：不自动重试，只给气泡上的「重试」；「自动重试」按钮本轮强制自动
            if (pol.isRetryableError(err) && (autoRetryTurn || !cfg.retryOnRateLimit) && attempt < pol.maxRetries()) {
                attempt++;
                long delay = pol.retryDelayMs(err, attempt);
                ph.text = ph.text + "\n\n（" + (delay / 1000) + " 秒后自动重试，第 " + attempt + "/" + pol.maxRetries() + " 次）";
                msgUpdated(ph);
                final int g = gen;
                schedule(new Runnable() { public void run() {
                    if (g != gen) return;
                    msgs.remove(ph);
                    askRound();
                }}, delay);
                return;
            }
            msgUpdated(ph);
            finishTurn();
            return;
        }
        String answer = res.optString("answer", "");
        String reasoning = res.optString("reasoning", "");
        ph.text = answer;
        if (!reasoning.isEmpty()) ph.reasoning = reasoning;
        try {
            String w = provider == null ? null : provider.serverSessionId();
            if (w != null && !w.isEmpty()) webId = w;
        } catch (Throwable ignored) {}
        try { StatsStore.add(app, 0, 0, 0, (int) (answer.length() / 3.2)); } catch (Throwable ignored) {}
        try { ProfileStore.applyProfileUpdate(app, answer); } catch (Throwable ignored) {}
        if (BlockDetector.detectBlocked(answer)) {
            try { StatsStore.add(app, 0, 1, 0, 0); } catch (Throwable ignored) {}
            if (cfg.antiBlock && !blockedResent) {
                // 疑似拦截：同一轮重发一次
                blockedResent = true;
                msgs.remove(ph);
                askRound();
                return;
            }
        }
        msgUpdated(ph);
        persist();
        List<JSONObject> calls = HostToolCallParser.parse(answer);
        if (calls.isEmpty()) {
            finishTurn();
            maybeAutoCompact(cfg);
            return;
        }
        if (cfg.toolRounds > 0 && toolRounds >= cfg.toolRounds) {
            addTip("已达宿主工具轮数上限（" + cfg.toolRounds + "），已停止续跑");
            finishTurn();
            return;
        }
        runTools(calls, true);
    }

    /** 执行一组调用（后台线程）并以一张工具卡展示；loop=true 时结果回灌下一轮。 */
    private void runTools(final List<JSONObject> calls, final boolean loop) {
        final AgentMsg card = new AgentMsg();
        card.role = "system";
        card.isToolCard = true;
        card.cardItems = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (JSONObject c : calls) {
            AgentMsg.ToolCall it = new AgentMsg.ToolCall();
            it.name = c.optString("tool", "");
            it.desc = c.optString("desc", "");
            it.argsJson = c.toString();
            it.state = "running";
            it.startMs = System.currentTimeMillis();
            it.costMs = -1;
            card.cardItems.add(it);
            if (names.length() > 0) names.append(", ");
            names.append(it.name);
        }
        card.text = names.toString();
        card.cardTitle = "宿主工具调用（" + calls.size() + "）";
        msgs.add(card);
        changed();
        final int g = gen;
        final String mode = chatMode;
        final String s = sid;
        final ChatProvider p = provider;
        new Thread(new Runnable() { public void run() {
            HostToolExecutor exec = new HostToolExecutor(app, new ToolHost(app, p), mode, s);
            for (int i = 0; i < calls.size(); i++) {
                if (g != gen) break;
                final AgentMsg.ToolCall it = card.cardItems.get(i);
                final HostToolRunner.Result r = HostToolRunner.execOne(app, exec, calls.get(i), it.name, s);
                onUi(new Runnable() { public void run() {
                    it.state = r.ok ? "success" : "error";
                    it.result = r.output;
                    it.costMs = r.cost;
                    it.startMs = r.t0;
                    msgUpdated(card);
                }});
            }
            onUi(new Runnable() { public void run() {
                markStopped(card);
                msgUpdated(card);
                persist();
                if (g != gen) return;
                if (loop) { toolRounds++; askRound(); }
                else finishTurn();
            }});
        }}, "chat-tools").start();
    }

    private void failTurn(String err) {
        AgentMsg m = new AgentMsg();
        m.role = "assistant";
        m.isError = true;
        m.text = ErrorText.formatRequestError(err);
        msgs.add(m);
        changed();
        finishTurn();
    }

    private void finishTurn() {
        live = null;
        busy = false;
        persist();
        busy(false);
        flushRemoteDeletes();
    }

    /** 停止生成：丢弃在途回调并释放引擎（下次发送重建）。 */
    public void stop() {
        if (!busy) return;
        gen++;
        cancelTimer();
        if (provider != null) { try { provider.destroy(); } catch (Throwable ignored) {} provider = null; }
        if (live != null) {
            boolean empty = (live.text == null || live.text.isEmpty()) && (live.reasoning == null || live.reasoning.isEmpty());
            if (empty) msgs.remove(live);
            live = null;
        }
        for (AgentMsg m : msgs) if (m.isToolCard && m.cardItems != null) markStopped(m);
        busy = false;
        persist();
        changed();
        busy(false);
    }

    /** 工具卡里仍在执行的调用记为已停止。 */
    private static void markStopped(AgentMsg card) {
        for (AgentMsg.ToolCall it : card.cardItems) {
            if ("running".equals(it.state)) { it.state = "error"; it.result = "已停止"; it.costMs = -1; }
        }
    }

    public void retry(AgentMsg m) { retryFrom(m, false); }

    public void autoRetry(AgentMsg m) { retryFrom(m, true); }

    /** 移除错误气泡，按它所在的轮次（首轮或续跑轮）重发。 */
    private void retryFrom(AgentMsg m, boolean auto) {
        if (busy || m == null) return;
        int idx = msgs.indexOf(m);
        if (idx < 0) return;
        msgs.remove(idx);
        int u = lastUserIndex(idx - 1);
        int rounds = 0;
        for (int i = u + 1; i < idx && i < msgs.size(); i++) if (msgs.get(i).isToolCard) rounds++;
        busy = true;
        gen++;
        turnStart = u;
        toolRounds = rounds;
        attempt = 0;
        autoRetryTurn = auto;
        blockedResent = false;
        if (rounds > 0) turnAttIds = null;
        busy(true);
        changed();
        askRound();
    }

    /** 重新生成：删掉该回复所属用户消息之后的全部内容，再跑一轮。 */
    public void regenerate(AgentMsg m) {
        if (busy || m == null) return;
        int idx = msgs.indexOf(m);
        if (idx < 0) return;
        int u = -1;
        for (int i = idx; i >= 0; i--) if ("user".equals(msgs.get(i).role)) { u = i; break; }
        if (u < 0) return;
        while (msgs.size() > u + 1) msgs.remove(msgs.size() - 1);
        startTurn(null);
    }

    public void deleteMsg(AgentMsg m) {
        if (m == null || m == live) return;
        if (msgs.remove(m)) {
            persist();
            changed();
        }
    }

    /* ===================== 会话 ===================== */

    /** 会话列表：{id,name,tsMillis,"true"|"false"}，置顶在前，其余新的在前。 */
    public List<String[]> sessionList() {
        List<String[]> out = new ArrayList<>();
        JSONArray idx = SessionFiles.readIndex(app);
        for (int i = 0; i < idx.length(); i++) {
            JSONObject o = idx.optJSONObject(i);
            if (o == null || o.optString("id").isEmpty()) continue;
            String name = o.optString("title");
            out.add(new String[]{o.optString("id"), name.isEmpty() ? "新对话" : name,
                    String.valueOf(o.optLong("updatedAt", 0)), String.valueOf(o.optBoolean("pinned"))});
        }
        Collections.sort(out, new Comparator<String[]>() {
            public int compare(String[] a, String[] b) {
                boolean pa = "true".equals(a[3]), pb = "true".equals(b[3]);
                if (pa != pb) return pa ? -1 : 1;
                long ta = 0, tb = 0;
                try { ta = Long.parseLong(a[2]); } catch (Throwable ignored) {}
                try { tb = Long.parseLong(b[2]); } catch (Throwable ignored) {}
                return Long.compare(tb, ta);
            }
        });
        return out;
    }

    public void newSession() {
        if (busy) stop();
        persist();
        openSession(store.newId(), new ArrayList<AgentMsg>(), "", "");
    }

    public void switchSession(String id) {
        if (id == null || id.isEmpty() || id.equals(sid)) return;
        JSONObject e = store.entry(id);
        if (e == null) { toast("会话不存在"); return; }
        if (busy) stop();
        persist();
        openSession(id, store.loadMsgs(id), e.optString("title"), e.optString("webId"));
    }

    private void openSession(String id, List<AgentMsg> list, String t, String w) {
        gen++;
        cancelTimer();
        sid = id;
        title = t == null ? "" : t;
        webId = w == null ? "" : w;
        msgs.clear();
        msgs.addAll(list);
        compactFrom = 0;
        store.setLastId(id);
        if (provider != null) { try { provider.resetSession(); } catch (Throwable ignored) {} }
        PromptBuilder.resetSession(id);
        if (listener != null) { try { listener.onSession(id); } catch (Throwable ignored) {} }
        changed();
    }

    /** 删除会话：本地文件、计划、工具记录；其 webId 进远端删除队列。删当前会话则开新会话。 */
    public void deleteSession(String id) {
        if (id == null || id.isEmpty()) return;
        boolean current = id.equals(sid);
        if (current && busy) stop();
        String w = store.delete(id);
        if (current && (w == null || w.isEmpty())) w = webId;
        try { PlanStore.clearPlan(app, id); } catch (Throwable ignored) {}
        try { ToolHistoryStore.clearToolHistory(app, id); } catch (Throwable ignored) {}
        if (w != null && !w.isEmpty()) {
            RemoteDeleteQueue.add(app, w);
            if (provider != null && pendingDelete == null) {
                pendingDelete = w;
                triedDeletes.add(w);
                try { provider.deleteServerSession(w); } catch (Throwable ignored) {}
            }
        }
        if (current) openSession(store.newId(), new ArrayList<AgentMsg>(), "", "");
        else changed();
    }

    public void togglePin(String id) {
        JSONObject e = store.entry(id);
        if (e == null) return;
        store.setPinned(id, !e.optBoolean("pinned"));
        changed();
    }

    /** 逐个重发队列中的远端删除（上一个 onDeleteResult 后再发下一个）。 */
    private void flushRemoteDeletes() {
        if (provider == null || pendingDelete != null) return;
        JSONArray q = RemoteDeleteQueue.snapshot(app);
        for (int i = 0; i < q.length(); i++) {
            String w = q.optString(i);
            if (w.isEmpty() || triedDeletes.contains(w)) continue;
            pendingDelete = w;
            triedDeletes.add(w);
            try { provider.deleteServerSession(w); } catch (Throwable ignored) {}
            return;
        }
    }

    private void persist() {
        if (live != null) return;
        try { store.save(sid, title, new ArrayList<>(msgs), webId); } catch (Throwable ignored) {}
    }

    /* ===================== 计划 / 压缩 / 重跑 / 附件 ===================== */

    /** 批准计划（draft 为空则取当前草稿），随即切回 AUTO 按计划执行。 */
    public void approvePlan(String draft) {
        String d = draft;
        if (d == null || d.trim().isEmpty()) d = PlanStore.loadPlan(app, sid).draft;
        if (d == null || d.trim().isEmpty()) { toast("当前没有待批准的计划"); return; }
        PlanStore.approvePlan(app, sid, d);
        checkPendingAuto();
    }

    /** 消费 pendingAuto：切回 AUTO，发一条“按计划执行”的用户消息。 */
    public void checkPendingAuto() {
        if (busy) return;
        PlanStore.Plan p = PlanStore.loadPlan(app, sid);
        if (!p.pendingAuto) return;
        p.pendingAuto = false;
        PlanStore.savePlan(app, sid, p);
        setChatMode("AUTO");
        addUser("计划已批准，请按已批准计划开始执行。", null);
        persist();
        startTurn(null);
    }

    public void compactNow() {
        if (busy) { toast("正在生成，稍后再压缩"); return; }
        compact(false);
    }

    private void maybeAutoCompact(AgentStore.Cfg cfg) {
        if (!cfg.compress || busy) return;
        int n = 0;
        for (int i = Math.min(compactFrom, msgs.size()); i < msgs.size(); i++) n += SessionTokens.chars(msgs.get(i));
        if (n >= AUTO_COMPACT_CHARS) compact(true);
    }

    /** 压缩：已有摘要 + 会话文本 → 模型 → 存为上下文摘要（CtxSummaryBlock 每轮注入）。 */
    private void compact(final boolean auto) {
        final ChatProvider p;
        try { p = ensureProvider(); } catch (Throwable e) { toast("压缩失败：" + e.getMessage()); return; }
        String pre = p.preflightError();
        if (pre != null) { toast("压缩失败：" + pre); return; }
        StringBuilder sb = new StringBuilder();
        for (AgentMsg m : msgs) {
            String b = HistoryRenderer.renderBlock(m);
            if (b != null) sb.append(b);
        }
        if (sb.toString().trim().isEmpty()) { toast("当前会话没有可压缩的内容"); return; }
        final CtxSummaryStore.CtxSummary prev = CtxSummaryStore.loadCtxSummary(app);
        String prompt = CtxSummaryStore.compactPrompt(prev.text, sb.toString());
        final AgentMsg tip = addTip(auto ? "上下文接近上限，正在自动压缩…" : "正在压缩上下文…");
        final int upTo = msgs.size();
        busy = true;
        gen++;
        final int g = gen;
        busy(true);
        changed();
        try { StatsStore.add(app, 1, 0, (int) (prompt.length() / 3.2), 0); } catch (Throwable ignored) {}
        p.setThinking(false);
        p.askEngine(new ChatRequest(prompt, false, null), new ChatProvider.Cb() {
            @Override public void onResult(final JSONObject r) {
                onUi(new Runnable() { public void run() {
                    if (g != gen) return;
                    String err = r == null ? "无结果" : r.optString("err", "");
                    String sum = r == null ? "" : r.optString("answer", "").trim();
                    if (err.isEmpty() && !sum.isEmpty()) {
                        CtxSummaryStore.CtxSummary s = new CtxSummaryStore.CtxSummary();
                        s.text = sum;
                        s.ts = System.currentTimeMillis();
                        s.tokens = (int) (sum.length() / 3.2);
                        CtxSummaryStore.saveCtxSummary(app, s);
                        compactFrom = upTo;
                        tip.text = "上下文已压缩（摘要 " + sum.length() + " 字），后续每轮携带";
                        try { StatsStore.add(app, 0, 0, 0, s.tokens); } catch (Throwable ignored) {}
                    } else {
                        tip.text = "压缩失败：" + ErrorText.explainError(err.isEmpty() ? "模型返回为空" : err);
                    }
                    msgUpdated(tip);
                    finishTurn();
                }});
            }
        });
    }

    /** 重跑一条历史工具调用（设置 → 工具记录），只展示结果，不回灌模型。 */
    public void rerunCall(String json) {
        if (busy) { toast("正在生成，请稍候"); return; }
        List<JSONObject> calls = new ArrayList<>();
        try {
            JSONObject o = new JSONObject(json);
            if (o.optJSONObject("args") != null) calls.addAll(HostToolCallParser.parse(json));
            else if (!o.optString("tool", "").isEmpty()) calls.add(o);
        } catch (Throwable ignored) {}
        if (calls.isEmpty()) { toast("调用记录不完整，无法重跑"); return; }
        busy = true;
        gen++;
        busy(true);
        runTools(calls, false);
    }

    /** 上传附件（阻塞，勿在主线程调用）；引擎不支持时返回 null。 */
    public String uploadAttachment(final byte[] data, final String name) {
        ChatProvider p = provider;
        if (p == null) {
            if (Looper.myLooper() == Looper.getMainLooper()) return null;
            final ChatProvider[] box = new ChatProvider[1];
            final CountDownLatch latch = new CountDownLatch(1);
            ui.post(new Runnable() { public void run() {
                try { box[0] = ensureProvider(); } catch (Throwable ignored) {}
                latch.countDown();
            }});
            try { latch.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { return null; }
            p = box[0];
        }
        return p == null ? null : p.uploadAttachment(data, name);
    }

    /* ===================== ChatProvider.Host ===================== */

    @Override public void onEngineResult(JSONObject detail) {
        // 网页引擎无待处理回调的结果：不属于任何在途轮次，忽略
    }

    /** 各供应商实际以（累计思考, 累计正文, done）调用。 */
    @Override public void onEngineStreamDelta(final String reasoning, final String answer, boolean done) {
        onUi(new Runnable() { public void run() {
            AgentMsg m = live;
            if (m == null) return;
            if (reasoning != null) m.reasoning = reasoning;
            if (answer != null) m.text = answer;
            msgUpdated(m);
        }});
    }

    @Override public void onDeleteResult(String w, boolean deleted) {
        final String id = w != null && !w.isEmpty() ? w : pendingDelete;
        onUi(new Runnable() { public void run() {
            if (deleted && id != null) RemoteDeleteQueue.remove(app, id);
            pendingDelete = null;
            if (deleted) flushRemoteDeletes();
        }});
    }

    /* ===================== 工具 ===================== */

    private static JSONObject errJson(String e) {
        JSONObject o = new JSONObject();
        try { o.put("err", e); } catch (Throwable ignored) {}
        return o;
    }

    private void schedule(final Runnable r, long delayMs) {
        cancelTimer();
        pendingTimer = new Runnable() { public void run() { pendingTimer = null; r.run(); } };
        ui.postDelayed(pendingTimer, delayMs);
    }

    private void cancelTimer() {
        if (pendingTimer != null) { ui.removeCallbacks(pendingTimer); pendingTimer = null; }
    }

    private void onUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else ui.post(r);
    }

    private void changed() {
        if (listener != null) { try { listener.onChanged(); } catch (Throwable ignored) {} }
    }

    private void msgUpdated(AgentMsg m) {
        if (listener != null) { try { listener.onMsgUpdated(m); } catch (Throwable ignored) {} }
    }

    private void busy(boolean b) {
        if (listener != null) { try { listener.onBusy(b); } catch (Throwable ignored) {} }
    }

    private void toast(String s) {
        if (listener != null) { try { listener.onToast(s); } catch (Throwable ignored) {} }
    }
}
