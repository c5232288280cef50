// Stand-in for the vivo plugin framework's loaded plugin: its record plus where its code and libraries are.
package com.vivo.adloadsdk.loader;

import android.app.Application;

import com.vivo.adloadsdk.file.PluginFilePaths;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class PluginPackage extends PluginInfo {
    public String[] basePaths;
    public String optimizedDirectory;
    public String librarySearchPath;
    public transient PluginClassLoader classLoader;

    public PluginPackage(Application application, PluginInfo info) {
        try {
            for (Field field : PluginInfo.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(this, field.get(info));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        basePaths = filePath == null ? new String[0] : new String[]{filePath};
        optimizedDirectory = new File(application.getCodeCacheDir(), "plugin_" + version).getPath();
        librarySearchPath = PluginFilePaths.getLibDir(application, this);
    }
}
