/*
 * Worker-thread task for a store strategy hit that has no local copy. It builds a PluginInfo from
 * the query result and then finishes on the UI thread through UiCallbackTask. A blacklist fallback
 * (pushType 2) is only saved. Any other plugin has its file written by PluginLoader and, if that
 * succeeds, is prepared with loadMode 1.
 */
package ad.plugin;

import android.os.SystemClock;

import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.manager.entity.FallbackPlugin;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.appstorePlugin.FileStreamResult;
import com.vivo.mobilead.appstorePlugin.PluginLoader;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.util.thread.SafeRunnable;
import com.vivo.mobilead.utils.AdLibWorkerThread;
import com.vivo.mobilead.utils.SafeVInitCallback;
import com.vivoad.SdkReporter;

class PluginResultTask extends SafeRunnable {
    /**
     * These fields are package-visible so that UiCallbackTask can read them to continue init.
     */
    final AdInitHelper helper;
    private final QueryResult result;
    final VAdConfig config;
    final String testServer;
    final boolean agreePrivacy;
    final SafeVInitCallback callback;

    PluginResultTask(AdInitHelper helper, final QueryResult result, final VAdConfig config, final String testServer, final boolean agreePrivacy, final SafeVInitCallback callback) {
        this.helper = helper;
        this.result = result;
        this.config = config;
        this.testServer = testServer;
        this.agreePrivacy = agreePrivacy;
        this.callback = callback;
    }
    
    @Override
    public void safelyRun() {
        PluginInfo plugin = new PluginInfo();
        // parseToPlugin fills the new PluginInfo from the query result, using the application that
        // init2 stored.
        result.parseToPlugin(AdInitHelper.applicationFrom(helper), plugin);

        // A type 2 fallback skips the file save and is not reported through reportPluginFile().
        if (plugin.pushType == 2) { //黑名单回退
            VADLog.e("SafeRunnable", "  命中回退 ");
            LightApp.getInstance().getManager().savePlugin(plugin);
        } else {
            // The file id defaults to plugin.version and is replaced by fallback.version when a
            // fallback exists. Example: version 5 and fallback.version 4 saves file 4.
            int fileVersion = plugin.version;
            FallbackPlugin fallback = plugin.fallback;
            if (null != fallback) {
                fileVersion = fallback.version;
            }
            long fetchStart = SystemClock.elapsedRealtime();
            FileStreamResult fileResult = PluginLoader.savePluginFile(AdInitHelper.applicationFrom(helper), fileVersion);
            long fetchCost = SystemClock.elapsedRealtime() - fetchStart;
            // A null or unsuccessful result leaves the plugin unprepared with its parsed loadMode,
            // but it is still passed on below.
            if (fileResult != null && fileResult.success) {
                plugin.loadMode = 1;
                LightApp.getInstance().getManager().preparePlugin(plugin);
            } else {
                // 保存失败
                VADLog.e("SafeRunnable", "handleStrategyHitResult: 插件文件保存失败");
            }
            // Reports the elapsed save time and the file result, including on failure.
            SdkReporter.getInstance().reportPluginFile(fetchCost, plugin, fileResult);
        }

        // Posted in every case, so init always continues on the UI thread, whether or not the file
        // save succeeded.
        AdLibWorkerThread.runOnUiThread(new UiCallbackTask(this, plugin));
    }
}
