/*
 * Shows a tabbed dialog for picking a light setting from saved favorites read from the database, a
 * color and temperature picker, and optionally a fixed list of color sequences. Its configuration
 * lives in static fields set by instantiate, and the arguments bundle stays empty, so the latest
 * instantiate call configures whichever instance builds its view next. onCreateView builds the
 * tabs from those fields. Each pick goes to the parent fragment, which must implement the matching
 * listener interface for its cast to succeed. Favorite and sequence picks close the dialog; picker
 * gestures leave it open.
 */
package com.melmelio.smart.control.lights;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.adapters.SequencesAdapter;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;
import java.util.Collections;

public class SceneDialogFragment extends DialogFragment implements OnFavoriteClickListener, ColorTemperaturePicker.OnColorTemperatureChangeListener, OnSequenceClickListener, View.OnClickListener
{
	public static int LAYOUT_ID = R.layout.dialog_fragment_scene;
    private static final int DEFAULT_TEMPERATURE = 80;

	/**
	 * Tab to open, or -1 to choose it from mMode.
	 */
	private static int mLastPage;
    /**
     * 0 limits the dialog to white, 1 limits it to color, and other values allow both.
     */
    private static int mLightMode;
    private static boolean mTemperature;
    /**
     * Selects how mScene is read in onCreateView; mode 2 opens the sequence tab by default.
     */
    private static int mMode;
    private static Object mScene;
    /**
     * Only the six-argument instantiate changes this, so the five-argument form reuses the last
     * value given, initially true.
     */
    private static boolean mDoDisplaySequenceTab = true;

    private ColorTemperaturePicker mColorTemperaturePicker;
    private SwitchCompat mSmooth;
	
	/**
	 * Overwrites the shared static configuration while mDoDisplaySequenceTab keeps its previous
	 * value.
	 */
	public static SceneDialogFragment instantiate(int lastPage, int lightMode, boolean temperature, int mode, Object scene)
	{
        mLastPage      = lastPage;
        mLightMode     = lightMode;
        mTemperature   = temperature;
        mMode          = mode;
        mScene         = scene;

		Bundle bundle = new Bundle();

		SceneDialogFragment fragment = new SceneDialogFragment();
		fragment.setArguments(bundle);

		return fragment;
	}

