package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.core.util.Pair;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Static helpers over the groups, rooms, devices and devices_groups tables. Group membership lives
 * only in devices_groups rows pairing a device_uuid with a group_uuid.
 */
public class GroupUtils {

    /**
     * Get a free group id.
     *
     * @param context
     * @return The free group id (not used by any group or room)
     */
    public static int getFreeGroupId(Context context) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Candidate ids start at 32768 and only grow, so every id this returns is at least 32768.
        int freeGroupId = 32768;

        boolean found;
        // Each pass tests one candidate against groups and then rooms. Any hit bumps the candidate
        // and forces a new pass, so the final id has been checked against both tables. Example:
        // 32768 is in groups and 32769 is in rooms. Pass one moves to 32769, pass two moves to
        // 32770, and pass three finds neither table using it.
        do {
            found = true;

            String[] projection = new String[]{"address"};
            SelectionBuilder builder = new SelectionBuilder()
                    .where("address LIKE ?", Integer.toString(freeGroupId));

            Cursor cursor = databaseHelper.query("groups", projection, builder.getSelection(),
                    builder.getSelectionArgs(), null);

            // Look into groups for a free group id
            while (cursor.moveToNext()) {
                // The candidate rises by one per matching row, not per hit. Two rows sharing an
                // address skip two values, and the next pass rechecks the new one.
                freeGroupId++;
                found = false;
            }
            cursor.close();

            // Rooms are only probed once groups have no row for this candidate, because a groups
            // hit already means another pass.
            if (found) {
                // Look into rooms for a free room id
                projection = new String[]{"address"};
                builder = new SelectionBuilder()
                        .where("address LIKE ?", Integer.toString(freeGroupId));

                cursor = databaseHelper.query("rooms", projection, builder.getSelection(),
                        builder.getSelectionArgs(), null);

                while (cursor.moveToNext()) {
                    freeGroupId++;
                    found = false;
                }
                cursor.close();
            }
        } while (!found);

