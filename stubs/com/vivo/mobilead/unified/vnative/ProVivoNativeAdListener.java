// Stand-in for the vivo ad SDK's native ad listener.
package com.vivo.mobilead.unified.vnative;

public interface ProVivoNativeAdListener {
    void onAdReady(String positionId);
}
