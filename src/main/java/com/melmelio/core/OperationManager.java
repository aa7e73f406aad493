/*
 * Tracks a set of device UUIDs in a static in-memory set and mirrors it to private
 * SharedPreferences under the "operations" key. setOperations must run before the set is used. On
 * first run it wipes the old preferences file and seeds the set from mesh devices in the database;
 * later runs load the stored set. addOperation and removeOperation change the set and rewrite the
 * stored copy, while checkOperation reads memory only.
 */
package com.melmelio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.HashSet;
import java.util.Set;

public class OperationManager {

    public final static String PREFS_NAME_OLD_OPERATIONS = "com.melmelio.core.OperationManager$Operation";
    public final static String PREFS_NAME = OperationManager.class.getName();

    private final static String PREF_KEY_OPERATIONS_MIGRATION = "operations_migration";
    private final static String PREF_KEY_OPERATIONS = "operations";

    /**
     * Shared by every caller for the life of the process; empty until setOperations fills it.
     */
    private static Set<String> mUuids = new HashSet<>();

    static public void setOperations(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // False until the first migration completes, so the database seeding happens once; later
        // calls take the load branch.
        boolean migrated = prefs.getBoolean(PREF_KEY_OPERATIONS_MIGRATION, false);
        if (!migrated) {
            SharedPreferences oldPrefs = context.getSharedPreferences(PREFS_NAME_OLD_OPERATIONS, Context.MODE_PRIVATE);
            oldPrefs.edit().clear().apply();
            addOperationForAllDevices(context);
            prefs.edit().putBoolean(PREF_KEY_OPERATIONS_MIGRATION, true).apply();
        } else {
            // Null when nothing has been stored yet. Loaded values are merged into the current set
            // without clearing it first.
            Set<String> uuids = prefs.getStringSet(PREF_KEY_OPERATIONS, null);
            if (uuids != null) {
                mUuids.addAll(uuids);
            }
        }
    }

    /**
     * Empties memory only; the stored set stays, so a later setOperations reloads it.
     */
    static public void clearOperations() {
        mUuids.clear();
    }

    static public void addOperation (Context context, String uuid) {
        // A duplicate UUID is a no-op and skips the preferences write.
        if (!mUuids.contains(uuid)) {       // update only if device is not already in the list
            mUuids.add(uuid);

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> newUuids = new HashSet<>();
            // A copy is stored so later changes to the static set cannot alter the set handed to
            // the editor.
            newUuids.addAll(mUuids);
            prefs.edit().putStringSet(PREF_KEY_OPERATIONS, newUuids).apply();      // apply updates
        }
    }

    static public void removeOperation (Context context, String uuid) {
        // An unknown UUID is a no-op and skips the write.
        if (mUuids.contains(uuid)) {       // update only if device is in the list
            mUuids.remove(uuid);

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> newUuids = new HashSet<>();
            newUuids.addAll(mUuids);
            prefs.edit().putStringSet(PREF_KEY_OPERATIONS, newUuids).apply();      // apply updates
        }
    }

    static public boolean checkOperation(String uuid) {
        return mUuids.contains(uuid);
    }

    /**
     * Registers an operation for every mesh device stored in the database.
     */
    private static void addOperationForAllDevices(Context context) {
        // Reset so the result holds only the mesh devices found in the database.
        mUuids.clear();

        HomeDbHelper dbHelper = new HomeDbHelper(context);
        String[] projection = {"uuid",
                "friendlyName",
                "modelName"
        };
        String sortOrder =
                "room COLLATE NOCASE ASC, " +
                        "displayName COLLATE NOCASE ASC";

        Cursor query = dbHelper.query("devices", projection, null, null, sortOrder);

        while (query.moveToNext()) {
            Device device = new Device(query.getString(query.getColumnIndex("uuid")),
                    query.getString(query.getColumnIndex("friendlyName")),
                    query.getString(query.getColumnIndex("modelName")));
            // Devices that are not mesh devices are read but left out.
            if (DeviceUtils.isMeshDevice(device)) {
                mUuids.add(device.uuid);
            }
        }

        query.close();
        dbHelper.close();

        // apply updates
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> newUuids = new HashSet<>();
        newUuids.addAll(mUuids);
        prefs.edit().putStringSet(PREF_KEY_OPERATIONS, newUuids).apply();
    }
}
