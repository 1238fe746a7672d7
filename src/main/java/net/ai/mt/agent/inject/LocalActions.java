/*
 * Intercepts short user commands and acts on local stores without calling the model. tryHandle
 * trims the input, drops empty text or text over 400 characters, tries memory commands first and
 * exact plan words second, and returns a Result. When that Result is consumed it carries the reply
 * text; otherwise its message is null. Memory commands save or delete memory items, and plan
 * commands approve or reject the session's current draft plan.
 */
package net.ai.mt.agent.inject;

import android.content.Context;

import net.ai.mt.store.MemoryStore;
import net.ai.mt.store.PlanStore;

/**
 * 本地动作：纯本地 store 操作，不经模型。
 *  - 记住/记下 xxx：MemoryStore.memorySave 落库；忘记/忘掉 xxx：删除包含该文本的记忆项。
 *  - 批准/拒绝：PlanStore 计划审批。
 *
 * 用法：tryHandle(ctx, sessionId, userContent)；consumed=true 时直接用 message 回复。
 */
public final class LocalActions {
    private LocalActions() {}

    /**
     * This is an immutable outcome: none() hands the input on unconsumed, and ok() carries a
     * finished reply.
     */
    public static final class Result {
        public final boolean consumed;
        public final String message;
        Result(boolean consumed, String message) { this.consumed = consumed; this.message = message; }
        static Result none() { return new Result(false, null); }
        static Result ok(String msg) { return new Result(true, msg); }
    }

    /**
     * The length is measured after trimming, so a long message is never treated as a command even
     * when it begins with a command word.
     */
    private static final int MAX_CMD_LEN = 400;

    /** 启发式拦截本轮输入。不识别一律 consumed=false（交模型）。 */
    public static Result tryHandle(Context ctx, String sessionId, String raw) {
        if (ctx == null) return Result.none();
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty() || text.length() > MAX_CMD_LEN) return Result.none();

        // A text starting with a memory prefix returns a consumed result from tryMemory unless its
        // body ends up empty. In that case the text also reaches tryPlan, which cannot match it
        // because plan words must equal the whole text.
        Result r = tryMemory(ctx, text);
        if (r.consumed) return r;
        return tryPlan(ctx, sessionId, text);
    }

    // ---------- 记忆命令：记住/记下 xxx、忘记/忘掉 xxx ----------
    private static Result tryMemory(Context ctx, String text) {
        String body = null;
        boolean forget = false;
        // Each prefix is two characters, so substring(2) removes exactly the command word. For
        // 记住：咖啡 the body is ：咖啡, and the loop below reduces it to 咖啡.
        if (text.startsWith("记住")) body = text.substring(2).trim();
        else if (text.startsWith("记下")) body = text.substring(2).trim();
        else if (text.startsWith("忘记")) { body = text.substring(2).trim(); forget = true; }
        else if (text.startsWith("忘掉")) { body = text.substring(2).trim(); forget = true; }
        if (body == null) return Result.none();
        // 去掉分隔符
        while (body.length() > 0 && "：:，,。 ".indexOf(body.charAt(0)) >= 0) body = body.substring(1).trim();
        // A bare command word with nothing after it is not consumed, so it goes to the model.
        if (body.isEmpty()) return Result.none();

        if (forget) {
            MemoryStore.Memory m = MemoryStore.loadMemory(ctx);
            int before = m.items.size();
            // The loop walks backwards so that removing index i does not shift items still to be
            // checked. Matching is by substring, so one command can remove several items.
            for (int i = m.items.size() - 1; i >= 0; i--) {
                String it = m.items.get(i);
                if (it != null && it.contains(body)) { m.items.remove(i); }
            }
            int removed = before - m.items.size();
            if (removed <= 0) return Result.ok("未找到包含「" + body + "」的记忆");
            // The store is written only when at least one item was removed.
            MemoryStore.saveMemory(ctx, m);
            return Result.ok("已忘记 " + removed + " 条记忆");
        } else {
            boolean ok = MemoryStore.memorySave(ctx, body, null);
            return Result.ok(ok ? "已记住" : "记忆未写入（自动记忆可能已关闭）");
        }
    }

    // ---------- 计划命令：批准 / 拒绝 / 继续 ----------
    private static Result tryPlan(Context ctx, String sessionId, String text) {
        // The plan is loaded before any word is matched, so every non-memory input within the
        // length limit reads the plan store.
        PlanStore.Plan p = PlanStore.loadPlan(ctx, sessionId);
        if (text.equals("批准") || text.equals("同意") || text.equals("通过")) {
            if (p.draft == null || p.draft.trim().isEmpty()) return Result.ok("当前没有待批准的计划");
            // An already approved plan is not passed to approvePlan a second time.
            if ("approved".equals(p.status)) return Result.ok("该计划已处于批准状态");
            PlanStore.approvePlan(ctx, sessionId, p.draft);
            return Result.ok("已批准计划，下一轮将按计划执行");
        } else if (text.equals("拒绝") || text.equals("不批准") || text.equals("驳回")) {
            if (p.draft == null || p.draft.trim().isEmpty()) return Result.ok("当前没有待处理的计划");
            // Rejection keeps the draft and approvedSeq and changes only the status and the
            // boolean field. The draft stays non-empty with a status other than approved, so a
            // later 批准 can still approve it.
            PlanStore.Plan np = new PlanStore.Plan("rejected", p.draft, false, p.approvedSeq);
            PlanStore.savePlan(ctx, sessionId, np);
            return Result.ok("已拒绝该计划");
        } else if (text.equals("继续")) {
            // "继续"交由模型处理
            return Result.none();
        }
        return Result.none();
    }

}
