// Stand-in for the vivo plugin framework's database: plugins keyed by version, and the one selection record.
package com.vivo.adloadsdk.manager.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.vivo.adloadsdk.manager.entity.PluginInfo;
import com.vivo.adloadsdk.manager.entity.PluginRecord;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class PluginDatabase extends SQLiteOpenHelper {
    public PluginDatabase(Context context) {
        super(context, "vivo_plugins.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE plugins (version INTEGER PRIMARY KEY, info BLOB NOT NULL)");
        db.execSQL("CREATE TABLE records (latestVersion INTEGER NOT NULL, activeVersion INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ConcurrentHashMap<Integer, PluginInfo> queryPlugins() {
        ConcurrentHashMap<Integer, PluginInfo> plugins = new ConcurrentHashMap<>();
        try (Cursor cursor = getReadableDatabase().query("plugins", new String[]{"info"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                PluginInfo info = fromBlob(cursor.getBlob(0));
                plugins.put(info.version, info);
            }
        }
        return plugins;
    }

    public List<PluginRecord> queryRecords() {
        List<PluginRecord> records = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("records", new String[]{"latestVersion", "activeVersion"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                PluginRecord record = new PluginRecord();
                record.latestVersion = cursor.getInt(0);
                record.activeVersion = cursor.getInt(1);
                records.add(record);
            }
        }
        return records;
    }

    public void insertPlugin(PluginInfo info) {
        ContentValues values = new ContentValues();
        values.put("version", info.version);
        values.put("info", toBlob(info));
        getWritableDatabase().insertWithOnConflict("plugins", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePlugin(PluginInfo info) {
        getWritableDatabase().delete("plugins", "version = ?", new String[]{String.valueOf(info.version)});
    }

    public void insertRecord(PluginRecord record) {
        ContentValues values = new ContentValues();
        values.put("latestVersion", record.latestVersion);
        values.put("activeVersion", record.activeVersion);
        getWritableDatabase().insert("records", null, values);
    }

    public void deleteRecord(PluginRecord record) {
        getWritableDatabase().delete("records", "latestVersion = ? AND activeVersion = ?",
                new String[]{String.valueOf(record.latestVersion), String.valueOf(record.activeVersion)});
    }

    public void clearRecords() {
        getWritableDatabase().delete("records", null, null);
    }

    public static byte[] toBlob(PluginInfo info) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(info);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static PluginInfo fromBlob(byte[] blob) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(blob))) {
            return (PluginInfo) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
