/*
 * Tests PluginProviderClient against a content provider registered under the client's default
 * authority. That provider is either PluginStoreProvider, fed per test through publishAnswer and
 * publishFile, or Bad, which returns faulty rows. queryPlugin is checked for each kind of answer
 * and for how a strategy hit maps onto a PluginInfo. getPluginFileStream is checked for copying
 * served files under the plugin root by version, and for failing on bad rows. getApkFileName is
 * checked for where it takes the name from.
 */
package com.vivo.mobilead.appstorePlugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.*;
import android.net.Uri;
import android.os.*;
import appstore.PluginStoreProvider;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.appstorePlugin.PluginProviderClient.*;
import com.vivo.mobilead.utils.AdLibUtils;
import java.io.File;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermission;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PluginProviderClientTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String root = AdLibUtils.getPluginRootDir(app);

    /**
     * Answers every query with one faulty row, picked by the URI's last segment. 8 names the file
     * "../evil", 9 leaves out the filePath column, 5 hands over a closed descriptor, and any other
     * value gives a plain row. Queries that carry selection arguments throw, so queryPlugin
     * reports an error.
     */
    public static class Bad extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (a != null) throw new IllegalStateException();
            String[] cols = {"fileName", "filePath", "fileIndex"};
            String sv = u.getLastPathSegment();
            boolean full = !sv.equals("9");
            MatrixCursor c = new MatrixCursor(full ? cols : new String[]{"fileName", "fileIndex"});
            c.addRow(full ? new Object[]{sv.equals("8") ? "../evil" : "plugin.apk", "p", "k"} : new Object[]{"ok", "k"});
            Bundle b = new Bundle();
            try {
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
                if (sv.equals("5")) pfd.close(); // its read fails
                b.putParcelable("k", pfd);
            } catch (Exception e) { throw new RuntimeException(e); }
            c.setExtras(b);
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers the class as an exported provider of package "appstore" under the default
     * authority, so resolver calls to that authority reach an instance of it.
     */
    private void install(Class<?> provider) {
        ProviderInfo p = new ProviderInfo();
        p.authority = PluginProviderClient.DEFAULT_AUTHORITY;
        p.packageName = "appstore";
        p.name = provider.getName();
        p.exported = true;
        shadowOf(app.getPackageManager()).addOrUpdateProvider(p);
    }

    /**
     * Publishes the row for package "app", where null withdraws any earlier answer. It then
     * queries for "app" with the fixed key, network "wifi" and the numbers 1 and 0.
     */
    private QueryResult query(Map<String, Object> row) {
        PluginStoreProvider.publishAnswer("app", row);
        return PluginProviderClient.queryPlugin(app, "app", "key", "wifi", 1, 0);
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void queryPlugin() {
        // With no provider registered the type is no-provider; once the provider is registered but
        // nothing is published, the answer is a no-match.
        assertEquals(QueryResult.TYPE_NO_PROVIDER, query(null).type);
        install(PluginStoreProvider.class);
        assertTrue(query(null).isNoMatch());

        // A blacklist hit with no other columns falls back to timestamp 0, an empty push id and
        // blacklist type -1.
        QueryResult r = query(row("result", "blacklist_hit"));
        assertTrue(r.isBlacklistHit());
        assertEquals(0, r.timestamp);
        assertEquals("", r.blackPushId);
        assertEquals(-1, r.blacklistType);

        // applyNetType " 1, 2,,3" parses to [1, 2, 3]: the spaces are trimmed and the empty item
        // is dropped.
        r = query(row("result", "strategy_hit", "timestamp", 5L, "pluginSv", 7, "pluginSvN", "1.7",
                "pluginApiVersion", 3, "applyNetType", " 1, 2,,3", "pushType", 4, "pushId", "x", "status", 1,
                "requestTime", 9L, "apkFilePath", "a/b.apk", "url", "u/p.apk", "md5", "m"));
        assertTrue(r.isStrategyHit());
        assertEquals("PluginInfoBundle{pluginSv=7, pluginSvN='1.7', pluginApiVersion=3, applyNetType=[1, 2, 3], "
                + "pushType=4, pushId='x', status=1, requestTime=9, apkFilePath='a/b.apk', url='u/p.apk', md5='m'}",
                r.pluginInfo.toString());
        PluginInfo info = new PluginInfo();
        // The file name p.apk is taken from the url, which wins over apkFilePath a/b.apk, and is
        // placed under the version folder: root/7/p.apk.
        r.parseToPlugin(app, info);
        assertEquals(7, info.version);
        assertEquals(root + "/7/p.apk", info.filePath);
        assertEquals(2, info.downloadState);
        assertEquals(6311, info.sourceCode);
        assertEquals(5, info.timestamp);
        assertEquals("1.7", info.pluginSvN);
    }

    /**
     * Version 7 is served two files. The apk is saved as root/7/plugin.apk without owner write
     * permission, and the .so goes under lib/arm64. After the source changes, a second call still
     * succeeds but the saved copy still reads "apk". Version 6 has no files and fails.
     */
    @Test
    public void getPluginFileStream() throws Exception {
        install(PluginStoreProvider.class);
        Path apk = Files.writeString(app.getCacheDir().toPath().resolve("plugin.apk"), "apk");
        PluginStoreProvider.publishFile(7, apk.toFile());
        PluginStoreProvider.publishFile(7, Files.writeString(apk.resolveSibling("libx.so"), "so").toFile());
        assertTrue(PluginProviderClient.getPluginFileStream(app, 7).success);
        Path saved = Paths.get(root, "7", "plugin.apk");
        assertEquals("so", Files.readString(Paths.get(root, "7", "lib", "arm64", "libx.so")));
        assertFalse(Files.getPosixFilePermissions(saved).contains(PosixFilePermission.OWNER_WRITE));

        Files.writeString(apk, "new");
        assertTrue(PluginProviderClient.getPluginFileStream(app, 7).success);
        assertEquals("apk", Files.readString(saved));
        assertFalse(PluginProviderClient.getPluginFileStream(app, 6).success);
    }

    /**
     * The row naming "../evil" must not create root/evil. A missing filePath column fails, and the
     * closed descriptor fails on both calls, so the first failure leaves nothing behind that would
     * let the second succeed.
     */
    @Test
    public void providerFaults() {
        install(Bad.class);
        assertTrue(query(null).isError());
        PluginProviderClient.getPluginFileStream(app, 8);
        assertFalse(new File(root, "evil").exists());
        assertFalse(PluginProviderClient.getPluginFileStream(app, 9).success);
        assertFalse(PluginProviderClient.getPluginFileStream(app, 5).success);
        assertFalse(PluginProviderClient.getPluginFileStream(app, 5).success);
    }

    /**
     * The name is the last path segment of the url if set, else of apkFilePath, else
     * plugin_<pluginSv>.apk.
     */
    @Test
    public void getApkFileName() {
        PluginInfoBundle b = new PluginInfoBundle();
        b.pluginSv = 7;
        assertEquals("plugin_7.apk", b.getApkFileName());
        b.apkFilePath = "e/q.apk";
        assertEquals("q.apk", b.getApkFileName());
        b.url = "u/p.apk";
        assertEquals("p.apk", b.getApkFileName());
    }
}
