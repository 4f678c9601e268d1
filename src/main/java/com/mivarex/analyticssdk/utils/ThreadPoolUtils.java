package com.mivarex.analyticssdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's uploads and config updates off the main thread, one at a time, so that two uploads
 * of one table never read the same rows.
 */
public class ThreadPoolUtils {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
