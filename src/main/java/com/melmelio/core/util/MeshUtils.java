/*
 * Helpers that read and update the "devices" table for mesh networking. They check whether a short
 * hardware identifier matches a stored device, choose a mesh address no stored device uses, count
 * mesh devices, and map addresses and uuids back to devices. Each database helper gets
 * DatabaseHelper, queries, then closes the cursor and the helper, so nothing is kept between
 * calls. Address allocation loops through isMeshIdExist until a free value appears. Group lists
 * are built from RoomUtils and GroupUtils and written through controllers from DeviceManager. A
 * switch's power state is derived from the devices it controls.
 */
package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.impl.zigbeeble.StatusNotification;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.Mesh;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;

public class MeshUtils {

    /**
     * Returns true when a stored device with one of the listed model names has a MAC address
     * ending in the last three bytes of the eight-character identifier. The first two characters
     * are dropped and the other six are paired, lower-cased and joined with colons, e.g.
     * "01A1B2C3" becomes "a1:b2:c3". Null or any other length returns false before the database is
     * opened, and the scan stops at the first suffix match.
     */
    public static boolean isKnownMeshNetwork(Context context, String macAddress) {
        if (macAddress == null || macAddress.length() != 8) {
            return false;
        }

        macAddress = macAddress.substring(2, 4).toLowerCase() + ":" + macAddress.substring(4, 6).toLowerCase() + ":" + macAddress.substring(6, 8).toLowerCase();

        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);

        final String[] projection = {"macAddress"};
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("modelName LIKE ? OR modelName LIKE ? OR modelName LIKE ? OR modelName LIKE ?OR modelName LIKE ?", "", "", "ERCU-Wm", "", "SMS-M");
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

