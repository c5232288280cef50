// Stand-in for the vivo ad SDK's splash ad listener.
package com.vivo.mobilead.unified.splash.pro;

public interface ProVivoSplashAdListener {
    void onAdReady(String positionId);
}
