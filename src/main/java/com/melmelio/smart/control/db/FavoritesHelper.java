/*
 * Seeds the favorites table with default light presets when the database is found empty. init
 * queries the table through HomeDbHelper, and if it holds no rows it writes four white-temperature
 * presets and eight color presets through initInsert. initInsert copies each Favorite's fields
 * into columns of the same names. Seeding depends only on the table being empty, so if every
 * favorite is deleted, the defaults come back on the next init.
 */
package com.melmelio.smart.control.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;

public class FavoritesHelper {


    public static void init(Context context) {
        HomeDbHelper helper = new HomeDbHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor = db.query("favorites", null, null, null, null, null, null);
        // Seeding happens only at zero rows; a single remaining row skips it, so defaults are
        // never mixed into an existing list.
        if (cursor.getCount() == 0) {
            // Each preset has a fixed UUID, so the defaults get the same identifiers on every
            // install; names come from string resources and follow the device language at seeding
            // time.
            initInsert(helper, Favorite.fromWhiteTemperature("7a2dc8b2-18eb-4b18-ab8a-af5733b3a028", context.getString(R.string.warm), 100, 90));
            initInsert(helper, Favorite.fromWhiteTemperature("1f7e20fd-9519-47b1-8d6f-af37f4669bc2", context.getString(R.string.cosy), 80, 70));
            initInsert(helper, Favorite.fromWhiteTemperature("a6ae03de-b78a-4d43-a51d-36a9e825449c", context.getString(R.string.neutral), 20, 70));
            initInsert(helper, Favorite.fromWhiteTemperature("e833c76f-e801-4854-b148-79c08f29dfaf", context.getString(R.string.cold), 0, 90));

            initInsert(helper, Favorite.fromColor("fec32670-3dc5-42c2-95fd-d7dcd8bfc48f", context.getString(R.string.passion), 0xffff0033, 100));
            initInsert(helper, Favorite.fromColor("9df25df5-3ad9-46f0-a4d1-5b891a63a741", context.getString(R.string.joy), 0xffff5e05, 100));
            initInsert(helper, Favorite.fromColor("738e5562-3a58-40b2-8f9d-9db8cf167c28", context.getString(R.string.party), 0xffffdb04, 100));
            initInsert(helper, Favorite.fromColor("c334b037-348b-4fdc-a599-36a7d47bfe2b", context.getString(R.string.nature), 0xff6fff10, 100));
            initInsert(helper, Favorite.fromColor("2d2572b9-d66c-4cd8-85af-263506aa2fe1", context.getString(R.string.travel), 0xff45ffe9, 100));
            initInsert(helper, Favorite.fromColor("9f23acf8-2827-4444-9079-bb9f63468525", context.getString(R.string.dream), 0xff100dff, 100));
            initInsert(helper, Favorite.fromColor("d8e0c6d7-5e40-4948-9881-cd39849c6259", context.getString(R.string.romance), 0xffff2c92, 100));
            initInsert(helper, Favorite.fromColor("0531b02f-32d8-4666-8757-33441df9843c", context.getString(R.string.purity), 0xffffffff, 100));
        }
        // Both the cursor and the helper are closed on either path; the inserts go through helper,
        // not the db handle opened for the query.
        cursor.close();

        helper.close();
    }

    /**
     * Every column is written for every favorite, white fields and color fields alike, whatever
     * its lightMode.
     */
    private static void initInsert(HomeDbHelper helper, Favorite favorite) {
        ContentValues values = new ContentValues();

        values.put("uuid", favorite.uuid);
        values.put("name", favorite.name);
        values.put("lightMode", favorite.lightMode);
        values.put("whiteTemperature", favorite.whiteTemperature);
        values.put("whiteBrightness", favorite.whiteBrightness);
        values.put("color", favorite.color);
        values.put("colorBrightness", favorite.colorBrightness);

        helper.insert("favorites", values);
    }

}
