/*
 * Builds selections with SelectionBuilder and runs them through DatabaseHelper.query with the sync
 * flag true and ordered by uuid, then compares the uuid lists. Before each test, four rooms are
 * stored by sync inserts.
 */
package com.melmelio.core.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The selections that the callers build and hand to the database. */
@RunWith(RobolectricTestRunner.class)
public class SelectionBuilderTest {

    private final DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());

    @Before
    public void rooms() {
        room("r1", "Kitchen", "1");
        room("r2", "Hall", "2");
        room("r3", "Office", "1");
        room("r4", "Garage", "0");
    }

    @Test
    public void clausesAreJoinedWithAndEachInParenthesesWithArgumentsInOrder() {
        // an OR inside one clause must not leak out of it
        SelectionBuilder builder = new SelectionBuilder()
                .where("displayName = ? OR displayName = ?", "Kitchen", "Hall")
                .where("type = ?", "2");
        // Without parentheses the clauses would read Kitchen OR (Hall AND type 2) and also match
        // r1; wrapped, only r2 has one of the names and type 2.
        assertEquals("[r2]", uuids(builder));

        // SyncAdapter.onDownload*: "not uploaded by the server" then one NOT LIKE per remote row
        builder = new SelectionBuilder().where("updated_at != 0");
        builder.where("uuid NOT LIKE ?", new String[]{"r1"});
        builder.where("uuid NOT LIKE ?", new String[]{"r3"});
        // All four rows have updated_at 1000, so the first clause keeps them all and the two NOT
        // LIKE clauses remove r1 and r3.
        assertEquals("[r2, r4]", uuids(builder));
    }

    @Test
    public void noClauseSelectsEveryRow() {
        // A null clause and an empty clause add neither text nor arguments, and the empty
        // selection then matches all four rooms.
        SelectionBuilder builder = new SelectionBuilder().where(null).where("", new String[]{});
        assertEquals(0, builder.getSelectionArgs().length);
        assertEquals("[r1, r2, r3, r4]", uuids(builder));
    }

    private void room(String uuid, String name, String type) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("displayName", name);
        values.put("type", type);
        values.put("updated_at", 1000L);
        db.insert("rooms", values, true);
    }

    private String uuids(SelectionBuilder builder) {
        List<String> uuids = new ArrayList<>();
        // Ordering by uuid fixes the list order for the string comparisons.
        Cursor c = db.query("rooms", new String[]{"uuid"}, builder.getSelection(), builder.getSelectionArgs(), "uuid", true);
        while (c.moveToNext()) {
            uuids.add(c.getString(0));
        }
        c.close();
        return uuids.toString();
    }
}
