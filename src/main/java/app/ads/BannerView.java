/*
 * Hosts a banner ad inside a Flutter platform view. The view is a clipping FrameLayout, and a
 * per-view method channel turns each "load" call into loadAd. loadAd picks the vivo SDK or the CSJ
 * SDK and destroys the other vendor's ad. It then initializes the chosen SDK and loads once the
 * SDK reports ready. loadAd, its deferred callbacks and dispose share loadGeneration, nativeAd and
 * vivoAd, and the generation counter is what stops stale callbacks from attaching ads.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BannerView implements PlatformView, MethodChannel.MethodCallHandler {
    public final Activity activity;
    public final MethodChannel channel;
    public final FrameLayout container;
    /**
     * Already clamped to 1..56 by the factory, and only the CSJ path passes it on.
     */
    public final int slotHeight;
    public final String slot;

    /**
     * Bumped by every started load and by dispose. A deferred callback only acts while its
     * captured value still equals this field.
     */
    public int loadGeneration;

    public TTNativeExpressAd nativeAd;
    public UnifiedVivoBannerAd vivoAd;

    public BannerView(Activity activity, BinaryMessenger messenger, int viewId, String slot, int heightDp) {
        this.activity = activity;
        this.slot = slot;
        this.slotHeight = heightDp;
        this.container = new FrameLayout(activity);
        this.container.setClipChildren(true);
        // The view id in the name gives each banner its own channel, so Dart code must build the
        // same name to reach this view.
        this.channel = new MethodChannel(messenger, "elementary/ad_banner_" + viewId);
        this.channel.setMethodCallHandler(this);
    }

    @Override
    public View getView() {
        return container;
    }

    @Override
    public void dispose() {
        channel.setMethodCallHandler(null);
        // A load still waiting for its SDK is no longer current and attaches nothing.
        loadGeneration++;
        if (nativeAd != null) nativeAd.destroy();
        nativeAd = null;
        if (vivoAd != null) vivoAd.destroy();
        vivoAd = null;
        container.removeAllViews();
    }

    public final void loadAd() {
        AdManager manager = AdManager.INSTANCE;
        // When the study check fails, the container is emptied and the method returns before the
        // generation is bumped.
        if (!manager.hasEnoughStudy(activity)) {
            container.removeAllViews();
            return;
        }

        // Only the most recent load request may still attach its ad.
        int generation = ++loadGeneration;
        Function0<Boolean> isCurrent = () -> generation == loadGeneration;
        Application application = activity.getApplication();

        // isVivo is checked first, so toggleBannerVendor is only called on vivo devices. Any other
        // result falls through to CSJ.
        if (DeviceBrand.INSTANCE.isVivo() && manager.toggleBannerVendor(activity)) {
            if (nativeAd != null) nativeAd.destroy();
            nativeAd = null;

            manager.initVivoSdk(application);

            manager.whenVivoReady(
                    () -> {
                        if (!isCurrent.invoke()) return Unit.INSTANCE;

                        // The previous vivo ad goes in and the returned one replaces it, while
                        // isCurrent lets the loader recheck after its own async work.
                        vivoAd = manager.loadVivoBanner(
                                        activity,
                                        slot,
                                        container,
                                        vivoAd,
                                        isCurrent);
                        return Unit.INSTANCE;
                    });
            return;
        }

        if (vivoAd != null) vivoAd.destroy();
        vivoAd = null;

        manager.initCsjSdk(application);

        manager.whenCsjReady(
                () -> {
                    if (!isCurrent.invoke()) return Unit.INSTANCE;

                    // CSJ hands its ad back through the last callback instead of a return value,
                    // and that callback stores it in nativeAd.
                    manager.loadCsjBanner(
                            activity,
                            slot,
                            container,
                            nativeAd,
                            slotHeight,
                            isCurrent,
                            ad -> {
                                nativeAd = ad;
                                return Unit.INSTANCE;
                            });
                    return Unit.INSTANCE;
                });
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if ("load".equals(call.method)) {
            loadAd();
            // Replies as soon as the load has been started, not when an ad appears.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }
}
