// Stand-in for the vivo plugin framework's downloader interface.
package com.vivo.adloadsdk.manager.base;

import android.content.Context;

import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;

public interface PluginDownloader {
    /** The plugin's file when it is already on disk; otherwise null, and the callback tells the outcome. */
    File downloadPluginFile(Context context, PluginInfo plugin, DownloadCallback callback);

    void onPluginReady(PluginInfo plugin);

    void forwardCheck(int pushType, CheckCallback checker);
}
