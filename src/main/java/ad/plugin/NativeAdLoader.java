/*
 * Creates and loads one native ad. In native mode it builds ProVivoNativeAdPlugin directly. In
 * plugin mode it builds the class of the same name loaded by LightApp through reflection. loadAd
 * then calls whichever instance was built.
 */
package ad.plugin;

import android.content.Context;

import com.vivo.adloadsdk.LightApp;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.vnative.ProVivoNativeAdListener;
import com.vivo.mobilead.unified.vnative.ProVivoNativeAdPlugin;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.utils.ReflectUtils;
import com.vivoad.SdkMode;

import java.lang.reflect.Constructor;

public class NativeAdLoader {
    private static final String TAG = "NativeAdLoader";
    /**
     * At most one of nativePlugin and pluginInstance is set; if plugin creation failed, neither
     * is.
     */
    private ProVivoNativeAdPlugin nativePlugin;
    private Class pluginClass;
    private Object pluginInstance;
    /**
     * The mode is fixed at construction by SdkMode.isPluginMode(). If the plugin class fails to
     * load, the resulting exception is caught and pluginInstance stays null.
     */
    public NativeAdLoader(Context context, AdParams adParams, ProVivoNativeAdListener listener) {
        if (SdkMode.isPluginMode()) {
            pluginClass = LightApp.getInstance().loadPluginClass(context, "com.vivo.mobilead.unified.vnative.ProVivoNativeAdPlugin");
            try {
                Constructor<?> constructor = pluginClass.getConstructor(Context.class, AdParams.class, ProVivoNativeAdListener.class);
                //再通过newInstance方法实例化工具类
                pluginInstance = constructor.newInstance(context, adParams, listener);
                VADLog.d(TAG, "ProVivoNativeAdPlugin create finish");
            } catch (Throwable t) {
                VADLog.print(t);
            }
        } else {
            nativePlugin = new ProVivoNativeAdPlugin(context, adParams, listener);
        }
    }

    /**
     * Does nothing when creation failed in plugin mode, so the listener gets no callback from this
     * call. Reflection errors are logged and swallowed.
     */
    public void loadAd() {
        if (null != nativePlugin) {
            nativePlugin.loadAd();
        } else if (null != pluginInstance && null != pluginClass) {
            try {
                ReflectUtils.invokeMethod(pluginInstance,"loadAd",null,null);
            } catch (Exception e) {
                VADLog.print(e);
            }
        }
    }
}
