// Stand-in for the vivo plugin framework's reports, sent through the reporter LightApp keeps.
package com.vivo.adloadsdk.datareporter;

import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.util.HashMap;

public final class PluginReporter {
    private PluginReporter() {
    }

    public static void reportInstall(PluginInfo info, boolean success, int failType) {
        report("241", info, "success", success, "failType", failType);
    }

    public static void reportDownload(PluginInfo info, int status, Throwable error) {
        report("242", info, "status", status, "error", error);
    }

    public static void reportInit(PluginInfo info, int status, long cost, String error) {
        report("243", info, "status", status, "cost", cost, "error", error);
    }

    private static void report(String eventId, PluginInfo info, Object... pairs) {
        DataReporter reporter = LightApp.getInstance().getReport();
        if (reporter == null) {
            return;
        }
        HashMap<String, String> data = new HashMap<>();
        data.put("sv", info == null ? "" : String.valueOf(info.version));
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            data.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        reporter.report(eventId, data);
    }
}
