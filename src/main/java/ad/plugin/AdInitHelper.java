/*
 * Starts the ad SDK once per process, either from a plugin class that LightApp loads and that is
 * driven by reflection, or directly through VivoAdHelper. init2 registers LightApp event
 * forwarding and wraps the caller's callback. It then either asks PluginLoader asynchronously for
 * a store plugin, or goes straight to initWithPlugin. A store answer is routed through the
 * strategy-hit, blacklist or plain path, and each of these calls initWithPlugin, sometimes only
 * after a worker-thread task. initWithPlugin activates a plugin and then chooses plugin or native
 * init from SdkMode.isPluginMode(). The instance fields initialized, startTime, retryCount and
 * application are shared by these steps and by the helper tasks, which reach them through the
 * static accessors at the end.
 */
package ad.plugin;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.activity.PluginApplication;
import com.vivo.adloadsdk.datareporter.DataReporter;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.appstorePlugin.PluginLoader;
import com.vivo.mobilead.appstorePlugin.PluginLoader.PluginLoadCallback;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.PluginInfoBundle;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.QueryResult;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdHelper;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.utils.AdLibUtils;
import com.vivo.mobilead.utils.AdLibWorkerThread;
import com.vivo.mobilead.utils.ReflectUtils;
import com.vivo.mobilead.utils.SafeVInitCallback;
import com.vivoad.SdkCore;
import com.vivoad.SdkMode;
import com.vivoad.SdkReporter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide singleton that picks, per launch, between running the SDK from a loaded plugin and
 * running it directly through VivoAdHelper, then reports the outcome through SdkReporter.
 */
public class AdInitHelper {
    /**
     * Written only by the wrapped init callback: true on success and false on failure. init2
     * returns early when it is true, and the LightApp reporter uses it to choose between
     * reportEvent and keepEvent. Being volatile, a write made on the callback's thread is seen by
     * other threads.
     */
    private volatile boolean initialized;

    private volatile SdkCore sdkCore;
    
    /**
     * Elapsed-realtime mark taken at the start of init2. Init-result and store-load durations are
     * measured from it, and reportInitMode receives it as it is.
     */
    private long startTime;
    /**
     * Set by init2 and null before that. It is read by the getters, by setAgreePrivacyStrategy2,
     * which does nothing while it is null, and by the store-flow tasks through applicationFrom.
     */
    private Application application;

    /**
     * Incremented after each failure has been reported. Example: a plugin init failure reports 0,
     * and the outcome of the native retry that follows reports 1.
     */
    private int retryCount;

    /**
     * Only InstanceHolder calls this. The JVM builds the holder's static field once, on first use,
     * so getSharedInstance always returns the same object.
     */
    private AdInitHelper() {
        
    }

    public static AdInitHelper getSharedInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Double-checked locking: sdkCore is volatile, so other threads never see a half-built
     * instance. If init2 has not run yet, application is still null. SdkMode.setSdkCore is called
     * on every call, not only the one that creates sdkCore.
     */
    public void ensureSdkCore() {
        if (sdkCore == null) {
            synchronized (this) {
                if (sdkCore == null) {
                    sdkCore = new SdkCore(application);
                }
            }
        }
        SdkMode.setSdkCore(sdkCore);
    }

    /**
     * Returns null until init2 has run.
     */
    public Application getApplication2() {
        return application;
    }

