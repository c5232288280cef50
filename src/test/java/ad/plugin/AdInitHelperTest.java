/*
 * Robolectric tests of how AdInitHelper.init2 chooses between a locally saved plugin, a plugin
 * named in a store provider's answer, and the built-in SDK. Results are read back from the
 * callback outcomes in calls and from log lines under the VivoAdHelper, VivoAdManagerPlugin and
 * VivoReport tags. The helpers build each case's state: save writes plugin records and empty
 * files, and publish registers a store provider with its answer. Calling init then
 * AppProcess.settle runs the whole init before any assertion. Later tests cover event reporting,
 * privacy and version routing, and the native and splash loaders in both modes.
 */
package ad.plugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import app.ads.AdManager;
import appstore.PluginStoreProvider;
import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.datareporter.DataReporter;
import com.vivo.adloadsdk.file.PluginFilePaths;
import com.vivo.adloadsdk.manager.PluginManager;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.appstorePlugin.PluginLoader;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.utils.AdLibUtils;
import com.vivo.mobilead.utils.AdLibWorkerThread;
import com.vivoad.SdkMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import testsupport.AppProcess;

@RunWith(RobolectricTestRunner.class)
public class AdInitHelperTest {
    private static final String MEDIA = AdManager.VIVO_MEDIA_ID;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AdInitHelper helper = AdInitHelper.getSharedInstance();
    /**
     * Each callback adds "ok" or "failed", so the list shows both how many callbacks fired and
     * their order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Null unless a test sets it. init passes it as the test server, which
     * localPluginInitsThroughEntryClass checks reaches the plugin.
     */
    private String server;

    @Before
    public void setUp() {
        AppProcess.restart();
    }

