// Stand-in for the vivo plugin framework's update listener.
package com.vivo.adloadsdk.manager.base;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface PluginUpdateListener {
    void onPluginUpdated(PluginInfo plugin, boolean muteUpdate);
}
