/*
 * Stores and looks up rooms in the "rooms" table and reads membership from "devices". A device
 * names its room by display name in "room" and by uuid in "roomUuid". Most lookups match display
 * names with SQL LIKE and open and close DatabaseHelper within the call. New rooms get a group
 * address from GroupUtils and a type number from their position in the room suggestion strings.
 * ROOM_TYPE turns a stored type number into a cover image, falling back to OTHER, and a migration
 * flag is read from shared preferences.
 */
package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * This utils class will manipulate rooms in DB layer and workflow
 */
public class RoomUtils {

    /**
     * Creates a new room identified by its room name and returns its UUID.
     * Returns null if the room name is null.
     */
    public static String createNewRoom(Context context, DatabaseHelper dbHelper, String roomName) {
        // With a null roomName nothing is written and null is returned.
        GroupItem newGroupItem = null;
        if (roomName != null) {
            // Type 14 is the default when no suggestion matches. ROOM_TYPE has no entry for 14, so
            // such rooms resolve to the OTHER cover.
            newGroupItem = new GroupItem(UUID.randomUUID().toString(), roomName, null, GroupUtils.getFreeGroupId(context), 14);


            List<String> roomSuggestionNameList = new ArrayList<String>();
            roomSuggestionNameList.addAll(Arrays.asList(context.getResources().getStringArray(R.array.room_suggestions)));
            int i = 1;
            for (String name : roomSuggestionNameList) {
                // The type becomes the 1-based position of the first suggestion found anywhere in
                // the lower-cased name, e.g. with "kitchen" as fifth suggestion, "Big Kitchen"
                // gets type 5. The suggestion is used as a regular expression, so characters like
                // ".", "(" or "+" in it act as regex syntax.
                if (roomName.toLowerCase().matches(".*" + name.toLowerCase() + ".*")) {
                    newGroupItem.type = i;
                    break;
                }
                i++;
            }

            // A match on the fifteenth suggestion is folded into 14, the same value as no match.
            if (newGroupItem.type == 15) {
                newGroupItem.type = newGroupItem.type - 1;
            }

            ContentValues values = new ContentValues();
            values.put("uuid", newGroupItem.uuid);
            values.put("displayName", newGroupItem.displayName);
            values.put("image", newGroupItem.image);
            values.put("address", newGroupItem.groupMeshId);
            values.put("type", newGroupItem.type);
            // The uuid was just generated at random, so the update normally changes no rows and
            // the insert runs. Updating first only matters if that uuid already exists.
            if (dbHelper.update("rooms", values, "uuid LIKE ?", new String[]{newGroupItem.uuid}) == 0) {
                dbHelper.insert("rooms", values);
            }
        }
        return newGroupItem != null ? newGroupItem.uuid : null;
    }

