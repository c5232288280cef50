// Stand-in for the vivo ad SDK plugin's entry class (an ad service, not rebuilt), found by name in a plugin.
package com.vivo.mobilead.manager;

import android.app.Application;

import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.util.VADLog;

public final class VivoAdManagerPlugin {
    private static final VivoAdManagerPlugin INSTANCE = new VivoAdManagerPlugin();

    private VivoAdManagerPlugin() {
    }

    public static VivoAdManagerPlugin getInstance() {
        return INSTANCE;
    }

    public void useTestServer(String server) {
        VADLog.d("VivoAdManagerPlugin", "testServer " + server);
    }

    public void setAgreePrivacyStrategy(boolean agree) {
        VADLog.d("VivoAdManagerPlugin", "agreePrivacy " + agree);
    }

    public void init(Application application, VAdConfig config, VInitCallback callback) {
        VivoAdHelper.answerInit("VivoAdManagerPlugin", config, callback);
    }

    public String getSDKVersion() {
        return "6.3.1.1-plugin";
    }
}
