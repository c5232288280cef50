/*
 * Checks that, on a vivo-brand device, three banner loads on one view go vivo, CSJ, vivo. It also
 * checks that each SDK starts once and that each vendor's ad class logs once.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.tordenia.graduate.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

/** Banners on a vivo device: the vendor alternates, vivo first (this class runs in its own JVM, so the brand holds). */
@RunWith(RobolectricTestRunner.class)
public class VivoBannerTest {
    @Test
    public void loadsGoVivoThenCsjThenVivo() {
        // Set before the activity is built, because the brand is read once when DeviceBrand loads.
        ShadowBuild.setBrand("vivo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit().putLong("flutter.studyCount", 5).commit();
        BannerView view = (BannerView) activity.getFlutterEngine().getPlatformViewsController()
                .createView("elementary/ad_banner", 1, Map.of("slot", "home"));
        String[] shown = new String[3];
        for (int i = 0; i < 3; i++) {
            activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                    .send("elementary/ad_banner_1", new MethodCall("load", null), new MethodChannel.Result() {
                        @Override
                        public void success(Object result) {
                        }

                        @Override
                        public void notImplemented() {
                        }
                    });
            // Idling lets the ad arrive and render before its text is read.
            shadowOf(Looper.getMainLooper()).idle();
            shown[i] = ((TextView) view.container.getChildAt(0)).getText().toString();
        }
        assertEquals("vivo ad · home", shown[0]);
        assertEquals("CSJ ad · home", shown[1]);
        assertEquals("vivo ad · home", shown[2]);
        // Across the three loads, the vivo SDK initializes only once.
        assertEquals(1, ShadowLog.getLogsForTag("VivoAdHelper").size());
        assertEquals(1, ShadowLog.getLogsForTag("UnifiedVivoBannerAd").size());
        assertEquals(1, ShadowLog.getLogsForTag("TTNativeExpressAd").size());
    }
}
