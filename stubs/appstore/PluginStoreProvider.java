// Stand-in for the vivo app store's plugin provider (another app, not rebuilt): answers from what is published to it.
package appstore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PluginStoreProvider extends ContentProvider {
    private static final Map<String, Map<String, Object>> ANSWERS = new ConcurrentHashMap<>();
    private static final Map<Integer, List<File>> FILES = new ConcurrentHashMap<>();

    /** The store's answer to an app's "/query": a row whose "result" is "blacklist_hit" or "strategy_hit"; null withdraws it. */
    public static void publishAnswer(String packageName, Map<String, Object> row) {
        if (row == null) {
            ANSWERS.remove(packageName);
        } else {
            ANSWERS.put(packageName, row);
        }
    }

    /** One file of a plugin version, served under "/files/<pluginSv>". */
    public static void publishFile(int pluginSv, File file) {
        FILES.computeIfAbsent(pluginSv, sv -> new CopyOnWriteArrayList<>()).add(file);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        if ("query".equals(path.get(0))) {
            Map<String, Object> row = ANSWERS.get(selectionArgs[0]);
            if (row == null) {
                return new MatrixCursor(new String[]{"result"});
            }
            MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
            cursor.addRow(row.values());
            return cursor;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{"fileName", "filePath", "fileIndex"});
        Bundle descriptors = new Bundle();
        for (File file : FILES.getOrDefault(Integer.parseInt(path.get(1)), List.of())) {
            String key = "file" + cursor.getCount();
            try {
                descriptors.putParcelable(key, ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
            } catch (FileNotFoundException e) {
                continue;
            }
            cursor.addRow(new Object[]{file.getName(), file.getPath(), key});
        }
        cursor.setExtras(descriptors);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
