// Stand-in for the vivo plugin framework's file helpers.
package com.vivo.adloadsdk.file;

import android.text.TextUtils;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isPluginValid(PluginInfo info) {
        return info != null && !TextUtils.isEmpty(info.filePath) && new File(info.filePath).isFile();
    }

    /** Copies the apk's lib/<abi>/ entries into libDir. */
    public static void copyLibs(File apk, String abi, String libDir) throws IOException {
        String prefix = "lib/" + abi + "/";
        try (ZipFile zip = new ZipFile(apk)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory() || !entry.getName().startsWith(prefix)) {
                    continue;
                }
                File out = new File(libDir, new File(entry.getName()).getName());
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
