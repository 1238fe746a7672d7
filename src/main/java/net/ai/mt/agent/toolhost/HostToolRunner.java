/*
 * Runs one tool call on a shared background pool with a time limit, so the caller blocks for at
 * most TIMEOUT_MS. execOne always returns a Result, and each path writes one ToolHistoryStore
 * entry: success, timeout, interruption or error. A call counts as successful only when the
 * executor's first array element is "1". After a normal return, the first [IMG]…[/IMG] payload in
 * the output goes to DeliveryStore.
 */
package net.ai.mt.agent.toolhost;

import android.content.Context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.ai.mt.store.DeliveryStore;
import net.ai.mt.store.ToolHistoryStore;

import org.json.JSONObject;

/**
 * 工具执行运行器。线程池 + 超时管理。
 *
 * <p>把 HostToolExecutor#execute 的阻塞工作放到独立线程，调用方最多等待 TIMEOUT_MS。</p>
 */
public final class HostToolRunner {

    /**
     * 180_000 ms; the timeout message divides it by 1000 to show 180.
     */
    public static final long TIMEOUT_MS = 180_000L;  // 180s 上限

    /** 按需扩容的守护线程池，惰性创建 */
    private static volatile ExecutorService pool;

    private HostToolRunner() {}

    private static ExecutorService pool() {
        ExecutorService p = pool;
        if (p == null) {
            synchronized (HostToolRunner.class) {
                p = pool;
                if (p == null) {
                    // The cached pool starts a new thread when none is idle and reuses idle ones.
                    // Daemon threads do not keep the process alive.
                    p = Executors.newCachedThreadPool(new ThreadFactory() {
                        @Override public Thread newThread(Runnable r) {
                            Thread t = new Thread(r, "agent-tool-exec");
                            t.setDaemon(true);
                            return t;
                        }
                    });
                    pool = p;
                }
            }
        }
        return p;
    }

    /**
     * 同步执行一条工具调用，最长等 TIMEOUT_MS。
     * 同时把 {ok,output} 记到 ToolHistoryStore。
     */
    public static Result execOne(final Context ctx, final HostToolExecutor exec, final JSONObject call, final String name, final String sessionId) {
        // t0 is both the start stamp stored in Result and the base for every cost value.
        long t0 = System.currentTimeMillis();
        String[] out;
        try {
            Future<String[]> f = pool().submit(new Callable<String[]>() {
                @Override public String[] call() { return exec.execute(call); }
            });
            try {
                out = f.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException te) {
                // cancel(true) interrupts the worker thread. Whether the tool actually stops
                // depends on whether it responds to interruption.
                f.cancel(true);
                long cost = System.currentTimeMillis() - t0;
                String msg = "宿主工具执行超时（" + (TIMEOUT_MS/1000) + "s），已中止";
                recordHistory(ctx, sessionId, name, false, cost, t0, call, msg);
                return new Result(false, msg, cost, t0);
            } catch (InterruptedException ie) {
                // The interrupt flag is restored so code further up can still see it.
                Thread.currentThread().interrupt();
                long cost = System.currentTimeMillis() - t0;
                String msg = "宿主工具执行被中断";
                recordHistory(ctx, sessionId, name, false, cost, t0, call, msg);
                return new Result(false, msg, cost, t0);
            } catch (Throwable t) {
                long cost = System.currentTimeMillis() - t0;
                String msg = "宿主工具执行异常：" + (t.getMessage() == null ? String.valueOf(t) : t.getMessage());
                recordHistory(ctx, sessionId, name, false, cost, t0, call, msg);
                return new Result(false, msg, cost, t0);
            }
        } catch (Throwable outer) {
            long cost = System.currentTimeMillis() - t0;
            String msg = "宿主工具执行异常：" + (outer.getMessage() == null ? String.valueOf(outer) : outer.getMessage());
            recordHistory(ctx, sessionId, name, false, cost, t0, call, msg);
            return new Result(false, msg, cost, t0);
        }
        long cost = System.currentTimeMillis() - t0;
        // A null or empty array counts as failure. ["1","done"] gives ok true with output "done",
        // and ["0"] gives ok false with output "".
        boolean ok = out != null && out.length > 0 && "1".equals(out[0]);
        String res = (out != null && out.length > 1) ? out[1] : "";
        recordHistory(ctx, sessionId, name, ok, cost, t0, call, res);
        // 输出附件检测（[IMG] 标记）
        detectDelivery(ctx, res);
        return new Result(ok, res, cost, t0);
    }

    private static void recordHistory(Context ctx, String sessionId, String name, boolean ok, long cost, long t0, JSONObject call, String res) {
        try {
            String argsPreview = call == null ? "" : call.toString();
            // The call JSON and the output are each cut to 500 characters before storing.
            if (argsPreview.length() > 500) argsPreview = argsPreview.substring(0, 500);
            String resPreview = res == null ? "" : (res.length() > 500 ? res.substring(0, 500) : res);
            ToolHistoryStore.addToolHistory(ctx, sessionId, new ToolHistoryStore.ToolHistoryItem(name, ok, cost, t0, argsPreview, resPreview));
        } catch (Throwable ignored) {}
    }

    private static void detectDelivery(Context ctx, String res) {
        if (res == null) return;
        try {
            // 简单 [IMG] 标记检查
            int idx = res.indexOf("[IMG]");
            if (idx >= 0) {
                int end = res.indexOf("[/IMG]", idx + 5);
                // A missing closing tag gives -1, so nothing is stored.
                if (end > idx) {
                    String payload = res.substring(idx + 5, end);
                    DeliveryStore.addDelivery(ctx, payload);
                }
            }
        } catch (Throwable ignored) {}
    }

    public static final class Result {
        public final boolean ok;
        public final String output;
        /**
         * Elapsed milliseconds from t0 to the outcome.
         */
        public final long cost;
        /** 开始时间，ms 戳 */
        public final long t0;

        public Result(boolean ok, String output, long cost, long t0) {
            this.ok = ok;
            this.output = output;
            this.cost = cost;
            this.t0 = t0;
        }
    }
}