    public static SceneDialogFragment instantiate(int lastPage, int lightMode, boolean temperature, int mode, Object scene, boolean doDisplaySequenceTab)
    {
        mLastPage      = lastPage;
        mLightMode     = lightMode;
        mTemperature   = temperature;
        mMode          = mode;
        mScene         = scene;
        mDoDisplaySequenceTab = doDisplaySequenceTab;

        Bundle bundle = new Bundle();

        SceneDialogFragment fragment = new SceneDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        // No-title dialog theme: Material from Lollipop on, Holo before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_NoActionBar);
        else
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View view = inflater.inflate(LAYOUT_ID, container, false);

        TabHost              tabHost              = (TabHost) view.findViewById(R.id.tabHost);
        ColorTemperaturePicker colorTemperaturePicker = (ColorTemperaturePicker) view.findViewById(R.id.color_temperature);
        mColorTemperaturePicker = colorTemperaturePicker;

        mSmooth = (SwitchCompat) view.findViewById(R.id.smooth_transition_switch);

        tabHost.setup();

        // Tabs are added as favorites, palette and sequences, so their indices are 0, 1 and 2,
        // matching the getChildAt calls that shrink each title.
        TabHost.TabSpec favoritesTabSpec = tabHost.newTabSpec(getString(R.string.favorites));
        favoritesTabSpec.setContent(R.id.favorites);
        favoritesTabSpec.setIndicator(getString(R.string.favorites));
        setupFavorites(view);
        tabHost.addTab(favoritesTabSpec);
        ((TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextSize(11);

        TabHost.TabSpec paletteTabSpec = tabHost.newTabSpec(getString(R.string.palette));
        paletteTabSpec.setContent(R.id.palette);
        paletteTabSpec.setIndicator(getString(R.string.palette));
        colorTemperaturePicker.setOnColorTemperatureChangeListener(this);
        // Light mode 0 disables the color part of the picker and mode 1 disables the temperature
        // part.
        if(mLightMode == 0)
        {
            colorTemperaturePicker.setColorEnabled(false);
        }
        else if(mLightMode == 1)
        {
            colorTemperaturePicker.setTemperatureEnabled(false, 0);
        }
        // This runs after the light-mode check and enables temperature at 80, except in light
        // mode 1.
        if(!mTemperature && mLightMode != 1)
        {
            colorTemperaturePicker.setTemperatureEnabled(true, DEFAULT_TEMPERATURE);
        }
        // For mode 0, mScene must be an Integer temperature; for mode 1, an HSV float[]. A
        // mismatch makes the cast throw. Other modes, or mode 0 with no scene, start on white.
        if(mMode == 0 && mScene != null)
        {
            colorTemperaturePicker.setTemperature((Integer) mScene);
        }
        else if(mMode == 1)
        {
            colorTemperaturePicker.setColor(Color.HSVToColor((float[]) mScene));
        }
        else
        {
            colorTemperaturePicker.setColor(Color.WHITE);
        }
        tabHost.addTab(paletteTabSpec);
        ((TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextSize(11);

        // The sequence tab exists only when requested and color is allowed. The smooth switch
        // starts on when the given sequence fades over 2000, the same value onSequenceClick writes
        // for smooth transitions.
        if(mDoDisplaySequenceTab && mLightMode != 0)
        {
            TabHost.TabSpec sequencesTabSpec = tabHost.newTabSpec(getString(R.string.animation_title));
            sequencesTabSpec.setContent(R.id.sequences);
            sequencesTabSpec.setIndicator(getString(R.string.animation_title));
            view.findViewById(R.id.text).setVisibility(View.GONE);
            if(mScene instanceof Sequence)
            {
                mSmooth.setChecked(((Sequence)mScene).fadeDuration == 2000);
            }
            setupSequences(view);
            tabHost.addTab(sequencesTabSpec);
            ((TextView)tabHost.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).setTextSize(11);
        }
        else
        {
            view.findViewById(R.id.sequences).setVisibility(View.GONE);
        }

        int lastPage = mLastPage;
        // With no remembered tab, mode 2 opens the sequence tab and any other mode opens
        // favorites.
        if(lastPage == -1)
        {
            lastPage = mMode == 2 ? 2 : 0;
        }

        tabHost.setCurrentTab(lastPage);
		
		return view;
	}
	
	private void setupFavorites(View view)
	{
        final FavoritesAdapter adapter = new FavoritesAdapter(this);

        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list_favorites);
        recyclerView.setLayoutManager(layoutManager);

        // Favorite cells take one of the four columns, and any other item, such as a section
        // title, fills a whole row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if(adapter.getItemViewType(position) == R.id.view_type_favorite) {
                    return 1;
                }

                return layoutManager.getSpanCount();
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        final View emptyView = view.findViewById(android.R.id.empty);

        ArrayList<Favorite> colorFavorites = new ArrayList<>();
        ArrayList<Favorite> whiteFavorites = new ArrayList<>();

        DatabaseHelper database = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        // Rows come back ordered by light mode and then name, but each group is sorted again below
        // by Favorite's own ordering.
        Cursor cursor = database.query("favorites", new String[]{ "_id", "uuid", "name", "lightMode", "whiteTemperature", "whiteBrightness", "color", "colorBrightness" }, null, null, "lightMode DESC, name COLLATE NOCASE ASC");
        while (cursor.moveToNext())
        {
            Favorite favorite = new Favorite(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("lightMode")),
                    cursor.getInt(cursor.getColumnIndex("whiteTemperature")),
                    cursor.getInt(cursor.getColumnIndex("whiteBrightness")),
                    cursor.getInt(cursor.getColumnIndex("color")),
                    cursor.getInt(cursor.getColumnIndex("colorBrightness")));

            // Only light modes 1 and 0 are kept; rows with other modes are dropped.
            switch (favorite.lightMode)
            {
                case 1:
                    colorFavorites.add(favorite);
                    break;
                case 0:
                    whiteFavorites.add(favorite);
                    break;
            }
        }
        cursor.close();
        database.close();

        Collections.sort(colorFavorites);
        Collections.sort(whiteFavorites);

        // Each section title is added even when its list is empty; light mode 0 hides the color
        // section and mode 1 hides the white section.
        if (mLightMode != 0) {
            adapter.add(getString(R.string.color));
            for (Favorite favorite : colorFavorites) {
                adapter.add(favorite);
            }
        }

        if (mLightMode != 1) {
            adapter.add(getString(R.string.white));
            for (Favorite favorite : whiteFavorites) {
                adapter.add(favorite);
            }
        }

        // The empty view shows only when the adapter holds no items.
        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }
	
	private void setupSequences(View view)
	{
		ListView listView = (ListView) view.findViewById(R.id.list_sequences);
		SequencesAdapter adapter = new SequencesAdapter(getContext(), this);

		// The seven sequences are fixed and listed in this order.
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
		adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));
		
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v)
	{
	}
	
	/**
	 * Only the end of a picker gesture is acted on, so the intermediate callbacks do nothing.
	 */
	@Override
	public void onStartTrackingTouch(ColorTemperaturePicker colorTemperaturePicker)
	{
	}

	@Override
	public void onColorChanged(ColorTemperaturePicker colorTemperaturePicker, int color, boolean fromUser)
	{
	}

	@Override
	public void onTemperatureChanged(ColorTemperaturePicker colorTemperaturePicker, int temperature, boolean fromUser)
	{
	}

	@Override
	public void onStopTrackingTouch(ColorTemperaturePicker colorTemperaturePicker)
	{
        // A color of 0 counts as no color and a temperature of -1 as no temperature. Color takes
        // precedence and is sent with mode 1, temperature with mode 0. The parent must implement
        // OnColorTemperatureClickListener, and the dialog stays open for further changes.
        int color = mColorTemperaturePicker.getColor();
        int temperature = mColorTemperaturePicker.getTemperature();

		if(color != 0)
		{
			((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(1, color);
		}
		else if(temperature != -1)
		{
			((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(0, temperature);
		}
	}
	
	/**
	 * The parent must implement OnFavoriteClickListener; the dialog closes once the pick is
	 * forwarded.
	 */
	@Override
	public void onFavoriteClick(Favorite favorite)
	{
		((OnFavoriteClickListener) getParentFragment()).onFavoriteClick(favorite);
		this.dismiss();
	}

	@Override
	public void onSequenceClick(Sequence sequence) {
		OnSequenceClickListener onSequenceClickListener = (OnSequenceClickListener) getParentFragment();
		// Writes the fade into the given sequence object before forwarding it: 2000 when smooth
		// transition is on, 0 otherwise.
		sequence.fadeDuration = mSmooth.isChecked() ? 2000 : 0;
		onSequenceClickListener.onSequenceClick(sequence);
		this.dismiss();
	}
}
