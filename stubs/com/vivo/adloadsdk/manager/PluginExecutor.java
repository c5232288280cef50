// Stand-in for the vivo plugin framework's background executor: one thread.
package com.vivo.adloadsdk.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PluginExecutor {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "plugin-executor");
        thread.setDaemon(true);
        return thread;
    });

    private PluginExecutor() {
    }

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
