/*
 * Reads and removes rows in the devices table through a DatabaseHelper, turning rows into Device
 * objects or single column values. The list, existence and removal methods use a helper passed in
 * by the caller. The two version lookups instead open their own HomeDbHelper from the application
 * context and close it before returning. Rows are matched by uuid with SQL LIKE, so the match
 * ignores ASCII case and treats % and _ in a uuid as wildcards.
 */
package com.melmelio.core.db;

import android.database.Cursor;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.HomeContract.Devices;
import com.melmelio.core.db.HomeContract.DevicesColumns;
import com.melmelio.core.db.HomeContract.DevicesGroups;
import com.melmelio.core.db.HomeContract.DevicesGroupsColumns;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class DevicesHelper {

    public static List<Device> getDevices(DatabaseHelper dbHelper, boolean withController) {
        List<Device> devices = new ArrayList<Device>();
        // Only these four columns are read, though the sort below still orders by room and display
        // name, which SQL allows without selecting them.
        String[] projection = {DevicesColumns.UUID, DevicesColumns.FRIENDLY_NAME, DevicesColumns.MODEL_NAME, DevicesColumns.MAC_ADDRESS};
        String selection = null;
        String[] selectionArgs = null;
        // Case-insensitive sort, so "kitchen" and "Kitchen" group together; devices within a room
        // are ordered by display name.
        String sortOrder = DevicesColumns.ROOM + " COLLATE NOCASE ASC, " + DevicesColumns.DISPLAY_NAME + " COLLATE NOCASE ASC";

        Cursor cursor = dbHelper.query(Devices.TABLE_NAME, projection, selection, selectionArgs, sortOrder);
        while (cursor.moveToNext()) {
            Device device = new Device(
                    cursor.getString(cursor.getColumnIndex(DevicesColumns.UUID)),
                    cursor.getString(cursor.getColumnIndex(DevicesColumns.FRIENDLY_NAME)),
                    cursor.getString(cursor.getColumnIndex(DevicesColumns.MODEL_NAME)));
            device.hardwareAddress = cursor.getString(cursor.getColumnIndex(DevicesColumns.MAC_ADDRESS));
            // When withController is false, devices that DeviceUtils.isSwitch reports as switches
            // are dropped, and every other row is kept in sort order.
            if (withController) {
                devices.add(device);
            } else {
                if ( !DeviceUtils.isSwitch(device))
                    devices.add(device);
            }
        }
        cursor.close();
        return devices;
    }

    /**
     * Returns false for a null device, for no matching row, and for any exception thrown by the
     * query.
     */
    public static boolean isDeviceExist(DatabaseHelper dbHelper, Device device) {
        boolean exist = false;
        if (device != null) {
            // An empty projection is enough here, because only the row count is used.
            String[] projection = {};
            SelectionBuilder builder = new SelectionBuilder();
            builder.where(DevicesColumns.UUID + " LIKE ?", device.uuid);
            Cursor cursor = null;
            try {
                cursor = dbHelper.query(Devices.TABLE_NAME, projection, builder.getSelection(), builder.getSelectionArgs(), null);
                exist = cursor.getCount() != 0;
            } catch (Exception ex) {
                exist = false;
            } finally {
                // Closed in finally so the cursor is released even when the query throws.
                if (cursor != null)
                    cursor.close();
            }
        }
        return exist;
    }

    public static void removeDevice(DatabaseHelper dbHelper, Device device) {
        SelectionBuilder builder = new SelectionBuilder();

        // delete device's links
        builder.where(DevicesGroupsColumns.DEVICE_UUID + " LIKE ?", device.uuid);
        // The device's rows in the groups link table are deleted before its own row, so no link is
        // left naming the removed uuid.
        dbHelper.delete(DevicesGroups.TABLE_NAME, builder.getSelection(), builder.getSelectionArgs());

        // delete device
        builder = new SelectionBuilder();
        builder.where(DevicesColumns.UUID + " LIKE ?", device.uuid);
        dbHelper.delete(Devices.TABLE_NAME, builder.getSelection(), builder.getSelectionArgs());
    }

    public static String getFirmwareVersionOfDevice(String uuid) {
        String version = null;

        // Opens a helper of its own rather than taking one as a parameter, and closes it before
        // returning.
        HomeDbHelper dbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());

        SelectionBuilder builder = new SelectionBuilder();
        builder.where(DevicesColumns.UUID + " LIKE ?", uuid);
        // A null projection reads all columns, and only the first matching row is used; with no
        // match the method returns null.
        Cursor cursor = dbHelper.query(Devices.TABLE_NAME, null, builder.getSelection(), builder.getSelectionArgs(), null);

        if (cursor.moveToNext()) {
            version = cursor.getString(cursor.getColumnIndex(DevicesColumns.FIRMWARE_VERSION));
        }

        cursor.close();
        dbHelper.close();

        return version;
    }

    public static String getHardwareVersionOfDevice(String uuid) {
        String hardwareVersion = null;

        // Works like the firmware lookup but reads the hardware version column.
        HomeDbHelper dbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());

        SelectionBuilder builder = new SelectionBuilder();
        builder.where(DevicesColumns.UUID + " LIKE ?", uuid);
        Cursor cursor = dbHelper.query(Devices.TABLE_NAME, null, builder.getSelection(), builder.getSelectionArgs(), null);

        if (cursor.moveToNext()) {
            hardwareVersion = cursor.getString(cursor.getColumnIndex(DevicesColumns.HARDWARE_VERSION));
        }

        cursor.close();
        dbHelper.close();

        return hardwareVersion;
    }
}
