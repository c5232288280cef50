// Stand-in for the vivo ad SDK's mode switch: plugin mode or the SDK itself, and the SDK core it keeps.
package com.vivoad;

import android.app.Application;

import com.vivo.adloadsdk.activity.PluginApplication;

public final class SdkMode {
    private static volatile boolean pluginMode;
    private static volatile SdkCore sdkCore;

    private SdkMode() {
    }

    /** A plugin application was activated: the SDK runs from the plugin. */
    public static void activatePlugin(Application application, PluginApplication pluginApplication) {
        pluginMode = true;
    }

    public static void setSdkCore(SdkCore core) {
        sdkCore = core;
    }

    public static void setPluginMode(boolean plugin) {
        pluginMode = plugin;
    }

    public static boolean isPluginMode() {
        return pluginMode;
    }
}
