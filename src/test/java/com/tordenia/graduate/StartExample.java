/*
 * Runs MainActivity end to end under Robolectric and prints each step. It gives the device a phone
 * number and prints whatever Android sends to Dart on the ad-click channel. Then it makes Dart's
 * calls on the ad-click and phone channels, grants the phone-number permission and reports that
 * grant back to the activity. Last, it stores a study count, creates and loads a banner view and
 * clicks it. The main looper is idled after the load and after the click, so queued work runs
 * before the banner is read and before the test ends.
 */
package com.tordenia.graduate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's start command: Android starts MainActivity, then this plays the Dart
 * side through the Flutter stand-in and prints what reaches Dart. Not a test (surefire leaves it alone).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the calls below reach a running activity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The number is set before anything asks the phone channel for it.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number("+86 138-0013-8000");
        BinaryMessenger dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Every call Android makes to Dart on this channel is printed; the handler's second
        // argument is left unused.
        dart.setDartHandler("elementary/ad_click",
                (call, none) -> System.out.println("Dart <- " + call.method + " " + call.arguments));

        send(dart, "elementary/ad_click", "ready");
        // This read comes before the permission is granted, so it shows what the phone channel
        // answers without it.
        send(dart, "elementary/phone", "devicePhone");
        // This makes the activity request a permission, which the shadow records for the next line
        // to print.
        send(dart, "elementary/phone", "requestDevicePhone");
        System.out.println("Android asked for " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
                + "; the user allows it");
        // Granting through the shadow only changes what permission checks return. The result
        // callback below is called by hand with code 4108 and grant result 0,
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        activity.onRequestPermissionsResult(4108, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, new int[]{0});

        // The Dart side counts study sessions in shared_preferences; banners show from the third on.
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putLong("flutter.studyCount", 3).commit();
        // The banner gets view id 1, and its load call below goes to the channel name ending in
        // that id, elementary/ad_banner_1.
        PlatformView banner = activity.getFlutterEngine().getPlatformViewsController()
                .createView("elementary/ad_banner", 1, Map.of("slot", "home_banner", "height", 50));
        send(dart, "elementary/ad_banner_1", "load");
        // This runs whatever the load left queued on the paused main looper, so the first child
        // has its text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup container = (ViewGroup) banner.getView();
        System.out.println("Banner shows: " + ((TextView) container.getChildAt(0)).getText());
        System.out.println("The user taps the banner");
        container.getChildAt(0).performClick();
        // This runs what the click queued, so its output is printed before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends a method call with no arguments, as Dart would. It prints the answer, quoted unless it
     * is null, or that the method is not implemented.
     */
    private static void send(BinaryMessenger dart, String channel, String method) {
        dart.send(channel, new MethodCall(method, null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("Dart -> " + channel + " " + method + ": answered " + (result == null ? "null" : "\"" + result + "\""));
            }

            @Override
            public void notImplemented() {
                System.out.println("Dart -> " + channel + " " + method + ": not implemented");
            }
        });
    }
}
