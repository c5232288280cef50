/*
 * Tests MainActivity's platform wiring: the banner factory, the click and phone channels, and how
 * the phone number is read. Phone reads are checked with and without the permission, along with
 * the order of number sources and how numbers are normalized. Calls go through the Dart executor's
 * messenger, and each answer lands in a one-slot array that stays "(pending)" until the activity
 * replies.
 */
package com.tordenia.graduate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.ads.BannerView;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PENDING = "(pending)";
    private static final String NOT_IMPLEMENTED = "(not implemented)";
    private static final String[] PHONE = {Manifest.permission.READ_PHONE_NUMBERS};

    private MainActivity activity;
    private BinaryMessenger dart;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // A line-1 number that any test can fall back on.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+86 138-0013-8000");
    }

    private Object[] call(String channel, String method) {
        // An array, so the anonymous Result can write the answer and the test can read it after a
        // later permission result.
        Object[] answer = {PENDING};
        dart.send(channel, new MethodCall(method, null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer;
    }

    private void grant(boolean granted) {
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(PHONE);
        } else {
            shadowOf(activity.getApplication()).denyPermissions(PHONE);
        }
    }

    @Test
    public void startRegistersTheBannerFactoryAndBothChannels() {
        assertTrue(activity.getFlutterEngine().getPlatformViewsController()
                .createView("elementary/ad_banner", 3, null) instanceof BannerView);
        // ready answers null, while click is unknown on that channel and phone is unknown on the
        // phone channel.
        assertNull(call("elementary/ad_click", "ready")[0]);
        assertEquals(NOT_IMPLEMENTED, call("elementary/ad_click", "click")[0]);
        assertEquals(NOT_IMPLEMENTED, call("elementary/phone", "phone")[0]);
    }

    @Test
    public void devicePhoneNeverPrompts() {
        grant(true);
        assertEquals("13800138000", call("elementary/phone", "devicePhone")[0]);
        grant(false);
        assertEquals("", call("elementary/phone", "devicePhone")[0]);
        // When denied, devicePhone returns "" and never asks for the permission.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestDevicePhoneAnswersAtOnceWhenGranted() {
        grant(true);
        assertEquals("13800138000", call("elementary/phone", "requestDevicePhone")[0]);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void requestDevicePhoneAsksAndAnswersTheNumberWhenAllowed() {
        grant(false);
        Object[] answer = call("elementary/phone", "requestDevicePhone");
        assertEquals(PENDING, answer[0]);
        // Without the permission the call stays pending and requests it with code 4108.
        assertEquals(4108, shadowOf(activity).getLastRequestedPermission().requestCode);
        grant(true);
        // A grant result of 0 means granted, so the pending call is answered with the normalized
        // number.
        activity.onRequestPermissionsResult(4108, PHONE, new int[]{0});
        assertEquals("13800138000", answer[0]);
    }

    @Test
    public void requestDevicePhoneAnswersEmptyWhenRefusedAndPassesOtherCodesOn() {
        grant(false);
        Object[] answer = call("elementary/phone", "requestDevicePhone");
        // Code 7 belongs to another request and leaves the call pending. An empty result array for
        // 4108 counts as a refusal and answers "".
        activity.onRequestPermissionsResult(7, PHONE, new int[]{0});
        assertEquals(PENDING, answer[0]);
        activity.onRequestPermissionsResult(4108, PHONE, new int[0]);
        assertEquals("", answer[0]);
    }

    @Test
    public void phoneNumberSourcesInOrder() {
        SubscriptionManager manager = activity.getSystemService(SubscriptionManager.class);
        ShadowSubscriptionManager subscriptions = shadowOf(manager);
        subscriptions.setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setNumber("12").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setNumber("+86 139 0000 0002").buildSubscriptionInfo());
        subscriptions.setPhoneNumber(2, "+86 137 0000 0002");
        // With permission, the subscription manager's number for the second subscription comes
        // first. The first subscription's "12" is too short to normalize. Without the read-numbers
        // permission the subscription info's number is used, and with no subscriptions the line-1
        // number is used, even without phone-state permission.
        assertEquals("13700000002", activity.getPhoneNumber());
        subscriptions.setReadPhoneNumbersPermission(false);
        assertEquals("13900000002", activity.getPhoneNumber());
        subscriptions.setActiveSubscriptionInfos();
        assertEquals("13800138000", activity.getPhoneNumber());
        subscriptions.setReadPhoneStatePermission(false);
        assertEquals("13800138000", activity.getPhoneNumber());
    }

    @Test
    public void normalizeKeepsTheLastElevenDigitsStartingWithOne() {
        // Only digits count, and the last eleven must start with 1: "+44 12345 678901" gives
        // 4412345678901, ending in 12345678901. The next number ends in eleven digits starting
        // with 2, so it gives "", as do ten digits and null.
        assertEquals("12345678901", activity.normalizePhoneNumber("+44 12345 678901"));
        assertEquals("", activity.normalizePhoneNumber("0086 2380 0138 000"));
        assertEquals("", activity.normalizePhoneNumber("1380013800"));
        assertEquals("", activity.normalizePhoneNumber(null));
    }
}
