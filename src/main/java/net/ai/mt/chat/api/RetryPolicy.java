/*
 * Defines the retry contract an engine exposes: how many retries, how long to wait, and how to
 * classify error text as auth, retryable or rate-limited, plus an optional rate-limit cooldown.
 * DEFAULT classifies by case-insensitive substring checks and keeps no cooldown, so its
 * markRateLimited does nothing and its cooldownRemainingMs is always 0.
 */
package net.ai.mt.chat.api;

import java.util.Locale;

/**
 * 引擎重试 + 退避策略契约。
 *
 * 由 {@link ChatProvider#retryPolicy()} 暴露；未指定的引擎使用 {@link #DEFAULT}。
 *
 * 限流冷却：实现可在检测到限流时通过 {@link #markRateLimited()} 登记，
 * 并经 {@link #cooldownRemainingMs()} 报告剩余冷却时长。
 */
public interface RetryPolicy {

    /** 最大重试次数。 */
    int maxRetries();

    /**
     * 本次失败后到下次重试前的等待毫秒数。
     *
     * @param error   本次失败的错误文本
     * @param attempt 已发生的重试次数（从 1 起）
     */
    long retryDelayMs(String error, int attempt);

    /** 是否属于鉴权错误。 */
    boolean isAuthError(String error);

    /** 是否值得重试（网络/5xx/429/超时等）。 */
    boolean isRetryableError(String error);

    /** 是否属于限流错误（HTTP 429 / 请求过于频繁）。 */
    boolean isRateLimited(String error);

    /** 登记一次限流。 */
    void markRateLimited();

    /** 当前剩余限流冷却毫秒数（无冷却返回 0）。 */
    long cooldownRemainingMs();

    /** 默认策略：最多 5 次重试，退避从 2s 起每次翻倍，上限 30s；不维护限流冷却。 */
    RetryPolicy DEFAULT = new RetryPolicy() {
        @Override public int maxRetries() { return 5; }

        @Override
        public long retryDelayMs(String error, int attempt) {
            // Attempts below 1 count as 1. The delay doubles per attempt from 2000 ms: attempt 1
            // gives 2000, 3 gives 8000, and 5 gives 30000 because 32000 is clamped; the loop stops
            // once the cap is reached, so large attempt counts cannot overflow.
            int a = Math.max(1, attempt);
            long base = 2000L;
            for (int i = 1; i < a; i++) { base *= 2; if (base >= 30000L) { base = 30000L; break; } }
            return Math.min(base, 30000L);
        }

        @Override
        public boolean isAuthError(String error) {
            if (error == null) return false;
            String e = error.toLowerCase(Locale.ROOT);
            // Null is never an auth error.
            return e.contains("401") || e.contains("未登录") || e.contains("登录失效")
                    || e.contains("unauthorized") || e.contains("missing token") || e.contains("invalid token");
        }

        @Override
        public boolean isRetryableError(String error) {
            if (error == null || error.isEmpty()) return false;
            String e = error.toLowerCase(Locale.ROOT);
            // A message can be both retryable and rate-limited, since 429 appears in both checks;
            // null or empty text is never retryable.
            return e.contains("429") || e.contains("500") || e.contains("502")
                    || e.contains("503") || e.contains("504")
                    || e.contains("timeout") || e.contains("超时")
                    || e.contains("network") || e.contains("网络");
        }

        @Override
        public boolean isRateLimited(String error) {
            if (error == null) return false;
            String e = error.toLowerCase(Locale.ROOT);
            return e.contains("429") || e.contains("rate limit") || e.contains("限流")
                    || e.contains("too many requests");
        }

        @Override
        public void markRateLimited() { /* 默认策略不维护冷却 */ }

        @Override
        public long cooldownRemainingMs() { return 0L; }
    };
}
