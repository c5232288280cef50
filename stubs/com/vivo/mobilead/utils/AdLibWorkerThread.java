// Stand-in for the vivo ad SDK's threads: one worker thread, and the main looper.
package com.vivo.mobilead.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdLibWorkerThread {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "adlib-worker");
        thread.setDaemon(true);
        return thread;
    });

    private AdLibWorkerThread() {
    }

    public static void runSingleThread(Runnable task) {
        WORKER.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
