// Stand-in for the vivo plugin framework's check callback: the server's newest update of a push type, or null.
package com.vivo.adloadsdk.manager.check;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface CheckCallback {
    void onCheck(PluginInfo update);
}
