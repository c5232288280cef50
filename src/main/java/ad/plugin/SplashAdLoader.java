/*
 * Splash ad wrapper whose mode is fixed when createAd is called. In native mode it builds
 * ProVivoSplashAdPlugin directly; in plugin mode it builds the plugin's class of the same name by
 * reflection. createAd must come before loadAd or destroy, which otherwise do nothing.
 */
package ad.plugin;

import android.content.Context;

import com.vivo.adloadsdk.LightApp;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.splash.pro.ProVivoSplashAdListener;
import com.vivo.mobilead.unified.splash.pro.ProVivoSplashAdPlugin;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.utils.ReflectUtils;
import com.vivoad.SdkMode;

public class SplashAdLoader {

    private static final String TAG = "SplashAdLoader";
    private Object pluginInstance; // 通过反射创建的实例

    private ProVivoSplashAdPlugin splashPlugin;

    public SplashAdLoader() {
    }
    /**
     * Prefers the directly built instance. The reflective destroy runs only when no such instance
     * exists, and its errors are logged.
     */
    public void destroy() {
        if (null != splashPlugin) {
            splashPlugin.destroy();
        } else if (null != pluginInstance) {
            try {
                ReflectUtils.invokeMethod(pluginInstance, "destroy", null, null);
            } catch (Exception e) {
                VADLog.print(e);
            }
        }
    }
    public void createAd(Context context, ProVivoSplashAdListener splashAdListener, AdParams adParams) {
        if (SdkMode.isPluginMode()) {
            Class pluginClass = LightApp.getInstance().loadPluginClass(context, "com.vivo.mobilead.unified.splash.pro.ProVivoSplashAdPlugin");
            try {
                // The constructor is looked up with the order context, listener, params; this
                // differs from the native loader's order.
                pluginInstance = ReflectUtils.newInstance(pluginClass, new Class[]{Context.class, ProVivoSplashAdListener.class, AdParams.class}, new Object[]{context, splashAdListener, adParams});
                VADLog.d(TAG, "ProVivoSplashAdPlugin create finish");
            } catch (Throwable t) {
                VADLog.print(t);
            }

        } else {
            splashPlugin = new ProVivoSplashAdPlugin(context, splashAdListener, adParams);
        }
    }

    /**
     * Does nothing if createAd was never called or failed to build the plugin instance.
     */
    public void loadAd() {
        if (null != splashPlugin) {
            splashPlugin.loadAd();
        } else if (null != pluginInstance) {
            try {
                ReflectUtils.invokeMethod(pluginInstance, "loadAd", null, null);
            } catch (Exception e) {
                VADLog.print(e);
            }
        }
    }
}
