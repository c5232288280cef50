/*
 * Hosts the Flutter screen and connects it to native ads and to the device phone number over three
 * named channels. Ad clicks that AdManager reports are sent to Dart as "click" calls carrying the
 * slot, and a "ready" call from Dart is passed on to AdManager. A phone-number request is answered
 * at once when READ_PHONE_NUMBERS is granted. Otherwise its Dart result waits in pendingResult
 * until onRequestPermissionsResult answers it. Each candidate number goes through
 * normalizePhoneNumber, so Dart receives either 11 digits starting with "1" or "".
 */
package com.tordenia.graduate;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;

import kotlin.TuplesKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.ads.AdManager;
import app.ads.BannerViewFactory;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {
    /**
     * onRequestPermissionsResult answers the parked Dart result only for this code and passes any
     * other code to the superclass.
     */
    private static final int PHONE_PERMISSION_REQUEST_CODE = 4108;

    public static final Companion Companion = new Companion(null);

    /**
     * Set only by requestPhoneNumber and cleared in the permission callback before it answers, so
     * the parked result is answered exactly once.
     */
    public MethodChannel.Result pendingResult;

    /**
     * Returns Unit so it can be the body of the click listener lambda. Dart receives a map with
     * the single key "slot".
     */
    public static final Unit sendClickEvent(MethodChannel channel, String slot) {
        Intrinsics.checkNotNullParameter(slot, "slot");
        channel.invokeMethod("click", MapsKt.mapOf(TuplesKt.to("slot", slot)));
        return Unit.INSTANCE;
    }

    /**
     * Only "ready" is handled on the ad-click channel; any other method name gets notImplemented.
     */
    public static final void handleReady(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "ready")) {
            AdManager.INSTANCE.onFlutterReady();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    public static final void handlePhoneMethod(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        String method = call.method;
        if (Intrinsics.areEqual(method, "devicePhone")) {
            // Never shows the permission dialog: without permission the answer is "". Only
            // "requestDevicePhone" may prompt the user.
            result.success(activity.hasPhoneNumberPermission() ? activity.getPhoneNumber() : "");
        } else if (Intrinsics.areEqual(method, "requestDevicePhone")) {
            activity.requestPhoneNumber(result);
        } else {
            result.notImplemented();
        }
    }

    // Keeps the last 11 digits, but only when they start with "1"; otherwise returns "".
    public final String normalizePhoneNumber(String value) {
        // A null input yields no digits and so returns "".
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
        // Example: "1-234-567-8901" gives digits "12345678901", which is 11 digits starting with
        // "1" and is returned. "+44 12 3456 7890" gives 12 digits, keeps "41234567890", and
        // returns "" because it starts with "4".
        if (digitText.length() < 11) {
            return "";
        }
        String last = StringsKt.takeLast(digitText, 11);
        if (StringsKt.startsWith(last, "1", false)) {
            return last;
        }
        return "";
    }

    public final boolean hasPhoneNumberPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_NUMBERS) == PackageManager.PERMISSION_GRANTED;
    }

    public final String getPhoneNumber() {
        // If no SubscriptionManager is available, or listing throws SecurityException, the loop is
        // skipped and only the TelephonyManager fallback is tried.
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
            safeSubscriptions = CollectionsKt.emptyList();
        }
        for (SubscriptionInfo subscription : safeSubscriptions) {
            // SubscriptionManager.getPhoneNumber(int) exists only from API 33. If it yields
            // nothing usable, the same subscription's getNumber is still tried before moving to
            // the next one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && subscriptionManager != null) {
                String number;
                try {
                    number = subscriptionManager.getPhoneNumber(subscription.getSubscriptionId());
                } catch (SecurityException e) {
                    number = "";
                }
                Intrinsics.checkNotNull(number);
                String normalized = normalizePhoneNumber(number);
                // The first subscription, in list order, that yields a usable number wins.
                if (normalized.length() > 0) {
                    return normalized;
                }
            }
            String normalized = normalizePhoneNumber(subscription.getNumber());
            if (normalized.length() > 0) {
                return normalized;
            }
        }
        // This is the last fallback. Its normalized value may be "", which is then the final
        // answer.
        TelephonyManager telephonyManager = getSystemService(TelephonyManager.class);
        String number = null;
        if (telephonyManager != null) {
            try {
                number = telephonyManager.getLine1Number();
            } catch (SecurityException unused) {
                number = null;
            }
        }
        return normalizePhoneNumber(number);
    }

    public final void requestPhoneNumber(MethodChannel.Result result) {
        if (hasPhoneNumberPermission()) {
            // When permission is already granted, no dialog is shown and the number is looked up
            // immediately.
            result.success(getPhoneNumber());
            return;
        }
        // Only one pending result is held. A second request made before the permission callback
        // is answered "" at once, as a denial, and the first still waits for the user.
        if (pendingResult != null) {
            result.success("");
            return;
        }
        pendingResult = result;
        // The system answers through onRequestPermissionsResult with
        // PHONE_PERMISSION_REQUEST_CODE.
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_NUMBERS}, PHONE_PERMISSION_REQUEST_CODE);
    }

    @Override // io.flutter.embedding.android.FlutterActivity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with AdManager after the superclass has finished its own setup.
        AdManager.INSTANCE.attach(this);
    }

    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        if (requestCode != PHONE_PERMISSION_REQUEST_CODE) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        MethodChannel.Result result = pendingResult;
        // Clearing the field before answering frees the slot, so a later request can be parked
        // again.
        pendingResult = null;
        // An empty grant array, as from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (result != null) {
            // If no request is parked, the result is dropped. On denial the caller gets "", the
            // same answer as when no number is found.
            result.success(granted ? getPhoneNumber() : "");
        }
    }

    @Override // io.flutter.embedding.android.FlutterActivity
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        // Dart must create banners with this same view-type string. The factory receives the
        // engine's messenger and this activity.
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("elementary/ad_banner", new BannerViewFactory(flutterEngine.getDartExecutor().getBinaryMessenger(), this));
        MethodChannel bridge = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "elementary/ad_click");
        // One channel carries traffic both ways: native-to-Dart "click" calls and Dart-to-native
        // "ready" calls.
        AdManager.INSTANCE.setClickListener(slot -> {
            sendClickEvent(bridge, slot);
            return Unit.INSTANCE;
        });
        bridge.setMethodCallHandler((call, result) -> {
            handleReady(call, result);
        });
        // The phone methods use their own channel, which is separate from the ad traffic.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "elementary/phone")
            .setMethodCallHandler((call, result) -> handlePhoneMethod(this, call, result));
    }

    /**
     * Has no members; the static Companion field holds the only instance that this class creates.
     */
    public static final class Companion {
        public Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
