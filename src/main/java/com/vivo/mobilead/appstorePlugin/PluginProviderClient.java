/*
 * Asks a content provider at a fixed authority for a plugin decision, and copies the plugin files
 * that provider hands out into the local plugin directory. queryPlugin sends the request values as
 * selection arguments to the "/query" path and reads the first row's "result" column. It maps that
 * row to a QueryResult: a blacklist hit, a strategy hit carrying a PluginInfoBundle, no match,
 * error, or no provider when the registration check fails. A caller can then copy a strategy hit
 * into a PluginInfo with parseToPlugin. That builds the APK path from the plugin root directory,
 * pluginSv and getApkFileName, which is the same folder getPluginFileStream writes into when it
 * pulls ParcelFileDescriptors from the "/files/<pluginSv>" path.
 */
package com.vivo.mobilead.appstorePlugin;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.vivo.adloadsdk.loader.PluginActivityInfo;
import com.vivo.adloadsdk.loader.PluginReceiverInfo;
import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.mobilead.util.VADLog;
import com.vivo.mobilead.utils.AdLibUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PluginProviderClient {
    public static final String TAG = "PluginProviderClient";
    /**
     * Every URI in this class is built from this authority, because getAuthority returns it
     * whatever context is passed.
     */
    public static final String DEFAULT_AUTHORITY = "com.vivo.mobilead.adappstoreplugin.fileprovider";
    
    /**
     * Outcome of queryPlugin; type holds one of the TYPE_ constants and decides which other fields
     * are filled: blackPushId and blacklistType for a blacklist hit, pluginInfo for a strategy
     * hit, timestamp for both.
     */
    public static class QueryResult {
        public static final int TYPE_BLACKLIST_HIT = 1;
        public static final int TYPE_STRATEGY_HIT = 2;
        public static final int TYPE_NO_MATCH = 3;
        public static final int TYPE_ERROR = 4;
        public static final int TYPE_TIMEOUT = 5;
        public static final int TYPE_NO_PROVIDER = 6;
        
        /**
         * Stays 0, which matches none of the constants, until queryPlugin sets it.
         */
        public int type;
        public long timestamp;
        public String blackPushId;
        public String message;
        /**
         * Set to -1 when a blacklist row has no "type" column; stays 0 for every other result
         * type.
         */
        public int blacklistType;
        public PluginInfoBundle pluginInfo;
        
        public boolean isBlacklistHit() { return type == TYPE_BLACKLIST_HIT; }
        public boolean isStrategyHit() { return type == TYPE_STRATEGY_HIT; }
        public boolean isNoMatch() { return type == TYPE_NO_MATCH; }
        public boolean isError() { return type == TYPE_ERROR; }
        public boolean isTimeout() { return type == TYPE_TIMEOUT; }

        /**
         * Overwrites the target's fields with this strategy hit's values and does nothing when
         * either bundle or target is null, so calling it on a blacklist or no-match result leaves
         * the target unchanged.
         */
        public void parseToPlugin(Application application, PluginInfo pluginInfo) {
            if (null == this.pluginInfo || null == pluginInfo) {
                return;
            }
            pluginInfo.timestamp = timestamp;
            fillPluginByPushType(pluginInfo, this.pluginInfo);
            pluginInfo.pluginSvN = this.pluginInfo.pluginSvN;
            pluginInfo.pushId = this.pluginInfo.pushId;
            // The list references are assigned, so the target and this bundle share the same list
            // objects afterwards.
            pluginInfo.activityInfos = this.pluginInfo.activityInfos;
            pluginInfo.receiverInfos = this.pluginInfo.receiverInfos;
            // Example: plugin root R, pluginSv 12 and url ending in "/p.apk" give R/12/p.apk,
            // matching the folder getPluginFileStream writes non-.so files into for pluginSv 12.
            pluginInfo.filePath = AdLibUtils.getPluginRootDir(application) + File.separator
                    + this.pluginInfo.pluginSv + File.separator
                    + this.pluginInfo.getApkFileName();
            // These two values are fixed for every strategy hit, whatever the bundle contains.
            pluginInfo.downloadState = 2;
            pluginInfo.sourceCode = 6311;
        }

        /**
         * Copies field for field; version takes the numeric pluginSv, not the pluginSvN string,
         * which parseToPlugin copies separately.
         */
        private void fillPluginByPushType(PluginInfo pluginInfo, PluginInfoBundle pluginInfoBundle) {
            pluginInfo.pushType = pluginInfoBundle.pushType;
            pluginInfo.version = pluginInfoBundle.pluginSv;
            pluginInfo.url = pluginInfoBundle.url;
            pluginInfo.md5 = pluginInfoBundle.md5;
            pluginInfo.pluginApiVersion = pluginInfoBundle.pluginApiVersion;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("QueryResult{");
            sb.append("type=").append(type);
            sb.append("blacklistType=").append(blacklistType);
            if (type == TYPE_BLACKLIST_HIT) {
                sb.append(", message='").append(message).append("'");
                sb.append(", timestamp=").append(timestamp);
            } else if (type == TYPE_STRATEGY_HIT) {
                sb.append(", message='").append(message).append("'");
                sb.append(", timestamp=").append(timestamp);
                sb.append(", pluginInfo=").append(pluginInfo);
            } else if (type == TYPE_ERROR) {
                sb.append(", error='").append(message).append("'");
            } else {
                sb.append(", message='").append(message).append("'");
            }
            sb.append("}");
            return sb.toString();
        }
    }
    
    /**
     * 插件信息Bundle
     */
    public static class PluginInfoBundle {
        public int pluginSv;
        public String pluginSvN;
        public int pluginApiVersion;
        /**
         * Null when the row has no applyNetType column, an empty list when the column is empty.
         */
        public List<Integer> applyNetType;
        public int pushType;
        public String pushId;
        public int status;
        public long requestTime;
        public String apkFilePath;
        public String url;
        public String md5;
        public List<PluginActivityInfo> activityInfos;
        public List<PluginReceiverInfo> receiverInfos;

        /**
         * Picks a name in three steps: last url segment if the url ends in ".apk", else last
         * apkFilePath segment, else a built name. Example: url ".../x/a.apk" gives "a.apk"; no url
         * and apkFilePath "/d/b.apk" give "b.apk"; neither and pluginSv 7 give "plugin_7.apk".
         */
        public String getApkFileName() {
            if (!TextUtils.isEmpty(url) && url.endsWith(".apk")) {
                int lastSlash = url.lastIndexOf("/");
                // lastSlash > 0 rejects a url with no slash (-1) or with only a leading slash (0);
                // such urls fall through to apkFilePath.
                if (lastSlash > 0 && lastSlash < url.length() - 1) {
                    return url.substring(lastSlash + 1);
                }
            }
            if (!TextUtils.isEmpty(apkFilePath)) {
                int lastSlash = apkFilePath.lastIndexOf("/");
                if (lastSlash > 0 && lastSlash < apkFilePath.length() - 1) {
                    return apkFilePath.substring(lastSlash + 1);
                }
                // A path whose only slash is at index 0, such as "/b.apk", or that has none is
                // returned whole, leading slash included.
                return apkFilePath;
            }
            return "plugin_" + pluginSv + ".apk";
        }

        @Override
        public String toString() {
            return "PluginInfoBundle{" +
                    "pluginSv=" + pluginSv +
                    ", pluginSvN='" + pluginSvN + '\'' +
                    ", pluginApiVersion=" + pluginApiVersion +
                    ", applyNetType=" + applyNetType +
                    ", pushType=" + pushType +
                    ", pushId='" + pushId + '\'' +
                    ", status=" + status +
                    ", requestTime=" + requestTime +
                    ", apkFilePath='" + apkFilePath + '\'' +
                    ", url='" + url + '\'' +
                    ", md5='" + md5 + '\'' +
                    '}';
        }
    }

    /**
     * 获取Provider authority
     */
    public static String getAuthority(Context context) {
        // A null context is only logged; the authority is the same constant either way.
        if (context == null) {
            VADLog.w(TAG, "Context is null, using default authority");
        }
        return DEFAULT_AUTHORITY;
    }
    
    /**
     * 解析applyNetType字符串为List
     */
    private static List<Integer> parseNetTypeList(String netTypeStr) {
        List<Integer> netTypeList = new ArrayList<>();
        if (TextUtils.isEmpty(netTypeStr)) {
            return netTypeList;
        }
        
        try {
            String[] netTypeArray = netTypeStr.split(",");
            for (String item : netTypeArray) {
                String trimmedItem = item.trim();
                if (trimmedItem.isEmpty()) {
                    continue;
                }
                netTypeList.add(Integer.parseInt(trimmedItem));
            }
        } catch (NumberFormatException e) {
            VADLog.e(TAG, "Error parsing net type list", e);
        }
        return netTypeList;
    }
    
    /**
     * 查询插件信息
     * 
     * @param context Context对象
     * @param pkgName 应用包名
     * @param appKey 广告Key
     * @param netType 网络类型
     * @param versionCode 版本号
     * @param loadType 加载类型
     * @return 查询结果
     */
    public static QueryResult queryPlugin(
            Context context, 
            String pkgName, 
            String appKey, 
            String netType, 
            int versionCode, 
            int loadType) {
        
        // Every return statement builds a new QueryResult; exceptions from the query step become
        // TYPE_ERROR, but the registration check runs before the try.
        String authority = getAuthority(context);
        
        // 1. 探活
        if (!PluginProviderInitializer.isProviderRegistered(context, authority)) {
            VADLog.e(TAG, "PluginProvider not registered with authority: " + authority);
            VADLog.e(TAG, "Please check AndroidManifest.xml");
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_NO_PROVIDER;
            result.message = "Provider未注册，请在AndroidManifest.xml中添加Provider配置，authority: " + authority;
            return result;
        }
        
        // 2. 查询数据。
        try {
            Uri uri = Uri.parse("content://" + authority + "/query");
            
            // The provider reads these by position: package name, app key, version code, net type,
            // load type. Version code comes before net type, unlike the parameter order.
            String[] selectionArgs = new String[] {
                pkgName,
                appKey,
                String.valueOf(versionCode),
                netType,
                String.valueOf(loadType)
            };
            
            // Projection, selection and sort order are null; the request travels only in
            // selectionArgs.
            Cursor cursor = context.getContentResolver().query(uri, null, null, selectionArgs, null);
            
            if (cursor != null) {
                try {
                    // Only the first row is read; an empty cursor, a missing "result" column or an
                    // unrecognised value all fall through to TYPE_NO_MATCH.
                    if (cursor.moveToFirst()) {
                        int typeIndex = cursor.getColumnIndex("result");
                        if (typeIndex >= 0) {
                            String type = cursor.getString(typeIndex);
                            
                            if ("blacklist_hit".equals(type)) {
                                // 命中黑名单
                                int timestampIndex = cursor.getColumnIndex("timestamp");
                                int pushIdIndex = cursor.getColumnIndex("pushId");
                                // The blacklist type is read from a column named "type", separate
                                // from the "result" column that chose this branch.
                                int blacklistTypeIndex = cursor.getColumnIndex("type");
                                
                                // Missing columns get the defaults timestamp 0, pushId "" and
                                // blacklistType -1.
                                long timestamp = timestampIndex >= 0 ? cursor.getLong(timestampIndex) : 0;
                                String pushId = pushIdIndex >= 0 ? cursor.getString(pushIdIndex) : "";
                                int blacklistType = blacklistTypeIndex >= 0 ? cursor.getInt(blacklistTypeIndex) : -1;

                                QueryResult blacklistResult = new QueryResult();
                                blacklistResult.type = QueryResult.TYPE_BLACKLIST_HIT;
                                blacklistResult.blacklistType = blacklistType;
                                blacklistResult.timestamp = timestamp;
                                blacklistResult.blackPushId = pushId;
                                blacklistResult.message = "命中黑名单";
                                
                                return blacklistResult;
                                
                            } else if ("strategy_hit".equals(type)) {
                                // 命中策略，直接构建 QueryResult
                                QueryResult strategyResult = new QueryResult();
                                strategyResult.type = QueryResult.TYPE_STRATEGY_HIT;
                                
                                // The timestamp stays 0 when the column is absent.
                                int timestampIndex = cursor.getColumnIndex("timestamp");
                                if (timestampIndex >= 0) {
                                    strategyResult.timestamp = cursor.getLong(timestampIndex);
                                }
                                
                                PluginInfoBundle pluginInfo = new PluginInfoBundle();
                                
                                int pluginSvIndex = cursor.getColumnIndex("pluginSv");
                                int pluginSvNIndex = cursor.getColumnIndex("pluginSvN");
                                int pluginApiVersionIndex = cursor.getColumnIndex("pluginApiVersion");
                                int applyNetTypeIndex = cursor.getColumnIndex("applyNetType");
                                int pushTypeIndex = cursor.getColumnIndex("pushType");
                                int pushIdIndex = cursor.getColumnIndex("pushId");
                                int statusIndex = cursor.getColumnIndex("status");
                                int requestTimeIndex = cursor.getColumnIndex("requestTime");
                                int apkFilePathIndex = cursor.getColumnIndex("apkFilePath");
                                int urlIndex = cursor.getColumnIndex("url");
                                int md5Index = cursor.getColumnIndex("md5");
                                if (pluginSvIndex >= 0) {
                                    pluginInfo.pluginSv = cursor.getInt(pluginSvIndex);
                                }
                                if (pluginSvNIndex >= 0) {
                                    pluginInfo.pluginSvN = cursor.getString(pluginSvNIndex);
                                }
                                if (pluginApiVersionIndex >= 0) {
                                    pluginInfo.pluginApiVersion = cursor.getInt(pluginApiVersionIndex);
                                }
                                // applyNetType is left null when this column is absent.
                                if (applyNetTypeIndex >= 0) {
                                    String applyNetTypeStr = cursor.getString(applyNetTypeIndex);
                                    pluginInfo.applyNetType = parseNetTypeList(applyNetTypeStr);
                                }
                                if (pushTypeIndex >= 0) {
                                    pluginInfo.pushType = cursor.getInt(pushTypeIndex);
                                }
                                if (pushIdIndex >= 0) {
                                    pluginInfo.pushId = cursor.getString(pushIdIndex);
                                }
                                if (statusIndex >= 0) {
                                    pluginInfo.status = cursor.getInt(statusIndex);
                                }
                                if (requestTimeIndex >= 0) {
                                    pluginInfo.requestTime = cursor.getLong(requestTimeIndex);
                                }
                                if (apkFilePathIndex >= 0) {
                                    pluginInfo.apkFilePath = cursor.getString(apkFilePathIndex);
                                }
                                if (urlIndex >= 0) {
                                    pluginInfo.url = cursor.getString(urlIndex);
                                }
                                if (md5Index >= 0) {
                                    pluginInfo.md5 = cursor.getString(md5Index);
                                }
                                strategyResult.pluginInfo = pluginInfo;
                                strategyResult.message = "命中策略";
                                return strategyResult;
                            }
                        }
                    }
                } finally {
                    // Runs on every path out of the try, including the two returns above; close
                    // failures are only logged, so they cannot replace the result already chosen.
                    try {
                        cursor.close();
                    } catch (Exception e) {
                        VADLog.e(TAG, "Failed to close cursor", e);
                    }
                }
            }
            
            // 没有命中任何规则
            QueryResult result = new QueryResult();
            // Also reached when the resolver returned a null cursor.
            result.type = QueryResult.TYPE_NO_MATCH;
            result.message = "未命中任何规则";
            return result;
            
        } catch (Exception e) { // 其它异常
            // Covers any exception from the resolver query or the cursor reads; the caller only
            // sees a fixed message.
            QueryResult result = new QueryResult();
            result.type = QueryResult.TYPE_ERROR;
            result.message = "请求异常";
            return result;
        }
    }
    
    /**
     * 复制流到文件
     */
    private static void copyStreamToFile(InputStream inputStream, File outputFile) throws IOException {
        // Closes the input stream as well as the output, so the stream is handed over here; a
        // later close by the caller is a second close whose failure is only logged.
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outputFile);
            byte[] buffer = new byte[4096];
            int bytesRead;
            // Each pass writes only bytesRead bytes of the 4096-byte buffer, so a short final read
            // is written without padding.
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close inputStream", e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close outputStream", e);
                }
            }
        }
    }
    
    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved before the prefix test.
     * The trailing separator stops a sibling such as /r/12x from passing for dir /r/12. Example:
     * dir /r/12 and name "../13/a" resolve to /r/13/a, which does not start with "/r/12/", so
     * false.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }
    
    /**
     * 获取PFD并保存到本地文件。
     * 
     * @param context Context对象
     * @param pluginSv 插件版本号
     * @return 保存结果
     */
    public static FileStreamResult getPluginFileStream(Context context, int pluginSv) {
        // Returns success only if the cursor had at least one row and no exception or copy error
        // occurred; rows skipped for a missing bundle, null descriptor or bad name do not change
        // that.
        if (context == null) {
            return new FileStreamResult(false, "Context is null");
        }
        
        String authority = getAuthority(context);
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.parse("content://" + authority + "/files/" + pluginSv);
        
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, null, null, null, null);
            
            if (cursor == null) {
                VADLog.e("Client", "Cursor is null");
                return new FileStreamResult(false, "Cursor is null");
            }
            
            // The descriptors come in the cursor's extras Bundle, not in columns; each row's
            // fileIndex value is the key used to find its descriptor.
            Bundle bundle = cursor.getExtras();
            String results = "";
            boolean hasData = false;
            
            while (cursor.moveToNext()) {
                hasData = true;
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column,
                // which the outer catch turns into a failure result.
                String fileName = cursor.getString(
                    cursor.getColumnIndexOrThrow("fileName"));
                cursor.getString(
                    cursor.getColumnIndexOrThrow("filePath"));
                String fdColumn = cursor.getString(
                    cursor.getColumnIndexOrThrow("fileIndex"));
                
                if (bundle == null) {
                    VADLog.e("Client", "Extras is null, skip: " + fileName);
                    continue;
                }
                
                ParcelFileDescriptor pfd = bundle.getParcelable(fdColumn);
                
                if (pfd == null) {
                    VADLog.e("Client", "PFD is null for: " + fileName);
                    continue;
                }
                
                // 保存文件到插件目录
                File outputFile = new File(AdLibUtils.getPluginRootDir(context), String.valueOf(pluginSv));
                if (fileName.endsWith(".so")) {
                    outputFile = new File(outputFile, "lib" + File.separator + "arm64");
                }
                if (!outputFile.exists()) {
                    outputFile.mkdirs();
                }
                File targetDir = outputFile;
                outputFile = new File(targetDir, fileName);
                // Rejects names that resolve outside targetDir, such as "../x"; the descriptor is
                // closed here because it was never wrapped in a stream.
                if (!isInsideDir(targetDir, outputFile)) {
                    VADLog.e("Client", "Invalid file name, skip: " + fileName);
                    pfd.close();
                    continue;
                }
                // An existing file is kept, not overwritten, and the unused descriptor is closed;
                // the row still counts as data.
                if (outputFile.exists()) {
                    results = "File already exists: " + outputFile.getAbsolutePath();
                    pfd.close();
                } else {
                    ParcelFileDescriptor.AutoCloseInputStream inputStream = null;
                    try {
                        // The file is created before copying. An IO error after this point deletes
                        // it and returns failure immediately, leaving files from earlier rows in place.
                        outputFile.createNewFile();
                        // AutoCloseInputStream closes the descriptor when the stream closes, so
                        // this path needs no separate pfd.close().
                        inputStream = new ParcelFileDescriptor.AutoCloseInputStream(pfd); 
                        copyStreamToFile(inputStream, outputFile);
                        results = "Success: " + outputFile.getAbsolutePath();
                        VADLog.d("Client", "File done: " + fileName);
                        // Marked read-only only after the full copy succeeded.
                        outputFile.setReadOnly();
                    } catch (IOException e) {
                        VADLog.e("Client", "Read file failed: " + fileName, e);
                        outputFile.delete();
                        return new FileStreamResult(false, "IO error on: " + fileName);
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (Exception e) {
                                VADLog.e(TAG, "Failed to close inputStream", e);
                            }
                        }
                    }
                }
            } 
            
            // A cursor with no rows is a failure even without an exception; rows that were all
            // skipped still count as data.
            if (!hasData) {
                return new FileStreamResult(false, "No data returned from cursor");
            }
            
            // results holds the message of the last row that was written or found already present;
            // it stays "" if every row was skipped.
            return new FileStreamResult(true, results);
            
        } catch (Exception e) {
            // Also catches IOException from the canonical-path check and missing-column errors;
            // the exception message is passed back in the result.
            VADLog.e(TAG, "Error getting plugin file stream", e);
            return new FileStreamResult(false, "Exception: " + e.getMessage());
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    VADLog.e(TAG, "Failed to close cursor", e);
                }
            }
        }
    }
}
