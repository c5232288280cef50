// Stand-in for the vivo ad SDK's store plugin loader: asks the store on the worker thread, answers on the UI thread.
package com.vivo.mobilead.appstorePlugin;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.util.thread.SafeRunnable;
import com.vivo.mobilead.utils.AdLibWorkerThread;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PluginLoader {
    /** Past this the store counts as not answering. */
    public static final long TIMEOUT_MS = 3000;

    private PluginLoader() {
    }

    public interface PluginLoadCallback {
        void onResult(QueryResult result);
    }

    public static void loadPluginAsync(final Application application, final String mediaId, final String appPackage,
                                       String preRunningPsv, final int versionCode, final int loadType,
                                       final PluginLoadCallback callback) {
        VADLog.d("PluginLoader", "load " + appPackage + " after psv " + preRunningPsv);
        final Handler main = new Handler(Looper.getMainLooper());
        final AtomicBoolean answered = new AtomicBoolean();
        main.postDelayed(() -> {
            if (answered.compareAndSet(false, true)) {
                QueryResult timeout = new QueryResult();
                timeout.type = QueryResult.TYPE_TIMEOUT;
                timeout.message = "No answer in " + TIMEOUT_MS + " ms";
                callback.onResult(timeout);
            }
        }, TIMEOUT_MS);
        AdLibWorkerThread.runSingleThread(new SafeRunnable() {
            @Override
            public void safelyRun() {
                QueryResult result = PluginProviderClient.queryPlugin(application, appPackage, mediaId,
                        networkType(application), versionCode, loadType);
                main.post(() -> {
                    if (answered.compareAndSet(false, true)) {
                        callback.onResult(result);
                    }
                });
            }
        });
    }

    public static FileStreamResult savePluginFile(Context context, int pluginSv) {
        return PluginProviderClient.getPluginFileStream(context, pluginSv);
    }

    private static String networkType(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return String.valueOf(info == null ? -1 : info.getType());
    }
}
