package ad.plugin;

import android.app.Application;

import com.vivo.adloadsdk.manager.entity.f_2;
import com.vivo.mobilead.util.thread.SafeRunnable;

/**
 * Resumes init on the UI thread with the plugin built by PluginResultTask. Application is read at
 * run time from the helper.
 */
class UiCallbackTask extends SafeRunnable {
    private final PluginResultTask task;
    private final f_2 plugin;

    UiCallbackTask(PluginResultTask task, f_2 plugin) {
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
