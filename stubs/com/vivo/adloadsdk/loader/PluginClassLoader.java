// Stand-in for the vivo plugin framework's class loader: a DexClassLoader over the plugin apk.
package com.vivo.adloadsdk.loader;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.List;

public class PluginClassLoader extends DexClassLoader {
    private final List<String> basePaths = new ArrayList<>();

    public PluginClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

    public void addBasePaths(List<String> paths) {
        basePaths.addAll(paths);
    }
}
