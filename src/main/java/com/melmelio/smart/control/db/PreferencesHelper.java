/*
 * Reads and writes the newsletter opt-in flag in the settings table, stored as 1 for true and 0
 * for false.
 */
package com.melmelio.smart.control.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.melmelio.core.db.HomeDbHelper;

public class PreferencesHelper {

    /**
     * Returns true only when exactly one settings row exists and its flag is 1. For any other row
     * count it inserts a row holding 0 and returns false, so the first call on an empty table
     * creates the row.
     */
    public static boolean isNewsletterChecked(HomeDbHelper dbHelper) {
        boolean checked = false;
        boolean insert = false;
        final String[] projection = {"newsletter_opt_in"};

        final Cursor cursor = dbHelper.query("settings", projection, null, null, null);
        if (cursor.getCount() == 1) {
            cursor.moveToNext();
            checked = (cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) == 1);
        } else {
            insert = true;
        }
        cursor.close();

        if (insert) {
            insert(dbHelper, false);
        }

        return checked;
    }

    public static void insert(HomeDbHelper dbHelper, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("newsletter_opt_in", checked ? 1 : 0);
        dbHelper.insert("settings", values);
    }

    /**
     * Passes a null where clause, so every settings row is updated; with no row yet it changes
     * nothing, which is why isNewsletterChecked or insert must create the row first.
     */
    public static void update(HomeDbHelper dbHelper, boolean checked) {
        ContentValues values = new ContentValues();
        values.put("newsletter_opt_in", checked ? 1 : 0);
        dbHelper.update("settings", values, null, null);
    }
}
