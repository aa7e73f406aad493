/*
 * Checks the shared DatabaseHelper by writing rows through plain calls, which take no trailing
 * flag, or sync calls, which pass true. It then reads updated_at, dirty and deleted back through
 * flags, whose query also passes true so soft-deleted rows stay visible. syncedRow builds a row as
 * the sync stores it, and count closes each cursor it measures.
 */
package com.melmelio.core.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sync rules of the local database that the upload and the screens rest on: plain writes
 * mark rows dirty, plain deletes flag uploaded rows and drop new ones, plain queries hide flagged
 * rows, the sync adapter sees and writes rows as given.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = DatabaseHelper.getInstance(app);

    @Test
    public void plainWritesMarkRowsDirtyAndSyncWritesKeepThemAsGiven() {
        db.insert("rooms", syncedRow("room-up", "Kitchen", 1000L), true);
        assertEquals("[1000, 0, 0]", flags("rooms", "room-up"));

        ContentValues edit = new ContentValues();
        edit.put("displayName", "Cellar");
        // A plain update of the synced row returns 1 and raises dirty to 1, while updated_at stays
        // 1000.
        assertEquals(1, db.update("rooms", edit, "uuid LIKE ?", new String[]{"room-up"}));
        assertEquals("[1000, 1, 0]", flags("rooms", "room-up"));
        // callers insert when the update found no row (RoomUtils.createNewRoom, GroupUtils)
        assertEquals(0, db.update("rooms", edit, "uuid LIKE ?", new String[]{"room-missing"}));

        ContentValues room = new ContentValues();
        room.put("uuid", "room-new");
        room.put("dirty", 0);
        db.insert("rooms", room);
        // The plain insert overrides the caller's dirty 0 with 1, and updated_at reads 0 since
        // none was given.
        assertEquals("[0, 1, 0]", flags("rooms", "room-new"));

        ContentValues synced = new ContentValues();
        synced.put("updated_at", 2000L);
        synced.put("dirty", 0);
        // Passing true writes updated_at 2000 and dirty 0 as given instead of marking the row
        // dirty again, so the row ends clean with the newer timestamp.
        assertEquals(1, db.update("rooms", synced, "uuid LIKE ?", new String[]{"room-up"}, true));
        assertEquals("[2000, 0, 0]", flags("rooms", "room-up"));
    }

    @Test
    public void plainDeleteFlagsUploadedRowsDropsNewOnesAndHidesThem() {
        // dev-up is stored as uploaded with updated_at 1000, while dev-new has no updated_at, so
        // the plain delete handles the two rows differently.
        db.insert("devices", syncedRow("dev-up", "Lamp", 1000L), true);
        ContentValues fresh = new ContentValues();
        fresh.put("uuid", "dev-new");
        db.insert("devices", fresh);

        // Both rows count in the returned 2, although only dev-new leaves the table and dev-up
        // stays with deleted set to 1.
        assertEquals(2, db.delete("devices", "uuid LIKE ? OR uuid LIKE ?", new String[]{"dev-up", "dev-new"}));

        assertEquals(0, count(db.queryForAll("devices", null, null)));
        assertNull(db.getAttributeValueAsString("devices", "displayName", "dev-up"));
        // only the uploaded row waits for the sync, flagged so that the upload deletes it remotely
        assertEquals(1, count(db.query("devices", null, null, null, null, true)));
        assertEquals("[1000, 1, 1]", flags("devices", "dev-up"));
        // a plain edit does not bring it back
        ContentValues edit = new ContentValues();
        edit.put("displayName", "Desk");
        // The plain update skips flagged rows and so returns 0, leaving deleted at 1.
        assertEquals(0, db.update("devices", edit, "uuid LIKE ?", new String[]{"dev-up"}));

        // The sync delete, passing true, removes the flagged row from the table, as the empty sync
        // query then shows.
        assertEquals(1, db.delete("devices", "uuid LIKE ?", new String[]{"dev-up"}, true));
        assertEquals(0, count(db.query("devices", null, null, null, null, true)));
    }

    @Test
    public void reinsertingSoftDeletedUuidRevivesTheUploadedRow() {
        db.insert("favorites", syncedRow("fav-1", null, 1000L), true);
        // The plain delete keeps fav-1 in the table with deleted 1, because its updated_at of 1000
        // marks it as uploaded.
        db.delete("favorites", "uuid LIKE ?", new String[]{"fav-1"});

        ContentValues again = new ContentValues();
        again.put("uuid", "fav-1");
        again.put("name", "Evening");
        // Inserting the same uuid through the plain path resets deleted to 0 and dirty to 1 on the
        // existing row rather than adding a second one, as the count of 1 shows.
        db.insert("favorites", again);

        assertEquals(1, count(db.query("favorites", null, null, null, null, true)));
        // kept updated_at: the upload edits the server object rather than creating a second one
        assertEquals("[1000, 1, 0]", flags("favorites", "fav-1"));
        assertEquals("Evening", db.getAttributeValueAsString("favorites", "name", "fav-1"));
    }

    @Test
    public void groupMemberChangesMarkTheGroupDirtyUnlessTheSyncWritesThem() {
        db.insert("groups", syncedRow("group-1", "Living", 1000L), true);
        ContentValues member = new ContentValues();
        member.put("device_uuid", "dev-a");
        member.put("group_uuid", "group-1");
        db.insert("devices_groups", member, true);
        // A member row written by the sync leaves the group clean.
        assertEquals("[1000, 0, 0]", flags("groups", "group-1"));

        GroupItem group = new GroupItem("group-1", "Living", null, 0x8001, 0);
        // Removing the group's member associations through GroupUtils with an empty device list
        // clears its member rows and marks the group dirty, while updated_at stays 1000.
        GroupUtils.deleteGroupAssociationWithDevices(group, Collections.<DeviceItem>emptyList());
        assertEquals("[1000, 1, 0]", flags("groups", "group-1"));
        assertEquals(0, count(db.queryForAll("devices_groups", null, null)));

        // Resetting dirty here lets the next step show that storeDevicesIntoGroup marks the group
        // dirty on its own.
        clean("groups", "group-1");
        List<DeviceItem> devices = Arrays.asList(new DeviceItem(new Device("dev-a", "A", "SMLm-c9")),
                new DeviceItem(new Device("dev-b", "B", "SMLm-c9")));
        GroupUtils.storeDevicesIntoGroup(group, devices);
        assertEquals("[1000, 1, 0]", flags("groups", "group-1"));
        assertEquals(2, count(db.query("devices_groups", null, "group_uuid = ?", new String[]{"group-1"}, null)));
    }

    @Test
    public void syncWritesTellTheScreensWhichTableChanged() {
        // The last broadcast recorded after this sync insert carries the changed table in its
        // TABLE_NAME extra.
        db.insert("rooms", syncedRow("room-1", "Hall", 1000L), true);

        List<Intent> sent = Shadows.shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.melmelio.smart.control.action.DATA_CHANGED", last.getAction());
        assertEquals("rooms", last.getStringExtra("TABLE_NAME"));
    }

    @Test
    public void helpersShareOneDatabaseThatClosingAndClearLeaveUsable() {
        HomeDbHelper homeDbHelper = new HomeDbHelper(app);
        ContentValues room = new ContentValues();
        room.put("uuid", "room-1");
        homeDbHelper.insert("rooms", room);
        homeDbHelper.close();
        db.close();
        ContentValues member = new ContentValues();
        member.put("device_uuid", "dev-a");
        member.put("group_uuid", "group-1");
        db.insert("devices_groups", member);
        db.insert("devices", syncedRow("dev-a", "Lamp", 1000L), true);

        // a screen still reading while another user closes after its own use
        Cursor rooms = DatabaseHelper.getInstance(app).queryForAll("rooms", null, null);
        // A new HomeDbHelper is closed and the singleton is closed again while rooms is still
        // open, yet the cursor still reports its one row afterwards.
        new HomeDbHelper(app).close();
        DatabaseHelper.getInstance(app).close();
        assertEquals(1, count(rooms));

        // clear empties every table checked here, including rows only the sync view would show,
        // and a fresh HomeDbHelper sees the same empty tables.
        db.clear();
        for (String table : new String[]{"rooms", "devices", "devices_groups"}) {
            assertEquals(table, 0, count(new HomeDbHelper(app).query(table, null, null, null, null, true)));
        }
    }

    private static ContentValues syncedRow(String uuid, String displayName, long updatedAt) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        if (displayName != null) {
            values.put("displayName", displayName);
        }
        values.put("updated_at", updatedAt);
        values.put("dirty", 0);
        values.put("deleted", 0);
        return values;
    }

    /**
     * Sets dirty back to 0 through a sync update, which keeps the value as given instead of
     * marking the row dirty.
     */
    private void clean(String table, String uuid) {
        ContentValues values = new ContentValues();
        values.put("dirty", 0);
        db.update(table, values, "uuid = ?", new String[]{uuid}, true);
    }

    /** [updated_at, dirty, deleted] of the row, as the sync adapter sees it */
    private String flags(String table, String uuid) {
        // Passing true reads the row even when it is flagged deleted, and the assertion names the
        // table and uuid when no row matches.
        Cursor c = db.query(table, new String[]{"updated_at", "dirty", "deleted"}, "uuid = ?", new String[]{uuid}, null, true);
        try {
            assertTrue(table + " " + uuid, c.moveToFirst());
            return Arrays.toString(new long[]{c.getLong(0), c.getLong(1), c.getLong(2)});
        } finally {
            c.close();
        }
    }

    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }
}
