/*
 * Tests the plugin manager under Robolectric. Each test first resets the process singletons with
 * AppProcess.restart, then inits the app singleton with a reporter that keeps each event's data by
 * id. The tests then save, load, initialise, install, prepare, clear and update plugins, and check
 * the saved records, the files on disk and the reported events. Records come from p, with fixed
 * fields and sourceCode C. Files sit in the per-version folder PluginFilePaths gives, as
 * plugin_<v>.apk or .tmp. ServerPluginDownloader is also tested: how it resolves a record by push
 * type, and when it calls through to download.
 */
package com.vivo.adloadsdk.manager;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.Context;

import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.datareporter.DataReporter;
import com.vivo.adloadsdk.file.PluginFilePaths;
import com.vivo.adloadsdk.loader.PluginClassLoader;
import com.vivo.adloadsdk.manager.base.PluginDownloader;
import com.vivo.adloadsdk.manager.check.CheckCallback;
import com.vivo.adloadsdk.manager.check.DownloadCallback;
import com.vivo.adloadsdk.manager.entity.FallbackPlugin;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.security.SignatureUtils;
import com.vivo.adloadsdk.update.PluginUpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import testsupport.AppProcess;

@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {
    /**
     * This is both the reporter type and every test record's sourceCode. A record with C + 1 is
     * the one the restore test expects to be turned away.
     */
    private static final int C = 5;
    /**
     * A later report with the same id replaces the earlier data, so assertions only ever see the
     * latest report.
     */
    private final Map<String, Map<?, ?>> ev = new HashMap<>();
    private Application app;
    private PluginManager pm;

    @Before
    public void setUp() {
        // Restarting first keeps singleton state from an earlier test out of this one.
        AppProcess.restart();
        app = RuntimeEnvironment.getApplication();
        start();
    }

    /**
     * Together with restart, this plays a fresh launch of the process. Settling after init makes
     * sure anything init queued has run before the manager is fetched.
     */
    private void start() {
        LightApp.getInstance().init(app, new DataReporter() {
            public int getType() {
                return C;
            }

            public void report(String id, HashMap data) {
                ev.put(id, data);
            }
        });
        AppProcess.settle();
        pm = PluginManager.getInstance();
    }

    /**
     * Only the version and path vary; every other constructor argument is the same for all test
     * records.
     */
    private PluginInfo p(int v, String path) {
        PluginInfo i = new PluginInfo(1, v, null, "pkg", null, 0, 3, 1);
        i.sourceCode = C;
        i.filePath = path;
        return i;
    }

    /**
     * The folder is worked out from a record without a path, so f and lib for the same version
     * always share it.
     */
    private File dir(int v) {
        return new File(PluginFilePaths.getPluginDir(app, p(v, null)));
    }

    private File f(int v, String ext) {
        return new File(dir(v), "plugin_" + v + "." + ext);
    }

    private File lib(int v) {
        return new File(dir(v), "lib/arm64/libx.so");
    }

    /**
     * Writes a minimal zip holding an empty AndroidManifest.xml entry, plus a one-byte
     * lib/arm64/libx.so when lib is set. Parent folders are created first, and the path is
     * returned for use as filePath.
     */
    private String apk(File f, boolean lib) throws Exception {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            if (lib) {
                z.putNextEntry(new ZipEntry("lib/arm64/libx.so"));
                z.write(1);
            }
        }
        return f.getPath();
    }

    private PluginInfo q(int v) {
        return pm.queryPluginById(v);
    }

    /**
     * This throws NullPointerException, failing the test, if no event with that id was reported.
     */
    private Object e(String id, String key) {
        return ev.get(id).get(key);
    }

    /**
     * With 7 and 8 saved, loadPlugin gives the newer 8. After findPlugin("7"), getCachedPlugin
     * also gives 7 rather than the loaded 8. A record saved with loadMode 1 becomes the current
     * plugin.
     */
    @Test
    public void savedPluginsLoadFindAndActivate() {
        pm.savePlugin(p(7, null));
        pm.savePlugin(p(8, null));
        assertEquals(8, pm.loadPlugin().version);
        assertEquals(7, pm.findPlugin("7").version);
        assertEquals(7, pm.getCachedPlugin().version);
        PluginInfo a = p(9, null);
        a.loadMode = 1;
        pm.savePlugin(a);
        assertEquals(9, pm.getCurrentPlugin().version);
    }

    /**
     * With an apk on disk, initPlugin marks the manager initialised. The plugin gets a
     * PluginClassLoader, the same one the app singleton's application for version 7 uses, and
     * event 243 is reported with sv "7".
     */
    @Test
    public void initPluginLoadsPluginAndReportsInit() throws Exception {
        pm.initPlugin(p(7, apk(f(7, "apk"), false)));
        assertTrue(pm.isInitialized());
        ClassLoader cl = pm.getPluginById(7).classLoader;
        assertTrue(cl instanceof PluginClassLoader);
        assertSame(cl, LightApp.getInstance().getApplication(7).getClassLoader());
        assertNotNull(LightApp.getInstance().loadPluginClass(app, "com.vivo.mobilead.manager.VivoAdManagerPlugin"));
        assertEquals("7", e("243", "sv"));
    }

    /**
     * A saved record whose file is missing is dropped by initPlugin(null), and no 243 event is
     * sent. A pushType 2 record deletes the saved 8 and its apk and leaves a version 0 record with
     * pushType 2, which loadPlugin then returns. A record with another sourceCode removes that
     * version 0 record.
     */
    @Test
    public void restoreDropsMissingFileRollsBackAndRejectsOtherSdk() throws Exception {
        pm.savePlugin(p(7, "/none.apk"));
        pm.initPlugin(null);
        assertNull(q(7));
        assertNull(pm.getPluginById(7));
        assertFalse(ev.containsKey("243"));
        String f = apk(f(8, "apk"), false);
        pm.savePlugin(p(8, f));
        PluginInfo r = p(9, null);
        r.pushType = 2;
        pm.initPlugin(r);
        assertNull(q(8));
        assertFalse(new File(f).exists());
        assertEquals(0, pm.loadPlugin().version);
        assertEquals(2, q(0).pushType);
        PluginInfo o = p(10, null);
        o.sourceCode = C + 1;
        pm.initPlugin(o);
        assertNull(q(0));
    }

    /**
     * setPluginReady("9") names a version that was never saved. On the first relaunch both 1 and
     * the downloading 2 survive. After 3 (downloading as .tmp), 4 and 5 are saved, the next
     * relaunch drops 1 and 2 and keeps 3 to 5.
     */
    @Test
    public void initCleanupKeepsLatestActiveAndDownloading() {
        PluginInfo b = p(2, "x.apk"), c = p(3, "x.tmp");
        b.downloadState = c.downloadState = 1;
        pm.savePluginRecord(p(1, null));
        pm.savePluginRecord(b);
        pm.setPluginReady("9");
        // The cleanup under test runs in the init that start performs after this reset.
        AppProcess.restart();
        start();
        assertNotNull(q(1));
        assertNotNull(q(2));
        pm.savePluginRecord(c);
        pm.savePlugin(p(4, null));
        pm.savePlugin(p(5, null));
        AppProcess.restart();
        start();
        assertNull(q(1));
        assertNull(q(2));
        for (int v = 3; v <= 5; v++) {
            assertNotNull(q(v));
        }
    }

    /**
     * With the safety check on and md5 matching the file, installPlugin moves plugin_7.tmp to
     * plugin_7.apk and saves downloadState 2. It also unpacks libx.so beside it and reports event
     * 241 with success "true".
     */
    @Test
    public void installMovesCheckedApkAndSavesIt() throws Exception {
        LightApp.getInstance().setOpenSafetyCheck(true);
        PluginInfo i = p(7, apk(f(7, "tmp"), true));
        // md5 holds SignatureUtils.getSignature of the file; the failing case below sets it to
        // "00" instead.
        i.md5 = SignatureUtils.getSignature(f(7, "tmp"));
        pm.installPlugin(i);
        assertFalse(f(7, "tmp").exists());
        PluginInfo s = q(7);
        assertEquals(f(7, "apk").getPath(), s.filePath);
        assertEquals(2, s.downloadState);
        assertTrue(lib(7).exists());
        assertEquals("true", e("241", "success"));
    }

    /**
     * There are two ways to fail here. A mismatched md5 with the check on reports failType "1".
     * With the check off, a one-byte .tmp that is not a zip reports failType "2". Each time the
     * record is removed and no apk is left behind.
     */
    @Test
    public void installRemovesPluginThatFailsChecks() throws Exception {
        LightApp.getInstance().setOpenSafetyCheck(true);
        PluginInfo i = p(7, apk(f(7, "tmp"), false));
        i.md5 = "00";
        pm.savePluginRecord(i);
        pm.installPlugin(i);
        assertNull(q(7));
        assertFalse(f(7, "apk").exists());
        assertEquals("1", e("241", "failType"));
        LightApp.getInstance().setOpenSafetyCheck(false);
        dir(8).mkdirs();
        Files.write(f(8, "tmp").toPath(), new byte[]{1});
        PluginInfo j = p(8, f(8, "tmp").getPath());
        pm.savePluginRecord(j);
        pm.installPlugin(j);
        assertNull(q(8));
        assertFalse(f(8, "apk").exists());
        assertEquals("2", e("241", "failType"));
    }

    /**
     * Libraries are copied only when missing: after the copied .so is overwritten with byte 9,
     * preparing again keeps it. setPluginReady("7") makes loadPlugin give 7 even though 8 is
     * newer. clearPlugins then removes every record and the version-7 folder.
     */
    @Test
    public void prepareCopiesLibsOnceThenReadyAndClear() throws Exception {
        PluginInfo i = p(7, apk(f(7, "apk"), true));
        pm.preparePlugin(i);
        Files.write(lib(7).toPath(), new byte[]{9});
        pm.preparePlugin(i);
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(lib(7).toPath()));
        pm.savePlugin(p(8, null));
        pm.setPluginReady("7");
        assertEquals(7, pm.loadPlugin().version);
        pm.clearPlugins();
        assertNull(pm.loadPlugin());
        assertNull(q(7));
        assertNull(q(8));
        assertFalse(dir(7).exists());
    }

    /**
     * resolvePlugin gives null for pushType 1 and the same record for 3 and 4. For 5 it gives a
     * new record carrying the fallback's version 6, its url and pushType 5. Once 7 is saved with
     * an apk and 8 without, and loadPlugin has run, pushType 5 gives 7 instead. pushType 2 gives
     * null and saves a version 0 record with pushType 2.
     */
    @Test
    public void resolvePluginByPushType() throws Exception {
        ServerPluginDownloader d = new ServerPluginDownloader(null);
        PluginInfo u = p(9, null);
        u.pushType = 1;
        assertNull(d.resolvePlugin(app, u));
        u.pushType = 3;
        assertSame(u, d.resolvePlugin(app, u));
        u.pushType = 4;
        assertSame(u, d.resolvePlugin(app, u));
        u.pushType = 5;
        u.fallback = new FallbackPlugin();
        u.fallback.version = 6;
        u.fallback.url = "f";
        PluginInfo fb = d.resolvePlugin(app, u);
        assertEquals(6, fb.version);
        assertEquals("f", fb.url);
        assertEquals(5, fb.pushType);
        pm.savePlugin(p(7, apk(f(7, "apk"), false)));
        pm.savePlugin(p(8, null));
        pm.loadPlugin();
        assertEquals(7, d.resolvePlugin(app, u).version);
        u.pushType = 2;
        assertNull(d.resolvePlugin(app, u));
        assertEquals(2, q(0).pushType);
    }

    /**
     * The first call sets filePath to plugin_7.tmp, saves the record with downloadState 1, hands
     * it to the inner downloader and returns null. A second call in that state calls through
     * again. With downloadState 2 the tmp file is returned without a call, which is why calls
     * holds i twice and then the forwarded check type 4.
     */
    @Test
    public void downloadPluginFileByStateAndForwardCheck() {
        List<Object> calls = new ArrayList<>();
        ServerPluginDownloader d = new ServerPluginDownloader(new PluginDownloader() {
            public File downloadPluginFile(Context c, PluginInfo pl, DownloadCallback cb) {
                calls.add(pl);
                return null;
            }

            public void onPluginReady(PluginInfo pl) {
            }

            public void forwardCheck(int t, CheckCallback ch) {
                calls.add(t);
            }
        });
        PluginInfo i = p(7, null);
        assertNull(d.downloadPluginFile(app, i, null));
        assertEquals(f(7, "tmp").getPath(), i.filePath);
        assertEquals(1, q(7).downloadState);
        d.downloadPluginFile(app, i, null);
        i.downloadState = 2;
        assertEquals(f(7, "tmp"), d.downloadPluginFile(app, i, null));
        d.forwardCheck(4, null);
        assertEquals(Arrays.asList(i, i, 4), calls);
        String[] err = {null};
        new ServerPluginDownloader(null).downloadPluginFile(app, p(8, null), new DownloadCallback() {
            public void onSuccess(PluginInfo pl) {
            }

            public void onError(int code, String m) {
                err[0] = code + m;
            }
        });
        // The error code and message are joined here, so this reads as code 1 with the message
        // after it.
        assertEquals("1Downloader is not available", err[0]);
    }

    /**
     * startUpdate before any plugin is initialised saves nothing for the published version 9. Once
     * initPlugin has loaded 7 and the threads settle, 9 is fetched from its file URL with the
     * safety check on and md5 set to its signature. It is stored as plugin_9.apk with
     * downloadState 2, and loadPlugin then gives 9.
     */
    @Test
    public void publishedUpdateIsDownloadedAndInstalled() throws Exception {
        File src = new File(app.getCacheDir(), "u.apk");
        PluginInfo u = p(9, null);
        u.url = new File(apk(src, false)).toURI().toString();
        u.md5 = SignatureUtils.getSignature(src);
        PluginUpdateServer.publish(u);
        LightApp.getInstance().setOpenSafetyCheck(true);
        pm.startUpdate(null);
        AppProcess.settle();
        assertNull(q(9));
        LightApp.getInstance().initPlugin(p(7, apk(f(7, "apk"), false)));
        AppProcess.settle();
        PluginInfo s = q(9);
        assertEquals(2, s.downloadState);
        assertEquals(f(9, "apk").getPath(), s.filePath);
        assertTrue(f(9, "apk").exists());
        assertEquals(9, pm.loadPlugin().version);
    }
}
