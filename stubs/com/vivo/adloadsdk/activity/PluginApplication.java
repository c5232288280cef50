// Stand-in for the vivo plugin framework's plugin application: the host's context with the plugin's class loader.
package com.vivo.adloadsdk.activity;

import android.app.Application;

import com.vivo.adloadsdk.loader.PluginPackage;

public class PluginApplication extends Application {
    private ClassLoader classLoader;

    public PluginApplication(Application host, PluginPackage plugin, ClassLoader classLoader) {
        attachBaseContext(host);
        this.classLoader = classLoader;
    }

    @Override
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }
}
