package com.melmelio.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.Constants;
import com.melmelio.core.db.HomeContract.SyncColumns;

import java.util.Arrays;
import java.util.List;

/**
 * The app's local database, shared by the whole process (see getInstance).
 * <p>
 * Tables with sync columns (rooms, devices, groups, favorites, settings) follow the sync rules:
 * plain writes mark the rows dirty, plain deletes only flag uploaded rows as deleted (the sync
 * deletes them on the server, then here), and plain queries do not see flagged rows. Calls with
 * callerIsSyncAdapter see and write rows as given. Every write tells the screens with a
 * DATA_CHANGED broadcast naming the table; a plain one also asks the sync framework for an upload
 * sync.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "home.db";
    private static final int DATABASE_VERSION = 1;

    public static final String ACTION_DATA_CHANGED = "com.melmelio.smart.control.action.DATA_CHANGED";

    private static final List<String> SYNCED_TABLES = Arrays.asList(HomeContract.Rooms.TABLE_NAME,
            HomeContract.Devices.TABLE_NAME, HomeContract.Groups.TABLE_NAME,
            HomeContract.Favorites.TABLE_NAME, HomeContract.Preferences.TABLE_NAME);

    private static final String[] SQL_CREATE = {
            "CREATE TABLE IF NOT EXISTS devices (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, friendlyName TEXT,"
                    + " modelName TEXT, displayName TEXT, room TEXT, image TEXT, version TEXT, shortcutIndex INTEGER,"
                    + " incomingCall INTEGER, incomingSms INTEGER, syncable INTEGER NOT NULL DEFAULT 1, macAddress TEXT,"
                    + " roomUuid TEXT, updated_at INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, address TEXT, hardwareVersion TEXT)",
            "CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, displayName TEXT, image TEXT,"
                    + " address TEXT, type INTEGER NOT NULL DEFAULT 0, isForController INTEGER NOT NULL DEFAULT 0,"
                    + " updated_at INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS devices_groups (device_uuid TEXT NOT NULL, group_uuid TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, name TEXT, lightMode INTEGER,"
                    + " whiteTemperature INTEGER NOT NULL DEFAULT 0, whiteBrightness INTEGER NOT NULL DEFAULT 0,"
                    + " color INTEGER NOT NULL DEFAULT 0, colorBrightness INTEGER NOT NULL DEFAULT 0,"
                    + " updated_at INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY, object_id TEXT UNIQUE, newsletter_opt_in INTEGER,"
                    + " updated_at INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS rooms (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE, displayName TEXT, image TEXT,"
                    + " address TEXT, type TEXT, updated_at INTEGER NOT NULL DEFAULT 0, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)"
    };

    private static final String[] TABLES = {HomeContract.Devices.TABLE_NAME, HomeContract.Groups.TABLE_NAME,
            HomeContract.DevicesGroups.TABLE_NAME, HomeContract.Favorites.TABLE_NAME,
            HomeContract.Preferences.TABLE_NAME, HomeContract.Rooms.TABLE_NAME};

    private static DatabaseHelper sInstance;

    protected final Context mContext;

    DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context.getApplicationContext();
    }

    /**
     * One instance for the process (the Home Control flavors get theirs). close() on it does
     * nothing, so callers may close it after use.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != applicationContext) {
            if (ConfigHelper.FLAVOR != null && ConfigHelper.FLAVOR.startsWith(Constants.HOME_CONTROL_FLAVOR_PREFIX)) {
                sInstance = new DatabaseHelperForHomeControl(applicationContext);
            } else {
                sInstance = new DatabaseHelper(applicationContext);
            }
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : SQL_CREATE) {
            db.execSQL(sql);
        }
    }

    /**
     * The statements use IF NOT EXISTS: running them again adds the missing tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    @Override
    public synchronized void close() {
        if (this != sInstance) {
            super.close();
        }
    }

    public Cursor queryForAll(String table, String[] columns, String orderBy) {
        return query(table, columns, null, null, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return query(table, columns, selection, selectionArgs, orderBy, false);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, boolean callerIsSyncAdapter) {
        if (!callerIsSyncAdapter && isSynced(table)) {
            SelectionBuilder builder = notDeleted(selection, selectionArgs);
            selection = builder.getSelection();
            selectionArgs = builder.getSelectionArgs();
        }
        return getReadableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

    public long insert(String table, ContentValues values) {
        return insert(table, values, false);
    }

    public long insert(String table, ContentValues values, boolean callerIsSyncAdapter) {
        SQLiteDatabase db = getWritableDatabase();
        if (!callerIsSyncAdapter) {
            if (isSynced(table)) {
                values = new ContentValues(values);
                values.put(SyncColumns.DIRTY, 1);
                values.put(SyncColumns.DELETED, 0);
                // A row deleted here but not yet deleted on the server comes back as an edit of it
                String uuid = values.getAsString("uuid");
                if (uuid != null && db.update(table, values, "uuid = ? AND deleted != 0", new String[]{uuid}) > 0) {
                    notifyChange(table, false);
                    return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE uuid = ?", new String[]{uuid});
                }
            } else if (HomeContract.DevicesGroups.TABLE_NAME.equals(table)) {
                markGroupDirty(db, values.getAsString(HomeContract.DevicesGroups.GROUP_UUID));
            }
        }
        long id = db.insert(table, null, values);
        if (id != -1) {
            notifyChange(table, callerIsSyncAdapter);
        }
        return id;
    }

    /**
     * @return the number of rows updated
     */
    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        return update(table, values, selection, selectionArgs, false);
    }

    public int update(String table, ContentValues values, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        if (!callerIsSyncAdapter && isSynced(table)) {
            values = new ContentValues(values);
            values.put(SyncColumns.DIRTY, 1);
            SelectionBuilder builder = notDeleted(selection, selectionArgs);
            selection = builder.getSelection();
            selectionArgs = builder.getSelectionArgs();
        }
        int count = getWritableDatabase().update(table, values, selection, selectionArgs);
        if (count > 0) {
            notifyChange(table, callerIsSyncAdapter);
        }
        return count;
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        return delete(table, selection, selectionArgs, false);
    }

    public int delete(String table, String selection, String[] selectionArgs, boolean callerIsSyncAdapter) {
        SQLiteDatabase db = getWritableDatabase();
        int count;
        if (!callerIsSyncAdapter && isSynced(table)) {
            // Rows never uploaded go at once, the others wait for the sync to delete them on the server
            SelectionBuilder neverUploaded = notDeleted(selection, selectionArgs).where(SyncColumns.UPDATED_AT + " = 0");
            count = db.delete(table, neverUploaded.getSelection(), neverUploaded.getSelectionArgs());
            ContentValues values = new ContentValues();
            values.put(SyncColumns.DELETED, 1);
            values.put(SyncColumns.DIRTY, 1);
            SelectionBuilder uploaded = notDeleted(selection, selectionArgs);
            count += db.update(table, values, uploaded.getSelection(), uploaded.getSelectionArgs());
        } else {
            if (!callerIsSyncAdapter && HomeContract.DevicesGroups.TABLE_NAME.equals(table)) {
                Cursor c = db.query(table, new String[]{HomeContract.DevicesGroups.GROUP_UUID}, selection, selectionArgs, null, null, null);
                while (c.moveToNext()) {
                    markGroupDirty(db, c.getString(0));
                }
                c.close();
            }
            count = db.delete(table, selection, selectionArgs);
        }
        if (count > 0) {
            notifyChange(table, callerIsSyncAdapter);
        }
        return count;
    }

    /**
     * Empties every table (log out).
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        for (String table : TABLES) {
            db.delete(table, null, null);
        }
    }

    /**
     * @return the column of the first row with this uuid, or null
     */
    public String getAttributeValueAsString(String table, String column, String uuid) {
        Cursor c = query(table, new String[]{column}, "uuid LIKE ?", new String[]{uuid}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static boolean isSynced(String table) {
        return SYNCED_TABLES.contains(table);
    }

    private static SelectionBuilder notDeleted(String selection, String[] selectionArgs) {
        return new SelectionBuilder().where(selection, selectionArgs).where(SyncColumns.DELETED + " = 0");
    }

    /**
     * A group's members are uploaded with the group, so a change of them is a change of the group.
     */
    private static void markGroupDirty(SQLiteDatabase db, String groupUuid) {
        if (groupUuid != null) {
            ContentValues values = new ContentValues();
            values.put(SyncColumns.DIRTY, 1);
            db.update(HomeContract.Groups.TABLE_NAME, values, "uuid LIKE ?", new String[]{groupUuid});
        }
    }

    /**
     * With syncToNetwork, the framework runs an upload sync (SYNC_EXTRAS_UPLOAD) of the accounts
     * that sync automatically; the sync adapter's own writes ask for none.
     */
    private void notifyChange(String table, boolean callerIsSyncAdapter) {
        Intent intent = new Intent(ACTION_DATA_CHANGED);
        intent.putExtra("TABLE_NAME", table);
        mContext.sendBroadcast(intent);
        mContext.getContentResolver().notifyChange(Uri.parse("content://" + HomeContract.AUTHORITY + "/" + table), null, !callerIsSyncAdapter);
    }
}
