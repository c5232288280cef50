// Stand-in for the vivo plugin framework's extra check of a downloaded plugin.
package com.vivo.adloadsdk.manager.check;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface PluginChecker {
    boolean check(PluginInfo plugin);
}
