package com.melmelio.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * The helper that screens create for their own use and close after it. It works on the shared
 * database of DatabaseHelper.getInstance, with the same rules.
 */
public class HomeDbHelper extends DatabaseHelper {

    public HomeDbHelper(Context context) {
        super(context);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return DatabaseHelper.getInstance(mContext).getWritableDatabase();
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return DatabaseHelper.getInstance(mContext).getReadableDatabase();
    }
}
