// Stand-in for the vivo plugin framework's paths: <plugin root>/<version>, libraries in its lib/arm64.
package com.vivo.adloadsdk.file;

import android.content.Context;

import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.utils.AdLibUtils;

import java.io.File;

public final class PluginFilePaths {
    private PluginFilePaths() {
    }

    public static String getPluginDir(Context context, PluginInfo info) {
        return AdLibUtils.getPluginRootDir(context) + File.separator + info.version;
    }

    public static String getLibDir(Context context, PluginInfo info) {
        return getPluginDir(context, info) + File.separator + "lib" + File.separator + "arm64";
    }
}
