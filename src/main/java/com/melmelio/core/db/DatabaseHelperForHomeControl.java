/*
 * Builds the local SQLite schema for devices, groups, favorites, settings and rooms, plus a
 * devices_groups table that links devices to groups by uuid. Each statement runs through
 * db.execSQL in order. Every table except devices_groups carries updated_at, dirty and deleted
 * integer columns that default to 0.
 */
package com.melmelio.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseHelperForHomeControl extends DatabaseHelper {

    /**
     * Package-private, so only classes in com.melmelio.core.db can create this helper; the context
     * goes straight to the parent constructor.
     */
    DatabaseHelperForHomeControl(Context context) {
        super(context);
    }

    /**
     * Each CREATE uses IF NOT EXISTS, so running this against a database that already has a table
     * leaves that table and its columns unchanged instead of failing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE uuid makes a second insert with the same uuid fail with a constraint error;
        // syncable is the one flag here that defaults to 1 rather than 0.
        final String SQL_CREATE_DEVICES = "CREATE TABLE IF NOT EXISTS devices ("
                + "_id INTEGER PRIMARY KEY,"
                + "uuid TEXT UNIQUE,"
                + "friendlyName TEXT,"
                + "modelName TEXT,"
                + "displayName TEXT,"
                + "room TEXT,"
                + "image TEXT,"
                + "version TEXT,"
                + "shortcutIndex INTEGER,"
                + "incomingCall INTEGER,"
                + "incomingSms INTEGER,"
                + "syncable INTEGER NOT NULL DEFAULT 1,"
                + "macAddress TEXT,"
                + "roomUuid TEXT,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "address TEXT,"
                + "hardwareVersion TEXT"
                + ")";
        db.execSQL(SQL_CREATE_DEVICES);

        final String SQL_CREATE_GROUPS = "CREATE TABLE IF NOT EXISTS groups ("
                + "_id INTEGER PRIMARY KEY,"
                + "uuid TEXT UNIQUE,"
                + "displayName TEXT,"
                + "image TEXT,"
                + "address TEXT,"
                + "type INTEGER NOT NULL DEFAULT 0,"
                + "isForController INTEGER NOT NULL DEFAULT 0,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0" + ")";
        db.execSQL(SQL_CREATE_GROUPS);

        // This table has no key, UNIQUE or foreign-key constraint, so the same device_uuid and
        // group_uuid pair can be stored twice, and removing a device or group does not remove its
        // rows here.
        final String SQL_CREATE_DEVICES_GROUPS = "CREATE TABLE IF NOT EXISTS "
                + "devices_groups" + " (" + "device_uuid"
                + " TEXT NOT NULL," + "group_uuid" + " TEXT NOT NULL)";
        db.execSQL(SQL_CREATE_DEVICES_GROUPS);

        final String SQL_CREATE_FAVORITE = "CREATE TABLE IF NOT EXISTS favorites"
                + " (" + "_id INTEGER PRIMARY KEY," + "uuid"
                + " TEXT UNIQUE," + "name" + " TEXT," + "lightMode"
                + " INTEGER," + "whiteTemperature"
                + " INTEGER NOT NULL DEFAULT 0," + "whiteBrightness"
                + " INTEGER NOT NULL DEFAULT 0," + "color"
                + " INTEGER NOT NULL DEFAULT 0," + "colorBrightness"
                + " INTEGER NOT NULL DEFAULT 0," + "updated_at"
                + " INTEGER NOT NULL DEFAULT 0," + "dirty"
                + " INTEGER NOT NULL DEFAULT 0," + "deleted"
                + " INTEGER NOT NULL DEFAULT 0" + ")";
        db.execSQL(SQL_CREATE_FAVORITE);

        // Settings rows are unique by object_id, not by a uuid column as in the other tables.
        final String SQL_CREATE_SETTINGS = "CREATE TABLE IF NOT EXISTS settings ("
                + "_id INTEGER PRIMARY KEY,"
                + "object_id TEXT UNIQUE,"
                + "newsletter_opt_in INTEGER,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0"
                + ")";
        db.execSQL(SQL_CREATE_SETTINGS);

        // Unlike groups, where type is an INTEGER defaulting to 0, rooms stores type as nullable
        // TEXT.
        final String SQL_CREATE_ROOMS = "CREATE TABLE IF NOT EXISTS rooms"
                + " (" + "_id INTEGER PRIMARY KEY," + "uuid"
                + " TEXT UNIQUE," + "displayName" + " TEXT," + "image"
                + " TEXT," + "address" + " TEXT," + "type"
                + " TEXT," + "updated_at"
                + " INTEGER NOT NULL DEFAULT 0," + "dirty"
                + " INTEGER NOT NULL DEFAULT 0," + "deleted"
                + " INTEGER NOT NULL DEFAULT 0" + ")";
        db.execSQL(SQL_CREATE_ROOMS);
    }
}
