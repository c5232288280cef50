/*
 * Keeps a process-wide registry of downloaded plugin APKs. It holds their metadata in a
 * PluginDatabase, a single selection record naming the newest and the active version, and
 * in-memory maps of loaded packages and their PluginApplication objects. init must run first to
 * set the Application, updater and database, and it cleans up old versions on PluginExecutor.
 * initPlugin then restores the selected plugin, builds its class loader and application, and sets
 * the flag that startUpdate checks before asking the updater for newer versions. Downloaded files
 * pass through installPlugin or handleDownloadedPlugin, which verify and parse them, then into
 * onPluginUpdated and savePlugin, which persist the plugin and rewrite the selection record.
 */
package com.vivo.adloadsdk.manager;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.adloadsdk.LightApp;
import com.vivo.adloadsdk.LogUtil;
import com.vivo.adloadsdk.activity.PluginApplication;
import com.vivo.adloadsdk.activity.base.PluginComponentFactory;
import com.vivo.adloadsdk.activity.base.PluginContext;
import com.vivo.adloadsdk.datareporter.PluginReporter;
import com.vivo.adloadsdk.datareporter.ReportConfig;
import com.vivo.adloadsdk.file.FileUtils;
import com.vivo.adloadsdk.file.PluginFilePaths;
import com.vivo.adloadsdk.loader.PluginClassLoader;
import com.vivo.adloadsdk.loader.PluginPackage;
import com.vivo.adloadsdk.manager.base.PluginDownloader;
import com.vivo.adloadsdk.manager.base.PluginUpdateListener;
import com.vivo.adloadsdk.manager.base.PluginUpdater;
import com.vivo.adloadsdk.manager.check.PluginChecker;
import com.vivo.adloadsdk.manager.db.PluginDatabase;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.manager.entity.PluginRecord;
import com.vivo.adloadsdk.security.SignatureUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All state lives in one instance reached through getInstance, since the constructor is private.
 */
public class PluginManager {

    private Application application;
    private boolean initialized = false;
    private PluginUpdater updater;
    /**
     * registerPlugin fills this with PluginInfo.version as the key, so getPluginById and
     * removePluginInfo take a version number.
     */
    private Map<Integer, PluginPackage> pluginsById;
    /**
     * Keyed by plugin.getPluginId(), unlike the version-keyed maps; createPluginApplication keeps
     * at most one entry per id.
     */
    private ConcurrentHashMap<Integer, PluginApplication> pluginApplications;
    /**
     * Null until init; findActivePlugin, loadPlugin, savePlugin and getLoadedPlugins call it
     * without a null check, so they require init first.
     */
    private PluginDatabase database;

    /**
     * Replaced by registerPlugin and activatePlugin; requestUpdate sends its version as the
     * baseline and savePlugin records it as the active version.
     */
    private PluginPackage currentPlugin;
    /**
     * Memo of findActivePlugin filled by getCachedPlugin; only clearPlugins resets it.
     */
    private PluginInfo cachedPlugin;
    /**
     * Version-keyed cache of the plugin table, filled lazily by getLoadedPlugins and guarded by
     * lock while entries are removed during iteration.
     */
    private ConcurrentHashMap<Integer, PluginInfo> loadedPlugins;

    /**
     * Last record written by savePlugin; it is never read back from the database.
     */
    private PluginRecord latestSelection;
    /**
     * Set true only when restorePlugin found the plugin file and loaded it; initPlugin reports
     * init timing only then.
     */
    private boolean reportEnabled = false;

    /**
     * First row of the record table. loadPlugin re-reads it on every call, while findActivePlugin
     * reads it only while it is null.
     */
    private PluginRecord selection; // 唯一的pluginRecord;

    /**
     * Held by clearPlugins and cleanupOldPlugins so that two iterate-and-remove passes over
     * loadedPlugins do not interleave.
     */
    private final Object lock = new Object();

