// Stand-in for the vivo plugin framework's plugin record.
package com.vivo.adloadsdk.manager.entity;

import android.content.Context;

import com.vivo.adloadsdk.file.PluginFilePaths;
import com.vivo.adloadsdk.loader.PluginActivityInfo;
import com.vivo.adloadsdk.loader.PluginReceiverInfo;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

public class PluginInfo implements Serializable {
    /** The plugin's sv: the key of saved plugins and the store's file id. */
    public int version;
    public int pluginId;
    public String pluginSvN;
    public int pluginApiVersion;
    public long timestamp;
    /** 1: activate when saved. */
    public int loadMode;
    /** 2: rollback; 3, 4: update; 5: keep the active plugin, else the fallback. */
    public int pushType;
    public FallbackPlugin fallback;
    public String packageName;
    public int appVersion;
    public int scene;
    public String extras;
    public String filePath;
    /** 1: downloading; 2: the file is on disk. */
    public int downloadState;
    public String md5;
    public String url;
    public long size;
    public String pushId;
    /** The SDK code the plugin is made for. */
    public int sourceCode;
    public transient List<PluginActivityInfo> activityInfos;
    public transient List<PluginReceiverInfo> receiverInfos;
    private boolean forceUpdate;
    private boolean nativeLibs;

    public PluginInfo() {
    }

    public PluginInfo(int pluginId, int version, String url, String packageName, String md5, long size, int pushType, int appVersion) {
        this.pluginId = pluginId;
        this.version = version;
        this.url = url;
        this.packageName = packageName;
        this.md5 = md5;
        this.size = size;
        this.pushType = pushType;
        this.appVersion = appVersion;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public int getPluginId() {
        return pluginId;
    }

    public int getReportType() {
        return sourceCode;
    }

    public String getApkFilePath() {
        return filePath;
    }

    public void setApkFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return "plugin_" + version;
    }

    public String getDownloadDir(Context context) {
        return PluginFilePaths.getPluginDir(context, this) + File.separator;
    }

    /** Reads the apk for what it carries: native libraries for arm64. */
    public void parseApk(String md5) throws IOException {
        try (ZipFile zip = new ZipFile(filePath)) {
            nativeLibs = Collections.list(zip.entries()).stream()
                    .anyMatch(entry -> entry.getName().startsWith("lib/arm64/"));
        }
    }

    public boolean hasNativeLibs() {
        return nativeLibs;
    }

    @Override
    public String toString() {
        return "PluginInfo{version=" + version + ", pushType=" + pushType + ", filePath=" + filePath + "}";
    }
}
