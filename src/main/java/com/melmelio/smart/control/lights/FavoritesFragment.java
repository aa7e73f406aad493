/*
 * Shows a grid of saved light favorites and scene presets with a power toggle, and sends the
 * chosen values to the controllers returned by getControllers. onActivityCreated sets up the
 * adapter and a 4-column span lookup, decides whether presets appear, seeds the power button, then
 * fills the list through initScenesAndFavoritesButton. A global DATA_CHANGED broadcast rebuilds
 * the list, and a local broadcast named after MainApplication updates the power button. When the
 * activity has a bridge controller and mesh is enabled, mesh devices are driven through the
 * activity's mesh update and all other devices are written directly.
 */
package com.melmelio.smart.control.lights;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.ColorUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesFragment extends DeviceControlFragment implements View.OnClickListener {
    /**
     * Event name for every analytics log sent when a favorite is applied.
     */
    public static final String FAVORITES_EVENT_NAME = "Favorite";
    /**
     * Computed in onActivityCreated before initScenesAndFavoritesButton reads it. The last
     * controller that lists "scenes" decides the final value: true unless it is a mesh device on a
     * GATEWARE connection.
     */
    boolean scenesVisible;
    public final int LAYOUT_ID = R.layout.fragment_favorites;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private Adapter mAdapter;
    private FloatingActionButton mPowerState;
    /**
     * Tint lists for the power button, built in onViewCreated; offColor uses -1, which as an ARGB
     * int is opaque white.
     */
    ColorStateList onColor;
    ColorStateList offColor;

    /**
     * Registered on the activity for DATA_CHANGED in onActivityCreated and unregistered in
     * onDestroyView; each broadcast clears and rebuilds the whole list from the database.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            initScenesAndFavoritesButton();
        }
    };

    /**
     * Active only between onResume and onPause. It updates the button when the sender's device is
     * this single device item, or is the only member of a one-device group. && binds tighter than
     * ||, so hasExtra guards only the single-device branch; in the group branch a missing extra
     * falls back to the default 1.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final Device device = intent.getParcelableExtra("DEVICE");
            if (intent.hasExtra("POWER_STATE") && (getItem() instanceof DeviceItem && ((DeviceItem) getItem()).device.equals(device))
                    || (getItem().isGroup() && ((GroupItem) getItem()).deviceItems.size() == 1 && ((GroupItem) getItem()).deviceItems.contains(new DeviceItem(device)))) {
                updatePowerButton(intent.getIntExtra("POWER_STATE", 1));
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the view to the container itself.
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.list_favorites);
        mEmptyView = view.findViewById(android.R.id.empty);
        mPowerState = view.findViewById(R.id.power_state);
        onColor = ColorStateList.valueOf(getResources().getColor(R.color.flavor_main_color));
        offColor = ColorStateList.valueOf(-1);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new Adapter();
        // Four columns: favorites and presets take one cell each, and anything else (a header)
        // spans the full row. So a header followed by four presets gives one title row and one
        // full row of tiles.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(final int position) {
                final int type = mAdapter.getItemViewType(position);
                if (type == R.id.view_type_favorite) {
                    return 1;
                } else if (type == R.id.view_type_preset) {
                    return 1;
                } else {
                    return layoutManager.getSpanCount();
                }
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mPowerState.setOnClickListener(this);
        // Registered on the activity context, not locally, and paired with the unregister in
        // onDestroyView.
        final IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, filter);
        scenesVisible = false;
        // One pass over the controllers does two jobs: it settles scenesVisible and it seeds the
        // power button.
        for (final DeviceController controller : getControllers()) {
            if (controller.getDevice().getProperties().contains("scenes")) {
                scenesVisible = true;
                if (OtaUtils.isMeshDevice(controller.getDevice()) && controller.getDevice().getConnectionType() == EConnectionType.GATEWARE) {
                    // scenes are not offered for mesh devices connected through a gateway
                    scenesVisible = false;
                }
            }
            // Sources are tried in order: cached values, then a read whose answer comes back
            // through onRead, then the bridge controller's own state; otherwise only a log entry
            // is written. With several controllers, the button shows whichever state was applied
            // last.
            final Object[] powerState = controller.getValues("power_state");
            if (powerState != null) {
                updatePowerButton((Integer) powerState[0]);
            } else if (controller.isConnected()) {
                controller.read("power_state");
            } else if (controller.getDevice().isBluefiDevice()) {
                // The cast requires that controllers for these devices are GatewareController
                // instances; any other type throws ClassCastException.
                updatePowerButton(((GatewareController) controller).getPowerState());
            } else {
                Log.e(getClass().getName(), "onActivityCreated() Cannot read power state for " + controller.getDevice());
            }
        }
        // Must run after mAdapter is created and scenesVisible is set, because it uses both.
        initScenesAndFavoritesButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so power broadcasts are ignored while the
        // fragment is not resumed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the receiver registered in onActivityCreated; a second registration without
        // this call would leak.
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onConnected(final DeviceController controller) {
        super.onConnected(controller);
    }

    /**
     * MTU changes need no UI response here.
     */
    @Override
    public void onMtuChanged(final int mtu, final int status) {
    }

    /**
     * Delivers the answer to the power_state read requested in onActivityCreated.
     */
    @Override
    public void onRead(final DeviceController controller, final String property, final Object... values) {
        super.onRead(controller, property, values);
        if ("power_state".equals(property)) {
            updatePowerButton((Integer) values[0]);
        }
    }

    /**
     * Pushed changes reach the button through the same path as reads.
     */
    @Override
    public void onChange(final DeviceController controller, final String property, final Object... values) {
        super.onChange(controller, property, values);
        if ("power_state".equals(property)) {
            updatePowerButton((Integer) values[0]);
        }
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.power_state) {
            // Toggles based on the drawable level that updatePowerButton set: level 1 (on) yields
            // 0, and level 0 yields 1. The button is updated before any write is sent.
            final int powerState = mPowerState.getDrawable().getLevel() > 0 ? 0 : 1;
            updatePowerButton(powerState);
            final DeviceControlActivity activity = (DeviceControlActivity) getActivity();
            // Mesh path: the activity forwards the state to mesh devices, and this loop saves and
            // writes only non-mesh devices. Mesh devices get no preferences entry here.
            if (activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled()) {
                activity.handleMeshPropertyUpdateViaBluefiDevice("power_state", powerState);
                for (final DeviceController controller : getControllers()) {
                    if (!OtaUtils.isMeshDevice(controller.getDevice())) {
                        // non-mesh devices are written directly
                        mPreferences.edit().putInt(controller.getDevice().uuid, powerState).apply();
                        controller.write("power_state", powerState);
                    }
                }
            } else {
                for (final DeviceController controller : getControllers()) {
                    // Without a mesh bridge, every controller gets both the stored value and the
                    // write.
                    mPreferences.edit().putInt(controller.getDevice().uuid, powerState).apply();
                    controller.write("power_state", powerState);
                }
            }
        }
    }

    /**
     * Rebuilds the adapter in this order: scenes, colors, whites. Each section is added with its
     * header string only when it is not empty, and the empty view shows only when nothing was
     * added.
     */
    private void initScenesAndFavoritesButton() {
        mAdapter.clear();
        final DeviceControlActivity activity = (DeviceControlActivity) getActivity();
        final ArrayList<String> properties = activity.getProperties();
        final List<Preset> presets = new ArrayList<>();
        // Four fixed slots with ids 1 to 4; these ids choose the preset drawables and are sent in
        // the "scenes" write.
        if (scenesVisible) {
            presets.add(new Preset(1));
            presets.add(new Preset(2));
            presets.add(new Preset(3));
            presets.add(new Preset(4));
        }
        final List<Favorite> colors = new ArrayList<>();
        final List<Favorite> whites = new ArrayList<>();
        final DatabaseHelper helper = DatabaseHelper.getInstance(getActivity().getApplicationContext());
        // The query sorts by lightMode and name, but the order inside each section is reset later
        // by Collections.sort using Favorite's natural ordering.
        final Cursor cursor = helper.query("favorites", new String[]{
                "_id",
                "uuid",
                "name",
                "lightMode",
                "whiteTemperature",
                "whiteBrightness",
                "color",
                "colorBrightness",
        }, null, null, "lightMode DESC, name COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            final Favorite favorite = new Favorite(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("lightMode")),
                    cursor.getInt(cursor.getColumnIndex("whiteTemperature")),
                    cursor.getInt(cursor.getColumnIndex("whiteBrightness")),
                    cursor.getInt(cursor.getColumnIndex("color")),
                    cursor.getInt(cursor.getColumnIndex("colorBrightness")));
            // A white favorite is listed only if the activity reports white_brightness, plus
            // either white_temperature or a fixed temperature that matches. Any non-zero lightMode
            // is treated as a color, listed when color or color_brightness is reported.
            if (favorite.lightMode == 0) {
                if (properties.contains("white_brightness") && (properties.contains("white_temperature") ||
                        matchTemperatureFavorite(favorite))) {
                    whites.add(favorite);
                }
            } else {
                if (properties.contains("color") || properties.contains("color_brightness")) {
                    colors.add(favorite);
                }
            }
        }
        // The cursor is closed before its helper.
        cursor.close();
        helper.close();
        if (!presets.isEmpty()) {
            mAdapter.add(getString(R.string.scenes));
            for (final Preset preset : presets) {
                mAdapter.add(preset);
            }
        }
        if (!colors.isEmpty()) {
            Collections.sort(colors);
            mAdapter.add(getString(R.string.colors));
            for (final Favorite color : colors) {
                mAdapter.add(color);
            }
        }
        if (!whites.isEmpty()) {
            Collections.sort(whites);
            mAdapter.add(getString(R.string.whites));
            for (final Favorite white : whites) {
                mAdapter.add(white);
            }
        }
        mEmptyView.setVisibility(mAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Walks the controllers in order. It returns true at the first fixed temperature equal to the
     * favorite's, and false at the first controller with no fixed value (-1). Example with a
     * favorite at 4000: fixed values [2700, 4000] give true, while [2700, -1, 4000] give false at
     * the second controller. An empty controller list gives false.
     */
    private boolean matchTemperatureFavorite(final Favorite favorite) {
        if (favorite.lightMode == 0) {
            for (final DeviceController controller : getControllers()) {
                final int fixedValue = controller.getDevice().getFixedWhiteTemperature();
                if (fixedValue != -1) {
                    if (favorite.whiteTemperature == fixedValue) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * lightMode 0 writes white temperature and brightness; lightMode 1 writes color and
     * brightness; any other value writes nothing. Each branch ends by logging an analytics event.
     */
    private void apply(final Favorite favorite) {
        if (favorite.lightMode == 0) {
            final DeviceControlActivity activity = (DeviceControlActivity) getActivity();
            // Mesh devices get both values through the bridge; non-mesh devices are written here.
            if (activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled()) {
                activity.handleMeshPropertyUpdateViaBluefiDevice("white_brightness", favorite.whiteBrightness);
                activity.handleMeshPropertyUpdateViaBluefiDevice("white_temperature", favorite.whiteTemperature);
                for (final DeviceController controller : getControllers()) {
                    if (!OtaUtils.isMeshDevice(controller.getDevice())) {
                        // Only non-mesh devices are written here; the two bridge calls above
                        // already covered the mesh devices.
                        controller.write("white_temperature", favorite.whiteTemperature);
                        controller.write("white_brightness", favorite.whiteBrightness);
                        // Devices without white_temperature are switched to light_mode 0. On this
                        // path that happens after the values are sent; on the direct path below it
                        // happens before them.
                        if (!controller.getDevice().getProperties().contains("white_temperature")) {
                            controller.write("light_mode", 0);
                        }
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putInt("temperature", favorite.whiteTemperature);
                // The mesh white path logs only the temperature, while the direct path also logs
                // whiteBrightness.
                mActivity.logFirebaseEventWithModelNameParam(FAVORITES_EVENT_NAME, bundle);
            } else {
                for (final DeviceController controller : getControllers()) {
                    if (!controller.getDevice().getProperties().contains("white_temperature")) {
                        controller.write("light_mode", 0);
                    }
                    controller.write("white_temperature", favorite.whiteTemperature);
                    controller.write("white_brightness", favorite.whiteBrightness);
                }
                Bundle bundle = new Bundle();
                bundle.putInt("temperature", favorite.whiteTemperature);
                bundle.putInt("whiteBrightness", favorite.whiteBrightness);
                mActivity.logFirebaseEventWithModelNameParam(FAVORITES_EVENT_NAME, bundle);
            }
        } else if (favorite.lightMode == 1) {
            final DeviceControlActivity activity = (DeviceControlActivity) getActivity();
            if (activity.getBluefiBridgeDeviceController() != null && DeviceManager.getInstance().isMeshEnabled()) {
                activity.handleMeshPropertyUpdateViaBluefiDevice("color", favorite.color);
                activity.handleMeshPropertyUpdateViaBluefiDevice("color_brightness", favorite.colorBrightness);
                for (final DeviceController controller : getControllers()) {
                    if (!OtaUtils.isMeshDevice(controller.getDevice())) {
                        controller.write("color", favorite.color);
                        controller.write("color_brightness", favorite.colorBrightness);
                    }
                }
                Bundle bundle = new Bundle();
                // The color is logged as an RGB hex string from ColorUtils.
                bundle.putString("RGB", ColorUtils.getColorAsRGBHexString(favorite.color));
                bundle.putInt("colorBrightness", favorite.colorBrightness);
                mActivity.logFirebaseEventWithModelNameParam(FAVORITES_EVENT_NAME, bundle);
            } else {
                for (final DeviceController controller : getControllers()) {
                    controller.write("color", favorite.color);
                    controller.write("color_brightness", favorite.colorBrightness);
                }
                Bundle bundle = new Bundle();
                bundle.putString("RGB", ColorUtils.getColorAsRGBHexString(favorite.color));
                bundle.putInt("colorBrightness", favorite.colorBrightness);
                mActivity.logFirebaseEventWithModelNameParam(FAVORITES_EVENT_NAME, bundle);
            }
        }
    }

    /**
     * Shows an edit dialog filled with the current name. OK updates the row matched by _id, and an
     * empty entry saves the hint text instead. The Favorite object in the adapter is not changed,
     * so the tile shows the old name until the list is rebuilt, for example by a DATA_CHANGED
     * broadcast.
     */
    private void rename(final Favorite favorite) {
        final AppCompatEditText editText = new AppCompatEditText(getActivity());
        editText.setHint(R.string.favorite);
        editText.setText(favorite.name);
        editText.setSelection(editText.length());
        final int padding = getResources().getDimensionPixelSize(R.dimen.dialog_edit_text_padding);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.favorite_name)
                .setView(editText, padding, padding, padding, padding)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        final DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                        final ContentValues values = new ContentValues();
                        values.put("name", editText.length() > 0 ? editText.getText().toString() : editText.getHint().toString());
                        final SelectionBuilder builder = new SelectionBuilder().where("_id=?", String.valueOf(favorite.id));
                        helper.update("favorites", values, builder.getSelection(), builder.getSelectionArgs());
                        helper.close();
                    }
                }).show();
    }

    /**
     * Deletes the row by _id; the tile stays in the grid until the list is rebuilt.
     */
    private void delete(final Favorite favorite) {
        final DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        final SelectionBuilder builder = new SelectionBuilder().where("_id=?", String.valueOf(favorite.id));
        helper.delete("favorites", builder.getSelection(), builder.getSelectionArgs());
        helper.close();
    }

    /**
     * Holds one mixed list: Strings as section headers, plus Preset and Favorite items. The view
     * type comes from instanceof, and any other object is treated as a header and shown through
     * toString.
     */
    class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final ArrayList<Object> mItems;

        Adapter() {
            mItems = new ArrayList<>();
        }

        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        /**
         * Each add triggers a full notifyDataSetChanged, so a rebuild rebinds the grid once per
         * item.
         */
        public void add(final Object item) {
            mItems.add(item);
            notifyDataSetChanged();
        }

        /**
         * Uses equals on the stored objects.
         */
        public boolean contains(final Object item) {
            return mItems.contains(item);
        }

        @Override
        public int getItemViewType(final int position) {
            final Object item = mItems.get(position);
            if (item instanceof Favorite) {
                return R.id.view_type_favorite;
            } else if (item instanceof Preset) {
                return R.id.view_type_preset;
            }
            return R.id.view_type_header;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            if (viewType == R.id.view_type_favorite) {
                return new FavoriteViewHolder(inflater.inflate(R.layout.grid_item_favorite, parent, false));
            } else if (viewType == R.id.view_type_preset) {
                return new PresetViewHolder(inflater.inflate(R.layout.grid_item_preset, parent, false));
            }
            return new HeaderViewHolder(inflater.inflate(R.layout.grid_item_header, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final Object item = mItems.get(position);
            if (item instanceof Favorite) {
                final FavoriteViewHolder vh = (FavoriteViewHolder) holder;
                final Favorite c = (Favorite) item;
                if (c.lightMode == 0) {
                    // A white favorite's swatch is the picker color for its temperature, and its
                    // brightness bar is tinted to match.
                    final int color = ColorTemperaturePicker.getColor(c.whiteTemperature);
                    vh.color.setImageDrawable(new ColorDrawable(color));
                    vh.brightness.setProgress(c.whiteBrightness);
                    vh.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    final int color = c.color;
                    vh.color.setImageDrawable(new ColorDrawable(color));
                    vh.brightness.setProgress(c.colorBrightness);
                    vh.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                }
                vh.name.setText(c.name);
                // A tap applies the favorite, and a long press opens a menu. The menu positions 0,
                // 1 and 2 map to apply, rename and delete, so their order must match
                // R.array.menu_favorite.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        apply(c);
                    }
                });
                vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(c.name)
                                .setItems(R.array.menu_favorite, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        switch (which) {
                                            case 0:
                                                apply(c);
                                                break;

                                            case 1:
                                                rename(c);
                                                break;

                                            case 2:
                                                delete(c);
                                        }
                                    }
                                })
                                .show();
                        return true;
                    }
                });
            } else if (item instanceof Preset) {
                final PresetViewHolder vh = (PresetViewHolder) holder;
                final Preset preset = (Preset) item;
                // Only ids 1 to 4 set an image; any other id keeps whatever image the recycled
                // view held before.
                if (preset.id == 1) {
                    vh.presetImageView.setImageDrawable(getResources().getDrawable(R.drawable.favoris1));
                } else if (preset.id == 2) {
                    vh.presetImageView.setImageDrawable(getResources().getDrawable(R.drawable.favoris2));
                } else if (preset.id == 3) {
                    vh.presetImageView.setImageDrawable(getResources().getDrawable(R.drawable.favoris3));
                } else if (preset.id == 4) {
                    vh.presetImageView.setImageDrawable(getResources().getDrawable(R.drawable.favoris4));
                }
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // A tap sends the preset id with false, while a long press sends it with
                        // true and shows the preset-stored toast. Only controllers that list
                        // "scenes" are written.
                        for (final DeviceController controller : getControllers()) {
                            if (controller.getDevice().getProperties().contains("scenes")) {
                                controller.write("scenes", false, preset.id);
                            }
                        }
                    }
                });
                vh.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(final View v) {
                        for (final DeviceController controller : getControllers()) {
                            if (controller.getDevice().getProperties().contains("scenes")) {
                                controller.write("scenes", true, preset.id);
                            }
                        }
                        Toast.makeText(getContext(), getString(R.string.preset_stored, preset.id), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });
            } else {
                final HeaderViewHolder vh = (HeaderViewHolder) holder;
                // Headers are the section title strings added in initScenesAndFavoritesButton.
                vh.title.setText(item.toString());
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Caches the swatch, brightness bar and name views of a favorite tile.
         */
        class FavoriteViewHolder extends RecyclerView.ViewHolder {
            ImageView color;
            ProgressBar brightness;
            TextView name;

            FavoriteViewHolder(final View itemView) {
                super(itemView);
                color = itemView.findViewById(R.id.color);
                brightness = itemView.findViewById(R.id.brightness);
                name = itemView.findViewById(R.id.name);
            }
        }

        /**
         * Caches the image view of a preset tile.
         */
        class PresetViewHolder extends RecyclerView.ViewHolder {
            ImageView presetImageView;

            PresetViewHolder(final View itemView) {
                super(itemView);
                presetImageView = itemView.findViewById(R.id.preset_image_view);
            }
        }

        /**
         * Caches the title view of a section header.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            TextView title;

            HeaderViewHolder(final View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }
        }
    }

    /**
     * Only 1 counts as on; every other value shows off. The drawable level set here is what
     * onClick reads back to decide the next toggle.
     */
    private void updatePowerButton(final int powerState) {
        if (powerState == 1) {
            mPowerState.getDrawable().setLevel(1);
            mPowerState.setBackgroundTintList(onColor);
        } else {
            mPowerState.getDrawable().setLevel(0);
            mPowerState.setBackgroundTintList(offColor);
        }
    }
}
