// Stand-in for the vivo ad SDK's banner (an ad service, not rebuilt): a plain vivo-blue box naming its slot.
package com.vivo.mobilead.unified.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.vivo.mobilead.unified.base.AdParams;

public class UnifiedVivoBannerAd {
    private final Activity activity;
    private final AdParams params;
    private final UnifiedVivoBannerAdListener listener;
    private boolean destroyed;

    public UnifiedVivoBannerAd(Activity activity, AdParams params, UnifiedVivoBannerAdListener listener) {
        this.activity = activity;
        this.params = params;
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            TextView view = new TextView(activity);
            view.setText("vivo ad · " + params.getPositionId());
            view.setTextColor(Color.WHITE);
            view.setBackgroundColor(Color.rgb(0x41, 0x5F, 0xFF));
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(v -> listener.onAdClick());
            listener.onAdReady(view);
        });
    }

    public void destroy() {
        destroyed = true;
        Log.d("UnifiedVivoBannerAd", "destroy " + params.getPositionId());
    }
}
