// Stand-in for the vivo plugin download client: copies the plugin's url to its .tmp path on the plugin thread.
package com.vivo.adloadsdk.update;

import android.content.Context;

import com.vivo.adloadsdk.manager.PluginExecutor;
import com.vivo.adloadsdk.manager.base.PluginDownloader;
import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UrlPluginDownloader implements PluginDownloader {
    @Override
    public File downloadPluginFile(Context context, PluginInfo plugin, DownloadCallback callback) {
        PluginExecutor.execute(() -> {
            File target = new File(plugin.getApkFilePath());
            target.getParentFile().mkdirs();
            try (InputStream in = new URL(plugin.url).openStream()) {
                Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                callback.onError(2, e.getMessage());
                return;
            }
            callback.onSuccess(plugin);
        });
        return null;
    }

    @Override
    public void onPluginReady(PluginInfo plugin) {
    }

    @Override
    public void forwardCheck(int pushType, CheckCallback checker) {
        checker.onCheck(PluginUpdateServer.newestOfType(pushType));
    }
}
