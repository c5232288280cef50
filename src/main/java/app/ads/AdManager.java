/*
 * Starts the vivo and CSJ ad SDKs at most once each and loads one banner per call into a
 * FrameLayout the caller supplies. It also routes banner clicks to a Kotlin listener. Each SDK
 * keeps its own start state in an SdkStart, so work queued with whenVivoReady or whenCsjReady runs
 * once that SDK's init callback reports success. Each banner load receives the caller's previous
 * ad and an isCurrent check, so an answer that arrives for an outdated load is not shown. Clicks
 * wait in pendingClicks until onFlutterReady and then go out in arrival order; without an attached
 * activity, clicks are dropped.
 */
package app.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import ad.plugin.AdInitHelper;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAd;
import com.vivo.mobilead.unified.banner.UnifiedVivoBannerAdListener;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Starts the two ad SDKs, loads their banners and hands ad clicks to the Dart side once it listens.
 * Everything here runs on the main thread, where the SDKs call back.
 */
public final class AdManager {
    /**
     * Single shared instance, so the listener, queued clicks and SDK start flags last for the
     * process rather than for one activity.
     */
    public static final AdManager INSTANCE = new AdManager();

    public static final String VIVO_MEDIA_ID = "graduate_vivo_media";
    public static final String CSJ_APP_ID = "graduate_csj_app";
    /**
     * Threshold used by hasEnoughStudy: a count of 2 is too few, and 3 or more is enough.
     */
    public static final long MIN_STUDY_COUNT = 3;

    private static final String TAG = "AdManager";

    /**
     * Weak, so a finished activity is not kept alive here; once the reference clears, onAdClicked
     * drops clicks instead of queuing them.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    private Function1<? super String, Unit> clickListener;
    /**
     * Set by onFlutterReady and never reset, so from then on clicks go straight to the listener.
     */
    private boolean flutterReady;
    /**
     * Slots clicked before onFlutterReady, oldest first, with one entry per click even when the
     * slot repeats.
     */
    private final List<String> pendingClicks = new ArrayList<>();
    private final SdkStart vivo = new SdkStart();
    private final SdkStart csj = new SdkStart();

    private AdManager() {
    }

