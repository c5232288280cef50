/*
 * Wraps another PluginDownloader and adds the local bookkeeping through PluginManager around it.
 * resolvePlugin maps a server update to the plugin to use according to its pushType.
 * downloadPluginFile assigns a temporary path, marks the download as running and persists it
 * before delegating, then leaves the result to the callback. forwardCheck passes straight to the
 * delegate.
 */
package com.vivo.adloadsdk.manager;

import android.content.Context;

import com.vivo.adloadsdk.LogUtil;
import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.manager.base.PluginDownloader;
import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.FallbackPlugin;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;

public class ServerPluginDownloader implements PluginDownloader {
    private PluginDownloader delegate;

    public ServerPluginDownloader(PluginDownloader delegate) {
        this.delegate = delegate;
        PluginManager.getInstance();
    }

    /**
     * pushType 2 saves a metadata-only entry and returns null; pushTypes 3 and 4 use the update as
     * is. pushType 5 prefers the active local plugin when its file is valid and otherwise builds
     * one from the fallback. Any other type yields null.
     */
    public PluginInfo resolvePlugin(Context context, PluginInfo update) {
        if (update == null) {
            return null;
        }

        LogUtil.info("ServerPluginDownloader", " pushType = " + update.pushType);
        PluginManager manager = PluginManager.getInstance();
        manager.getCurrentPlugin();

        int pushType = update.pushType;
        if (pushType == 2) {
            PluginInfo other = new PluginInfo();
            other.pushType = update.pushType;
            other.scene = update.scene;
            other.packageName = update.packageName;
            other.appVersion = update.appVersion;
            other.extras = update.extras;
            manager.savePlugin(other);
            return null;
        }

        if (pushType == 3 || pushType == 4) {
            return update;
        }

        if (pushType == 5) {
            PluginInfo plugin = manager.findActivePlugin();
            if (plugin != null && FileUtils.isPluginValid(plugin)) {
                return plugin;
            }

            FallbackPlugin fallback = update.fallback;

            if (fallback != null) {
                // Takes id, version, url, md5 and size from the fallback and package name, push
                // type and app version from the update.
                return new PluginInfo(fallback.pluginId, fallback.version, fallback.url,
                        update.packageName, fallback.md5, fallback.size, update.pushType, update.appVersion);
            }
            return null;
        }
        return null;
    }

    @Override
    public File downloadPluginFile(Context context, PluginInfo plugin, DownloadCallback callback) {
        if (null == plugin) {
            return null;
        }

        try {
            if (plugin.downloadState != 1) {
                if (plugin.downloadState != 0) {
                    return new File(plugin.filePath);
                }
                plugin.setApkFilePath(plugin.getDownloadDir(context) + plugin.getFileName() + ".tmp");
            }

            if (null != delegate) {
                plugin.downloadState = 1;
                PluginManager.getInstance().savePluginRecord(plugin);
                delegate.downloadPluginFile(context, plugin, callback);
            } else {
                if (null != callback) {
                    callback.onError(1, "Downloader is not available");
                }
            }
        } catch (Exception e) {
            LogUtil.error("ServerPluginDownloader", "downloadPlugin error ", e);
            if (null != callback) {
                callback.onError(1, e.getMessage());
            }
        }
        return null;
    }

    @Override
    public void onPluginReady(PluginInfo plugin) {
    }

    @Override
    public void forwardCheck(int pushType, CheckCallback checker) {
        if (null != delegate) {
            delegate.forwardCheck(pushType, checker);
        }
    }
}
