/*
 * Configuration screen for one home-screen widget, where the user names the widget and ticks which
 * stored devices it should switch. onCreate reads the widget id from the launching intent and
 * loads the saved title and device UUID set from a private preferences file. It lists the devices
 * table, minus switches, legacy bridge devices and sensors, in a GroupAdapter and pre-checks the
 * devices already saved. Saving validates the name and writes the title, checked UUIDs and two
 * scan flags under keys built from the widget id. It then broadcasts a widget update and finishes
 * with RESULT_OK; AppWidget and AppWidgetJobService read the same keys.
 */
package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.adapters.GroupAdapter;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class AppWidgetActivity extends ToolbarActivity implements TextWatcher {

    /**
     * Key templates are formatted with the widget id through String.format, so id 7 gives
     * "7_title" and "7_run_ble_scan"; AppWidget removes all four when the widget is deleted.
     */
    public static final String KEY_APPWIDGET_TITLE          = "%d_title";
    public static final String KEY_APPWIDGET_DEVICES        = "%d_devices";
    public static final String KEY_APPWIDGET_RUN_BLE_SCAN = "%d_run_ble_scan";
    public static final String KEY_APPWIDGET_RUN_GATEWARE_SCAN = "%d_run_gateware_scan";

    /**
     * The preferences file name is this class's fully qualified name, which the provider and the
     * job service reach through this constant.
     */
    public static final String PREFS_NAME                   = AppWidgetActivity.class.getName();

    private GroupAdapter    mAdapter;
    /**
     * Widget being configured; it stays INVALID_APPWIDGET_ID when the intent carries no id, and
     * every key is then built from that value.
     */
    private int             mAppWidgetId;
    private TextInputLayout mDisplayName;
    private LinearLayout    mLinearLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppWidgetActivity.this.finish();
            }
        });

        // This must be read before any preferences lookup, since every key below is formatted with
        // it.
        mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        //
        // Retrieve the parameters to fill all the initial values in the GUI
        //

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // A widget with nothing saved yet gets the title "SmartWIDGET" and no checked devices.
        String title = preferences.getString(String.format(Locale.getDefault(), KEY_APPWIDGET_TITLE, mAppWidgetId), "SmartWIDGET");
        Set<String> uuids = preferences.getStringSet(String.format(Locale.getDefault(), KEY_APPWIDGET_DEVICES, mAppWidgetId), new HashSet<String>());

        //
        // Group settings display in a RecyclerView & GroupAdapter
        //

        mAdapter = new GroupAdapter(this);

        final ImageView coverView = findViewById(R.id.cover);
        final ImageButton coverButton = findViewById(R.id.cover_button);

        RecyclerView listView = findViewById(android.R.id.list);

        // Header
        View header = LayoutInflater.from(this).inflate(R.layout.activity_group_settings_header, listView, false);

        // Hide the group devices header because it is not used here
        header.findViewById(R.id.header_devices).setVisibility(View.GONE);

        mLinearLayout   = header.findViewById(R.id.linear_layout);
        mDisplayName    = header.findViewById(R.id.display_name);

        // Disable items change animation to allow item to be updated without fade out
        ((SimpleItemAnimator) listView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Display the devices via the RecyclerView & GroupAdapter
        listView.setAdapter(mAdapter);

        // Hide the cover image selection since it is not used currently
        coverView.setImageResource(R.drawable.cover_smart_group);
        coverButton.setVisibility(View.GONE);

        ArrayList<DeviceItem> items = new ArrayList<>();

        // The helper comes from the application context and is closed together with the cursor
        // once the list is built.
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        Cursor cursor = helper.query("devices", new String[] {
                "uuid",
                "friendlyName",
                "modelName",
                "displayName",
                "room",
                "image"
        }, null, null, null);

        // Each row first becomes a Device built from uuid, friendlyName and modelName, so the type
        // checks can run before the display fields are read.
        while (cursor.moveToNext()) {
            final String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            final String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            final String modelName = cursor.getString(cursor.getColumnIndex("modelName"));

            final Device device = new Device(uuid, friendlyName, modelName);

            // Switches, legacy bridge devices and sensors are skipped here, so they can never be
            // chosen for a widget.
            if (OtaUtils.isSwitch(device) || OtaUtils.isLegacyBridgeDevice(device) || device.isSensor()) {
                continue;
            }

            final DeviceItem item = new DeviceItem(device);

            item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            item.room = cursor.getString(cursor.getColumnIndex("room"));
            item.image = cursor.getString(cursor.getColumnIndex("image"));

            items.add(item);

        }

        cursor.close();
        helper.close();

        mAdapter.setItems(items);

        // Checks are applied after setItems so that positions exist. A saved UUID with no row in
        // the table is not shown, and it is dropped on the next save, because save rebuilds the
        // set from the list items only.
        for (DeviceItem item : mAdapter.getDeviceItems()) {
            boolean checked = uuids.contains(item.device.uuid);

            mAdapter.setItemChecked(mAdapter.getPosition(item), checked);
        }

        mAdapter.setHeaderView(header);

        // The saved title is appended before the watcher is attached, so loading it does not run
        // afterTextChanged.
        mDisplayName.getEditText().append(title);
        mDisplayName.getEditText().addTextChangedListener(this);

        ((AutoCompleteEditText) mDisplayName.getEditText()).setTouchEnable(true);

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_group_settings);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the watcher that onCreate attached.
        mDisplayName.getEditText().removeTextChangedListener(this);
    }

    @Nullable
    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_group_settings, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem deleteItem = menu.findItem(R.id.menu_delete);

        // The shared group-settings menu includes a delete entry, which this screen hides.
        deleteItem.setVisible(false);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == R.id.menu_save) {
            save();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit clears the "name required" error that save may have shown.
        mDisplayName.setErrorEnabled(false);
    }

    private void save() {
        // Hides the keyboard and moves focus to the header layout before validating.
        View focus = getCurrentFocus();

        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        mLinearLayout.requestFocus();

        boolean errors = false;

        // Validation of the name of the group
        if (mDisplayName.getEditText().getText().toString().isEmpty()) {
            // Only an empty name blocks saving; a name made only of spaces passes.
            errors = true;

            mDisplayName.setError(getString(R.string.display_name_required));
        }

        if (errors) {
            return;
        }

        //
        // Update the parameters to reflect the changes in GUI
        //

        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        String deviceName = mDisplayName.getEditText().getText().toString();

        Set<String> uuids = new HashSet<>();

        // Scan flags are collected over the checked devices. Bluefi devices set both flags, Wi-Fi
        // devices set only the gateware scan, and any other device sets only the BLE scan. For
        // example, one Wi-Fi lamp plus one other device gives both true, while no checked devices
        // leaves both false and the job service starts no scan.
        boolean runBLEScan = false;
        boolean runGatewareScan = false;

        for (DeviceItem item : mAdapter.getDeviceItems()) {
            if (mAdapter.isItemChecked(mAdapter.getPosition(item))) {
                uuids.add(item.device.uuid);

                // Bluefi devices may be reached both over BLE and over the gateware
                if(item.device.isBluefiDevice()) {
                    runBLEScan = true;
                    runGatewareScan = true;
                }
                else if(item.device.isWifiDevice()) {
                    runGatewareScan = true;
                }
                else {
                    runBLEScan = true;
                }
            }
        }

        // apply writes to disk in the background, but reads through the same SharedPreferences
        // object see the new values at once, so the update broadcast below picks up the new title.
        preferences.edit()
                .putString(String.format(Locale.getDefault(), KEY_APPWIDGET_TITLE, mAppWidgetId), deviceName)
                .putStringSet(String.format(Locale.getDefault(), KEY_APPWIDGET_DEVICES, mAppWidgetId), uuids)
                .putBoolean(String.format(Locale.getDefault(), KEY_APPWIDGET_RUN_BLE_SCAN, mAppWidgetId), runBLEScan)
                .putBoolean(String.format(Locale.getDefault(), KEY_APPWIDGET_RUN_GATEWARE_SCAN, mAppWidgetId), runGatewareScan)
                .apply();

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        mFirebaseAnalytics.logEvent("WidgetSaved", null);

        // An explicit ACTION_APPWIDGET_UPDATE broadcast to the provider makes AppWidget.onUpdate
        // redraw only this widget with the new title.
        Intent updateIntent = new Intent(this, AppWidget.class);

        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {mAppWidgetId});

        sendBroadcast(updateIntent);

        Intent result = new Intent();

        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);

        // A configuration activity must return RESULT_OK with the widget id for the widget host to
        // keep a newly placed widget.
        setResult(RESULT_OK, result);

        finish();
    }

}