    /**
     * loadedPlugins and database stay null here; init and getLoadedPlugins create them later.
     */
    private PluginManager() {
        pluginApplications = new ConcurrentHashMap<Integer, PluginApplication>();
        pluginsById = new ConcurrentHashMap<>();
    }

    /**
     * The JVM initializes this holder class on first use and does so once, so the instance is
     * created lazily without explicit locking.
     */
    public static class SingletonHolder {
        private static final PluginManager instance = new PluginManager();

        public static PluginManager getInstance() {
            return instance;
        }
    }

    /**
     * 获取PluginManager的单例对象。 <p>
     *
     * @return PluginManager单例。
     */
    public static PluginManager getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Each call builds a new PluginContext, but createClassLoader caches the loader on the plugin,
     * so repeated calls share one class loader.
     */
    public Context createContext(Context context, PluginPackage plugin) {
        PluginContext pluginContext = new PluginContext();
        ClassLoader classLoader = createClassLoader(plugin, context);
        pluginContext.init(plugin, context, (PluginClassLoader) classLoader);
        return pluginContext;
    }

    public PluginPackage getPluginById(int id) {
        return pluginsById.get(id);
    }

    /**
     * Reads the whole plugin table on every call instead of using loadedPlugins; returns null
     * before init or when the table is empty, and rethrows query errors as unchecked exceptions.
     */
    public PluginInfo queryPluginById(int id) {
        try {
            if (null != database) {
                ConcurrentHashMap<Integer, PluginInfo> plugins = database.queryPlugins();
                if (plugins != null && !plugins.isEmpty()) {
                    return plugins.get(id);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    public PluginApplication getPluginApplication(int id) {
        return pluginApplications.get(id);
    }

    /**
     * Returns the plugin matching the record's activeVersion, whereas loadPlugin uses
     * latestVersion; for a record of latest 7 and active 5 this returns the version 5 entry, and a
     * negative activeVersion means there is none.
     */
    public PluginInfo findActivePlugin() {
        if (selection == null) {
            List<PluginRecord> selectionList = database.queryRecords();
            if (selectionList != null && !selectionList.isEmpty()) {
                selection = selectionList.get(0);
            }
        }

        if (selection == null || selection.activeVersion < 0) {
            return null;
        }

        ConcurrentHashMap<Integer, PluginInfo> plugins = getLoadedPlugins();
        return plugins != null ? plugins.get(selection.activeVersion) : null;
    }

    /**
     * Same as loadPlugin, so it yields the latest recorded version rather than the active one.
     */
    public PluginInfo resolveCurrentPlugin() {
        return loadPlugin();
    }

    public PluginPackage getCurrentPlugin() {
        return currentPlugin;
    }

    public PluginRecord getLatestSelection() {
        return latestSelection;
    }

    /**
     * Null input or pushType 2 or lower keeps the current package; otherwise the plugin becomes
     * currentPlugin without being added to pluginsById or getting a class loader.
     */
    public PluginPackage activatePlugin(PluginInfo info) {
        if (info == null || info.pushType <= 2) {
            return currentPlugin;
        }

        info.setForceUpdate(false);
        currentPlugin = new PluginPackage(application, info);
        if (loadedPlugins != null) {
            loadedPlugins.put(info.version, info);
        }
        return currentPlugin;
    }

    /**
     * Persists the plugin and replaces the single selection record with latestVersion set to this
     * plugin's version and activeVersion set to the running plugin's. For example, with
     * currentPlugin at version 5, saving version 7 writes latest 7 and active 5. An exception
     * after insertPlugin leaves the row saved and the old record in place, and is only logged.
     */
    public void savePlugin(PluginInfo info) {
        if (info == null) {
            return;
        }
        try {
            if (loadedPlugins != null) {
                loadedPlugins.put(info.version, info);
            }

            database.insertPlugin(info);
            PluginRecord selectionValue = new PluginRecord();
            selectionValue.latestVersion = info.version;
            // Falls back to the latest version in the existing record; this read must happen
            // before clearRecords below removes that record.
            PluginInfo plugin = currentPlugin != null ? currentPlugin : loadPlugin();
            if (plugin != null) {
                selectionValue.activeVersion = plugin.version;
            }

            latestSelection = selectionValue;
            // Clearing before inserting keeps exactly one record row, which loadPlugin and
            // findActivePlugin read as row 0.
            database.clearRecords();
            database.insertRecord(selectionValue);

            // loadMode 1 switches to the new plugin at once; other modes leave it recorded as
            // latest only.
            if (info.loadMode == 1) {
                activatePlugin(info);
            }
        } catch (Exception e) {
            LogUtil.error("PluginManager", "", e);
        }
    }

    /**
     * Re-queries the database whenever the cache is null or empty, so an empty table is read again
     * on each call; a failed query is logged and the previous value, possibly null, is returned.
     */
    public ConcurrentHashMap<Integer, PluginInfo> getLoadedPlugins() {
        if (loadedPlugins == null || loadedPlugins.isEmpty()) {
            try {
                loadedPlugins = database.queryPlugins();
            } catch (Exception e) {
                LogUtil.info("PluginManager", "", e);
            }
        }

        return loadedPlugins;
    }

    /**
     * Always re-reads the record and refreshes selection, then looks up latestVersion among loaded
     * plugins; returns null when there is no record or that version is not stored.
     */
    public PluginInfo loadPlugin() {
        List<PluginRecord> selectionList = database.queryRecords();
        PluginInfo plugin = null;
        if (selectionList != null && !selectionList.isEmpty()) {
            selection = selectionList.get(0);
            ConcurrentHashMap<Integer, PluginInfo> plugins = getLoadedPlugins();
            if (plugins != null) {
                plugin = plugins.get(selection.latestVersion);
            }
        }
        LogUtil.info("PluginManager", "loadPlugin " + (plugin == null ? "empty" : String.valueOf(plugin.version)));
        return plugin;
    }

    /**
     * Passed to updater.checkUpdate in requestUpdate; a non-null result is handed to
     * onPluginUpdated, and null results are dropped.
     */
    private PluginUpdateListener updateListener = new PluginUpdateListener() {

        @Override
        public void onPluginUpdated(final PluginInfo plugin, final boolean muteUpdate) {
            if (plugin != null) {
                LogUtil.info("PluginManager", "pluginonUpdate success Plugin " + plugin.getPluginId() + ", version: "
                        + plugin.version + ", force = " + muteUpdate);
                LogUtil.debug("PluginManager", "pluginonUpdate success Plugin " + plugin + ", force = " + muteUpdate);
                PluginManager.this.onPluginUpdated(plugin, muteUpdate);
            }
        }

    };

    /**
     * The copy has version 0 and no file path and carries only push metadata, so saving it stores
     * an entry that cannot be loaded from disk.
     */
    private PluginInfo copyPluginInfo(PluginInfo info) {
        if (info == null) {
            return null;
        }
        PluginInfo other = new PluginInfo();
        other.version = 0;
        other.packageName = info.packageName;
        other.appVersion = info.appVersion;
        other.pushType = info.pushType;
        other.scene = info.scene;
        other.extras = info.extras;
        return other;
    }


    /**
     * Decides on startup what to do with the recorded plugin. Null disables reporting. A report
     * type that does not match the configured ReportConfig wipes all plugins. pushType 2 wipes
     * them and saves a metadata-only copy. pushTypes 4 and 5 first drop the active version. The
     * plugin is then loaded if its file exists, or its record and data are deleted if not.
     */
    private void restorePlugin(PluginInfo info) {
        if (info == null) {
            setReportEnabled(false);
            return;
        }
        if (!matchesReport(info)) {
            setReportEnabled(false);
            clearPlugins();
            return;
        }
        if (info.pushType == 2) {
            PluginInfo copy = copyPluginInfo(info);
            setReportEnabled(false);
            clearPlugins();

            savePlugin(copy);
            return;
        }
        if (info.pushType == 4 || info.pushType == 5) {
            if (selection != null) {
                // Removes the active version's cache entry, database row and files before this
                // plugin is loaded.
                getInstance().removeLoadedPlugin(selection.activeVersion);
            }
        }

        File file = new File(info.filePath);
        if (file.exists()) {
            LogUtil.info("PluginManager", " 本地文件存在 " + info.filePath);
            registerPlugin(info);
            // createContext builds or reuses the class loader for the package registerPlugin just
            // set, with the host Application as parent context.
            ClassLoader pluginClassLoader = getInstance().createContext(application, currentPlugin).getClassLoader();
            getInstance().createPluginApplication(currentPlugin, pluginClassLoader);
            setReportEnabled(true);
        } else {
            LogUtil.info("PluginManager", " 本地文件被删除 " + info.filePath);
            if (selection != null && database != null) {
                // Deleting the record means the next loadPlugin finds no selection and returns
                // null.
                database.deleteRecord(selection);
            }
            removePlugin(info);
        }
    }

    /**
     * Deletes the selection record and every loaded plugin's row and files; pluginsById and
     * pluginApplications are left as they are.
     */
    public void clearPlugins() {
        cachedPlugin = null;
        if (database != null) {
            database.clearRecords();
        }
        // Fills the cache from the database first, so plugins stored but not yet read into memory
        // are also deleted.
        if (loadedPlugins == null) {
            loadedPlugins = getLoadedPlugins();
        }
        if (loadedPlugins != null && !loadedPlugins.isEmpty()) {
            synchronized (lock) {
                Iterator<Map.Entry<Integer, PluginInfo>> iterator = loadedPlugins.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, PluginInfo> entry = iterator.next();
                    removePlugin(entry.getValue());
                    // ConcurrentHashMap iterators support remove, so entries can be dropped while
                    // the loop walks the map.
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns a copy, so later registrations or removals do not change the returned list.
     */
    public List<PluginPackage> getPluginList() {
        List<PluginPackage> plugins = new ArrayList<PluginPackage>();
        plugins.addAll(pluginsById.values());
        return plugins;
    }

    public PluginInfo getCachedPlugin() {
        if (cachedPlugin == null) {
            cachedPlugin = findActivePlugin();
        }
        return cachedPlugin;
    }

    /**
     * Renames the downloaded file to <fileName>.apk in the same directory, optionally verifies its
     * signature against info.md5, then processes and reports it. failType is 0 on success, 1 when
     * signature verification fails and 2 when processing fails; in both failure cases the plugin's
     * row and files are deleted.
     */
    public void installPlugin(PluginInfo info) {
        if (info == null) {
            return;
        }
        File file = new File(info.getApkFilePath());
        File apkFile = new File(file.getParent(), info.getFileName() + ".apk");
        if (file.renameTo(apkFile)) {
            info.filePath = apkFile.getAbsolutePath();
        }

        // With the safety check off this starts true and verification is skipped; with it on it
        // starts false, so an exception during verification counts as a failure.
        boolean isChecked = !LightApp.getInstance().hasOpenSafetyCheck();
        int failType = 0;
        if (LightApp.getInstance().hasOpenSafetyCheck()) {
            try {
                isChecked = SignatureUtils.verify(SignatureUtils.getSignature(apkFile), info.md5);
            } catch (Exception e) {
                LogUtil.error("PluginManager", "verifySignature error ", e);
            }

            if (!isChecked) {
                failType = 1;
                LogUtil.debug("PluginManager", " 验签失败 md5 = " + info.md5 + " " + info.filePath);
            }
        }

        boolean isOk = isChecked;
        if (isChecked) {
            // ServerPluginDownloader.downloadPluginFile treats any state other than 0 and 1 as
            // finished and returns the existing file instead of downloading again.
            info.downloadState = 2;
            // notify is true, so a successful run ends in onPluginUpdated and savePlugin; force is
            // false.
            isOk = handleDownloadedPlugin(apkFile, info, application, true, false, null);
            // The file is marked read-only whether or not processing succeeded.
            apkFile.setReadOnly();
            if (!isOk) {
                failType = 2;
                removePlugin(info);
            }
        } else {
            removePlugin(info);
        }
        PluginReporter.reportInstall(info, isOk, failType);
    }

    /**
     * The key is a version number, matching how registerPlugin fills pluginsById.
     */
    public void removePluginInfo(int id) {

        if (pluginsById != null) {
            pluginsById.remove(id);
        }
    }

    /**
     * A null argument means the latest recorded plugin. initialized is set even when nothing could
     * be restored, but not when an exception escapes, and the reported duration covers only the
     * restore step.
     */
    public void initPlugin(PluginInfo pluginInfo) {
        try {
            long ms = System.currentTimeMillis();

            if (pluginInfo == null) {
                pluginInfo = loadPlugin();
            }

            restorePlugin(pluginInfo);
            if (reportEnabled) {
                long current = System.currentTimeMillis();
                PluginReporter.reportInit(pluginInfo, 1, current - ms, null);
            }

            initialized = true;

            ms = System.currentTimeMillis() - ms;
            LogUtil.info("PluginManager", "init end cost " + ms);
        } catch (Exception e) {
            LogUtil.error("PluginManager", "initPlugin error ", e);
        }
    }


    /**
     * For version 0 entries, such as the metadata-only copies, library extraction is skipped.
     * Otherwise arm64 libraries are extracted when the lib directory is missing or empty; a failed
     * copy is only logged and the plugin is still saved.
     */
    public void preparePlugin(PluginInfo info) {
        if (info == null) {
            return;
        }

        try {
            if (info.version > 0) {
                File dir = new File(PluginFilePaths.getLibDir(application, info));
                boolean needProcess = !dir.exists();
                if (!needProcess) {
                    File[] libs = dir.listFiles();
                    needProcess = libs == null || libs.length == 0;
                }

                if (needProcess && !TextUtils.isEmpty(info.filePath)) {
                    try {
                        FileUtils.copyLibs(new File(info.filePath), "arm64", PluginFilePaths.getLibDir(application, info));
                        LogUtil.warn("PluginManager", "copyLib finish");
                    } catch (IOException e) {
                        LogUtil.warn("PluginManager", "copyLib faild", e);
                    }
                }
            }

            savePlugin(info);
        } catch (Exception e) {
            LogUtil.error("PluginManager", "", e);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isReportEnabled() {
        return reportEnabled;
    }

    /**
     * Needs init to have set the application. Registering the same version again replaces the
     * earlier package under that key.
     */
    public void registerPlugin(PluginInfo info) {

        if (application == null) {
            LogUtil.info("PluginManager", "updatePlugin mApplication null");
            return;
        }

        LogUtil.info("PluginManager", "mPluginInfoHashMap = " + pluginsById.size());
        currentPlugin = new PluginPackage(application, info);
        pluginsById.put(info.version, currentPlugin);
        LogUtil.info("PluginManager",
                "update new Plugin " + info.getPluginId() + ", version: " + info.version);

        // Only on Android P (API 28) and above is the first base path handed to
        // PluginComponentFactory, tagged with the plugin version.
        if (currentPlugin.basePaths != null && currentPlugin.basePaths.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PluginComponentFactory.addBasePath(currentPlugin.basePaths[0], currentPlugin.version);
        }
    }


    /**
     * Writes only the plugin row and leaves the selection record alone; ServerPluginDownloader
     * uses it to persist downloadState 1 before a download starts.
     */
    public void savePluginRecord(PluginInfo pluginInfo) {
        try {
            database.insertPlugin(pluginInfo);
        } catch (Exception e) {
            LogUtil.error("PluginManager", "updatePlugin error " + e);
        }
    }

    /**
     * The APK can lie outside the plugin directory, for example in the download directory, so it
     * is deleted on its own before the directory is removed.
     */
    private void deletePluginFiles(PluginInfo info) {
        String filePath = info.getApkFilePath();
        if (TextUtils.isEmpty(filePath)) {
            LogUtil.warn("PluginManager", "clearFile: apkFilePath is null, skip delete");
            File dir = new File(PluginFilePaths.getPluginDir(application, info));
            FileUtils.deleteDir(dir);
            return;
        }

        File file = new File(filePath);
        boolean isDeleted = file.delete();

        File dir = new File(PluginFilePaths.getPluginDir(application, info));

        FileUtils.deleteDir(dir);

        LogUtil.debug("PluginManager", "delete " + filePath + "," + isDeleted + ", dir " + dir.exists());
    }


    /**
     * Parses the id with Integer.parseInt, so non-numeric text throws NumberFormatException, which
     * is not caught here.
     */
    public PluginInfo findPlugin(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return queryPluginById(Integer.parseInt(id));
    }


    /**
     * initialized is set by initPlugin, not by init, so initPlugin must run before any update
     * check is made.
     */
    public void startUpdate(final PluginDownloader downloader) {
        if (!initialized) {
            LogUtil.error("PluginManager", "is init firest ? ");
            return;
        }
        requestUpdate(downloader);
    }


    /**
     * Deletes the database row and the files but leaves the loadedPlugins entry; callers that
     * iterate remove it themselves.
     */
    public void removePlugin(PluginInfo info) {
        if (info == null) {
            return;
        }

        if (database != null) {
            database.deletePlugin(info);
        }

        deletePluginFiles(info);
    }


    public boolean hasPluginApplication(int id) {
        return pluginApplications.containsKey(id);
    }

    /**
     * Performs no download; it saves the plugin as already downloaded through onPluginUpdated with
     * force true and always returns true.
     */
    public boolean downloadPlugin(PluginInfo plugin) {
        LogUtil.warn("PluginManager", "handleDownloadPlugin plugin=" + plugin);
        onPluginUpdated(plugin, true);
        return true;
    }


    /**
     * The loader is cached on plugin.classLoader, so each package gets at most one
     * PluginClassLoader, whose parent is the context's own class loader.
     */
    public ClassLoader createClassLoader(PluginPackage plugin, Context context) {
        ClassLoader loader = plugin.classLoader;
        if (loader == null) {
            loader = new PluginClassLoader(plugin.getApkFilePath(), plugin.optimizedDirectory, plugin.librarySearchPath,
                    context.getClassLoader());
            LogUtil.info("PluginClassLoader", "PluginClassLoader create " + plugin.version);
            PluginClassLoader classLoader = (PluginClassLoader) loader;
            if (plugin.basePaths != null) {
                classLoader.addBasePaths(Arrays.asList(plugin.basePaths));
            }
            plugin.classLoader = classLoader;
        }
        return loader;
    }

    /**
     * The text is read as a version number and replaces the selection record with latestVersion
     * set to it and activeVersion 0. Empty text, or a parsed value of -1, writes nothing, and
     * non-numeric text is logged.
     */
    public void setPluginReady(String pkgRelated) {
        try {
            int id = -1;
            if (!TextUtils.isEmpty(pkgRelated)) {
                id = Integer.parseInt(pkgRelated);
            }

            if (id != -1) {
                PluginRecord record = new PluginRecord();
                record.latestVersion = id;
                record.activeVersion = 0;
                if (database != null) {
                    database.clearRecords();
                    database.insertRecord(record);
                }
            }

        } catch (Exception e) {
            LogUtil.error("PluginManager", "setPluginReadyRelatedById error ", e);
        }
    }

    /**
     * 对插件进行清除操作，落库操作都是在子线程，不用担心耗时问题
     */
    private void cleanupOldPlugins() {
        // With two or fewer loaded plugins nothing is removed. Otherwise every plugin is removed
        // except the record's latest and active versions and any in-progress download (state 1
        // with a .tmp path). For example, with versions 3, 5 and 7 loaded and a record of latest 7
        // and active 5, only version 3 is deleted.
        ConcurrentHashMap<Integer, PluginInfo> plugins = getLoadedPlugins();
        if (plugins == null || plugins.size() <= 2) {
            return;
        }
        findActivePlugin(); // a new process has not read the selection record yet

        // 超过2个以上时才会进循环
        if (loadedPlugins != null) {
            synchronized (lock) {
                Iterator<Map.Entry<Integer, PluginInfo>> iterator = loadedPlugins.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, PluginInfo> entry = iterator.next();
                    PluginInfo info = entry.getValue();
                    // Without a selection record every entry is kept, since no version can be told
                    // apart as current.
                    if (selection == null || info == null) {
                        continue;
                    }

                    if (info.version == selection.latestVersion || info.version == selection.activeVersion
                            || info.downloadState == 1
                            && !TextUtils.isEmpty(info.filePath) && info.filePath.endsWith(".tmp")) {
                        continue;
                    }
                    removePlugin(info);
                    iterator.remove();
                }
            }
        }
    }

    /**
     * With no ReportConfig configured every plugin matches; otherwise the plugin's report type
     * must equal the configured one.
     */
    private boolean matchesReport(PluginInfo info) {
        int type = info.getReportType();
        ReportConfig report = LightApp.getInstance().getReport();
        if (report == null) {
            return true;
        }

        return report.getType() == type;
    }

    /**
     * Only versions present in the in-memory cache are deleted; an id that is not cached leaves
     * the database and files untouched.
     */
    public void removeLoadedPlugin(int id) {
        if (loadedPlugins != null) {
            PluginInfo info = loadedPlugins.remove(id);
            if (info != null) {
                removePlugin(info);
            }
        }
    }

    private void initDatabase(Application application) {
        database = new PluginDatabase(application);
    }

    /**
     * A null application logs the same "already init" message and returns. Because initialized is
     * set only by initPlugin, calling this again before initPlugin creates a new updater and
     * database. The cleanup runs on PluginExecutor and catches Throwable, so its failures are only
     * logged.
     */
    public void init(final Application application, PluginDownloader downloader) {
        if (initialized || application == null) {
            LogUtil.warn("PluginManager", "already init");
            return;
        }

        try {
            LogUtil.info("PluginManager", "init start ");
            updater = new PluginUpdater(downloader);
            this.application = application;
            initDatabase(application);
            PluginExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    try {
                        cleanupOldPlugins();
                    } catch (Throwable e) {
                        LogUtil.error("PluginManager", "checkPluginLog error ", e);
                    }
                }
            });
        } catch (Exception e) {
            setReportEnabled(false);
            LogUtil.error("PluginManager", "init error ", e);
        }

    }

    /**
     * Requires init, since updater is null until then.
     */
    public void updatePluginById(Context context, String pkgRelated) {
        updater.updateById(context, null, null, pkgRelated);
    }


    /**
     * Keeps one PluginApplication per plugin id, and an existing one only gets a class loader if
     * it has none. onCreate always runs on the main thread. From another thread it is posted, so
     * the application is already in the map before its onCreate has run.
     */
    public void createPluginApplication(PluginPackage plugin, ClassLoader classLoader) {
        String info;
        if (hasPluginApplication(plugin.getPluginId())) {
            PluginApplication pluginApplication = pluginApplications.get(plugin.getPluginId());
            if (pluginApplication != null && pluginApplication.getClassLoader() == null) {
                pluginApplication.setClassLoader(classLoader);
            }
            info = "createPluginApplicaiton exist";
        } else {
            final PluginApplication app = new PluginApplication(application, plugin, classLoader);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                app.onCreate();
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        app.onCreate();
                    }
                });
            }
            pluginApplications.put(plugin.getPluginId(), app);
            info = "createPluginApplicaiton and onCreate()";
        }
        LogUtil.info("PluginManager", info);
    }

    private void requestUpdate(PluginDownloader downloader) {
        int pluginId = 0;
        // The version is sent as the baseline for the update check; 0 means no plugin is loaded.
        if (currentPlugin != null) {
            pluginId = currentPlugin.version;

        }

        updater.checkUpdate(application, updateListener, pluginId, downloader);
    }

    /**
     * muteUpdate is only logged here; every non-null plugin is passed to savePlugin.
     */
    public void onPluginUpdated(final PluginInfo plugin, final boolean muteUpdate) {
        if (plugin != null) {
            LogUtil.info("PluginManager", "onPluginUpdateFinish success Plugin: " + plugin.version + ", version" + plugin.version);
            LogUtil.debug("PluginManager", "onPluginUpdateFinish success Plugin " + plugin + ", force = " + muteUpdate);
            savePlugin(plugin);
        }
    }


    public void setReportEnabled(boolean report) {
        this.reportEnabled = report;
    }


    /**
     * 校验并处理下载完成的插件文件
     */
    public static boolean handleDownloadedPlugin(File pluginFile, PluginInfo pluginInfo, Context context, boolean notify,
                                                 boolean force, PluginChecker checker) {
        // Accepts only a file that sits directly in this plugin's directory, compared as exact
        // path strings. It stores the path, parses components, parses the APK with the md5 and
        // extracts arm64 libraries if needed. A parse failure returns false without a report, and
        // a library copy failure reports -1. Success is reported as 1 before the checker runs, so
        // a checker rejection still returns false after that report.
        boolean success = false;
        LogUtil.warn("PluginManager", "handleDownloadPlugin  plugin= " + pluginInfo);
        if (pluginFile != null && pluginFile.exists()) {
            String filePath = PluginFilePaths.getPluginDir(context, pluginInfo) + File.separator + pluginFile.getName();
            if (TextUtils.equals(filePath, pluginFile.getPath())) {
                PluginReporter.reportDownload(pluginInfo, 0, null);
                //将文件路径存入实体
                pluginInfo.setApkFilePath(filePath);

                try {
                    PluginParser.parse(context, pluginFile, pluginInfo);
                } catch (Exception e) {
                    // Returns false without any download report, unlike the library copy failure
                    // below.
                    return success;
                }
                try {
                    // A failure here is only logged and does not stop processing.
                    pluginInfo.parseApk(pluginInfo.md5);
                } catch (Exception e) {
                    LogUtil.warn("PluginManager", "get plugin apk error");
                }
                if (pluginInfo.hasNativeLibs()) {
                    try {
                        FileUtils.copyLibs(pluginFile, "arm64", PluginFilePaths.getLibDir(context, pluginInfo));
                        LogUtil.warn("PluginManager", "copyLib finish");
                    } catch (IOException e) {
                        LogUtil.warn("PluginManager", "copyLib faild", e);
                        PluginReporter.reportDownload(pluginInfo, -1, e);
                        return success;
                    }
                }

                LogUtil.debug("PluginManager", "downloadPlugin pluginApk " + pluginFile + ", and copyLib ? "
                        + pluginInfo.hasNativeLibs() + " finish , parseComponet finish,");
                LogUtil.info("PluginManager",
                        "downloadPlugin pluginInfo: " + pluginInfo.version + ", version" + pluginInfo.version);

                success = true;
                PluginReporter.reportDownload(pluginInfo, 1, null);
                // A rejection by the checker also skips notification, so the plugin is not saved.
                if (checker != null && !checker.check(pluginInfo)) {
                    LogUtil.error("PluginManager", "pluginCheck  err");
                    success = false;
                } else if (notify) {
                    PluginManager.getInstance().onPluginUpdated(pluginInfo, force);
                }
            } else {
                LogUtil.error("PluginManager", "download PluginApk filePath err");
            }
        }
        return success;
    }


}