    public final void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
    }

    /**
     * deliverClick reads this field at delivery time, so clicks queued before it is set reach
     * whichever listener is set when onFlutterReady runs. A null listener drops delivered clicks.
     */
    public final void setClickListener(Function1<? super String, Unit> listener) {
        clickListener = listener;
    }

    /** Dart listens from now on: the clicks that came before go out in order. */
    public final void onFlutterReady() {
        flutterReady = true;
        // The list is copied and cleared before delivery, so a second call finds nothing to
        // resend.
        List<String> clicks = new ArrayList<>(pendingClicks);
        pendingClicks.clear();
        for (String slot : clicks) {
            deliverClick(slot);
        }
    }

    /** The study count that the Dart side keeps with shared_preferences. */
    public final boolean hasEnoughStudy(Context context) {
        // Keys in that file carry the "flutter." prefix. A missing count reads as 0, which is
        // below the threshold.
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getLong("flutter.studyCount", 0) >= MIN_STUDY_COUNT;
    }

    /** Banner loads alternate between the vendors, vivo first: true when this one goes to vivo. */
    public final boolean toggleBannerVendor(Context context) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("ad_prefs", Context.MODE_PRIVATE);
        // A missing flag defaults to true, so the first load ever goes to vivo. The stored flag
        // then flips on each call, giving true, false, true for three loads.
        boolean vivoTurn = prefs.getBoolean("bannerVivoTurn", true);
        // apply updates the in-memory preferences at once, so the next call sees the flipped value
        // before the disk write finishes.
        prefs.edit().putBoolean("bannerVivoTurn", !vivoTurn).apply();
        return vivoTurn;
    }

    public final void initVivoSdk(Application application) {
        // A call made while a start is running, or after a success, does nothing. After a failure,
        // begin allows a new attempt.
        if (!vivo.begin()) return;
        VAdConfig config = new VAdConfig.Builder().setMediaId(VIVO_MEDIA_ID).build();
        AdInitHelper.getSharedInstance().init2(application, config, null, true, new VInitCallback() {
            @Override
            public void suceess() {
                vivo.ready();
            }

            @Override
            public void failed(VivoAdError error) {
                Log.w(TAG, "vivo SDK failed to start: " + error);
                // Actions queued with whenVivoReady stay queued and run only if a later
                // initVivoSdk succeeds.
                vivo.failed();
            }
        });
    }

    /**
     * Runs the action at once if the SDK is ready and queues it otherwise; it never starts the SDK
     * itself.
     */
    public final void whenVivoReady(Function0<Unit> action) {
        vivo.whenReady(action);
    }

    public final UnifiedVivoBannerAd loadVivoBanner(Activity activity, String slot, FrameLayout container,
                                                    UnifiedVivoBannerAd previous, Function0<Boolean> isCurrent) {
        // The previous vivo ad is destroyed as soon as a new load starts, not when the new ad is
        // ready.
        if (previous != null) previous.destroy();
        UnifiedVivoBannerAd ad = new UnifiedVivoBannerAd(activity, new AdParams.Builder(slot).build(),
                new UnifiedVivoBannerAdListener() {
                    @Override
                    public void onAdReady(View adView) {
                        // isCurrent is checked when the ad arrives, so an ad whose load has since
                        // been replaced never enters the container.
                        if (isCurrent.invoke()) show(container, adView);
                    }

                    @Override
                    public void onAdClick() {
                        onAdClicked(slot);
                    }
                });
        ad.loadAd();
        return ad;
    }

    public final void initCsjSdk(Application application) {
        // Same once-only guard as the vivo start, but a separate SdkStart, so each SDK succeeds or
        // fails on its own.
        if (!csj.begin()) return;
        TTAdConfig config = new TTAdConfig.Builder().appId(CSJ_APP_ID).build();
        TTAdSdk.init(application, config, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                csj.ready();
            }

            @Override
            public void fail(int code, String msg) {
                Log.w(TAG, "CSJ SDK failed to start: " + code + " " + msg);
                csj.failed();
            }
        });
    }

    public final void whenCsjReady(Function0<Unit> action) {
        csj.whenReady(action);
    }

    public final void loadCsjBanner(Activity activity, String slot, FrameLayout container, TTNativeExpressAd previous,
                                    int heightDp, Function0<Boolean> isCurrent,
                                    Function1<? super TTNativeExpressAd, Unit> onAd) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Before layout the container width is 0, so the screen width is used. The pixel width is
        // then turned into dp: 1080 px at density 3.0 asks for a 360 dp wide ad, while heightDp
        // passes unchanged.
        int widthPx = container.getWidth() > 0 ? container.getWidth() : metrics.widthPixels;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(slot)
                .setExpressViewAcceptedSize(widthPx / metrics.density, heightDp)
                .setAdCount(1)
                .build();
        TTAdSdk.getAdManager().createAdNative(activity).loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                // A failed load only logs. isCurrent and onAd are not called, and the previous ad
                // keeps showing.
                Log.w(TAG, "CSJ banner " + slot + " failed: " + code + " " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                if (ads == null || ads.isEmpty()) return;
                TTNativeExpressAd ad = ads.get(0);
                // A stale ad is destroyed at once, and previous is left untouched.
                if (!isCurrent.invoke()) {
                    ad.destroy();
                    return;
                }
                // Unlike the vivo path, the previous CSJ ad is destroyed only after a current
                // replacement arrives, so a failed or stale load leaves it in place.
                if (previous != null) previous.destroy();
                // Hands the new ad to the caller before rendering, so the caller can pass it back
                // as previous on its next load.
                onAd.invoke(ad);
                ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        AdManager.this.onAdClicked(slot);
                    }

                    @Override
                    public void onRenderSuccess(View view, float width, float height) {
                        // The view appears only after render succeeds, replacing whatever the
                        // container held.
                        show(container, view);
                    }
                });
                ad.render();
            }
        });
    }

    private static void show(FrameLayout container, View adView) {
        container.removeAllViews();
        container.addView(adView);
    }

    /** A click is the slot's click event, delivered on the attached activity's UI thread. */
    private void onAdClicked(String slot) {
        // With no attached activity the click is dropped, not queued.
        Activity host = activity.get();
        if (host == null) return;
        // The ready check runs inside the posted task, so a click posted before onFlutterReady but
        // run after it is delivered directly.
        host.runOnUiThread(() -> {
            if (flutterReady) {
                deliverClick(slot);
            } else {
                pendingClicks.add(slot);
            }
        });
    }

    private void deliverClick(String slot) {
        if (clickListener != null) clickListener.invoke(slot);
    }

    /** One SDK's start: one at a time, with the actions waiting for it run in order once it is ready. */
    private static final class SdkStart {
        /**
         * starting and ready are never both true: begin sets starting, ready clears it, and failed
         * clears it without setting ready.
         */
        private boolean starting;
        private boolean ready;
        private final List<Function0<Unit>> waiting = new ArrayList<>();

        /** True when a start should begin now. */
        boolean begin() {
            if (starting || ready) return false;
            starting = true;
            return true;
        }

        void ready() {
            starting = false;
            ready = true;
            // Copied and cleared before running, so an action that calls whenReady again sees
            // ready and runs at once, leaving the looped list alone.
            List<Function0<Unit>> actions = new ArrayList<>(waiting);
            waiting.clear();
            for (Function0<Unit> action : actions) {
                action.invoke();
            }
        }

        /** The waiting actions stay for the next start. */
        void failed() {
            starting = false;
        }

        void whenReady(Function0<Unit> action) {
            if (ready) {
                action.invoke();
            } else {
                waiting.add(action);
            }
        }
    }
}
