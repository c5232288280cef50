// Stand-in for the vivo ad SDK's native ad (an ad service, not rebuilt): answers the listener on the main thread.
package com.vivo.mobilead.unified.vnative;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.mobilead.unified.base.AdParams;

public class ProVivoNativeAdPlugin {
    private final AdParams params;
    private final ProVivoNativeAdListener listener;

    public ProVivoNativeAdPlugin(Context context, AdParams params, ProVivoNativeAdListener listener) {
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdReady(params.getPositionId()));
    }
}
