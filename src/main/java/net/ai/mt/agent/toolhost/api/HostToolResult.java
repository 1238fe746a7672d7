/*
 * Immutable outcome of a tool call, with converters to and from two older conventions. One is a
 * raw string, where an "err:" prefix means failure. The other is a {flag, output} array. Output is
 * never null, so callers can append it directly.
 */
package net.ai.mt.agent.toolhost.api;

/**
 * 宿主工具执行结果（桥接 {@code HostToolExecutor.Host} 旧返回 String 的 "err:" 约定）。
 * ok=成功；output = 输出文本；costMs = 工具自报耗时（0=未知）。
 */
public final class HostToolResult {

    public static final String ERR_PREFIX = "err:";

    public final boolean ok;
    public final String output;
    /** 工具自报耗时毫秒（0=未自报） */
    public final long costMs;

    private HostToolResult(boolean ok, String output, long costMs) {
        this.ok = ok;
        this.output = output != null ? output : "";
        this.costMs = costMs;
    }

    public static HostToolResult ok(String output) { return new HostToolResult(true, output, 0); }
    public static HostToolResult fail(String output) { return new HostToolResult(false, output, 0); }
    public static HostToolResult ok(String output, long costMs) { return new HostToolResult(true, output, costMs); }
    public static HostToolResult fail(String output, long costMs) { return new HostToolResult(false, output, costMs); }

    /** 由旧 String 结果转换：带 "err:" 前缀即失败。 */
    public static HostToolResult fromHost(String raw) {
        // Null raw output counts as success with empty text. Only an exact lowercase "err:" prefix
        // marks failure, and the prefix stays in the output.
        if (raw == null) return ok("");
        return raw.startsWith(ERR_PREFIX) ? fail(raw) : ok(raw);
    }

    /** 由旧 String 结果转换，带自报耗时。 */
    public static HostToolResult fromHost(String raw, long costMs) {
        if (raw == null) return ok("", costMs);
        return raw.startsWith(ERR_PREFIX) ? fail(raw, costMs) : ok(raw, costMs);
    }

    /** 拆为旧 {ok,output} 字符串数组（ok 为 "1"/"0"）。 */
    public String[] toArray() { return new String[]{ ok ? "1" : "0", output }; }

    /** 由旧 {ok, output} 数组还原（兼容只有1项的调用）。 */
    public static HostToolResult fromArray(String[] arr) {
        // A null or empty array is a failure with empty text, and any flag other than "1" is a
        // failure. For example, {"1"} gives success with empty output, and {"true","x"} gives
        // failure with output "x".
        if (arr == null || arr.length == 0) return fail("");
        boolean okFlag = "1".equals(arr[0]);
        String out = (arr.length > 1 && arr[1] != null) ? arr[1] : "";
        return new HostToolResult(okFlag, out, 0L);
    }
}