        boolean isKnown = false;
        while (cursorDevicesTable.moveToNext()) {
            String targetMacAddress = cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("macAddress"));
            if (targetMacAddress != null && targetMacAddress.endsWith(macAddress)) {
                isKnown = true;
                break;
            }
        }

        cursorDevicesTable.close();
        dbHelper.close();

        return isKnown;

    }

    /**
     * Gets switch mesh device from its controlled device
     */
    public static Device getFromPairedSwitch(DatabaseHelper dbHelper, Device controlledDevice) {
        // Expects the controlled device's friendlyName to hold the switch MAC after a
        // two-character prefix. That remainder is normalised to standard MAC format and looked up
        // among switches. A friendlyName shorter than two characters makes substring throw
        // StringIndexOutOfBoundsException.
        String switchMacAddress = controlledDevice.friendlyName.substring(2);

        return GroupUtils.getSwitchByMACAddress(dbHelper, HardwareUtils.getMACAddressInStandardFormat(switchMacAddress + ""));
    }

    /**
     * Gets the MESH Address from UUID and default MESH address
     */
    public static int getMeshId(Context context, String uuid, String macAddress, String defaultMeshAddress) {
        // With no default address, a candidate is derived from the MAC and probed against the
        // devices table. Each collision moves to the next value, and reaching 0x7fff restarts at
        // 0x0001, so a taken 0x7ffe is followed by 0x0001. The result is stored on the row with
        // the given uuid. Otherwise the default is parsed as a decimal int and truncated to 16
        // bits, e.g. "70000" gives 4464. Non-numeric text throws NumberFormatException.
        int meshAddress;
        if (TextUtils.isEmpty(defaultMeshAddress)) {

            // Generate MeshAddress using the MAC address
            meshAddress = HardwareUtils.getMeshId(macAddress);

            boolean isExist = true;
            while (isExist) {
                isExist = isMeshIdExist(context, (short) meshAddress);
                if (isExist) {
                    //TODO: Correct the case where Mesh address become 0x7fff (32767)
                    if (meshAddress == 0x7fff) {
                        meshAddress = 0x0001;
                    } else {
                        meshAddress++;
                        if (meshAddress == 0x7fff) {
                            meshAddress = 0x0001;
                        } else {
                            meshAddress = (short) meshAddress;
                        }
                    }
                }
            }

            //Write newMeshId in DB
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
            ContentValues deviceValues = new ContentValues();
            deviceValues.put("address", (short) meshAddress);
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            selectionBuilder.where("uuid = ?", uuid);
            // Only the row with this uuid is updated; if no row has it, the address is still
            // returned but not stored.
            dbHelper.update("devices", deviceValues, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
            dbHelper.close();

        } else {
            meshAddress = (short) Integer.parseInt(defaultMeshAddress);
        }


        return meshAddress;
    }

    /**
     * Generates a 16 bits MESH ID
     */
    public static short createMeshId(Context context, String macAddressWithoutColon) {

        // Walks collisions the same way as getMeshId, wrapping from 0x7fff to 0x0001, but writes
        // nothing. The caller must store the result, or a second call for the same MAC returns the
        // same id.
        int newMeshId = HardwareUtils.getMeshId(macAddressWithoutColon);

        boolean isExist = true;
        while (isExist) {
            isExist = isMeshIdExist(context, (short) newMeshId);
            if (isExist) {
                //TODO: Correct the case where Mesh address become 0x7fff
                if (newMeshId == 0x7fff) {
                    newMeshId = 0x0001;
                } else {
                    newMeshId++;
                    if (newMeshId == 0x7fff) {
                        newMeshId = 0x0001;
                    } else {
                        newMeshId = (short) newMeshId;
                    }
                }
            }
        }

        return (short) newMeshId;
    }

    /**
     * True when any devices row has an address equal to the decimal text of meshId. It opens and
     * closes the database on every probe, so each step of the allocation loops costs one query.
     */
    private static boolean isMeshIdExist(Context context, short meshId) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        final String[] projection = {"uuid"};
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("address = ?", String.valueOf(meshId));
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

        int nbDevices = cursorDevicesTable.getCount();
        cursorDevicesTable.close();

        dbHelper.close();

        return nbDevices != 0;
    }

    /**
     * Gets the number of MeshDevices paired with the controller
     */
    public static int getMeshDevicesCount(Context context, boolean takeRcuInAccount) {
        // Scans every devices row, rebuilding a Device from uuid, friendlyName and modelName only.
        // RCU devices count only when takeRcuInAccount is true, and an empty table gives 0.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        final String[] projection = {"uuid", "friendlyName", "modelName"};
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, null, null, null);
        int nbDevices = 0;
        while (cursorDevicesTable.moveToNext()) {
            Device device = new Device(
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("uuid")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("friendlyName")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("modelName")));
            if (DeviceUtils.isMeshDevice(device) || (DeviceUtils.isRCUDevice(device) && takeRcuInAccount)) {
                nbDevices++;
            }
        }
        cursorDevicesTable.close();
        dbHelper.close();
        return nbDevices;
    }

    /**
     * Gets the number of ZigBeeMesh devices paired with the controller
     */
    public static int getZigbeeMeshDevicesCount(Context context) {
        // Same full scan as getMeshDevicesCount, but counts rows passing the device's own
        // isZigbeeMesh check, with no RCU option.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        final String[] projection = {"uuid", "friendlyName", "modelName"};
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, null, null, null);
        int nbDevices = 0;
        while (cursorDevicesTable.moveToNext()) {
            Device device = new Device(
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("uuid")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("friendlyName")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("modelName")));
            if (device.isZigbeeMesh()) {
                nbDevices++;
            }
        }
        cursorDevicesTable.close();
        dbHelper.close();
        return nbDevices;
    }

    /**
     * Mesh is on when either preference is set; the automatic switch defaults to on, so a fresh
     * install enables it. The method returns what DeviceManager reports after the set, not the
     * local flag.
     */
    public static boolean enableMesh(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The settings screen stores the automatic and the manual mesh switches
        boolean enabled = prefs.getBoolean(Mesh.KEY_AUTO_MESH, true) || prefs.getBoolean(Mesh.KEY_SETUP_MESH, false);

        DeviceManager.getInstance().setMeshEnabled(enabled);
        return DeviceManager.getInstance().isMeshEnabled();
    }

    /**
     * True only when all three hold: mesh is off, the tip preference is still enabled (default
     * true), and at least two mesh devices are stored, RCU excluded. Short-circuit evaluation
     * skips the count query unless the first two pass.
     */
    public static boolean mayProposeMeshAssistance(Context context) {
        if (!DeviceManager.getInstance().isMeshEnabled()
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_mesh_tip_enabled", true)
                && getMeshDevicesCount(context, false) >= 2) {
            return true;
        }
        return false;
    }

    /**
     * Index 0 is always the room address of the master device, which is 0 when it has no room or
     * the room is not found. After it come the group ids from GroupUtils. The list is a new
     * ArrayList, so callers may append to it.
     */
    public static List<Integer> getMeshGroups(Context context, Device device) {
        List<Integer> deviceCurrentGroupIdList = new ArrayList<Integer>();
        String roomName = RoomUtils.getRoomName(context, device.getMasterDevice());
        deviceCurrentGroupIdList.add(RoomUtils.getRoomAddress(context, roomName));
        deviceCurrentGroupIdList.addAll(GroupUtils.getGroupsByDevice(context, device.getMasterDevice()));
        return deviceCurrentGroupIdList;
    }

    /**
     * Return the Device with the designated MeshId
     */
    public static Device getDeviceFromMeshId(Context context, Short meshId) {
        // Returns the first row whose address matches the decimal text of meshId, or null when
        // none does. A null meshId throws NullPointerException when unboxed for Short.toString.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        final String[] projection = {"uuid", "friendlyName", "modelName"};
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("address LIKE ?", Short.toString(meshId));
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        Device device = null;
        if (cursorDevicesTable.moveToFirst()) {
            device = new Device(
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("uuid")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("friendlyName")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("modelName")));
        }
        cursorDevicesTable.close();
        dbHelper.close();
        return device;
    }

    /**
     * The while with moveToFirst and an unconditional break acts as a single if: only the first
     * row for the uuid is checked, and no row gives false.
     */
    public static boolean isMeshDeviceFromUuid(Context context, String uuid) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        final String[] projection = {"uuid", "friendlyName", "modelName"};
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("uuid LIKE ?", uuid);
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        boolean isMesh = false;
        while (cursorDevicesTable.moveToFirst()) {
            Device device = new Device(
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("uuid")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("friendlyName")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("modelName")));

            isMesh = DeviceUtils.isMeshDevice(device);
            break;
        }
        cursorDevicesTable.close();
        dbHelper.close();
        return isMesh;
    }

    /*
    * Adds the meshGroupId to the mesh groups of each device item
    * */
    public static void setMeshGroupIdOnDevices(Context context, int meshGroupId, List<DeviceItem> deviceItemList) {
        // For each item the current group list is read back, the new id added, and the whole list
        // written as "mesh_groups". The Zigbee branch adds the id only when missing, so the list
        // stays free of duplicates. The other branch appends it every time. Each controller is
        // cast to its branch's concrete class, so another controller type throws
        // ClassCastException.
        for (DeviceItem deviceItem : deviceItemList) {
            if (deviceItem.device.isZigbeeMesh()) {
                DeviceController deviceController = DeviceManager.getInstance().getController(deviceItem.device, false);
                List<Integer> deviceCurrentGroupIdList = MeshUtils.getMeshGroups(context, deviceController.getDevice());

                if (!deviceCurrentGroupIdList.contains(meshGroupId)) {
                    deviceCurrentGroupIdList.add(meshGroupId);
                }
                Log.w("MeshUtils", "setMeshGroupIdOnDevices() set group with deviceCurrentGroupIdList = " + deviceCurrentGroupIdList);
                ((ZigbeeMeshController) deviceController).writeInternal(deviceController.getDevice().meshId, "mesh_groups", new Object[]{deviceCurrentGroupIdList});
            } else {
                DeviceController deviceController = DeviceManager.getInstance().getMeshController(deviceItem.device);
                List<Integer> deviceCurrentGroupIdList = MeshUtils.getMeshGroups(context, deviceController.getDevice());
                deviceCurrentGroupIdList.add(meshGroupId);
                ((TelinkMeshController) deviceController).writeInternal(deviceController.getDevice().meshId, "mesh_groups", new Object[]{deviceCurrentGroupIdList});
            }
        }
    }

    /**
     * The switch reads as on (1) when any controlled device has a status with power state 1.
     * Otherwise it is off (0), including when it controls nothing or no child has a status. A
     * missing status on the switch is created first so setPowerState has a target.
     */
    public static void updateSwitchStatus(Device device) {
        if (device.getCurrentStatus() == null) {
            device.setCurrentStatus(new StatusNotification());
        }
        // 0 = off, 1 = on
        int powerState = 0;
        for (Device childDevice : device.getControlledDeviceSet()) {
            if (childDevice.getCurrentStatus() != null && childDevice.getCurrentStatus().getPowerState() == 1) {
                powerState = 1;
                break;
            }
        }
        device.getCurrentStatus().setPowerState(powerState);
    }
}
