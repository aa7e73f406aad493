package com.melmelio.core.db;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds a SQL selection and its arguments. Each where() clause is put in parentheses and joined
 * to the previous ones with AND; arguments are kept in the order they were given.
 */
public class SelectionBuilder {

    private final StringBuilder mSelection = new StringBuilder();
    private final List<String> mSelectionArgs = new ArrayList<String>();

    public SelectionBuilder where(String selection, String... selectionArgs) {
        if (TextUtils.isEmpty(selection)) {
            return this;
        }

        if (mSelection.length() > 0) {
            mSelection.append(" AND ");
        }
        mSelection.append("(").append(selection).append(")");
        if (selectionArgs != null) {
            mSelectionArgs.addAll(Arrays.asList(selectionArgs));
        }

        return this;
    }

    /**
     * @return the joined clauses, or null when none was added (every row)
     */
    public String getSelection() {
        return mSelection.length() > 0 ? mSelection.toString() : null;
    }

    public String[] getSelectionArgs() {
        return mSelectionArgs.toArray(new String[mSelectionArgs.size()]);
    }
}
