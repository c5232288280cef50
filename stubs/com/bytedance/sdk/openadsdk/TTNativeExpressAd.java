// Stand-in for the CSJ express banner (an ad service, not rebuilt): a plain CSJ-orange box naming its slot.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TTNativeExpressAd {
    private final Context context;
    private final AdSlot slot;
    private ExpressAdInteractionListener listener;
    private boolean destroyed;

    TTNativeExpressAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onRenderSuccess(View view, float width, float height);
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * This stub draws a plain orange TextView naming the code id, unlike the CSJ SDK, which
     * renders the ad content it loaded.
     */
    public void render() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            TextView view = new TextView(context);
            view.setText("CSJ ad · " + slot.codeId);
            view.setTextColor(Color.BLACK);
            view.setBackgroundColor(Color.rgb(0xFF, 0x9A, 0x2E));
            view.setGravity(Gravity.CENTER);
            view.setMinHeight((int) (slot.heightDp * context.getResources().getDisplayMetrics().density));
            view.setOnClickListener(v -> listener.onAdClicked(v, 0));
            listener.onRenderSuccess(view, slot.widthDp, slot.heightDp);
        });
    }

    public void destroy() {
        destroyed = true;
        Log.d("TTNativeExpressAd", "destroy " + slot.codeId);
    }
}
