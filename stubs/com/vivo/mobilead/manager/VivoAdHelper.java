// Stand-in for the vivo ad SDK (an ad service, not rebuilt): starts on the main thread when given a media id.
package com.vivo.mobilead.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.util.VADLog;

public final class VivoAdHelper {
    private static final VivoAdHelper INSTANCE = new VivoAdHelper();

    private VivoAdHelper() {
    }

    public static VivoAdHelper from() {
        return INSTANCE;
    }

    public void applicationInit(Application application, VAdConfig config, VInitCallback callback) {
        answerInit("VivoAdHelper", config, callback);
    }

    public void setAgreePrivacyStrategy(boolean agree) {
        VADLog.d("VivoAdHelper", "agreePrivacy " + agree);
    }

    public String getSDKVersion() {
        return "6.3.1.1";
    }

    /** The init answer of the SDK and of its plugin, on the main thread: success with a media id. */
    static void answerInit(String tag, VAdConfig config, VInitCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config == null || TextUtils.isEmpty(config.getMediaId())) {
                callback.failed(new VivoAdError(402, "media id is empty"));
            } else {
                VADLog.d(tag, "init " + config.getMediaId());
                callback.suceess();
            }
        });
    }
}
