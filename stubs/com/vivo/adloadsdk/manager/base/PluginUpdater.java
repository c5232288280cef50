// Stand-in for the vivo plugin framework's update client, asking the stand-in update server.
package com.vivo.adloadsdk.manager.base;

import android.content.Context;

import com.vivo.adloadsdk.LogUtil;
import com.vivo.adloadsdk.manager.PluginManager;
import com.vivo.adloadsdk.manager.ServerPluginDownloader;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.update.PluginUpdateServer;

import java.io.File;

public class PluginUpdater {
    private final PluginDownloader downloader;

    public PluginUpdater(PluginDownloader downloader) {
        this.downloader = downloader;
    }

    /** Takes the newest update above the current version. */
    public void checkUpdate(Context context, PluginUpdateListener listener, int currentVersion, PluginDownloader selector) {
        update(context, listener, selector, PluginUpdateServer.newestAbove(currentVersion));
    }

    public void updateById(Context context, PluginUpdateListener listener, PluginDownloader selector, String version) {
        update(context, listener, selector, PluginUpdateServer.find(Integer.parseInt(version)));
    }

    private void update(Context context, PluginUpdateListener listener, PluginDownloader selector, PluginInfo update) {
        PluginDownloader chosen = selector != null ? selector : downloader;
        PluginInfo plugin = chosen instanceof ServerPluginDownloader
                ? ((ServerPluginDownloader) chosen).resolvePlugin(context, update) : update;
        if (plugin == null) {
            return;
        }
        File file = chosen.downloadPluginFile(context, plugin, new DownloadCallback() {
            @Override
            public void onSuccess(PluginInfo downloaded) {
                PluginManager.getInstance().installPlugin(downloaded);
            }

            @Override
            public void onError(int code, String message) {
                LogUtil.warn("PluginUpdater", "download " + plugin.version + " failed " + code + ": " + message);
            }
        });
        if (file != null && listener != null) {
            listener.onPluginUpdated(plugin, false);
        }
    }
}
