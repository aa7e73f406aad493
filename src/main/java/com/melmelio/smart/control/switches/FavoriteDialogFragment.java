/*
 * Shows a dialog listing stored light favorites from the "favorites" table, split into a color
 * section and a white section, with the sections shown chosen by the light mode passed to
 * instantiate. Rows are read from the table, grouped by their lightMode value, and each group is
 * sorted before being added to FavoritesAdapter under a section title. Tapping a favorite hands it
 * and the stored position to the parent fragment, which must implement OnFavoriteSelectedListener,
 * and then closes the dialog.
 */
package com.melmelio.smart.control.switches;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteDialogFragment extends DialogFragment implements OnFavoriteClickListener
{

    private static final String  KEY_LIGHT_MODE = "light_mode", KEY_FAV_POSITION = "fav_position";

    /**
     * The mode and position are kept in the arguments Bundle so they survive the fragment being
     * recreated.
     */
    public static FavoriteDialogFragment instantiate(int mode, int position) {
        Bundle args = new Bundle();
        args.putInt(KEY_LIGHT_MODE, mode);
        args.putInt(KEY_FAV_POSITION, position);

        FavoriteDialogFragment fragment = new FavoriteDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Mode 0 shows only whites, 1 only colors and 2 both.
        int lightMode = getArguments().getInt(KEY_LIGHT_MODE);
        final View view = View.inflate(getActivity(), R.layout.dialog_fragment_favorite, null);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        View emptyView = view.findViewById(android.R.id.empty);

        final FavoritesAdapter adapter = new FavoritesAdapter(this);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(layoutManager);
        // Favorite cells take one of the four columns, while any other view type, such as a
        // section title, spans the full row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == R.id.view_type_favorite) {
                    return 1;
                } else {
                    return layoutManager.getSpanCount();
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        final ArrayList<Favorite> colors = new ArrayList<>();
        final ArrayList<Favorite> whites = new ArrayList<>();
        final DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Reads all favorites ordered by lightMode descending and then by name without regard to
        // case.
        final Cursor cursor = helper.query("favorites", new String[] { "_id", "uuid", "name",
                "lightMode", "whiteTemperature", "whiteBrightness", "color",
                "colorBrightness" }, null, null, "lightMode DESC, name COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            final Favorite item = new Favorite(cursor.getLong(cursor.getColumnIndex("_id"))
                    , cursor.getString(cursor.getColumnIndex("uuid"))
                    , cursor.getString(cursor.getColumnIndex("name"))
                    , cursor.getInt(cursor.getColumnIndex("lightMode"))
                    , cursor.getInt(cursor.getColumnIndex("whiteTemperature"))
                    , cursor.getInt(cursor.getColumnIndex("whiteBrightness"))
                    , cursor.getInt(cursor.getColumnIndex("color"))
                    , cursor.getInt(cursor.getColumnIndex("colorBrightness")));

            // Rows with a lightMode other than 0 or 1 are read but never shown.
            switch (item.lightMode) {
                case 0:
                    whites.add(item);
                    break;

                case 1:
                    colors.add(item);
                    break;
            }
        }

        cursor.close();
        helper.close();

        // Each list is re-sorted by Favorite's own ordering, which decides the final order within
        // a section.
        Collections.sort(colors);
        Collections.sort(whites);

        if (lightMode == 2 || lightMode == 1) {
            // The section title is added even when the section has no favorites, so the empty view
            // below may appear under the titles.
            adapter.add(getString(R.string.color));

            for (Favorite color : colors) {
                adapter.add(color);
            }
        }

        if (lightMode == 2 || lightMode == 0) {
            adapter.add(getString(R.string.white));

            for (Favorite white : whites) {
                adapter.add(white);
            }
        }

        // True only if a section that is actually shown has at least one favorite; for mode 1 with
        // only white favorites stored, the empty view stays visible.
        boolean hasFavorites = ((lightMode == 2 || lightMode == 1) && !colors.isEmpty())
                || ((lightMode == 2 || lightMode == 0) && !whites.isEmpty());
        emptyView.setVisibility(hasFavorites ? View.GONE : View.VISIBLE);

        return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.select_preset)).setView(view).create();
    }

    @Override
    public void onFavoriteClick(Favorite favorite) {
        ((OnFavoriteSelectedListener) getParentFragment()).onFavoriteSelected(favorite, getArguments().getInt(KEY_FAV_POSITION));
        dismiss();
    }

    interface OnFavoriteSelectedListener {
        void onFavoriteSelected(Favorite favorite, int position);
    }
}
