// Stand-in for the vivo ad SDK's check that the app store's provider is installed.
package com.vivo.mobilead.appstorePlugin;

import android.content.Context;

public final class PluginProviderInitializer {
    private PluginProviderInitializer() {
    }

    public static boolean isProviderRegistered(Context context, String authority) {
        return context != null && context.getPackageManager().resolveContentProvider(authority, 0) != null;
    }
}
