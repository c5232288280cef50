/*
 * Creates a BannerView for each platform-view request. It reads the slot name and height from
 * creation args decoded by StandardMessageCodec, and falls back to defaults when the args are
 * absent or of the wrong type.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

import kotlin.ranges.RangesKt;

public final class BannerViewFactory extends PlatformViewFactory {
    public final BinaryMessenger messenger;
    public final Activity activity;

    public BannerViewFactory(BinaryMessenger messenger, Activity activity) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = activity;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        Map<?, ?> params = (args instanceof Map) ? (Map<?, ?>) args : null;
        String slot = null;
        Object rawSlot = params != null ? params.get("slot") : null;
        if (rawSlot instanceof String) slot = (String) rawSlot;
        if (slot == null) slot = "banner";
        Object rawHeight = params != null ? params.get("height") : null;
        // Integer and Long are both accepted, with a Long narrowed by cast, and any other type
        // gives 56.
        int rawHeightValue = rawHeight instanceof Integer ? (Integer) rawHeight : ((rawHeight instanceof Long) ? (int) ((Long) rawHeight).longValue() : 56);
        // Example: 80 becomes 56, 0 becomes 1, and 40 stays 40.
        int height = RangesKt.coerceIn(rawHeightValue, 1, 56);
        // The stored activity is used rather than the context passed in.
        return new BannerView(activity, messenger, viewId, slot, height);
    }
}
