// Stand-in for the vivo ad SDK's splash ad (an ad service, not rebuilt): answers the listener unless destroyed first.
package com.vivo.mobilead.unified.splash.pro;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;

public class ProVivoSplashAdPlugin {
    private final ProVivoSplashAdListener listener;
    private final AdParams params;
    private boolean destroyed;

    public ProVivoSplashAdPlugin(Context context, ProVivoSplashAdListener listener, AdParams params) {
        this.listener = listener;
        this.params = params;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) listener.onAdReady(params.getPositionId());
        });
    }

    public void destroy() {
        destroyed = true;
    }
}