    /**
     * Counts devices whose roomUuid matches the room's uuid. Switches are skipped unless
     * countControllers is true, and legacy bridge devices are never counted.
     */
    public static int getNumberOfDevicesInRoom(Context context, GroupItem groupItem, boolean countControllers) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        final String[] projection = {"uuid", "friendlyName", "modelName"};

        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("roomUuid LIKE ?", groupItem.uuid);
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        int nbDevices = 0;
        while (cursorDevicesTable.moveToNext()) {
            Device device = new Device(
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("uuid")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("friendlyName")),
                    cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("modelName")));
            if (countControllers || !DeviceUtils.isSwitch(device)) {
                if (!DeviceUtils.isLegacyBridgeDevice(device)) {
                    nbDevices++;
                }
            }
        }
        cursorDevicesTable.close();
        dbHelper.close();
        return nbDevices;
    }

    /**
     * Return true if the room name is not already used.
     * Return false if the room name already exists.
     */
    public static boolean isFreeRoomName(Context context, String roomName) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        final String[] projection = {};
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        // LIKE treats "%" and "_" in the name as wildcards, so such a name can match other rooms.
        // Any matching row makes the name count as taken.
        selectionBuilder.where("displayName LIKE ?", roomName);
        Cursor cursorRoomsTable = dbHelper.query("rooms", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

        boolean isRoomNameFree = true;
        while (cursorRoomsTable.moveToNext()) {
            isRoomNameFree = false;
            break;
        }
        cursorRoomsTable.close();
        dbHelper.close();
        return isRoomNameFree;
    }

    /**
     * Gets the room uuid for a specific room name
     */
    public static String getRoomUuid(Context context, String roomName) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
        final String[] projection = {"uuid"};
        String roomUuid = null;
        if (roomName != null) {
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            selectionBuilder.where("displayName LIKE ?", roomName);
            Cursor cursorRoomsTable = dbHelper.query("rooms", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);

            // With several matching rooms the last row's uuid wins; null is returned when roomName
            // is null or nothing matches.
            while (cursorRoomsTable.moveToNext()) {
                roomUuid = cursorRoomsTable.getString(cursorRoomsTable.getColumnIndex("uuid"));
            }
            cursorRoomsTable.close();
            dbHelper.close();
        }
        return roomUuid;
    }

    /**
     * Gets the ROOM_MESH_ADDRESS for one specific room name
     */
    public static int getRoomAddress(Context context, String roomName) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(context.getApplicationContext());
        // Stays 0 when roomName is null or no room matches; with several matches the last row's
        // address is kept.
        int roomAddress = 0x00;
        if (roomName != null) {
            final String[] projection = {"address"};
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            selectionBuilder.where("displayName LIKE ?", roomName);
            Cursor cursorRoomsTable = dbHelper.query("rooms", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
            while (cursorRoomsTable.moveToNext()) {
                roomAddress = cursorRoomsTable.getInt(cursorRoomsTable.getColumnIndex("address"));
            }
            cursorRoomsTable.close();
            dbHelper.close();
        }
        return roomAddress;
    }

    /**
     * Returns true if room migration is done
     */
    public static boolean isMigrationDone(Context context) {
        // The flag lives in a private preferences file named after the pending-action activity,
        // not the default preferences, and reads false until set.
        SharedPreferences settings = context.getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE);
        return settings.getBoolean("room_migration", false);
    }

    /**
     * Gets room name for one specific device.
     * Returns null if the device is not assigned to one room.
     */
    public static String getRoomName(Context context, Device device) {
        if (device == null) {
            Log.e("RoomUtil", "getRoomName() device is null");
            return null;
        }
        // The context argument is not used for the database; the application singleton's context
        // is.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        final String[] projection = {"room"};
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("uuid LIKE ?", device.uuid);
        Cursor cursorDevicesTable = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        String roomName = null;
        // Runs at most once; null is returned when no row has this uuid or its room column is
        // null.
        while (cursorDevicesTable.moveToFirst()) {
            roomName = cursorDevicesTable.getString(cursorDevicesTable.getColumnIndex("room"));
            break;
        }

        cursorDevicesTable.close();
        dbHelper.close();
        return roomName;
    }

    /**
     * List of room type supported :
     * Name          Image resource
     * Living Room 	 <R.drawable.cover_living_room>
     * Hall		 	 <R.drawable.cover_hall>
     * Office		 <R.drawable.cover_office>
     * Bedroom		 <R.drawable.cover_bedroom>
     * Kitchen		 <R.drawable.cover_kitchen>
     * Dining Room	 <R.drawable.cover_dining_room>
     * Bathroom		 <R.drawable.cover_bathroom>
     * Media Room	 <R.drawable.cover_media_room>
     * Hallway		 <R.drawable.cover_hallway>
     * Staircase	 <R.drawable.cover_staircase>
     * Garden		 <R.drawable.cover_garden>
     * Swimming Pool <R.drawable.cover_swimming_pool>
     * Garage		 <R.drawable.cover_garage>
     * Other		 <R.drawable.cover_other>
     */
    public enum ROOM_TYPE {
        /**
         * Type ids are the numbers stored in the rooms type column, each paired with its cover
         * drawable.
         */
        LIVING_ROOM(1, R.drawable.cover_living_room),
        HALL(2, R.drawable.cover_hall),
        OFFICE(3, R.drawable.cover_office),
        BEDROOM(4, R.drawable.cover_bedroom),
        KITCHEN(5, R.drawable.cover_kitchen),
        DINING_ROOM(6, R.drawable.cover_dining_room),
        BATHROOM(7, R.drawable.cover_bathroom),
        MEDIA_ROOM(8, R.drawable.cover_media_room),
        HALLWAY(9, R.drawable.cover_hallway),
        STAIRCASE(10, R.drawable.cover_staircase),
        GARDEN(11, R.drawable.cover_garden),
        SWIMMING_POOL(12, R.drawable.cover_swimming_pool),
        GARAGE(13, R.drawable.cover_garage),
        /**
         * OTHER's id 1000 is left out of the lookup map, so OTHER is reached only through the
         * fallback in getRoomTypeEnumByTypeId. That fallback also catches 14 and any other
         * unmapped id.
         */
        OTHER(1000, R.drawable.cover_other);

        /**
         * Enum static fields are initialised after the constants, so values() already returns
         * every constant when initializeMapping runs. The built map is wrapped read-only.
         */
        private static final Map<Integer, ROOM_TYPE> enumByTypeIdMap = Collections.unmodifiableMap(initializeMapping());
        int typeId;
        int coverImageResId;

        ROOM_TYPE(int typeId, int coverImageResId) {
            this.typeId = typeId;
            this.coverImageResId = coverImageResId;
        }

        public int getCoverImageResId() {
            return coverImageResId;
        }

        /**
         * Any id missing from the map yields OTHER, so callers never get null.
         */
        public static ROOM_TYPE getRoomTypeEnumByTypeId(int typeId) {
            ROOM_TYPE gender = enumByTypeIdMap.get(typeId);
            if (gender == null) {
                return OTHER;
            }
            return gender;
        }

        /**
         * Maps each typeId to its constant, skipping OTHER. The ids are distinct, so no entry
         * overwrites another.
         */
        private static Map<Integer, ROOM_TYPE> initializeMapping() {
            Map<Integer, ROOM_TYPE> theMap = new HashMap<Integer, ROOM_TYPE>();
            for (ROOM_TYPE s : ROOM_TYPE.values()) {
                if (s != OTHER) {
                    theMap.put(s.typeId, s);
                }
            }
            return theMap;
        }
    }
}
