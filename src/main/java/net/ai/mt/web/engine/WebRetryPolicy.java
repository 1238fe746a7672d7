/*
 * Classifies error message text into auth, rate-limit and retryable cases by substring matching,
 * and computes backoff delays from those cases. Latin keywords are matched on a lowercased copy
 * and Chinese ones on the raw text. The single shared INSTANCE holds the only mutable state, the
 * time of the last rate limit. markRateLimited sets that time and cooldownRemainingMs reads it, so
 * every caller sees one common cooldown window.
 */
package net.ai.mt.web.engine;

import java.util.Locale;

import net.ai.mt.chat.api.RetryPolicy;

/**
 * WEB 源的重试 / 退避策略 — 实现 SDK 的 [RetryPolicy]。
 *
 * <p>错误识别是<strong>关键词匹配</strong>（依赖 web 端 HTTP 状态码 / 错误文本关键词），
 * 分为 auth / 限流 / 可重试 三类。
 */
public final class WebRetryPolicy implements RetryPolicy {

    /**
     * The constructor is private, so this is the only instance and the cooldown timestamp is
     * shared process-wide.
     */
    public static final WebRetryPolicy INSTANCE = new WebRetryPolicy();

    private static final int MAX_RETRIES = 10;

    /** 一次限流后冷却 30s。 */
    public static final long RATE_LIMIT_COOLDOWN_MS = 30_000L;

    /**
     * Volatile so a mark made on one thread is seen by cooldown checks on others. Starting at zero
     * makes the elapsed time huge, so a cooldown check before any mark returns 0.
     */
    private volatile long lastRateLimitAt = 0L;

    private WebRetryPolicy() {}

    @Override public int maxRetries() { return MAX_RETRIES; }

    @Override public boolean isAuthError(String msg) {
        if (msg == null) return false;
        String m = msg.toLowerCase(Locale.ROOT);
        return m.contains("missing token") || m.contains("cptoken:none")
                || m.contains("401") || m.contains("403")
                || m.contains("unauthorized") || m.contains("forbidden")
                || msg.contains("未登录") || msg.contains("禁言") || msg.contains("封禁")
                || msg.contains("账号受限") || msg.contains("账号异常");
    }

    @Override public boolean isRateLimited(String msg) {
        if (msg == null) return false;
        String m = msg.toLowerCase(Locale.ROOT);
        // A message containing "429" or the other throttling words also passes isRetryableError,
        // so rate-limited errors are retried and get the stepped delays below.
        return m.contains("429") || m.contains("too frequent") || m.contains("try again later")
                || m.contains("rate limit") || m.contains("ratelimit")
                || msg.contains("频繁") || msg.contains("限流") || msg.contains("限速") || msg.contains("繁忙");
    }

    /** 可重试 = 繁忙 / 429 / 超时 / 网络类 / 限流类。 */
    @Override public boolean isRetryableError(String msg) {
        if (msg == null) return false;
        String m = msg.toLowerCase(Locale.ROOT);
        return m.contains("busy") || msg.contains("繁忙")
                || m.contains("429") || m.contains("timeout") || msg.contains("网络") || msg.contains("连接")
                || m.contains("too frequent") || m.contains("try again later")
                || m.contains("rate limit") || m.contains("ratelimit") || msg.contains("频繁") || msg.contains("限流") || msg.contains("限速");
    }

    /**
     * @param attempt 从 1 起（小于 1 按 1 算）。限流走阶梯 5/10/15/60s；普通走指数 2s→30s。
     */
    @Override public long retryDelayMs(String msg, int attempt) {
        // For rate-limited messages, attempt 1 waits 5s, attempt 2 waits 10s, attempt 3 waits 15s,
        // and attempt 4 or later waits 60s.
        int a = attempt < 1 ? 1 : attempt;
        if (isRateLimited(msg)) {
            switch (a) {
                case 1:  return 5_000L;
                case 2:  return 10_000L;
                case 3:  return 15_000L;
                default: return 60_000L;
            }
        }
        // Otherwise the delay starts at 2s and doubles per attempt: attempt 3 gives 8s, and
        // attempt 5 would reach 32s, so it is capped at 30s.
        long d = 2_000L;
        long max = 30_000L;
        for (int i = 1; i < a; i++) {
            d *= 2L;
            if (d >= max) { d = max; break; }
        }
        return Math.min(d, max);
    }

    @Override public void markRateLimited() { lastRateLimitAt = System.currentTimeMillis(); }

    @Override public long cooldownRemainingMs() {
        // Example: a mark 10s ago leaves 20000 ms, and after 30s or more the negative result is
        // clamped to 0.
        long r = RATE_LIMIT_COOLDOWN_MS - (System.currentTimeMillis() - lastRateLimitAt);
        return r > 0 ? r : 0L;
    }
}
