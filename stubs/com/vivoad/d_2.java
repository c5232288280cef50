// Stand-in for the vivo ad SDK's mode switch: plugin mode or the SDK itself, and the SDK core it keeps.
package com.vivoad;

import android.app.Application;

import com.vivo.adloadsdk.activity.PluginApplication;

public final class d_2 {
    private static volatile boolean pluginMode;
    private static volatile a_2 sdkCore;

    private d_2() {
    }

    /** A plugin application was activated: the SDK runs from the plugin. */
    public static void b(Application application, PluginApplication pluginApplication) {
        pluginMode = true;
    }

    public static void c(a_2 core) {
        sdkCore = core;
    }

    public static void d(boolean plugin) {
        pluginMode = plugin;
    }

    public static boolean e() {
        return pluginMode;
    }
}