    private void init(Application a, String mediaId) {
        helper.init2(a, new VAdConfig.Builder().setMediaId(mediaId).build(), server, true, new VInitCallback() {
            public void suceess() { calls.add("ok"); }
            public void failed(VivoAdError e) { calls.add("failed"); }
        });
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> reports(String name) {
        return logs("VivoReport").stream().filter(m -> m.startsWith(name)).collect(Collectors.toList());
    }

    /** Saves local plugins (the last one newest) with their files; returns the last file. */
    private File save(long ts, int... versions) throws Exception {
        LightApp.getInstance().init(app, null);
        AppProcess.settle();
        // All versions share timestamp ts, and only the last file is returned: save(50, 5, 7)
        // stores 5 then 7 and returns plugin_7.apk.
        File f = null;
        for (int v : versions) {
            PluginInfo p = new PluginInfo();
            // Every record gets the same source code, push type and API version, plus a version
            // name of v + ".0", so version 7 becomes "7.0".
            p.version = v; p.timestamp = ts; p.sourceCode = 6311; p.pushType = 3; p.pluginSvN = v + ".0"; p.pluginApiVersion = 2;
            f = new File(PluginFilePaths.getPluginDir(app, p), "plugin_" + v + ".apk");
            f.getParentFile().mkdirs();
            // The files stay empty; these tests rely only on their existence.
            f.createNewFile();
            p.filePath = f.getPath();
            PluginManager.getInstance().savePlugin(p);
        }
        return f;
    }

    private void runPlugin() throws Exception {
        save(50, 7);
        init(app, MEDIA);
        AppProcess.settle();
    }

    /**
     * Checks that version v runs as a plugin. It expects one "ok", an init logged by the plugin
     * entry and nothing from the plain SDK. It also expects v as both the ready and ready-not-run
     * plugin, and v as the recorded running version string.
     */
    private void assertPluginRuns(int v) {
        assertEquals(List.of("ok"), calls);
        assertTrue(logs("VivoAdManagerPlugin").contains("init " + MEDIA));
        assertTrue(logs("VivoAdHelper").isEmpty());
        assertEquals(v, LightApp.getInstance().getReadyPlugin().version);
        assertEquals(v, LightApp.getInstance().getReadyNoRunPlugin().version);
        assertEquals("" + v, AdLibUtils.getInstance().getPreRunningPsv(app));
    }

    private void publish(Object... row) {
        ProviderInfo pi = new ProviderInfo();
        pi.authority = PluginProviderClient.DEFAULT_AUTHORITY;
        pi.packageName = "appstore";
        pi.name = PluginStoreProvider.class.getName();
        pi.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(pi);
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException
        // and a non-String key throws ClassCastException. Calling publish() with no arguments
        // publishes an empty answer.
        for (int i = 0; i < row.length; i += 2) m.put((String) row[i], row[i + 1]);
        PluginStoreProvider.publishAnswer(app.getPackageName(), m);
    }

    private void store(Object... row) {
        publish(row);
        init(app, MEDIA);
        AppProcess.settle();
    }

    private void strategy(int sv, long ts) {
        // A strategy hit naming plugin version sv at timestamp ts, with the same fixed fields that
        // save uses.
        store("result", "strategy_hit", "timestamp", ts, "pluginSv", sv, "pluginSvN", sv + ".0", "pluginApiVersion", 2, "pushType", 3);
    }

    private void blacklist(int type) {
        // Every blacklist answer carries timestamp 100, which the rollback tests compare against
        // local plugins saved at 50 or 100.
        store("result", "blacklist_hit", "timestamp", 100L, "type", type);
    }

    @Test
    public void sdkInitWithoutStoreOrPluginThenShortcut() {
        init(app, MEDIA);
        AppProcess.settle();
        assertEquals(List.of("ok"), calls);
        assertEquals(List.of("init " + MEDIA), logs("VivoAdHelper"));
        assertEquals(List.of("initResult [true, 0, null]"), reports("initResult"));
        assertFalse(SdkMode.isPluginMode());
        // The second init reports "ok" before any settle and adds no VivoAdHelper line, so a
        // started SDK answers at once without initializing again.
        init(app, MEDIA);
        assertEquals(List.of("ok", "ok"), calls);
        AppProcess.settle();
        assertEquals(1, logs("VivoAdHelper").size());
    }

    @Test
    public void localPluginInitsThroughEntryClass() throws Exception {
        server = "http://t";
        runPlugin();
        assertPluginRuns(7);
        // The plugin receives the test server, then the privacy consent, then init, in that order.
        assertEquals(List.of("testServer http://t", "agreePrivacy true", "init " + MEDIA), logs("VivoAdManagerPlugin"));
        assertTrue(SdkMode.isPluginMode());
    }

    @Test
    public void pluginWithoutEntryClassFallsBackToSdk() throws Exception {
        save(50, 7);
        // This class loader has a null parent and defines nothing, so the plugin entry class
        // cannot load; init falls back to the SDK and initMode reports -1.
        init(new Application() {
            { attachBaseContext(app); }
            @Override
            public ClassLoader getClassLoader() { return new ClassLoader(null) {}; }
        }, MEDIA);
        AppProcess.settle();
        assertEquals(List.of("ok"), calls);
        assertTrue(logs("VivoReport").contains("initMode [-1, loadPluginClass com.vivo.mobilead.manager.VivoAdManagerPlugin error, true]"));
        assertEquals(List.of("init " + MEDIA), logs("VivoAdHelper"));
        assertFalse(SdkMode.isPluginMode());
    }

    @Test
    public void failedPluginInitRetriesWithSdkThenFailsUntilNextInit() throws Exception {
        save(50, 7);
        // An empty media id fails the plugin init and then the SDK retry, so the second initResult
        // field goes 0, then 1. The callback still fires "failed" only once.
        init(app, "");
        AppProcess.settle();
        assertEquals(List.of("failed"), calls);
        String err = "VivoAdError{code=402, msg=media id is empty}]";
        assertEquals(List.of("initResult [false, 0, " + err, "initResult [false, 1, " + err), reports("initResult"));
        assertTrue(logs("VivoReport").contains("initMode [-1, init plugin error, true]"));
        // The failure does not block a later init: a valid media id succeeds, with that initResult
        // field at 2.
        init(app, MEDIA);
        AppProcess.settle();
        assertEquals(List.of("failed", "ok"), calls);
        assertTrue(reports("initResult").contains("initResult [true, 2, null]"));
    }

    @Test
    public void storeSilentPastTimeoutInitsWithoutPlugin() {
        publish();
        CountDownLatch gate = new CountDownLatch(1);
        // Blocking the single worker thread keeps the store query from finishing, so only the
        // timeout can end the wait.
        AdLibWorkerThread.runSingleThread(() -> {
            try { gate.await(); } catch (InterruptedException ignored) { }
        });
        init(app, MEDIA);
        // One millisecond short of PluginLoader.TIMEOUT_MS nothing has failed yet; the extra
        // millisecond reaches the timeout exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PluginLoader.TIMEOUT_MS - 1));
        assertTrue(reports("storeFailed").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        gate.countDown();
        AppProcess.settle();
        // After the timeout the store is reported failed, no store result appears even once the
        // worker is released, and init goes through the SDK.
        assertEquals(List.of("storeFailed [0, 5]"), reports("storeFailed"));
        assertTrue(reports("storeResult").isEmpty());
        assertEquals(List.of("ok"), calls);
        assertEquals(List.of("init " + MEDIA), logs("VivoAdHelper"));
    }

    @Test
    public void strategyHitForNewVersionSavesStoreFilesAndRunsIt() throws Exception {
        File apk = new File(app.getCacheDir(), "plugin_9.apk");
        // Two known bytes let the test confirm that the saved copy is the published file's
        // content.
        Files.write(apk.toPath(), new byte[]{1, 2});
        PluginStoreProvider.publishFile(9, apk);
        strategy(9, 100);
        File saved = new File(AdLibUtils.getPluginRootDir(app), "9/plugin_9.apk");
        // The file lands under the plugin root in a folder named after the version.
        assertArrayEquals(new byte[]{1, 2}, Files.readAllBytes(saved.toPath()));
        assertTrue(logs("VivoReport").containsAll(List.of("storeResult [1, 1, 2]", "pluginFile [9, true]")));
        assertPluginRuns(9);
    }

    @Test
    public void strategyHitForLocalVersionRunsLocalCopy() throws Exception {
        save(50, 7);
        strategy(7, 100);
        assertPluginRuns(7);
        // Version 7 is already saved, so no pluginFile report appears.
        assertTrue(reports("pluginFile").isEmpty());
    }

    @Test
    public void strategyHitOlderThanLocalPluginRunsLocal() throws Exception {
        // The local timestamp 200 is newer than the strategy's 100, so local version 7 runs even
        // though the store names 9.
        save(200, 7);
        strategy(9, 100);
        assertPluginRuns(7);
        assertTrue(reports("pluginFile").isEmpty());
    }

    @Test
    public void blacklistRollbackDropsLocalPluginForSdk() throws Exception {
        File local = save(50, 7);
        // Type 2 at blacklist timestamp 100, against a plugin saved at 50, deletes the local file
        // and inits the SDK.
        blacklist(2);
        assertFalse(local.exists());
        assertEquals(List.of("ok"), calls);
        assertEquals(List.of("init " + MEDIA), logs("VivoAdHelper"));
        assertTrue(reports("storeResult").contains("storeResult [1, 1, 1]"));
        assertFalse(SdkMode.isPluginMode());
    }

    @Test
    public void blacklistKeepDeletesNewestPluginWhenAnotherRanLast() throws Exception {
        File newest = save(50, 5, 7);
        // Version 5 is marked as the last one run, so type 1 deletes the newest plugin, 7, and
        // runs 5.
        AdLibUtils.getInstance().setPreRunningPsv(app, "5");
        blacklist(1);
        assertFalse(newest.exists());
        assertPluginRuns(5);
    }

    @Test
    public void blacklistOfOtherTypeRunsReadyPlugin() throws Exception {
        save(50, 7);
        // Type 3 deletes nothing: the saved plugin runs as it would with no store.
        blacklist(3);
        assertPluginRuns(7);
    }

    @Test
    public void blacklistRollbackKeepsLocalPluginAsNew() throws Exception {
        File local = save(100, 7);
        // Saved at 100, the local plugin is not older than the blacklist timestamp of 100, so type
        // 2 keeps it and runs it.
        blacklist(2);
        assertTrue(local.exists());
        assertPluginRuns(7);
    }

    @Test
    public void event243CarriesPluginFieldsAndWaitsForInit() throws Exception {
        save(50, 7);
        init(app, MEDIA);
        // Before settling, event 243 is held back ("eventKept") while init is still running.
        assertEquals(List.of("eventKept [243]"), reports("event"));
        AppProcess.settle();
        DataReporter report = LightApp.getInstance().getReport();
        HashMap<String, Object> late = new HashMap<>();
        report.report("100", new HashMap());
        report.report("243", late);
        assertEquals(Map.of("pluginSv", "7", "pluginSvN", "7.0", "pluginApiVersion", "2"), late);
        // Three event lines: the kept one, the held 243 sent with plugin fields added, and the
        // late 243 whose map was filled in place. Event 100 adds no event line.
        List<String> events = reports("event");
        assertEquals(3, events.size());
        assertTrue(events.get(1).startsWith("event [243, {") && events.get(1).contains("pluginSvN=7.0"));
        assertEquals("event [243, " + late + "]", events.get(2));
    }

    @Test
    public void privacyVersionAndCoreFollowMode() throws Exception {
        helper.setAgreePrivacyStrategy2(true);
        // The core code is 0 until ensureSdkCore runs and 6311 afterwards. The helper and SdkMode
        // then hold the same sdkCore object.
        assertEquals(0, helper.getSdkCoreCode());
        helper.ensureSdkCore();
        assertEquals(6311, helper.getSdkCoreCode());
        assertSame(ReflectionHelpers.getField(helper, "sdkCore"), ReflectionHelpers.getStaticField(SdkMode.class, "sdkCore"));
        runPlugin();
        helper.setAgreePrivacyStrategy2(false);
        assertEquals("6.3.1.1-plugin", helper.getSdkVersion());
        // In plugin mode the consent reaches the plugin and the version carries a plugin suffix.
        // After SdkMode.setPluginMode(false), both go to the plain SDK.
        assertEquals("agreePrivacy false", logs("VivoAdManagerPlugin").get(2));
        SdkMode.setPluginMode(false);
        helper.setAgreePrivacyStrategy2(false);
        assertEquals("6.3.1.1", helper.getSdkVersion());
        assertEquals(List.of("agreePrivacy false"), logs("VivoAdHelper"));
    }

    @Test
    public void nativeLoaderLoadsInBothModes() throws Exception {
        List<String> ready = new ArrayList<>();
        SdkMode.setPluginMode(true);
        // In plugin mode with no plugin loaded, the "none" loader never reports ready. Only "sdk"
        // and, after runPlugin, "plugin" appear.
        new NativeAdLoader(app, new AdParams.Builder("none").build(), ready::add).loadAd();
        SdkMode.setPluginMode(false);
        new NativeAdLoader(app, new AdParams.Builder("sdk").build(), ready::add).loadAd();
        runPlugin();
        new NativeAdLoader(app, new AdParams.Builder("plugin").build(), ready::add).loadAd();
        AppProcess.settle();
        assertEquals(List.of("sdk", "plugin"), ready);
    }

    private List<String> splash(boolean destroy) {
        List<String> ready = new ArrayList<>();
        SplashAdLoader loader = new SplashAdLoader();
        loader.createAd(app, ready::add, new AdParams.Builder("s").build());
        loader.loadAd();
        // Destroying right after loadAd and before settling means no ready callback arrives, so
        // the list stays empty.
        if (destroy) loader.destroy();
        AppProcess.settle();
        return ready;
    }

    @Test
    public void splashLoaderLoadsAndDestroysInBothModes() throws Exception {
        assertEquals(List.of("s"), splash(false));
        assertEquals(List.of(), splash(true));
        runPlugin();
        assertEquals(List.of("s"), splash(false));
        assertEquals(List.of(), splash(true));
    }
}