    /**
     * Wraps the caller's callback so that each outcome is reported with its duration and retry
     * count. On failure in plugin mode it retries with native init and passes this same wrapper
     * along. initNativeSdk switches plugin mode off, so a second failure goes to super.failed and
     * reaches the caller. Example: plugin init fails, which reports retry 0 and starts native
     * init; native init fails, which reports retry 1 and notifies the caller.
     */
    private SafeVInitCallback createInitCallback(final Application application, final VAdConfig config, final VInitCallback callback) {
        return new SafeVInitCallback(callback) {
            @Override
            public void failed(VivoAdError error) {
                initialized = false;
                SdkReporter.getInstance().reportInitResult(application, false, SystemClock.elapsedRealtime() - startTime, retryCount, (null != error)? error.toString() : "unknown");
                retryCount++;
                if (SdkMode.isPluginMode()) {
                    initNativeSdk(application, config, this, -1, "init plugin error");
                    return;
                }

                super.failed(error);
            }
            @Override
            public void suceess() {
                // The caller is notified before initialized is set, so while its success handler
                // runs the flag is still false.
                super.suceess();
                initialized = true;
                SdkReporter.getInstance().reportInitSuccess(application);
                SdkReporter.getInstance().reportInitResult(application, true, SystemClock.elapsedRealtime() - startTime, retryCount, null);
            }
        };
    }

    private void initLightApp(final Application application) {
        // 初始化LightApp
        LightApp.getInstance().setOpenSafetyCheck(true);
        // Only event "243" is forwarded, with plugin fields added when a ready plugin exists.
        // Other events are only logged. Before init succeeds, the event goes through keepEvent()
        // instead of reportEvent().
        LightApp.getInstance().init(application, new DataReporter() {
            @Override
            public int getType() {
                return 6311;
            }

            @Override
            public void report(String eventId, HashMap data) {
                VADLog.d("App", eventId + "  " + data);
                if (TextUtils.equals(eventId, "243")) { //添加pluginSv，pluginSvN
                    PluginInfo plugin = LightApp.getInstance().getReadyPlugin();
                    if (plugin != null) {
                        data.put("pluginSv", String.valueOf(plugin.version));
                        data.put("pluginSvN", plugin.pluginSvN);
                        data.put("pluginApiVersion", String.valueOf(plugin.pluginApiVersion));
                    }
                    if (initialized) {
                        SdkReporter.getInstance().reportEvent(application, eventId, data);
                    } else {
                        SdkReporter.getInstance().keepEvent(eventId, data);
                    }
                } 
            }
        });
    }

    // 初始化插件
    private void initPlugin(Application application, PluginInfo plugin) {
        // LightApp.initPlugin receives the argument even when it is null. Activation then uses the
        // given plugin, or LightApp's ready plugin when the argument is null; if that is also
        // null, activatePlugin returns without doing anything.
        LightApp.getInstance().initPlugin(plugin);
        if (plugin != null) {
            activatePlugin(application, plugin);
        } else {
            activatePlugin(application, LightApp.getInstance().getReadyPlugin());
        }
    }

    /**
     * SdkMode.setPluginMode(false) runs before applicationInit, so SdkMode.isPluginMode() is false
     * from here on. Every caller passes operation -1.
     */
    private void initNativeSdk(Application application, VAdConfig config, VInitCallback listener, int operation, String data) {
        SdkMode.setPluginMode(false);
        VivoAdHelper.from().applicationInit(application, config, listener);
        // The operation and data arguments carry the reason native mode was taken, such as an
        // exception message from initPluginSdk.
        SdkReporter.getInstance().reportInitMode(application, data, startTime, operation, true);
    }


