// Stand-in for the vivo ad SDK's banner listener.
package com.vivo.mobilead.unified.banner;

import android.view.View;

public interface UnifiedVivoBannerAdListener {
    void onAdReady(View adView);

    void onAdClick();
}
