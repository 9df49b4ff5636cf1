package com.jalvetec.laihuabase.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's thread pools: common work, rendering and decoding / encoding, each with threads of
 * its own type and priority (JalveTecThreadFactory). Written in Java so Kotlin callers can use
 * both getCommonExecutor() and commonExecutor.
 */
public final class ExecutorServiceManager {

    private static volatile ExecutorServiceManager instance;

    private final ExecutorService commonExecutor;
    private final ExecutorService renderExecutor;
    private final ExecutorService decodeOrEncodeExecutor;

    private ExecutorServiceManager() {
        int cpus = Math.max(2, Runtime.getRuntime().availableProcessors());
        commonExecutor = newPool(cpus, JalveTecThreadFactory.THREAD_TYPE_COMMON,
                JalveTecThreadFactory.THREAD_PRIORITY_COMMON);
        // Renders run one after another.
        renderExecutor = newPool(1, JalveTecThreadFactory.THREAD_TYPE_RENDER,
                JalveTecThreadFactory.THREAD_PRIORITY_RENDER);
        decodeOrEncodeExecutor = newPool(cpus, JalveTecThreadFactory.THREAD_TYPE_DECODE_ENCODE,
                JalveTecThreadFactory.THREAD_PRIORITY_DECODE_ENCODE);
    }

    private static ExecutorService newPool(int size, String type, int priority) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size, 30L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new JalveTecThreadFactory(type, priority));
        // Idle threads end, so an unused pool holds no threads.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /** The single manager (created on first use). */
    public static ExecutorServiceManager newInstance() {
        if (instance == null) {
            synchronized (ExecutorServiceManager.class) {
                if (instance == null) {
                    instance = new ExecutorServiceManager();
                }
            }
        }
        return instance;
    }

    public ExecutorService getCommonExecutor() {
        return commonExecutor;
    }

    public ExecutorService getRenderExecutor() {
        return renderExecutor;
    }

    public ExecutorService getDecodeOrEncodeExecutor() {
        return decodeOrEncodeExecutor;
    }
}
