// Stand-in for the vivo plugin framework's component factory: where each plugin version's components load from.
package com.vivo.adloadsdk.activity.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PluginComponentFactory {
    private static final Map<Integer, String> BASE_PATHS = new ConcurrentHashMap<>();

    private PluginComponentFactory() {
    }

    public static void addBasePath(String path, int version) {
        BASE_PATHS.put(version, path);
    }
}
