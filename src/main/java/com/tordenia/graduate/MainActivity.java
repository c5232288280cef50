package com.tordenia.graduate;

import compat.PermissionCompat;

import channel.ChannelBridge;
import channel.ChannelCall;

import kotlinlib.Tuples;
import kotlinlib.UnitValue;

import collections.CollectionUtils;
import collections.Maps;

import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.ads.AdManager;
import app.ads.BannerViewFactory;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;

import intrinsics.ConstructorMarker;
import intrinsics.NullChecks;

import text.StringMatching;
import text.StringSlicing;

import embedding.HostActivity;

public final class MainActivity extends HostActivity {
    private static final int PHONE_PERMISSION_REQUEST_CODE = 4108;

    public static final Companion Companion = new Companion(null);

    public ChannelBridge.Result pendingResult;

    public static final UnitValue sendClickEvent(ChannelBridge channel, String slot) {
        NullChecks.checkNotNullParameter(slot, "slot");
        channel.invokeMethod("click", Maps.mapOf(Tuples.to("slot", slot)));
        return UnitValue.INSTANCE;
    }

    public static final void handleReady(ChannelCall call, ChannelBridge.Result result) {
        NullChecks.checkNotNullParameter(call, "call");
        NullChecks.checkNotNullParameter(result, "result");
        if (NullChecks.areEqual(call.method, "ready")) {
            AdManager.INSTANCE.onFlutterReady();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public static final void handlePhoneMethod(MainActivity activity, ChannelCall call, ChannelBridge.Result result) {
        NullChecks.checkNotNullParameter(call, "call");
        NullChecks.checkNotNullParameter(result, "result");
        String method = call.method;
        if (NullChecks.areEqual(method, "devicePhone")) {
            // This call never prompts: without permission it answers "" at once. Only
            // "requestDevicePhone" asks the user.
            result.success(activity.hasPhoneNumberPermission() ? activity.getPhoneNumber() : "");
        } else if (NullChecks.areEqual(method, "requestDevicePhone")) {
            activity.requestPhoneNumber(result);
        } else {
            result.notImplemented();
        }
    }

    // Keeps the last 11 digits, but only when they start with "1"; otherwise returns "".
    public final String normalizePhoneNumber(String value) {
        String raw = value == null ? "" : value;
        StringBuilder digits = new StringBuilder();
        int index = 0;
        int length = raw.length();
        while (index < length) {
            char ch = raw.charAt(index);
            if (Character.isDigit(ch)) {
                digits.append(ch);
            }
            index++;
        }
        String digitText = digits.toString();
        // Null, empty or short input all give "".
        if (digitText.length() < 11) {
            return "";
        }
        // Keeps only the trailing 11 digits, so a country prefix is dropped. For example, "+44
        // 12345 678901" gives the digits "4412345678901", whose last 11 are "12345678901"; these
        // start with "1" and are returned.
        String last = StringSlicing.takeLast(digitText, 11);
        if (StringMatching.startsWith(last, "1", false, 2, null)) {
            return last;
        }
        return "";
    }

    public final boolean hasPhoneNumberPermission() {
        // 0 is the granted value.
        return PermissionCompat.checkSelfPermission(this, "android.permission.READ_PHONE_NUMBERS") == 0;
    }

    public final String getPhoneNumber() {
        SubscriptionManager subscriptionManager = getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> subscriptions = null;
        if (subscriptionManager != null) {
            try {
                subscriptions = subscriptionManager.getActiveSubscriptionInfoList();
            } catch (SecurityException unused) {
                subscriptions = null;
            }
        }
        List<SubscriptionInfo> safeSubscriptions = subscriptions;
        if (safeSubscriptions == null) {
            safeSubscriptions = CollectionUtils.emptyList();
        }
        // The first subscription that yields a usable number wins, in the order the list is
        // returned. A SecurityException leaves the list empty.
        for (SubscriptionInfo subscription : safeSubscriptions) {
            // The per-subscription lookup is used only on API 33 and above. Every version also
            // tries the number stored on the subscription itself.
            if (Build.VERSION.SDK_INT >= 33 && subscriptionManager != null) {
                String number;
                try {
                    number = subscriptionManager.getPhoneNumber(subscription.getSubscriptionId());
                } catch (SecurityException e) {
                    // Mapping a denial to "" makes normalization fail, so the loop moves on to the
                    // next source instead of aborting.
                    number = "";
                }
                NullChecks.checkNotNull(number);
                String normalized = normalizePhoneNumber(number);
                if (normalized.length() > 0) {
                    return normalized;
                }
            }
            String normalized = normalizePhoneNumber(subscription.getNumber());
            if (normalized.length() > 0) {
                return normalized;
            }
        }
        // This is the last fallback, used when no subscription produced a valid number. A denial
        // here ends as "".
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
        String number = null;
        if (telephonyManager != null) {
            try {
                number = telephonyManager.getLine1Number();
            } catch (SecurityException unused2) {
                number = null;
            }
        }
        return normalizePhoneNumber(number);
    }

    public final void requestPhoneNumber(ChannelBridge.Result result) {
        if (hasPhoneNumberPermission()) {
            result.success(getPhoneNumber());
            return;
        }
        // Only one pending result is held. A second request made before the permission callback
        // replaces the first.
        pendingResult = result;
        requestPermissions(new String[]{"android.permission.READ_PHONE_NUMBERS"}, PHONE_PERMISSION_REQUEST_CODE);
    }

    @Override // embedding.HostActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.INSTANCE.attach(this);
    }

    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        NullChecks.checkNotNullParameter(permissions, "permissions");
        NullChecks.checkNotNullParameter(grantResults, "grantResults");
        // Other request codes are passed on untouched.
        if (requestCode != PHONE_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // The field is cleared before replying, so each stored result is answered at most once.
        ChannelBridge.Result result = pendingResult;
        pendingResult = null;
        // An empty grant array, as from an interrupted request, counts as denied. 0 is the granted
        // value.
        boolean granted = ((grantResults.length == 0) || grantResults[0] != 0) ? false : true;
        if (result != null) {
            result.success(granted ? getPhoneNumber() : "");
        }
    }

    @Override // embedding.HostActivity
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        NullChecks.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("elementary/ad_banner", new BannerViewFactory(flutterEngine.getDartExecutor().getBinaryMessenger(), this));
        // This one channel both sends "click" events to Dart and receives the "ready" call.
        ChannelBridge bridge = new ChannelBridge(flutterEngine.getDartExecutor().getBinaryMessenger(), "elementary/ad_click");
        AdManager.INSTANCE.setClickListener(slot -> {
            sendClickEvent(bridge, (String) slot);
            return UnitValue.INSTANCE;
        });
        bridge.setMethodCallHandler((call, result) -> {
            handleReady(call, result);
        });
        new ChannelBridge(flutterEngine.getDartExecutor().getBinaryMessenger(), "elementary/phone")
            .setMethodCallHandler((call, result) -> handlePhoneMethod(this, call, result));
    }

    public static final class Companion {
        public Companion() {
        }

        public Companion(ConstructorMarker marker) {
            this();
        }
    }
}
