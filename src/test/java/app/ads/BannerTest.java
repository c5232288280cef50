/*
 * Robolectric tests of the banner platform view and the click channel as MainActivity wires them.
 * They run on the default non-vivo brand, where CSJ serves every banner. Each test restarts the
 * process state, builds the activity and sets a study count of 3, the minimum that AdManager
 * accepts, so loads go ahead unless a test lowers it. Dart's side is played by sending calls on
 * each banner's own channel and by an elementary/ad_click handler that records each click as
 * method plus arguments.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.tordenia.graduate.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import testsupport.AppProcess;

/** Banners on a device of another brand than vivo: CSJ serves them. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private MainActivity activity;
    private BinaryMessenger dart;
    private final List<Object> answers = new ArrayList<>();
    private final List<Object> clicks = new ArrayList<>();

    @Before
    public void start() {
        AppProcess.restart();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Records what native code sends to Dart, for example "click {slot=home}".
        dart.setDartHandler("elementary/ad_click", (call, none) -> clicks.add(call.method + " " + call.arguments));
        studied(3);
    }

    private void studied(long count) {
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putLong("flutter.studyCount", count).commit();
    }

    private BannerView banner(int id, Object args) {
        // Goes through the registered factory, so the view receives the same creation arguments
        // Dart would send.
        return (BannerView) activity.getFlutterEngine().getPlatformViewsController()
                .createView("elementary/ad_banner", id, args);
    }

    private void send(String channel, String method) {
        dart.send(channel, new MethodCall(method, null), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answers.add(result);
            }

            @Override
            public void notImplemented() {
                answers.add("not implemented");
            }
        });
    }

    private static int logs(String tag) {
        return ShadowLog.getLogsForTag(tag).size();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void factoryTakesSlotAndClampedHeightFromArgs() {
        BannerView view = banner(1, Map.of("slot", "home", "height", 80));
        assertEquals("home", view.slot);
        // Heights are clamped to 1..56, and a missing or non-numeric height gives 56: 80 becomes
        // 56, -5 becomes 1, and 30 stays 30. A missing or non-String slot gives "banner".
        assertEquals(56, view.slotHeight);
        assertEquals(1, banner(2, Map.of("height", -5L)).slotHeight);
        assertEquals(30, banner(3, Map.of("height", 30L)).slotHeight);
        view = banner(4, Map.of("slot", 7, "height", "tall"));
        assertEquals("banner", view.slot);
        assertEquals(56, view.slotHeight);
        assertEquals("banner", banner(5, null).slot);
    }

    @Test
    public void loadWithoutEnoughStudyLeavesTheViewEmptyAndStartsNoSdk() {
        studied(2);
        BannerView view = banner(1, Map.of("slot", "home"));
        send("elementary/ad_banner_1", "load");
        idle();
        // load still answers null, but nothing is shown and neither SDK logs, so no SDK was
        // started.
        assertEquals(null, answers.get(0));
        assertEquals(0, view.container.getChildCount());
        assertEquals(0, logs("TTAdSdk") + logs("VivoAdHelper"));
    }

    @Test
    public void csjBannerShowsAndTheNewestLoadWins() {
        BannerView view = banner(1, Map.of("slot", "home"));
        send("elementary/ad_banner_1", "load");
        // load answers before the ad arrives; the view appears only after the main looper idles.
        assertEquals(null, answers.get(0));
        idle();
        assertEquals("CSJ ad · home", ((TextView) view.container.getChildAt(0)).getText().toString());
        Object first = view.nativeAd;

        send("elementary/ad_banner_1", "load");
        send("elementary/ad_banner_1", "load");
        idle();
        // With two quick loads, the second load's ad arrives stale and is dropped, and the first
        // ad is dropped when the third arrives. That gives two TTNativeExpressAd lines, one shown
        // view and a new nativeAd, while the SDK started only once.
        assertEquals(2, logs("TTNativeExpressAd"));
        assertEquals(1, view.container.getChildCount());
        assertNotSame(first, view.nativeAd);
        assertEquals(1, logs("TTAdSdk"));
    }

    @Test
    public void clicksReachDartAfterReadyInOrder() {
        BannerView view = banner(1, Map.of("slot", "home"));
        send("elementary/ad_banner_1", "load");
        idle();
        view.container.getChildAt(0).performClick();
        view.container.getChildAt(0).performClick();
        // Clicks before "ready" are held, then sent in order when it arrives; later clicks go
        // straight through.
        assertTrue(clicks.isEmpty());
        send("elementary/ad_click", "ready");
        assertEquals(List.of("click {slot=home}", "click {slot=home}"), clicks);
        view.container.getChildAt(0).performClick();
        assertEquals(3, clicks.size());
    }

    @Test
    public void disposeDestroysTheAdAndEmptiesTheView() {
        BannerView view = banner(1, Map.of("slot", "home"));
        send("elementary/ad_banner_1", "load");
        idle();
        view.dispose();
        assertEquals(1, logs("TTNativeExpressAd"));
        assertEquals(0, view.container.getChildCount());
        send("elementary/ad_banner_1", "load");
        // After dispose, the view's channel no longer answers load.
        assertEquals("not implemented", answers.get(1));
    }
}
