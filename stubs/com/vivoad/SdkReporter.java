// Stand-in for the vivo ad SDK's reports (an ad service, not rebuilt): each is logged; events kept by keepEvent() go out once reportInitSuccess() marks success.
package com.vivoad;

import android.app.Application;

import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.appstorePlugin.FileStreamResult;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult;
import com.vivo.mobilead.util.VADLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class SdkReporter {
    private static final SdkReporter INSTANCE = new SdkReporter();

    private final List<Object[]> keptEvents = new ArrayList<>();

    private SdkReporter() {
    }

    public static SdkReporter getInstance() {
        return INSTANCE;
    }

    public void reportStoreResult(int flag, int loadType, long duration, QueryResult result) {
        log("storeResult", flag, loadType, result == null ? null : result.type);
    }

    public void reportStoreFailure(int flag, long duration, int type) {
        log("storeFailed", flag, type);
    }

    public void reportPluginFile(long cost, PluginInfo plugin, FileStreamResult result) {
        log("pluginFile", plugin == null ? null : plugin.version, result != null && result.success);
    }

    /** Init succeeded: the events kept so far go out. */
    public synchronized void reportInitSuccess(Application application) {
        log("initSuccess");
        for (Object[] event : keptEvents) {
            reportEvent(application, (String) event[0], (HashMap) event[1]);
        }
        keptEvents.clear();
    }

    public void reportInitMode(Application application, String data, long startTime, int operation, boolean initialized) {
        log("initMode", operation, data, initialized);
    }

    public void reportEvent(Application application, String eventId, HashMap data) {
        log("event", eventId, data);
    }

    public void reportInitResult(Application application, boolean success, long cost, int retry, String error) {
        log("initResult", success, retry, error);
    }

    public void reportStoreLoad(String preRunningPsv) {
        log("storeLoad", preRunningPsv);
    }

    public synchronized void keepEvent(String eventId, HashMap data) {
        keptEvents.add(new Object[]{eventId, data});
        log("eventKept", eventId);
    }

    private static void log(String report, Object... values) {
        VADLog.d("VivoReport", report + " " + Arrays.toString(values));
    }
}
