// Stand-in for the vivo ad SDK's reports (an ad service, not rebuilt): each is logged; events kept by l() go out once e() marks success.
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

public final class c_2 {
    private static final c_2 INSTANCE = new c_2();

    private final List<Object[]> keptEvents = new ArrayList<>();

    private c_2() {
    }

    public static c_2 a() {
        return INSTANCE;
    }

    public void b(int flag, int loadType, long duration, QueryResult result) {
        log("storeResult", flag, loadType, result == null ? null : result.type);
    }

    public void c(int flag, long duration, int type) {
        log("storeFailed", flag, type);
    }

    public void d(long cost, PluginInfo plugin, FileStreamResult result) {
        log("pluginFile", plugin == null ? null : plugin.version, result != null && result.success);
    }

    /** Init succeeded: the events kept so far go out. */
    public synchronized void e(Application application) {
        log("initSuccess");
        for (Object[] event : keptEvents) {
            g(application, (String) event[0], (HashMap) event[1]);
        }
        keptEvents.clear();
    }

    public void f(Application application, String data, long startTime, int operation, boolean initialized) {
        log("initMode", operation, data, initialized);
    }

    public void g(Application application, String eventId, HashMap data) {
        log("event", eventId, data);
    }

    public void h(Application application, boolean success, long cost, int retry, String error) {
        log("initResult", success, retry, error);
    }

    public void j(String preRunningPsv) {
        log("storeLoad", preRunningPsv);
    }

    public synchronized void l(String eventId, HashMap data) {
        keptEvents.add(new Object[]{eventId, data});
        log("eventKept", eventId);
    }

    private static void log(String report, Object... values) {
        VADLog.d("VivoReport", report + " " + Arrays.toString(values));
    }
}
