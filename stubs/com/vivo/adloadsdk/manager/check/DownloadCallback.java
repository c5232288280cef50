// Stand-in for the vivo plugin framework's download callback.
package com.vivo.adloadsdk.manager.check;

import com.vivo.adloadsdk.manager.entity.PluginInfo;

public interface DownloadCallback {
    void onSuccess(PluginInfo plugin);

    void onError(int code, String message);
}
