/*
 * Shows one or two preset rows for a switch, chosen by the model name passed in the arguments, and
 * keeps each row's list of Preset values in step with the device. Rows are built in onCreate, and
 * onActivityCreated wires up the list with a non-clickable description header and requests reads,
 * which are requested again on each connection. onRead fills row 0 or 1 from the matching
 * switch_preset property. Tapping a row opens a favorite dialog, whose choice replaces that row's
 * presets and is written back under the same property.
 */
package com.melmelio.smart.control.switches;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Preset;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

public class PresetsFragment extends SwitchSettingsFragment implements AdapterView.OnItemClickListener, FavoriteDialogFragment.OnFavoriteSelectedListener {
    /**
     * Caches the three child views of a row so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView title;
        public CardImageView color;
        public ProgressBar brightness;

        public ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.title);
            color = (CardImageView) view.findViewById(R.id.color);
            brightness = (ProgressBar) view.findViewById(R.id.brightness);
        }
    }

    /**
     * One list row: the presets read for it, the light mode handed to the favorite dialog, and the
     * title shown.
     */
    private static class Item {
        public final ArrayList<Preset> presets = new ArrayList<>();
        int lightMode;
        public String name;

        Item(int lightMode, String name)
        {
            this.lightMode = lightMode;
            this.name = name;
        }
    }

    /**
     * Builds rows from Items; it starts empty and is filled by the add calls in onCreate.
     */
    private static class Adapter extends ArrayAdapter<Item> {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means no recycled row, so a new one is inflated with a fresh
            // holder; otherwise the holder set on an earlier pass is reused.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_preset, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item preset = getItem(position);
            if (preset != null) {
                holder.title.setText(preset.name);
                // Every preset writes to the same swatch and bar, so the last one in the list is
                // what the row shows; an empty list leaves whatever the recycled view showed
                // before.
                for (Preset obj : preset.presets) {
                    int color;
                    // A temperature from 0 to 100 is turned into a color by the picker; anything
                    // else, such as the -1 stored by color favorites, falls back to the raw color
                    // field.
                    if (obj.temperature >= 0 && obj.temperature <= 100) {
                        color = ColorTemperaturePicker.getColor(obj.temperature);
                    } else {
                        color = obj.color;
                    }

                    holder.color.setImageDrawable(new ColorDrawable(color));

                    holder.brightness.setProgress(obj.brightness);
                    // Tints the bar with the same color as the swatch.
                    holder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
            }

            return convertView;
        }
    }

    private Adapter mAdapter;
    private ListView mListView;
    private String mModelName;
    /**
     * Property names indexed by row position: row 0 reads and writes switch_preset_1, and row 1
     * reads and writes switch_preset_2.
     */
    private final String [] presetFields = {"switch_preset_1","switch_preset_2"};

     @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new Adapter(getActivity());
        // getArguments must be non-null here.
        mModelName= getArguments().getString("model_name");

        // An unknown or missing model leaves the adapter empty, so later reads and clicks find no
        // rows.
        if (mModelName != null) {

            if (mModelName.equals("SMS-M")) {
                mAdapter.add(new Item(1, getString(R.string.color_preset)));

                mAdapter.add(new Item(0, getString(R.string.white_preset)));

            } else if (mModelName.equals("SCH-D")) {
                mAdapter.add(new Item(2, getString(R.string.user_preset)));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_presets, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated against the list for layout params but not attached; for an unknown model the
        // layout's own text is kept.
        TextView description = (TextView) inflater.inflate(R.layout.list_item_description, mListView, false);

        if ("SMS-M".equals(mModelName)) {
            description.setText(R.string.pebble_presets_description);
        } else if ("SCH-D".equals(mModelName)) {
            description.setText(R.string.schneider_dimer_presets_description);
        }

        // Passing false makes the header unselectable, yet it still shifts click positions by one.
        mListView.addHeaderView(description, null, false);

        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(this);

        // Requires mDeviceController to be set already, since readCharacteristics dereferences it.
        readCharacteristics();
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);

        // Re-reads after each connection so the rows reflect the device's current values.
        readCharacteristics();
    }

    @Override
    public void onRead(DeviceController deviceController, String property, Object... parameters) {
        super.onRead(deviceController, property, parameters);
        if("switch_preset_1".equals(property)) {
             ArrayList<Preset> presets = (ArrayList<Preset>) parameters[0];
            // Fills row 0 only if it exists; for SCH-D this is the single user row.
            Item preset = mAdapter.getCount() > 0 ? mAdapter.getItem(0) : null;

            if (preset != null) {
                preset.presets.clear();
                preset.presets.addAll(presets);

                mAdapter.notifyDataSetChanged();
            }
        } else if ("switch_preset_2".equals(property)) {
            ArrayList<Preset> presets = (ArrayList<Preset>) parameters[0];
            // Row 1 exists only for SMS-M, so this reply is dropped for other models.
            Item preset = mAdapter.getCount() > 1 ? mAdapter.getItem(1) : null;

            if (preset != null) {
                preset.presets.clear();
                preset.presets.addAll(presets);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Subtracts the header count: with one header, tapping position 1 picks item 0, and the
        // same adjusted index travels to the dialog as its param.
        Item preset = mAdapter.getItem(position - mListView.getHeaderViewsCount());
        if (preset != null)
        {
            FavoriteDialogFragment.instantiate(preset.lightMode, position - mListView.getHeaderViewsCount()).show(getChildFragmentManager(), null);
        }

    }

    @Override
    public void onFavoriteSelected(Favorite favorite, int param) {
        // param is the row index sent from onItemClick, so it also picks the property in
        // presetFields.
        Item preset= mAdapter.getItem(param);

        if(preset != null)
        {
            preset.presets.clear();
            // Color favorites store temperature -1 so the row draws their color; white favorites
            // store color 0 and use the temperature; any other mode writes an empty list.
            if(favorite.lightMode == 1 )
            {
                preset.presets.add(new Preset(favorite.color, -1, favorite.colorBrightness));
            }
            else if(favorite.lightMode == 0)
            {
                preset.presets.add(new Preset(0, favorite.whiteTemperature, favorite.whiteBrightness));
            }
            // Writes the whole list back under the row's property, then redraws locally without
            // waiting for a read.
            mDeviceController.write(presetFields[param],preset.presets);

            mAdapter.notifyDataSetChanged();
        }

    }

    private void readCharacteristics() {
        // Reads only the properties the device reports; replies arrive later through onRead.
        if( mDeviceController.getDevice().getProperties().contains("switch_preset_1"))
            mDeviceController.read("switch_preset_1");
        if(  mDeviceController.getDevice().getProperties().contains("switch_preset_2"))
            mDeviceController.read("switch_preset_2");
    }
}
