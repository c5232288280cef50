// Stand-in for the vivo plugin framework's facade over PluginManager.
package com.vivo.adloadsdk;

import android.app.Application;
import android.content.Context;

import com.vivo.adloadsdk.activity.PluginApplication;
import com.vivo.adloadsdk.datareporter.DataReporter;
import com.vivo.adloadsdk.loader.PluginPackage;
import com.vivo.adloadsdk.manager.PluginManager;
import com.vivo.adloadsdk.manager.ServerPluginDownloader;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.update.UrlPluginDownloader;

import java.util.concurrent.ConcurrentHashMap;

public final class LightApp {
    private static final LightApp INSTANCE = new LightApp();

    private DataReporter report;
    private boolean openSafetyCheck;

    private LightApp() {
    }

    public static LightApp getInstance() {
        return INSTANCE;
    }

    public void init(Application application, DataReporter report) {
        this.report = report;
        getManager().init(application, new ServerPluginDownloader(new UrlPluginDownloader()));
    }

    public void setOpenSafetyCheck(boolean open) {
        openSafetyCheck = open;
    }

    public boolean hasOpenSafetyCheck() {
        return openSafetyCheck;
    }

    /** Restores the plugin (or the newest saved one), then checks the update server. */
    public void initPlugin(PluginInfo plugin) {
        getManager().initPlugin(plugin);
        getManager().startUpdate(null);
    }

    /** The plugin now running. */
    public PluginInfo getReadyPlugin() {
        return getManager().getCurrentPlugin();
    }

    /** The newest saved plugin, running or not. */
    public PluginInfo getReadyNoRunPlugin() {
        return getManager().loadPlugin();
    }

    public ConcurrentHashMap<Integer, PluginInfo> getAllLoadedPluginInfo() {
        return getManager().getLoadedPlugins();
    }

    public PluginApplication getApplication(int version) {
        PluginPackage plugin = getManager().getPluginById(version);
        return plugin == null ? null : getManager().getPluginApplication(plugin.getPluginId());
    }

    /** A class from the running plugin's class loader; null without a plugin or when it lacks the class. */
    public Class loadPluginClass(Context context, String name) {
        PluginPackage plugin = getManager().getCurrentPlugin();
        if (plugin == null) {
            return null;
        }
        try {
            return getManager().createClassLoader(plugin, context).loadClass(name);
        } catch (ClassNotFoundException e) {
            LogUtil.warn("LightApp", "plugin " + plugin.version + " lacks " + name);
            return null;
        }
    }

    /** Makes the plugin that ran last the one to load. */
    public void setReadyRelatedByIdAndClear(String psv) {
        getManager().setPluginReady(psv);
    }

    public PluginManager getManager() {
        return PluginManager.getInstance();
    }

    public DataReporter getReport() {
        return report;
    }
}
