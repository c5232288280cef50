// Stand-in for the vivo plugin update server: holds the plugin updates published to it and answers with copies.
package com.vivo.adloadsdk.update;

import com.vivo.adloadsdk.manager.db.PluginDatabase;
import com.vivo.adloadsdk.manager.entity.PluginInfo;

import java.util.Map;
import java.util.TreeMap;

public final class PluginUpdateServer {
    private static final TreeMap<Integer, byte[]> UPDATES = new TreeMap<>();

    private PluginUpdateServer() {
    }

    public static synchronized void publish(PluginInfo update) {
        UPDATES.put(update.version, PluginDatabase.toBlob(update));
    }

    public static synchronized PluginInfo newestAbove(int version) {
        Map.Entry<Integer, byte[]> newest = UPDATES.lastEntry();
        return newest == null || newest.getKey() <= version ? null : PluginDatabase.fromBlob(newest.getValue());
    }

    public static synchronized PluginInfo find(int version) {
        byte[] update = UPDATES.get(version);
        return update == null ? null : PluginDatabase.fromBlob(update);
    }

    public static synchronized PluginInfo newestOfType(int pushType) {
        for (byte[] blob : UPDATES.descendingMap().values()) {
            PluginInfo update = PluginDatabase.fromBlob(blob);
            if (update.pushType == pushType) {
                return update;
            }
        }
        return null;
    }
}
