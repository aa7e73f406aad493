/*
 * Shows the stored sensor devices as a list grouped under room headers, and keeps that list in
 * step with the database and with live Bluetooth scans. requery() rebuilds the adapter from the
 * "devices" table, reusing device objects that DeviceManager already holds. It runs on resume and
 * whenever a DATA_CHANGED broadcast names that table. onScan() swaps a listed entry's device for
 * the freshly scanned one, stores a changed firmware version and takes the battery level from the
 * advertising data. When any Wi-Fi sensor is listed, a timer-driven connection check starts;
 * onPause and onDestroyView cancel it.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.sensor.SensorControlActivity;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class SensorsFragment extends Fragment implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {

    private static int LAYOUT_ID = R.layout.fragment_sensors;

    // UI members
    private SensorsFragmentAdapter mAdapter;
    private ListView mListView;
    // Data members
    private DatabaseHelper mHelper;
    private DeviceScanner mScanner;

    private SnackbarCallbackManager mSnackbarManager;
    /**
     * Set to true by requery() as soon as a Wi-Fi device is listed; this class never sets it back
     * to false, so onResume keeps re-showing the snackbar check afterwards.
     */
    boolean checkL4HProvision = false;
    /**
     * Created lazily by requery() and cancelled and nulled by cancelL4hConnexionCheck(), which
     * lets the next requery() build a fresh Timer.
     */
    Timer l4hConnexionCheckTaskTimer;
    L4HConnectionChecker l4hConnexionChecktask;

    /**
     * Registered with the activity for the DATA_CHANGED action; it rebuilds the list only when the
     * broadcast names the "devices" table, so changes to other tables are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tableChanged = intent.getStringExtra("TABLE_NAME");
            if (tableChanged.equals("devices")) {
                SensorsFragment.this.requery();
            }
        }
    };

    /**
     * Local broadcasts only trigger a redraw without re-reading the database: a sensor-state
     * change always does, and a device update does only when that device is a sensor.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                if (intent.hasExtra("SENSOR_STATE")) {
                    mAdapter.notifyDataSetChanged();
                } else {
                    if (intent.hasExtra("DEVICE")) {
                        Device device = intent.getParcelableExtra("DEVICE");
                        if (device.isSensor()) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity();
        // The helper is obtained with the application context, and onDestroy closes it.
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        mScanner = DeviceScanner.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The empty view is shown by ListView whenever the adapter holds no rows.
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));

        // The host activity must be an AwoxActivity, since its snackbar manager is shared; it is
        // re-parented onto this layout's coordinator and reset here.
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(coordinatorLayout);
        mSnackbarManager.reset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is created before the receiver is registered and before onResume runs,
        // because requery() uses mAdapter without a null check.
        mAdapter = new SensorsFragmentAdapter(getActivity());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);
        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered here and unregistered in onDestroyView, so database changes keep the list
        // current even while the fragment is paused.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The local receiver only lives between onResume and onPause, so row redraws happen only
        // while the fragment is visible.
        LocalBroadcastManager.getInstance(SensorsFragment.this.getContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(MainApplication.class.getName()));

        // The scan listener is registered before requery() fills the adapter; onScan() ignores any
        // device not yet in the list, so early results are dropped.
        mScanner.registerOnScanListener(this);
        requery();

        if (mAdapter != null && mListView != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mListView.getChildAt(i) != null && mListView.getItemAtPosition(i) != null && mListView.getItemAtPosition(i) instanceof DeviceItem) {
                    mListView.getChildAt(i).setEnabled(false);
                }
            }
        }
        // Check l4h provision
        if (checkL4HProvision) {
            // onPause resets the snackbar, so the internet check is shown again on return whenever
            // an earlier requery found a Wi-Fi device.
            mSnackbarManager.show();
            mSnackbarManager.checkInternetAccess(checkL4HProvision);
        }

    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause(), mirroring registration after super.onResume().
        LocalBroadcastManager.getInstance(SensorsFragment.this.getContext()).unregisterReceiver(mReceiverLocal);

        super.onPause();
        mScanner.unregisterOnScanListener(this);
        mSnackbarManager.reset();
        // Stops the scheduled connection check so it does not keep running while the fragment is
        // not visible.
        cancelL4hConnexionCheck();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
        cancelL4hConnexionCheck();
    }

    /**
     * Safe to call repeatedly, because each reference is nulled after it is cancelled. A cancelled
     * java.util.Timer cannot accept new tasks, so nulling it forces requery() to create a new one.
     */
    private void cancelL4hConnexionCheck() {
        if(l4hConnexionCheckTaskTimer!=null){
            l4hConnexionCheckTaskTimer.cancel();
            l4hConnexionCheckTaskTimer = null;
        }
        if(l4hConnexionChecktask!=null){
            l4hConnexionChecktask.cancel();
            l4hConnexionChecktask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the helper obtained in onCreate.
        mHelper.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add: {
                Intent intent = new Intent(getActivity(), SensorScannerActivity.class);
                // Started through the activity with request code 2, so the result is delivered to
                // the activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 2);
                return true;
            }
            case R.id.help: {
                showHelp();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onScan(DeviceScanner scanner, Device scannedDevice) {
        // Only devices already listed are handled; a scan of an unlisted device returns null here
        // and is ignored.
        DeviceItem item = getDeviceItem(scannedDevice);
        if (item != null) {
            AdvertisingPacket packet = null;
            if (scannedDevice.scanRecord == null) {
                Log.e(getClass().getName(), "onScan() scanRecord is null for device = " + scannedDevice.toString());
            } else {
                // 0xff is the Bluetooth advertising-data type for manufacturer-specific data,
                // which ManufacturerSpecificData reads below for the firmware version and battery
                // level.
                packet = AdvertisingPacket.from(scannedDevice.scanRecord, (byte) 0xff);
            }
            if (packet != null) {
                String columns[] = {"version"};
                SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", scannedDevice.uuid);
                Cursor cursor = mHelper.query("devices", columns, selectionBuilder.getSelection(),
                        selectionBuilder.getSelectionArgs(), null);
                // If no stored row matches the uuid, nothing is written, but the scanned device
                // still replaces the listed one below.
                if (cursor.moveToFirst()) {
                    String currentVersion = cursor.getString(cursor.getColumnIndex("version"));
                    // The stored version is passed in alongside the packet data, and the table is
                    // updated only when the detected value differs, so repeated scans of the same
                    // firmware cause no writes.
                    String detectedVersion = ManufacturerSpecificData.getFirmwareVersion(packet.data, OtaUtils.isPlugLegacy(scannedDevice.modelName),
                            currentVersion);
                    if (!TextUtils.equals(currentVersion, detectedVersion)) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("version", detectedVersion);
                        mHelper.update("devices", contentValues, selectionBuilder.getSelection(),
                                selectionBuilder.getSelectionArgs());
                    }
                }
                cursor.close();
            }

            // the scanned device replaces the stored one
            item.device = scannedDevice;
            // The listed item now refers to the scanned object, and the device is flagged as
            // linked by scan.
            item.device.setLinkedByScan(true);

            if (packet != null) {
                // -1 is the default returned when no level is found; it leaves the previous level,
                // and so does any reading above 100, for example 101.
                int battery = ManufacturerSpecificData.getBatteryLevel(packet.data, -1);
                if (battery != -1 && battery <= 100) {
                    item.device.setBatteryLevel(battery);
                }
            }

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Look for an item in the list which is concerned by the newly scanned
     * device.
     *
     * @param scannedDevice
     * @return item matching the scanned device; <code>null</code> if we could
     * not find one.
     */
    private DeviceItem getDeviceItem(Device scannedDevice) {
        // A linear search that skips header strings. item is reset to null after each mismatch, so
        // the method returns null unless a uuid matches, and the first match wins.
        DeviceItem item = null;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object tmpItem = mAdapter.getItem(i);
            if (tmpItem instanceof DeviceItem) {
                item = (DeviceItem) tmpItem;
                if (item.device.uuid.equals(scannedDevice.uuid)) {
                    break;
                }
                item = null;
            }
        }
        return item;
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // get the current clicked item
        DeviceItem item = (DeviceItem) mAdapter.getItem(position);

        // Header rows are disabled by the adapter's isEnabled(), so clicks reach only positions
        // that hold a DeviceItem.
        if (item != null) {
            // Bluefi sensors open their history
            if (item.device.isBluefiDevice()) {
                Intent intent = new Intent(getActivity(), HistoryActivity.class);
                intent.putExtra("device", item.device);
                // The row's tag is the SensorViewHolder set by the adapter, so the history screen
                // opens with the state label currently shown in the row.
                SensorsFragmentAdapter.SensorViewHolder currentHolder = (SensorsFragmentAdapter.SensorViewHolder) view.getTag();
                intent.putExtra("device_name", item.displayName);
                intent.putExtra("current_state", currentHolder.stateLabel.getText());
                intent.putExtra("device_uuid", item.device.uuid);
                startActivity(intent);
            } else if (item.device.isSensor() && item.device.isValid()) {
                Intent intent = new Intent(getActivity(), SensorControlActivity.class);
                intent.putExtra("device", item.device);
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The settings screen opens even when no item is found, just without the "item" extra.
        DeviceItem item = (DeviceItem) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        if (item != null) {
            intent.putExtra("item", item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Show help dialog without image.
     */
    private void showHelp() {
        // Inflated without a parent because the dialog supplies the container.
        View view = View.inflate(getActivity(), R.layout.dialog_sensor_help, null);

        new AlertDialog.Builder(getActivity()).setTitle(R.string.help).setView(view).show();
    }

    /**
     * Recreate the list, according to the database content.
     */
    private void requery() {
        DeviceManager deviceManager = DeviceManager.getInstance();
        // The adapter holds two kinds of rows: room-name strings used as headers, and DeviceItem
        // entries. Each call rebuilds both from scratch.
        mAdapter.clear();

        String[] columns = {"uuid", "friendlyName", "modelName",
                "displayName", "macAddress", "room",
                "image", "hardwareVersion", "version"};
        // The selection keeps three model-name prefixes; each argument ends in % so LIKE matches
        // any suffix.
        String selection = "modelName LIKE ?"
                + " OR modelName LIKE ?"
                + " OR modelName LIKE ?";
        List<Device> devicesWithOtaVersionChanged = new ArrayList<>();
        String[] selectionArgs = {Sensor.MODEL_NAME_PREFIX + "%", "EPIRm%", "EPIR-Zm%"};
        // Rows come sorted by room first, so all devices of a room arrive together. For example,
        // rooms Hall, Hall and Office give the rows [Hall, d1, d2, Office, d3].
        String sortOrder = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";
        Cursor cursor = mHelper.query("devices", columns, selection, selectionArgs, sortOrder);
        DeviceDescriptor deviceDescriptor;
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            // A live device from DeviceManager is preferred. Otherwise a placeholder is built from
            // the model's descriptor and registered as scanned, so the next requery() finds that
            // same object.
            Device device = deviceManager.getDeviceByUUID(uuid);
            if (device == null) {
                String modelname = cursor.getString(cursor.getColumnIndex("modelName"));
                String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
                // device item from database is not scanned
                deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelname);
                device = deviceDescriptor.getNewDevice();
                device.setUuid(uuid);
                device.setFriendlyName(friendlyName);
                deviceManager.putInScannedDevices(device.uuid, device);
            } else {
                // When the in-memory firmware version differs from the stored one, the device is
                // collected and written back only after the cursor is closed.
                String otaVersion = device.firmwareVersion;
                String dbVersion = cursor.getString(cursor.getColumnIndex("version"));

                if (otaVersion != null && !otaVersion.equals(dbVersion)) {
                    device.firmwareVersion = otaVersion;
                    devicesWithOtaVersionChanged.add(device);
                }
            }
            String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            // A stored hardware version overrides the device's value only when it is non-empty.
            if (!TextUtils.isEmpty(hardwareVersion)) {
                device.hardwareVersion = hardwareVersion;
            }

            DeviceItem item = new DeviceItem(device);
            item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            item.room = cursor.getString(cursor.getColumnIndex("room"));
            item.image = cursor.getString(cursor.getColumnIndex("image"));

            // A header is added only the first time a room name appears, and the match is
            // case-sensitive. Because of the sort, the devices of each room follow its header.
            if (mAdapter.getPosition(item.room) == -1) {
                mAdapter.add(item.room);
            }

            mAdapter.add(item);

            // Any Wi-Fi device turns on the provision check and asks the snackbar manager to check
            // internet access.
            if (device.isWifiDevice()) {
                checkL4HProvision = true;
                mSnackbarManager.checkInternetAccess(checkL4HProvision);
            }
        }
        cursor.close();

        if (checkL4HProvision) {
            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
            // The timer check and the gateware scan start only if the gateware scanner has not yet
            // checked provisioning.
            if (!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision()) {
                // Start Timer to check for connexion (cancelled in onPause)
                if (l4hConnexionCheckTaskTimer == null) {
                    // An existing timer is reused, but each pass that reaches this point creates
                    // and schedules a new checker task.
                    l4hConnexionCheckTaskTimer = new Timer();
                }
                l4hConnexionChecktask = new L4HConnectionChecker(MainApplication.getCloudType(), l4hConnexionCheckTaskTimer);
                // launch the gateware scan
                DeviceScanner.getInstance().startGatewareScan();
                // schedule the connection check
                l4hConnexionChecktask.schedule(l4hConnexionCheckTaskTimer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);

            }
        }

        // The version writes run after the cursor is closed, so the table is not updated while it
        // is still being read.
        for (Device deviceWithOtaVersionChanged : devicesWithOtaVersionChanged) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("version", deviceWithOtaVersionChanged.firmwareVersion);
            SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?",
                    deviceWithOtaVersionChanged.uuid);
            mHelper.update("devices", contentValues, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
        }
    }

}
