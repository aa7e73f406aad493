package com.melmelio.core.db;

import android.provider.BaseColumns;

import com.melmelio.smart.control.BuildConfig;

/**
 * The database has 6 tables :
 * 	-DEVICES : contains all devices
 * 	-GROUPS : contains all groups
 * 	-ROOMS : contains all predefine rooms
 * 	-DEVICES_GROUPS : contains the link between devices and devices groups
 * 	-FAVORITES : contains user settings for each favorite
 * 	-PREFERENCES : contains the settings
 */
public class HomeContract {

    /**
     * The content authority for this contract, the value that the application also puts in
     * ConfigHelper.AUTORITY (read from the build, so it is set before the application starts).
     */
    public static final String AUTHORITY = BuildConfig.AUTHORITY;

    interface SyncColumns {
        /** Last time this entry was updated or synchronized. */
        String UPDATED_AT = "updated_at";
        String DIRTY = "dirty";
        String DELETED = "deleted";
    }

    /**
     * These strings are the SQL column names, so renaming one changes which column every query
     * reads.
     */
    interface DevicesColumns {
        String UUID = "uuid";
        /**
         * The mesh address is stored in a column named address.
         */
        String MESH_ADDRESS = "address";
        String DISPLAY_NAME = "displayName";
        String FRIENDLY_NAME = "friendlyName";
        String IMAGE = "image";
        String ROOM = "room";
        String ROOM_UUID = "roomUuid";
        String SYNCABLE = "syncable";
        String MODEL_NAME = "modelName";
        String MAC_ADDRESS = "macAddress";
        /**
         * The firmware version is stored in the column named version.
         */
        String FIRMWARE_VERSION = "version";
        String HARDWARE_VERSION = "hardwareVersion";
    }

    /**
     * BaseColumns adds _id and _count to the device table's column set.
     */
    public static class Devices implements BaseColumns, DevicesColumns, SyncColumns {
        public static final String TABLE_NAME = "devices";
    }

    interface GroupsColumns {
        String UUID = "uuid";
        String ADDRESS = "address";
        String DISPLAY_NAME = "displayName";
        String IMAGE = "image";
    }

    public static class Groups implements BaseColumns, GroupsColumns, SyncColumns {
        public static final String TABLE_NAME = "groups";
    }

    interface DevicesGroupsColumns {
        String GROUP_UUID = "group_uuid";
        String DEVICE_UUID = "device_uuid";
    }

    /**
     * The link table has neither BaseColumns nor SyncColumns. Rows are keyed only by the two
     * UUIDs, and removeDevice deletes them by DEVICE_UUID.
     */
    public static class DevicesGroups implements DevicesGroupsColumns {
        public static final String TABLE_NAME = "devices_groups";
    }

    interface FavoritesColumns {
        String UUID = "uuid";
        String NAME = "name";
        String LIGHT_MODE = "lightMode";
        String WHITE_TEMPERATURE = "whiteTemperature";
        String WHITE_BRIGHTNESS = "whiteBrightness";
        String COLOR = "color";
        String COLOR_BRIGHTNESS = "colorBrightness";
    }

    public static class Favorites implements BaseColumns, FavoritesColumns, SyncColumns {
        public static final String TABLE_NAME = "favorites";
    }

    interface PreferencesColumns {
        String NEWS_LETTER_OPT_IN = "newsletter_opt_in";
    }

    /**
     * The preferences table is named settings.
     */
    public static class Preferences implements BaseColumns, PreferencesColumns, SyncColumns {
        public static final String TABLE_NAME = "settings";
    }

    interface RoomsColumns {
        String UUID = "uuid";
        String TYPE = "type";
        String ADDRESS = "address";
        String DISPLAY_NAME = "displayName";
        String IMAGE = "image";
    }

    public static class Rooms implements BaseColumns, RoomsColumns, SyncColumns {
        public static final String TABLE_NAME = "rooms";
    }
}
