// Stand-in for the vivo plugin framework's plugin context: the host's context with the plugin's class loader.
package com.vivo.adloadsdk.activity.base;

import android.content.Context;
import android.content.ContextWrapper;

import com.vivo.adloadsdk.loader.PluginClassLoader;
import com.vivo.adloadsdk.loader.PluginPackage;

public class PluginContext extends ContextWrapper {
    private ClassLoader classLoader;

    public PluginContext() {
        super(null);
    }

    public void init(PluginPackage plugin, Context base, PluginClassLoader classLoader) {
        attachBaseContext(base);
        this.classLoader = classLoader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }
}
