/*
 * Keeps an in-memory set of device UUIDs that have a pending mesh operation, and mirrors it into
 * SharedPreferences so it survives restarts. setOperations loads that set at startup. On the first
 * run, when the migration flag is not yet set, it instead wipes the old preferences file, seeds
 * the set from every mesh device in the devices table, and then sets the flag. addOperation and
 * removeOperation change the static set and rewrite the whole set to preferences each time.
 * hasDelayedOperation only reads memory, so it reports nothing until setOperations has run.
 */
package com.melmelio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

import java.util.HashSet;
import java.util.Set;

public class DelayedMeshOperationManager {

    /**
     * Process-wide static set that hasDelayedOperation reads; preferences only hold a copy of it
     * for the next launch.
     */
    private static Set<String> mUuids = new HashSet<>();

    private static final String PREF_KEY_OPERATIONS = "operations";
    private static final String PREF_KEY_OPERATIONS_MIGRATION = "operations_migration";

    public static final String PREFS_NAME = "com.melmelio.core.DelayedMeshOperationManager";
    public static final String PREFS_NAME_OLD_OPERATIONS = "com.melmelio.core.DelayedMeshOperationManager$Operation";

    // This method must be called at the start of the application to fill mUuids!
    public static void setOperations(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // On the migration path the stored set is not read at all, and memory is filled from the
        // database instead.
        if (!preferences.getBoolean(PREF_KEY_OPERATIONS_MIGRATION, false)) {
            // Clear old mesh delayed unprovisioned devices from old PREFS_NAME_OLD_OPERATIONS
            context.getSharedPreferences(PREFS_NAME_OLD_OPERATIONS, Context.MODE_PRIVATE).edit().clear().apply();

            // MIGRATION: Add delayed mesh operations for all mesh devices present in DB
            addOperationForAllDevices(context);

            preferences.edit().putBoolean(PREF_KEY_OPERATIONS_MIGRATION, true).apply();
        } else {
            // A null default means nothing has been stored yet, and mUuids is then left unchanged.
            Set<String> uuids = preferences.getStringSet(PREF_KEY_OPERATIONS, null);

            if (uuids != null) {
                // addAll merges into what is already there, so a second call without
                // clearOperations keeps the earlier entries.
                mUuids.addAll(uuids);
                Log.w("DelayedMeshOperationManager", "setOperations() found delayed mesh operations for:" + mUuids);
            }
        }
    }

    public static void clearOperations() {
        // Clears memory only, so the stored set survives and the next setOperations reloads it
        // once the migration flag is set.
        mUuids.clear();
    }

    public static void addOperation(Context context, String uuid) {
        // A duplicate add is a no-op and skips the preferences write.
        if (!mUuids.contains(uuid)) {
            mUuids.add(uuid);
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Storing all UUID having a delayed mesh operation
            Set<String> uuids = new HashSet<>();
            // A snapshot of the full set is stored, so the value handed to the editor is not the
            // live static set.
            uuids.addAll(mUuids);
            preferences.edit().putStringSet(PREF_KEY_OPERATIONS, uuids).apply();
        }
    }

    public static void removeOperation(Context context, String uuid) {
        // Removing an unknown uuid is a no-op and writes nothing.
        if (mUuids.contains(uuid)) {
            mUuids.remove(uuid);
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Storing all UUID having a delayed mesh operation
            Set<String> uuids = new HashSet<>();
            uuids.addAll(mUuids);
            preferences.edit().putStringSet(PREF_KEY_OPERATIONS, uuids).apply();
        }
    }

    public static boolean hasDelayedOperation(String uuid){
        // Every occurrence of that marker is removed before the lookup, not just a trailing one,
        // and a null uuid throws.
        String deviceUUID = uuid.replace("_telink", "");
        return mUuids.contains(deviceUUID);
    }

    /**
     * MIGRATION UTILITY
     */
    private static void addOperationForAllDevices(Context context) {
        // Migration replaces the in-memory set rather than merging into it.
        mUuids.clear();
        final String[] columns = new String[]{
                "uuid",
                "friendlyName",
                "modelName"
        };

        // Only the three columns needed to build a Device are read, and the sort order has no
        // effect on the resulting set.
        Cursor cursor = com.melmelio.core.db.DatabaseHelper.getInstance(context).query("devices",
                columns, null, null, "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            Device device = new Device(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("friendlyName")),
                    cursor.getString(cursor.getColumnIndex("modelName"))
            );

            // Only devices the utility classifies as mesh get a delayed operation.
            if (DeviceUtils.isMeshDevice(device)) {
                mUuids.add(device.uuid);
            }
        }

        cursor.close();
        // The shared helper is closed after the one query.
        DatabaseHelper.getInstance(context).close();

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Storing all UUID having a delayed mesh operation
        Set<String> uuids = new HashSet<>();
        uuids.addAll(mUuids);
        preferences.edit().putStringSet(PREF_KEY_OPERATIONS, uuids).apply();
    }
}
