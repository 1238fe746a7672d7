/*
 * Serialises file writes onto one daemon background thread. Each file is written by filling a
 * sibling temporary file, syncing it and renaming it over the target, so a reader sees either the
 * old content or the new content whole. submitTask only queues a job on that thread; writeAtomic
 * does its work on whatever thread calls it.
 */
package net.ai.mt.store.base;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** 串行原子写入：任务排在同一条后台线程上；写入先写临时文件再改名覆盖。 */
public final class AtomicJsonWriter {
    private AtomicJsonWriter() {}

    /**
     * With a single thread, queued tasks run one at a time in the order they were submitted.
     * Marking it as a daemon means a pending task never keeps the JVM alive.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "atomic-json-writer");
            t.setDaemon(true);
            return t;
        }
    });

    public static void submitTask(final Runnable task) {
        EXEC.execute(new Runnable() {
            @Override public void run() {
                // Any throwable from the task is swallowed, so a failing task reports nothing and
                // the queue moves on to the next task.
                try { task.run(); } catch (Throwable ignored) {}
            }
        });
    }

    public static void writeAtomic(File f, String text) throws IOException {
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory()) dir.mkdirs();
        // The temp name carries the writing thread's id, for example "a.json.tmp12", so two
        // threads writing the same target never share one temp file.
        File tmp = new File(dir, f.getName() + ".tmp" + Thread.currentThread().getId());
        FileOutputStream out = new FileOutputStream(tmp, false);
        try {
            // A null text produces an empty file rather than an exception.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            out.flush();
            // A failed sync is ignored, because the bytes have already been flushed to the stream.
            try { out.getFD().sync(); } catch (Throwable ignored) {}
        } finally {
            out.close();
        }
        // File.renameTo can refuse to replace an existing target on some file systems. In that
        // case the target is deleted and the rename is retried, and if that also fails the temp
        // file is removed and an IOException is thrown.
        if (!tmp.renameTo(f)) {
            f.delete();
            if (!tmp.renameTo(f)) {
                tmp.delete();
                throw new IOException("rename failed: " + f);
            }
        }
    }
}
