// Stand-in for the vivo ad SDK's helpers: the store check, the pre-running plugin id and the plugin root.
package com.vivo.mobilead.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.vivo.mobilead.appstorePlugin.PluginProviderClient;
import com.vivo.mobilead.appstorePlugin.PluginProviderInitializer;

import java.io.File;

public final class AdLibUtils {
    private static final AdLibUtils INSTANCE = new AdLibUtils();

    private AdLibUtils() {
    }

    public static AdLibUtils getInstance() {
        return INSTANCE;
    }

    /** The plugin comes from the store when the store's provider is installed. */
    public boolean IsPluginFromStore(Context context) {
        return PluginProviderInitializer.isProviderRegistered(context, PluginProviderClient.getAuthority(context));
    }

    public String getPreRunningPsv(Context context) {
        return prefs(context).getString("preRunningPsv", "");
    }

    public void setPreRunningPsv(Context context, String psv) {
        prefs(context).edit().putString("preRunningPsv", psv).apply();
    }

    public static String getPluginRootDir(Context context) {
        return new File(context.getFilesDir(), "vivo_plugins").getAbsolutePath();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("vivo_ad_lib", Context.MODE_PRIVATE);
    }
}