        databaseHelper.close();
        return freeGroupId;
    }

    /**
     * Create a group used for controller device.
     *
     * @param context
     * @param controllerDevice Controller device
     * @param groupId          group id to be set
     * @return Created groupItem
     */
    public static GroupItem createControllerGroup(Context context, Device controllerDevice, int groupId) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        String groupUuid = UUID.randomUUID().toString();
        String groupName = "";

        // Get controller name
        String[] projection = new String[]{"displayName"};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", controllerDevice.uuid);
        Cursor cursor = databaseHelper.query("devices", projection, builder.getSelection(),
                builder.getSelectionArgs(), null);

        // The last matching device row gives the name. If the controller has no row, the group
        // name stays empty.
        while (cursor.moveToNext()) {
            groupName = cursor.getString(cursor.getColumnIndex("displayName"));
        }
        cursor.close();

        GroupItem groupItem = new GroupItem(groupUuid, groupName, null, groupId, 0);
        groupItem.isForController = true;

        // Save group into database
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", groupItem.uuid);
        contentValues.put("displayName", groupItem.displayName);
        contentValues.put("image", groupItem.image);
        // The address is stored as the decimal text of the mesh id, which getFreeGroupId and the
        // parsing readers expect.
        contentValues.put("address", String.valueOf(groupItem.groupMeshId));
        contentValues.put("isForController", 1);

        // The controller is the only member, so the association loop below inserts exactly one
        // row.
        groupItem.deviceItems.add(new DeviceItem(controllerDevice));

        // Update if existing
        int rowUpdated = databaseHelper.update("groups", contentValues, "uuid LIKE ?",
                new String[]{groupItem.uuid});

        if (rowUpdated == 0) {
            // Insert data
            databaseHelper.insert("groups", contentValues);
        }

        // Delete all  devices_groups row with this group_uuid
        builder = new SelectionBuilder()
                .where("group_uuid LIKE ?",
                        groupItem.uuid);

        // Remove record for this group
        databaseHelper.delete("devices_groups", builder.getSelection(),
                builder.getSelectionArgs());

        // Insert association with every device of the group
        for (DeviceItem deviceItem : groupItem.deviceItems) {
            contentValues = new ContentValues();
            contentValues.put("device_uuid", deviceItem.device.uuid);
            contentValues.put("group_uuid", groupItem.uuid);
            databaseHelper.insert("devices_groups", contentValues);
        }

        databaseHelper.close();
        return groupItem;
    }

    /**
     * Get the groupItem used for the controller.
     *
     * @param context
     * @param controllerDevice
     * @return The groupItem
     */
    public static GroupItem getControllerGroup(Context context, Device controllerDevice) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get group_uuid with device uuid
        String[] projection = new String[]{"group_uuid"};
        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?", controllerDevice.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        String groupUuid = "";
        // If the controller has several associations, the last row read decides the group.
        while (cursor.moveToNext()) {
            groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
        }
        cursor.close();

        // Get all device_uuid with group_uuid
        ArrayList<String> devicesUuid = new ArrayList<>();
        projection = new String[]{"device_uuid"};
        builder = new SelectionBuilder().where("group_uuid LIKE ?", groupUuid);
        cursor = databaseHelper.query("devices_groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            devicesUuid.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
        }
        cursor.close();

        // Get group using the group_uuid found previously
        GroupItem groupItem = null;
        projection = new String[]{"uuid", "displayName", "image", "address"};
        builder = new SelectionBuilder().where("uuid LIKE ?", groupUuid);
        cursor = databaseHelper.query("groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        // Type is always passed as 0 here; the stored type is not read.
        while (cursor.moveToNext()) {
            groupItem = new GroupItem(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")), 0);
        }
        cursor.close();

        if (groupItem != null) {
            groupItem.isForController = true;
            // Enrich group with devices
            projection = new String[]{"uuid", "friendlyName", "modelName", "macAddress", "address"};

            for (String uuid : devicesUuid) {
                builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                cursor = databaseHelper.query("devices", projection,
                        builder.getSelection(), builder.getSelectionArgs(), null);

                while (cursor.moveToNext()) {
                    Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("friendlyName")),
                            cursor.getString(cursor.getColumnIndex("modelName")));

                    // The mesh id is narrowed to short, so values above 32767 wrap to negative
                    // numbers.
                    device.setMeshId((short) MeshUtils.getMeshId(context, cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("macAddress")),
                            cursor.getString(cursor.getColumnIndex("address"))));

                    groupItem.deviceItems.add(new DeviceItem(device));
                }
                cursor.close();
            }
        } else {
            // With no matching group row, null is returned and no devices are loaded.
            Log.e("GroupUtils", "getControllerGroup() groupItem is null for device " + controllerDevice);
        }

        databaseHelper.close();
        return groupItem;
    }

    /**
     * Add a device in the group used by the controller.
     *
     * @param context
     * @param deviceItem
     * @param controllerDeviceUuid uiid of the controller device
     * @return Mesh group id of the controller group
     */
    public static int addDeviceInControllerGroup(Context context, Device deviceItem, String controllerDeviceUuid) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get group_uuid with device uuid
        String[] projection = new String[]{"device_uuid", "group_uuid"};
        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?", controllerDeviceUuid);
        Cursor cursor = databaseHelper.query("devices_groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        // Only the first association row of the controller is used. With none, the group lookup
        // below finds nothing and the method returns 0.
        String groupUuid = cursor.moveToNext() ? cursor.getString(cursor.getColumnIndex("group_uuid")) : "";
        cursor.close();

        // Get group using the group_uuid found previously
        GroupItem groupItem = null;
        projection = new String[]{"uuid", "displayName", "image", "address"};
        builder = new SelectionBuilder().where("uuid LIKE ?", groupUuid);
        cursor = databaseHelper.query("groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        // Get the group mesh id
        int groupMeshId = 0;
        while (cursor.moveToNext()) {
            groupItem = new GroupItem(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")), 0);
            groupMeshId = groupItem.groupMeshId;
        }
        cursor.close();

        if (groupItem != null) {
            // Save group into database
            ContentValues contentValues = new ContentValues();
            contentValues.put("uuid", groupItem.uuid);
            contentValues.put("displayName", groupItem.displayName);
            contentValues.put("image", groupItem.image);
            contentValues.put("address", groupItem.groupMeshId);

            ContentValues associationValues = new ContentValues();
            associationValues.put("device_uuid", deviceItem.uuid);
            associationValues.put("group_uuid", groupItem.uuid);

            // The association is inserted before the group row is rewritten. The returned mesh id
            // stays 0 when no group was found.
            databaseHelper.insert("devices_groups", associationValues);

            // Update if existing
            int rowUpdated = databaseHelper.update("groups", contentValues, "uuid LIKE ?",
                    new String[]{groupItem.uuid});

            if (rowUpdated == 0) {
                // Insert data
                databaseHelper.insert("groups", contentValues);
            }
        }

        databaseHelper.close();
        return groupMeshId;
    }

    /**
     * Count the number of groups in which a switch is registered.
     *
     * @param context
     * @param deviceItem
     * @return The number of groups
     */
    public static int getGroupsCount(Context context, DeviceItem deviceItem) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get group_uuid with device uuid
        ArrayList<String> uniqueGroupUuid = new ArrayList<>();

        String[] projection = new String[]{"group_uuid"};
        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?",
                deviceItem.device.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            // Rows for groups that no longer exist are deleted here, while the cursor is still
            // open. This deletion covers every device's rows for that group, so a count call
            // changes devices_groups.
            String groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
            if (isGroupInApp(context, groupUuid)) {
                // A device linked to the same group more than once still counts that group once.
                if (!uniqueGroupUuid.contains(groupUuid)) {
                    uniqueGroupUuid.add(groupUuid);
                }
            } else {
                // Delete association if absent
                builder = new SelectionBuilder()
                        .where("group_uuid LIKE ?", groupUuid);

                // Remove record for group
                databaseHelper.delete("devices_groups", builder.getSelection(),
                        builder.getSelectionArgs());
            }
        }
        cursor.close();

        databaseHelper.close();
        return uniqueGroupUuid.size();
    }

    /**
     * Add delayed operations for all mesh devices in a groupItem.
     *
     * @param context
     * @param groupItem
     */
    public static void addOperationsForGroup(Context context, GroupItem groupItem) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get all device_uuid with group_uuid
        ArrayList<String> devicesUuid = new ArrayList<>();
        String[] projection = new String[]{"device_uuid"};
        SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            devicesUuid.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
        }
        cursor.close();

        // Enrich group with devices
        projection = new String[]{"uuid", "friendlyName", "modelName"};
        for (String uuid : devicesUuid) {
            builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
            cursor = databaseHelper.query("devices", projection,
                    builder.getSelection(), builder.getSelectionArgs(), null);

            while (cursor.moveToNext()) {
                Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("friendlyName")),
                        cursor.getString(cursor.getColumnIndex("modelName")));

                // Only mesh devices get a delayed operation. Membership is read from
                // devices_groups, not from groupItem.deviceItems.
                if (device.isMesh()) {
                    DelayedMeshOperationManager.addOperation(context, device.uuid);
                }
            }
            cursor.close();
        }

        databaseHelper.close();
    }

    /**
     * Check whether a group uuid exists in the groups table.
     *
     * @param context     application context
     * @param checkedUuid group uuid to be checked in groups table
     * @return boolean that indicates if the group uuid was found in groups table
     */
    private static boolean isGroupInApp(Context context, String checkedUuid) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get uuid available in database
        SelectionBuilder selectionBuilder = new SelectionBuilder()
                .where("uuid LIKE ?", checkedUuid);

        Cursor cursor = databaseHelper.query("groups", null, selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs(), null);

        boolean groupExist = cursor.moveToFirst();
        cursor.close();
        databaseHelper.close();
        return groupExist;
    }

    static List<Integer> getGroupsByDevice(Context context, Device device) {
        // The context argument is not used; the application context is used instead.
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        List<String> groupsUUID = new ArrayList<String>();
        List<Integer> groupsMeshAddress = new ArrayList<Integer>();

        // Get group_uuid with device uuid
        String[] projection = new String[]{"group_uuid"};
        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?", device.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", projection,
                builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            groupsUUID.add(cursor.getString(cursor.getColumnIndex("group_uuid")));
        }
        cursor.close();

        projection = new String[]{"address"};
        // Addresses come out in association-row order, one per matching group row. Associations
        // whose group no longer exists add nothing.
        for (String groupUUID : groupsUUID) {
            builder = new SelectionBuilder().where("uuid LIKE ?", groupUUID);
            cursor = databaseHelper.query("groups", projection,
                    builder.getSelection(), builder.getSelectionArgs(), null);

            while (cursor.moveToNext()) {
                // Each group address is parsed from its text form. A null or non-numeric address
                // makes Integer.valueOf throw.
                groupsMeshAddress.add(Integer.valueOf(cursor.getString(cursor.getColumnIndex("address"))));
            }
            cursor.close();
        }

        databaseHelper.close();

        return groupsMeshAddress;
    }

    /**
     * Get a sensor switch by using it's MAC Address.
     *
     * @param macAddressSensor Mac address of the sensor switch
     * @return The sensor switch (null if not found)
     */
    public static Device getSwitchByMACAddress(DatabaseHelper databaseHelper, String macAddressSensor) {

        Device switchDevice = null;
        Cursor cursor = null;
        String[] projectionSwitches = new String[]{"uuid", "friendlyName", "modelName"};

        SelectionBuilder selectionBuilder = new SelectionBuilder().where("macAddress LIKE ?", macAddressSensor);

        try {
            cursor = databaseHelper.query("devices", projectionSwitches, selectionBuilder.getSelection(),
                    selectionBuilder.getSelectionArgs(), null);

            // Take the first matching row, if any
            if (!cursor.isLast() && cursor.moveToNext()) {
                String model = cursor.getString(cursor.getColumnIndex("modelName"));
                switchDevice = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("friendlyName")),
                        model);
            }
        } catch (Exception ignored) {
        } finally {
            // Only the cursor is closed here. The helper belongs to the caller and stays open.
            if (cursor != null) {
                cursor.close();
            }
        }
        return switchDevice;
    }

    /**
     * Used to check if a string is already used in database.
     *
     * @param context     application context
     * @param name Name to tested
     * @return boolean that indicates if the name is available in database
     */
    public static boolean isFreeName(Context context, String name) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        boolean isFreeUuid = true;
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("displayName LIKE ?", name);

        // LIKE in SQLite is case-insensitive for ASCII, and % or _ in the name act as wildcards.
        // Only group names are checked.
        Cursor cursor = databaseHelper.query("groups", new String[]{}, selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            isFreeUuid = false;
        }
        cursor.close();
        databaseHelper.close();
        return isFreeUuid;
    }

    /**
     * Get all group items (without their devices).
     *
     * @return List of groups
     */
    public static List getAllGroups() {
        List groups = new LinkedList();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Get all groups
        String[] projectionGroups = new String[]{"uuid", "displayName", "image", "address", "type", "isForController"};

        // Groups are ordered by name without regard to case.
        Cursor cursor = databaseHelper.query("groups", projectionGroups, null, null,
                "displayName COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            int deviceType = 0;
            // A null address gives 0. A non-numeric one makes parseInt throw. The parsed value is
            // passed as the group's mesh id.
            if (address != null) {
                deviceType = Integer.parseInt(address);
            }
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int isForController = cursor.getInt(cursor.getColumnIndex("isForController"));
            GroupItem groupItem = new GroupItem(uuid, displayName, image, deviceType, type);
            // Only a stored value of exactly 1 marks a controller group.
            groupItem.isForController = (isForController == 1);
            groups.add(groupItem);
        }
        cursor.close();
        databaseHelper.close();
        return groups;
    }

    /**
     * Get all group items.
     *
     * @return List of groups
     */
    public static List getAllGroupItems(boolean withEmptyGroup) {
        return getAllGroupItems(withEmptyGroup, false, false);
    }

    /**
     * Get all group items.
     *
     * @return List of groups
     */
    public static List getAllGroupItems(boolean withEmptyGroup, boolean bleMeshSwitch, boolean zigbeeMeshSwitch) {
        List groups = new LinkedList();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Get all groups
        String[] projectionGroups = new String[]{"uuid", "displayName", "image", "address", "type", "isForController"};

        Cursor cursor = databaseHelper.query("groups", projectionGroups, null, null,
                "displayName COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            int deviceType = 0;
            if (address != null) {
                deviceType = Integer.parseInt(address);
            }
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            int isForController = cursor.getInt(cursor.getColumnIndex("isForController"));

            // When either filter flag is set, controller groups are left out entirely rather than
            // returned without devices.
            if (isForController == 1 && (bleMeshSwitch || zigbeeMeshSwitch)) {
                continue;
            }

            GroupItem groupItem = new GroupItem(uuid, displayName, image, deviceType, type);
            groupItem.isForController = (isForController == 1);
            groupItem.deviceItems = getAllDevicesInGroup(uuid, bleMeshSwitch, zigbeeMeshSwitch);
            // Emptiness is judged after the device filter. A group whose devices are all filtered
            // out counts as empty.
            if (groupItem.deviceItems.size() > 0) {
                groups.add(groupItem);
            } else {
                if (withEmptyGroup) {
                    groups.add(groupItem);
                }
            }
        }
        cursor.close();
        databaseHelper.close();

        return groups;
    }

    /**
     * Get all devices in a group.
     *
     * @return List of device items
     */
    public static ArrayList getAllDevicesInGroup(String uuid, boolean bleMeshSwitch, boolean zigbeeMeshSwitch) {
        ArrayList groupDevices = new ArrayList();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("group_uuid LIKE ?", uuid);
        Cursor cursor = databaseHelper.query("devices_groups", new String[]{"device_uuid"},
                selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            Device dbDevice = DevicesDbHelper.getDeviceByUUID(databaseHelper, cursor.getString(cursor.getColumnIndex("device_uuid")));
            // bleMeshSwitch is tested first, so when both flags are true only the BLE mesh filter
            // applies. Both filters drop RCU and sensor devices.
            if (bleMeshSwitch) {
                if (dbDevice.isMesh() && !dbDevice.isRCU() && !dbDevice.isSensor()){
                    groupDevices.add(new DeviceItem(dbDevice));
                }
            } else if (zigbeeMeshSwitch) {
                if (dbDevice.isZigbeeMesh() && !dbDevice.isRCU() && !dbDevice.isSensor()){
                    groupDevices.add(new DeviceItem(dbDevice));
                }
            } else {
                groupDevices.add(new DeviceItem(dbDevice));
            }
        }
        cursor.close();
        return groupDevices;
    }

    /**
     * Get all groups with all the devices.
     *
     * @return List of groups and devices displayname
     */
    public static List<Pair<String, List<Pair<String, Integer>>>> getAllGroupsWithAllTheDevices() {
        // Empty groups are included, each with an empty device list.
        List groups = getAllGroupItems(true);
        List<Pair<String, List<Pair<String, Integer>>>> groupNames = new ArrayList<>();

        for (Iterator i = groups.iterator(); i.hasNext(); ) {
            GroupItem group = (GroupItem) i.next();
            List<Pair<String, Integer>> devicesNamesForGroup = new ArrayList<>();
            // Devices are matched against the group's loaded items, so only mesh or Zigbee members
            // appear.
            List<Device> devices = getAllDevicesInGroupItem(group);

            for (Iterator j = devices.iterator(); j.hasNext(); ) {
                Device device = (Device) j.next();
                String deviceDisplayName = device.friendlyName;
                int deviceIcon = device.getIcon();
                devicesNamesForGroup.add(new Pair<String, Integer>(deviceDisplayName, deviceIcon));
            }

            Pair<String, List<Pair<String, Integer>>> groupNameAndDevicesNames = new Pair<>(group.displayName,
                    devicesNamesForGroup);
            groupNames.add(groupNameAndDevicesNames);
        }
        return groupNames;
    }

    /**
     * Get all devices in a group.
     *
     * @param groupItem
     * @return List of devices
     */
    public static List getAllDevicesInGroupItem(GroupItem groupItem) {
        List devices = new LinkedList();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Get all devices
        String[] projectionDevices = new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image",
                "macAddress", "address"};

        List<String> deviceGroupsUuid = new ArrayList<>();

        Cursor cursor = databaseHelper.query("devices", projectionDevices, null,
                null, null);

        Device device;
        while (cursor.moveToNext()) {
            String deviceUuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String model = cursor.getString(cursor.getColumnIndex("modelName"));
            device = new Device(deviceUuid, friendlyName, model);
            // Only mesh or Zigbee devices can match. The result follows the devices table order,
            // not the group's item order.
            if (device.isMeshOrZigbee()) {
                // The mesh id is set before the DeviceItem below is built, because that item is
                // the one compared against the group's items.
                device.setMeshId((short) MeshUtils.getMeshId(SingletonApplication.INSTANCE.getApplicationContext(),
                        cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("macAddress")),
                        cursor.getString(cursor.getColumnIndex("address"))));
                if (groupItem.deviceItems.contains(new DeviceItem(device))) {
                    devices.add(device);
                }
            }
        }
        cursor.close();
        databaseHelper.close();
        return devices;
    }

    /**
     * Add a device to multiple groups.
     *
     * @param deviceDbUuid
     * @param groups
     */
    public static void storeGroupsForDevice(String deviceDbUuid, Set<GroupItem> groups) {
        storeGroupsForDevice(deviceDbUuid, groups, false);
    }

    /**
     * Add a device to multiple groups, optionally removing its existing group associations first.
     *
     * @param deviceDbUuid
     * @param groups
     * @param deleteOld
     */
    public static void storeGroupsForDevice(String deviceDbUuid, Set<GroupItem> groups, boolean deleteOld) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        // Delete all devices_groups row with this device_uuid
        if (deleteOld) {
            SelectionBuilder builder = new SelectionBuilder()
                    .where("device_uuid LIKE ?",
                            deviceDbUuid);

            // Remove record for device
            databaseHelper.delete("devices_groups", builder.getSelection(),
                    builder.getSelectionArgs());
        }

        // Without deleteOld, the new rows are added alongside any existing associations of the
        // device.
        for (GroupItem groupItem : groups) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("device_uuid", deviceDbUuid);
            contentValues.put("group_uuid", groupItem.uuid);

            databaseHelper.insert("devices_groups", contentValues);
        }
    }

    /**
     * Get all groups for a device.
     *
     * @param deviceDbUuid
     * @return List of groups
     */
    public static List getGroupsForDevice(String deviceDbUuid) {
        return getGroupsForDevice(deviceDbUuid, true);
    }

    /**
     * Get all groups for a device.
     *
     * @param deviceDbUuid
     * @param withControllerGroup
     * @return List of groups
     */
    public static List getGroupsForDevice(String deviceDbUuid, boolean withControllerGroup) {
        List groups = new LinkedList();
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Get all group associations of the device
        String[] projectionDevicesGroups = new String[]{"group_uuid", "group_uuid"};

        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?", deviceDbUuid);

        Cursor cursor = databaseHelper.query("devices_groups", projectionDevicesGroups,
                builder.getSelection(), builder.getSelectionArgs(), null);

        while (cursor.moveToNext()) {
            GroupItem groupItem = getGroupItem(cursor.getString(cursor.getColumnIndex("group_uuid")));
            if (groupItem == null) {
                continue;
            }
            // With withControllerGroup false, groups flagged isForController are skipped.
            if (withControllerGroup) {
                groups.add(groupItem);
            } else {
                if (!groupItem.isForController) {
                    groups.add(groupItem);
                }
            }
        }
        cursor.close();
        return groups;
    }

    /**
     * Get GroupItem using its UUID.
     *
     * @param groupUuid
     * @return the GroupItem
     */
    public static GroupItem getGroupItem(String groupUuid) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Get the group
        String[] projectionGroups = new String[]{"uuid", "displayName", "image", "address", "isForController"};

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", groupUuid);

        Cursor cursor = databaseHelper.query("groups", projectionGroups,
                builder.getSelection(), builder.getSelectionArgs(), null);

        GroupItem groupItem = null;
        // If several rows match, the last one wins. With no match, null is returned. Type is
        // always 0 here.
        while (cursor.moveToNext()) {
            groupItem = new GroupItem(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")), 0);
            groupItem.isForController = cursor.getInt(cursor.getColumnIndex("isForController")) == 1;
        }
        cursor.close();
        return groupItem;
    }

    /**
     * Create a new group.
     *
     * @param name
     * @param srcImage
     * @param type
     * @return UUID of the newly created group
     */
    public static String createNewGroup(String name, String srcImage, int type) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        String groupUuid = UUID.randomUUID().toString();
        // The free id is taken before the uuid check. When creation is refused below, that id is
        // simply left unused.
        int groupId = getFreeGroupId(SingletonApplication.INSTANCE.getApplicationContext());

        // Check if group is already in database
        String[] projectionGroupsCheck = new String[]{"uuid"};

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", groupUuid);

        Cursor cursor = databaseHelper.query("groups", projectionGroupsCheck,
                builder.getSelection(), builder.getSelectionArgs(), null);

        // Look if group was already added
        if (cursor.moveToFirst()) {
            Log.e("GroupUtils", "createNewGroup() UUID is already used : " + groupUuid + " => Cannot create group");
            cursor.close();
            return null;
        }
        cursor.close();

        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", groupUuid);
        contentValues.put("displayName", name);
        contentValues.put("image", srcImage);
        // The address is stored as text, matching the other writers and readers of groups.address.
        contentValues.put("address", String.valueOf(groupId));
        contentValues.put("type", type);
        databaseHelper.insert("groups", contentValues);

        return groupUuid;
    }

    /**
     * Delete group association with devices in database.
     *
     * @param groupItem
     * @param deviceItems
     */
    public static void deleteGroupAssociationWithDevices(GroupItem groupItem, List<DeviceItem> deviceItems) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        // Delete all devices_groups row with this group_uuid
        SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);

        // Remove record for group
        databaseHelper.delete("devices_groups", builder.getSelection(),
                builder.getSelectionArgs());
    }

    /**
     * Save devices associated with a group into database.
     *
     * @param groupItem
     * @param deviceItems
     */
    public static void storeDevicesIntoGroup(GroupItem groupItem, List<DeviceItem> deviceItems) {

        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        // Delete all devices_groups row with this group_uuid
        SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);

        // Remove record for group
        databaseHelper.delete("devices_groups", builder.getSelection(),
                builder.getSelectionArgs());

        // Insert association with every device
        for (DeviceItem deviceItem : deviceItems) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("device_uuid", deviceItem.device.uuid);
            contentValues.put("group_uuid", groupItem.uuid);

            databaseHelper.insert("devices_groups", contentValues);
        }
    }

    /**
     * Update the image of a group in database.
     *
     * @param context
     * @param uuid
     * @param srcImage
     * @return number of updated rows
     */
    public int updateGroupImage(Context context, String uuid, String srcImage) {
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Save group into database
        ContentValues contentValues = new ContentValues();
        contentValues.put("uuid", uuid);
        contentValues.put("image", srcImage);

        // Update only: a missing group is logged and 0 is returned; no row is inserted.
        int updated = databaseHelper.update("groups", contentValues, "uuid LIKE ?",
                new String[]{uuid});
        if (updated == 0) {
            Log.e(this.getClass().getName(), "updateGroupImage() Group not found with UUID : " + uuid);
        }

        return updated;
    }

    /**
     * Return intelligent string based on the number of groups associated. If only one group, just show the name. More
     * than one group, display the first name in the list + the additional group number (Room1  (+2) if 3 rooms for
     * example)
     *
     * @return String with additionnal groups associated informations
     */
    public static String getAssociatedGroupsLabel(String deviceUuid) {
        String groupLabel = "";

        // Get non-controller groups associated with the device
        List groups = GroupUtils.getGroupsForDevice(deviceUuid, false);

        // Use the first group name as label
        if (groups.size() >= 1) {
            // Example: three groups whose first is named Kitchen give "Kitchen  (+2)", with two
            // spaces before the bracket. No group gives an empty string.
            groupLabel = ((GroupItem) groups.get(0)).displayName;

            // Display +x if more than one group associated
            int addGroup = groups.size() - 1;
            if (addGroup > 0) {
                groupLabel += "  (+" + addGroup + ")";
            }
        }

        return groupLabel;
    }
}
