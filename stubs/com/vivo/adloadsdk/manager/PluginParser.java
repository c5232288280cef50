// Stand-in for the vivo plugin framework's apk parser: the file must be an apk.
package com.vivo.adloadsdk.manager;

import android.content.Context;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class PluginParser {
    private PluginParser() {
    }

    public static void parse(Context context, File apk, PluginInfo info) throws IOException {
        try (ZipFile zip = new ZipFile(apk)) {
            if (zip.getEntry("AndroidManifest.xml") == null) {
                throw new IOException("Not a plugin apk: " + apk);
            }
        }
    }
}