    // application初始化
    public void init2(Application application, final VAdConfig config, final String testServer, final boolean agreePrivacyStrategy, final VInitCallback callback) {
        // A repeat call after a successful init only reports success to the new callback,
        // swallowing anything it throws, and skips all setup. A second call made while the first
        // init is still pending is not stopped, because initialized turns true only on success.
        if (initialized) {
            try {if (null != callback) callback.suceess();} catch (Throwable ignore) {}
            return;
        }
        // Both fields are set before LightApp init and before the flow is chosen, because the
        // callback, the reporters and the asynchronous store tasks read them later.
        this.application = application;
        startTime = SystemClock.elapsedRealtime();

        initLightApp(application);

        SafeVInitCallback safeCallback = createInitCallback(application, config, callback);

        if (AdLibUtils.getInstance().IsPluginFromStore(this.application)) {
            VADLog.d("AdInitHelper", "isPluginFromStore=1，走商店插件加载流程");
            initPluginFromStore(application, config, testServer, agreePrivacyStrategy, safeCallback);
        } else {
            initWithPlugin(application, config, testServer, agreePrivacyStrategy, safeCallback, null);
        }
    }
    private void initPluginFromStore(
            final Application application, final VAdConfig config, final String testServer,
            final boolean agreePrivacyStrategy, final SafeVInitCallback callback
    ) {
        // Holds the plugin version string that initPluginSdk recorded on the last plugin-mode run,
        // or the empty string that initWithPlugin stores after a native run.
        final String preRunningPsv = AdLibUtils.getInstance().getPreRunningPsv(application);
        
        // A null config sends an empty mediaId to the store query.
        final String mediaId = (null == config)? "" : config.getMediaId();
        final String appPackage = application.getPackageName();
        
        VADLog.d("PluginProviderClient", "handlePluginFromStore: 开始异步加载商店插件 mediaId=" + mediaId + " appPackage=" + appPackage);
        
        SdkReporter.getInstance().reportStoreLoad(preRunningPsv);

        // The store query returns at once; init goes on in handlePluginLoadResult when the result
        // arrives.
        PluginLoader.loadPluginAsync(application, mediaId, appPackage, preRunningPsv, 6311, 1, new PluginLoadCallback() {
            @Override
            public void onResult(QueryResult result) {
                handlePluginLoadResult(result, testServer, config, agreePrivacyStrategy, preRunningPsv, callback);
            }
        });
    }
    /**
     * Activation comes first, so the mode check afterwards sees whatever SdkMode state activation
     * has set.
     */
    private void initWithPlugin(Application application, VAdConfig config, String testServer, boolean agreePrivacyStrategy, SafeVInitCallback callback, PluginInfo plugin) {
        initPlugin(application, plugin);
        if (SdkMode.isPluginMode()) {
            initPluginSdk(application, config, testServer, agreePrivacyStrategy, callback);
        } else {
            VADLog.d("PluginProviderClient", "原生模式，走 VivoAdHelper 初始化");
            // Clears the recorded version, so the next store load sees that the last run was
            // native.
            AdLibUtils.getInstance().setPreRunningPsv(application, "");
            VivoAdHelper.from().applicationInit(application, config, callback);
        }
    }
    /**
     * Returns without starting any init when result is null.
     */
    private void handleBlacklist(
            Application application, VAdConfig config, String testServer, boolean agreePrivacyStrategy, SafeVInitCallback callback, 
            QueryResult result, String preRunningPsv
    ) {
        if (null == result) {
            return;
        }
        int blacklistType = result.blacklistType;
                VADLog.d("PluginProviderClient",
                        "handleBlacklist: blacklistType=" + blacklistType + " timestamp=" + result.timestamp);
                // The local plugin that is ready but not running, compared by timestamp against
                // the store's answer.
                PluginInfo lastPlugin = LightApp.getInstance().getReadyNoRunPlugin();
                // Uses >=, so a tie goes to the local plugin. handleStrategyHit uses >, so there a
                // tie goes to the store. Example: local 100 and store 100 means local here,
                // store there.
                boolean isLocalFirst = lastPlugin != null && lastPlugin.timestamp >= result.timestamp;
                
                PluginInfo plugin = null;
                if (isLocalFirst) {
                    // 本地优先，使用本地插件
                    VADLog.d("PluginProviderClient", "本地优先");
                    plugin = null;
                    // In the local-first case and in types 1 and 2, the application argument is
                    // replaced by the helper's own field. The default case keeps the argument.
                    application = this.application;
                } else {
                    // 商店优先，执行黑名单逻辑
                    VADLog.d("PluginProviderClient", "商店优先");

                    // Types 1 and 2 act on the local plugin first. Any other type goes to
                    // initWithPlugin as it is, with no store plugin.
                    switch (blacklistType) {
                        case 2: {
                            // type=2：回退
                            VADLog.d("PluginProviderClient", "黑名单 type=2（回退），保留扩展");
                            // Type 2 marks the local plugin with loadMode 1 and pushType 2, saves
                            // it, and passes it on so that initPlugin activates that plugin
                            // directly.
                            plugin = lastPlugin;
                            if (plugin != null) {
                                plugin.loadMode = 1;
                                plugin.pushType = blacklistType;
                                LightApp.getInstance().getManager().savePlugin(plugin);
                            }
                            application = this.application;
                            break;
                        }
                        case 1: {
                            // type=1：不更新，走原有逻辑
                            VADLog.d("PluginProviderClient", "黑名单 type=1（不更新），走原有逻辑");
                            // 比对上次运行的插件ID和当前最新插件ID
                            if (lastPlugin != null && !TextUtils.equals(preRunningPsv,
                                    String.valueOf(lastPlugin.version))) {
                                VADLog.d("PluginProviderClient", "上次运行的插件和本地最新插件不一致，删除最新插件");
                                LightApp.getInstance().getManager().removePlugin(lastPlugin);
                                // 清除内存中的插件信息
                                if (!TextUtils.isEmpty(preRunningPsv)) {
                                    LightApp.getInstance().setReadyRelatedByIdAndClear(preRunningPsv);
                                }
                            }
                            application = this.application;
                            // Passing null makes initPlugin fall back to LightApp's ready plugin.
                            plugin = null;
                            break;
                        } 
                        default: {
                            break;
                        }
                    }
                }
                
                initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, plugin);
    }
    /**
     * The checks run in order, and the first match wins. With no plugin info, init goes on without
     * a store plugin. A strictly newer local plugin is prepared and used. An already-loaded copy
     * of the store version is prepared and used. Otherwise the file is fetched on a worker thread,
     * and init continues later on the UI thread.
     */
    private void handleStrategyHit(
            QueryResult result, String testServer, VAdConfig config, boolean agreePrivacyStrategy, SafeVInitCallback callback
    ) {
        if (null == result) {
            return;
        }
        final PluginInfoBundle pluginInfo = result.pluginInfo;
        if (null == pluginInfo) {
            VADLog.w("AdInitHelper",
                    "handleStrategyHitResult: pluginInfo 为空，跳过处理");
            initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, null);
            return;
        }

        PluginInfo lastPlugin = LightApp.getInstance().getReadyNoRunPlugin();
        // Example: local timestamp 120 against store timestamp 100 uses the local plugin; 100
        // against 100 goes on to the store checks.
        if (lastPlugin != null && lastPlugin.timestamp > result.timestamp) {
            // 本地插件更新，使用本地
            VADLog.d("AdInitHelper",
                    "handleStrategyHitResult: 本地插件更新，跳过商店插件");
            LightApp.getInstance().getManager().preparePlugin(lastPlugin);
            initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, lastPlugin);
            return;
        }

        // 先判断：本地是否已存在要使用的插件版本
        ConcurrentHashMap<Integer, PluginInfo> loadedPlugins = LightApp.getInstance().getAllLoadedPluginInfo();
        // The pluginSv > 0 condition keeps a version of 0 or below from ever matching the loaded
        // map.
        if (loadedPlugins != null && pluginInfo.pluginSv > 0
                && loadedPlugins.containsKey(pluginInfo.pluginSv)) {
            VADLog.d("PluginProviderClient", "handleStrategyHitResult: 本地已存在插件版本="
                    + pluginInfo.pluginSv + "，直接设置为 ready");
            PluginInfo localPlugin = loadedPlugins.get(pluginInfo.pluginSv);
            LightApp.getInstance().getManager().preparePlugin(localPlugin);
            initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, localPlugin);
            return;
        }

        
        // 本地不存在，创建插件信息并保存和加载
        AdLibWorkerThread.runSingleThread(new PluginResultTask(this, result, config, testServer, agreePrivacyStrategy, callback));
    }

    private void handlePluginLoadResult(
            QueryResult result, String testServer, VAdConfig config, 
            boolean agreePrivacyStrategy, String preRunningPsv, SafeVInitCallback callback
    ) {
        // Measured from init2 up to the arrival of the store result, so it covers the whole
        // asynchronous query.
        long duration = SystemClock.elapsedRealtime() - startTime;
                // flag is 1 for a strategy or blacklist hit and 0 for any other successful answer.
                int flag = 0;
                // A timeout or error still initializes without a store plugin. It is reported
                // through reportStoreFailure() and never reaches reportStoreResult() below.
                if (result.isTimeout() || result.isError()) {
                    VADLog.w("AdInitHelper", "handlePluginLoadResult: 请求失败 " + result.type);
                    SdkReporter.getInstance().reportStoreFailure(0, duration, result.type);
                    initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, null);
                    return;
                }
                
                if (result.isStrategyHit()) {
                    flag = 1;
                    // timeCost covers only the synchronous part of handleStrategyHit. When the
                    // work is handed to PluginResultTask, the file save runs later and is not
                    // counted.
                    long time = SystemClock.elapsedRealtime();
                    handleStrategyHit(result, testServer, config, agreePrivacyStrategy, callback);
                    int timeCost = (int) (SystemClock.elapsedRealtime() - time);
                    VADLog.d("PluginProviderClient", "插件复制花费时间 : " + timeCost + "ms");
                } else if (result.isBlacklistHit()) {
                    flag = 1;
                    handleBlacklist(application, config, testServer, agreePrivacyStrategy, callback, result, preRunningPsv);
                } else {
                    initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, null);
                }
                // Sent after the chosen init path has been started. On the synchronous paths,
                // initWithPlugin has already returned by then.
                SdkReporter.getInstance().reportStoreResult(flag, 1, duration, result);
    }

    /**
     * Before init2, nothing happens. In native mode the flag goes to VivoAdHelper. In plugin mode
     * it goes by reflection to the plugin manager's getInstance() object. Any Throwable is logged
     * and swallowed.
     */
    public void setAgreePrivacyStrategy2(boolean isChecked) {
        if (null == application) {
            return;
        }
        try {
            if (!SdkMode.isPluginMode()) {
                VivoAdHelper.from().setAgreePrivacyStrategy(isChecked);
                return;
            } 

            Class classType = LightApp.getInstance().loadPluginClass(application, "com.vivo.mobilead.manager.VivoAdManagerPlugin");
            if (classType == null) {
                return;
            }
            Method instanceMethod = classType.getMethod("getInstance");
            Object instance = instanceMethod.invoke(null);
            if (instance == null) {
                return;
            }
            ReflectUtils.invokeMethod(instance, "setAgreePrivacyStrategy", new Class[]{boolean.class}, new Object[]{isChecked});
        } catch (Throwable e) {
            VADLog.print(e);
        }
    }

    /**
     * When the plugin is non-null, reportInitMode is sent with operation 1 and the current
     * initialized flag, even if LightApp has no PluginApplication for that version and activation
     * is skipped.
     */
    private void activatePlugin(Application application, PluginInfo plugin) {
        // 激活插件
        if (null == plugin) {
            return;
        }
        SdkReporter.getInstance().reportInitMode(application,  "", startTime, 1, initialized);
        PluginApplication pluginApplication = LightApp.getInstance().getApplication(plugin.version);
        if (null != pluginApplication) { //插件初始化激活
            SdkMode.activatePlugin(application, pluginApplication);
        }
    }

    /**
     * Returns 0 until ensureSdkCore has created sdkCore.
     */
    public long getSdkCoreCode() {
        if (sdkCore != null) {
            return sdkCore.getCode();
        } else {
            return 0;
        }
    }

    /**
     * Initializes the plugin by reflection: useTestServer is called only for a non-empty
     * testServer, then setAgreePrivacyStrategy, then init. A missing class, a null instance or a
     * thrown Exception each lead to initNativeSdk with a reason string. On success, the outcome
     * arrives only through callback.
     */
    private void initPluginSdk(final Application application, final VAdConfig config, final String testServer, final boolean agreePrivacyStrategy, final SafeVInitCallback callback) {
        try {
            // 统一加载插件初始化主类
            Class<?> pluginClass = LightApp.getInstance().loadPluginClass(application, "com.vivo.mobilead.manager.VivoAdManagerPlugin");
            String data = "";
            if (pluginClass != null) {
                Method instanceMethod = pluginClass.getMethod("getInstance");
                Object pluginInstance = instanceMethod.invoke(null);
                if (pluginInstance != null) {
                    if (!TextUtils.isEmpty(testServer)) { //设置测试环境的广告请求地址
                        ReflectUtils.invokeMethod(pluginInstance, "useTestServer", new Class[]{String.class}, new Object[]{testServer});
                    }

                    ReflectUtils.invokeMethod(pluginInstance, "setAgreePrivacyStrategy", new Class[]{boolean.class}, new Object[]{agreePrivacyStrategy});
                    ReflectUtils.invokeMethod(pluginInstance, "init", new Class[]{Application.class, VAdConfig.class, VInitCallback.class}, new Object[]{application, config, callback});
                    PluginInfo plugin = LightApp.getInstance().getReadyPlugin();
                    if (null != plugin) {
                        // Recorded as a string so the next store load can compare it with a local
                        // plugin's version.
                        AdLibUtils.getInstance().setPreRunningPsv(application, "" + plugin.version);
                    }
                    // Returning here skips the native fallback below.
                    return;
                } else {
                    VADLog.e("AdInitHelper", "Failed to get plugin instance");
                    data = "Plugin instance is null";
                }
            } else {
                // This mode reset also happens inside initNativeSdk, which is called next.
                SdkMode.setPluginMode(false);
                data = "loadPluginClass com.vivo.mobilead.manager.VivoAdManagerPlugin error";
            }

            initNativeSdk(application, config, callback, -1, data);
        } catch (Exception e) {
              VADLog.print(e);
              initNativeSdk(application, config, callback, -1, e.getMessage());

        }
    }

    // 插件模式下通过反射读取插件内的SDK版本
    public String getSdkVersion() {
        // In plugin mode the version is read from the plugin's getDeclaredMethod("getSDKVersion").
        // A missing class, a null instance or any Throwable falls back to the native VivoAdHelper
        // version.
        try {
            if (!SdkMode.isPluginMode()) {
                return VivoAdHelper.from().getSDKVersion();
            }
            Class classType = LightApp.getInstance().loadPluginClass(application, "com.vivo.mobilead.manager.VivoAdManagerPlugin");
            if (classType != null) {
                Object instance = classType.getMethod("getInstance").invoke(null);
                if (instance != null) {
                    return (String) classType.getDeclaredMethod("getSDKVersion").invoke(instance);
                }
            }
        } catch (Throwable e) {
            VADLog.print(e);
        }
        return VivoAdHelper.from().getSDKVersion();
    }

    /**
     * Holder idiom: the instance is created when this class is first used, under the JVM's
     * class-initialization locking.
     */
    private static class InstanceHolder {
        private static final AdInitHelper instance = new AdInitHelper();
        static AdInitHelper getInstance() { return instance; }
    }

    /**
     * Package-level access for PluginResultTask and UiCallbackTask, which run outside the helper
     * and read the application it stored in init2.
     */
    static Application applicationFrom(AdInitHelper instance) {
        return instance.application;
    }

    /**
     * Lets UiCallbackTask reach the private initWithPlugin, so store-plugin init finishes through
     * the same path as the other flows.
     */
    static void invokeInitWithPlugin(AdInitHelper instance, Application application, VAdConfig config, String testServer, boolean agreePrivacyStrategy, SafeVInitCallback callback, PluginInfo plugin) {
        instance.initWithPlugin(application, config, testServer, agreePrivacyStrategy, callback, plugin);
    }
}
