/*
 * Runs on the UI thread after PluginResultTask and finishes store-plugin init by calling
 * initWithPlugin with that task's saved arguments, the built plugin and the application stored in
 * the helper.
 */
package ad.plugin;

import android.app.Application;

import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.util.thread.SafeRunnable;

class UiCallbackTask extends SafeRunnable {
    private final PluginResultTask task;
    private final PluginInfo plugin;

    UiCallbackTask(PluginResultTask task, PluginInfo plugin) {
        this.task = task;
        this.plugin = plugin;
    }

    @Override
    public void safelyRun() {
        AdInitHelper helper = task.helper;
        Application application = AdInitHelper.applicationFrom(helper);
        AdInitHelper.invokeInitWithPlugin(helper, application, task.config, task.testServer, task.agreePrivacy, task.callback, plugin);
    }
}
