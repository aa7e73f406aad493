/*
 * Shows the devices that can get a firmware update, grouped under room headers, and runs one batch
 * update through UpdateAllService. onCreate fills the list from the EXTRA_DEVICES map and
 * registers one receiver for the four OTA broadcast actions. Until the run starts, scanner
 * broadcasts decide which rows are available and whether the start button is enabled.
 * startUpdateAll stops scanning and hands the device list to the service. Per-device progress
 * events then redraw rows and store the new version in the database. Completed UUIDs are returned
 * as the result, and the run's finish event closes the screen through a dialog.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.ota.RevogiOTAService;
import com.melmelio.smart.control.ota.UpdateAllService;
import com.melmelio.smart.control.ota.ZigBeeMeshOTAService;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smartledrx.SmartLEDRx;
import com.melmelio.smartlightz.SmartLightZ;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class UpdateAllActivity extends ToolbarActivity implements View.OnClickListener {
    /**
     * onRegisterScanner returns only this entry, so only BLE scanning is asked for while the
     * screen is open.
     */
    private static final String[] SCANNERS = new String[]{"BLE_SCANNER"};
    public static final String EXTRA_DEVICES = "DEVICES";
    public static final String EXTRA_UPDATES = "UPDATES";
    /**
     * Maps each listed device to the label shown as its row's first text, looked up in
     * onBindViewHolder. The key set is the list that is shown.
     */
    private HashMap<Device, String> mDevices;
    private UpdateAllListAdapter mUpdateAllListAdapter;
    private RecyclerView mRecyclerView;
    private Button mStartButton;
    /**
     * Help dialog opened from a row's help icon. The scanner receiver dismisses it when the device
     * it was opened for, kept in mUuidHelpPairing, becomes available.
     */
    private AlertDialog mAlertDialog;
    private String mUuidHelpPairing;
    /**
     * Set by the PROGRESS_STARTED event and cleared by PROGRESS_FINISHED. While it is set, system
     * back is ignored and the toolbar arrow asks for confirmation.
     */
    private boolean mStarted = false;
    /**
     * UUIDs of devices that reported state -5. The size picks the finished message, and the list
     * goes back to the caller under EXTRA_UPDATES.
     */
    private ArrayList<String> mUuids = new ArrayList<>();
    /**
     * Partial wake lock acquired in onCreate through acquireWakeLock and released in onDestroy.
     */
    PowerManager.WakeLock wakelock = null;
    public static int LAYOUT_ID = R.layout.activity_firmware_upgrade_all;
    /**
     * Stays null until startUpdateAll. Once set, onResume no longer registers the scanner receiver
     * and onDestroy stops the service.
     */
    private Intent mService;

    /**
     * Broadcasts with the UpdateAllService action describe the whole run through a PROGRESS
     * string. Broadcasts with any of the other three actions describe one device through its
     * address, a state code and a percentage.
     */
    private BroadcastReceiver mOTAEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UpdateAllService.FILTER)) {
                String progress = intent.getStringExtra("PROGRESS");
                if (progress.equals("PROGRESS_STARTED")) {
                    mStarted = true;
                } else if (progress.equals("PROGRESS_FINISHED")) {
                    mStarted = false;
                    if (!isFinishing()) {
                        // The finished message depends on the count. With no completions the zero
                        // string is used; with 3 completions the plural form for 3 is used with 3
                        // filled in. The dialog cannot be cancelled, so only OK dismisses it, and
                        // OK closes the screen.
                        new AlertDialog.Builder(UpdateAllActivity.this)
                                .setMessage(
                                        mUuids.isEmpty() ? getString(R.string.pop_up_update_all_finished_zero) :
                                                getResources().getQuantityString(R.plurals.pop_up_update_all_finished, mUuids.size(), mUuids.size()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        finish();

                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                }
            } else {
                String deviceAddress = intent.getStringExtra("DEVICE_ADDRESS");
                // Negative states are phases such as connecting or completed; any other state
                // shows the PROGRESS value as a percentage.
                int state = intent.getIntExtra("STATE", 0);
                int value = intent.getIntExtra("PROGRESS", 0);
                // For state -5 the adapter also writes the device's new version to the database,
                // even when its row is not laid out.
                mUpdateAllListAdapter.updateProgressBar(deviceAddress, state, value);
                // -5: update completed
                if (state == -5) {
                    mUuids.add(HardwareUtils.getUuid(deviceAddress));
                    // The result is reset after every completion with the whole list, so the
                    // caller receives every UUID completed so far even if the screen closes in the
                    // middle of a run.
                    Intent extras = new Intent();
                    extras.putStringArrayListExtra(EXTRA_UPDATES, mUuids);
                    UpdateAllActivity.super.setResult(RESULT_OK, extras);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on through the window flag, and the CPU stays awake through the wake
        // lock, for as long as the activity lives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        acquireWakeLock();
        entryPointNeeded = false;
        isOTA = true;

        // The launching intent must carry EXTRA_DEVICES; without its extras or this entry, the
        // isEmpty check below has nothing to act on.
        mDevices = (HashMap<Device, String>) getIntent().getExtras().get(EXTRA_DEVICES);

        mUpdateAllListAdapter = new UpdateAllListAdapter(this);

        mStartButton = (Button) findViewById(R.id.start_all_updates);
        mStartButton.setOnClickListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.list_updatable_devices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mUpdateAllListAdapter);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // During a run the arrow asks first. OK finishes the screen, and onDestroy then
                // stops the service; cancel keeps the screen open.
                if (mStarted) {
                    new AlertDialog.Builder(UpdateAllActivity.this)
                            .setMessage(
                                    getString(R.string.pop_up_update_all_in_progress))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show();


                } else {
                    finish();
                }
            }
        });

        // With an empty map the adapter stays empty, and checkDeviceAvailable is not called here.
        if (!mDevices.isEmpty()) {
            // HashMap keys come in no fixed order; addAll sorts them by room and then by name.
            ArrayList<Device> list = new ArrayList<>(mDevices.keySet());
            mUpdateAllListAdapter.addAll(list);
            // Swaps listed devices for their scanned counterparts, so availability reflects the
            // latest scan before the start button is set.
            refreshWithDeviceManager();
        }

        // Each action gets its own registration of the same receiver, which is removed once in
        // onDestroy.
        registerOTAEventsReceiver(MeshOTAService.FILTER);
        registerOTAEventsReceiver(RevogiOTAService.FILTER);
        registerOTAEventsReceiver(UpdateAllService.FILTER);
        registerOTAEventsReceiver(ZigBeeMeshOTAService.FILTER);
    }

    private void registerOTAEventsReceiver(String action) {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        registerReceiver(mOTAEventsReceiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unregistering first means repeated resumes never stack registrations. Registration
        // happens again only before a run starts, because startUpdateAll freezes availability.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);
        if (mService == null) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverScanner,
                    new IntentFilter(MainApplication.class.getName()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mOTAEventsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);
        // Pairs with the acquire in onCreate; the lock is held for the activity's whole life.
        wakelock.release();
        if (mService != null) {
            // Destroying the screen stops the update service as well, even in the middle of a run.
            stopService(mService);
        }
    }

    @Override
    public void onBackPressed() {
        // While a run is active, system back does nothing; the toolbar arrow is the only way out,
        // and it asks for confirmation.
        if (mStarted) return;

        super.onBackPressed();
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onClick(View view) {
        // Shared by the help icon in a row, the start button, and whole device rows, which fall to
        // the default branch.
        switch (view.getId()) {
            case R.id.help_pairing: {
                // The help icon sits three views below the row's root, so three getParent calls
                // reach the view the RecyclerView knows. This depends on the row layout's nesting.
                DeviceViewHolder parent = (DeviceViewHolder) mRecyclerView.getChildViewHolder((View) view.getParent().getParent().getParent());
                Device device = parent.device;
                int id;
                // Helper layout selection: RCU devices first, then sensors that are not Wi-Fi,
                // then model "SMS-M". Every other device gets the default helper layout.
                if (DeviceUtils.isRCUDevice(device)) {
                    id = R.layout.dialog_rcu_helper;
                } else if (device.isSensor() && !device.isWifiDevice()) {
                    id = R.layout.dialog_eglo_sensor_helper;
                } else {
                    switch (device.modelName) {
                        case "SMS-M":
                            id = R.layout.dialog_smart_pebble_helper;
                            break;
                        default:
                            id = R.layout.dialog_schneider_dimmer_helper;
                            break;
                    }
                }
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.help)
                        .setView(View.inflate(this, id, null))
                        .create();
                // Remembered so the scanner receiver can tell whether the open dialog belongs to
                // the device that just became available.
                mUuidHelpPairing = device.uuid;
                mAlertDialog.show();
                break;
            }
            case R.id.start_all_updates:
                // The warning must be accepted with OK before the run starts; cancel leaves
                // everything unchanged.
                if (checkAlarmRemoved()) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.alarms_removed))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startUpdateAll();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show();
                } else {
                    startUpdateAll();
                }
                break;
            default: {
                // Tapping a row shows release notes, but only for mesh devices, ZigBee mesh
                // devices, or devices with a firmware info resource. Other devices show nothing.
                DeviceViewHolder holder = (DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
                Device device = holder.device;
                FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, device);
                // The third branch below is reached only when firmwareInfo is non-null, which the
                // outer test guarantees.
                if (OtaUtils.isMeshDevice(device) || device.isZigbeeMesh() || firmwareInfo != null) {
                    String version;
                    String releaseNote;
                    if (OtaUtils.isMeshDevice(device)) {
                        version = SmartLEDRx.getVersion();
                        releaseNote = getString(R.string.release_note_mesh_light);
                    } else if (device.isZigbeeMesh()) {
                        version = SmartLightZ.getVersion();
                        releaseNote = getString(R.string.release_note_zigbee);
                    } else if (firmwareInfo.version != null) {
                        version = firmwareInfo.version;
                        releaseNote = firmwareInfo.releaseNote;
                    } else {
                        // A firmware info entry without a version gets the "unknown" title and an
                        // empty message.
                        version = getString(R.string.unknown);
                        releaseNote = "";
                    }

                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.release_note_news, version))
                            .setMessage(releaseNote)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
                break;
            }
        }
    }

    // True when a mesh device advertises a firmware older than 1.3 and the update brings 1.3 or newer
    private boolean checkAlarmRemoved() {
        // Checks every listed device and returns true at the first match. For example, an
        // advertised version of 1.2.5 with a target of 1.3.0 gives fav[0]=1 and fav[1]=2<3, which
        // counts as old, and v[0]=1 and v[1]=3, which counts as new, so the result is true.
        for (Device device : mUpdateAllListAdapter.getDeviceItems()) {
            if (device != null && OtaUtils.isMeshDevice(device)) {
                String firmwareVersionAdvertised = OtaUtils.getFirmwareVersionAdvertised(device);
                String version = null;
                FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(UpdateAllActivity.this, device);

                if (OtaUtils.isMeshDevice(device)) {
                    version = SmartLEDRx.getVersion();
                } else if (firmwareInfo != null)
                    version = firmwareInfo.version;
                if (firmwareVersionAdvertised != null && version != null) {
                    // Only the first two dot-separated parts are compared. For example, 0.9 counts
                    // as older than 1.3, while 1.3.1 or 2.0 do not.
                    String[] fav = firmwareVersionAdvertised.split("\\.");
                    String[] v = version.split("\\.");
                    if ((Integer.parseInt(fav[0]) < 1
                            || (Integer.parseInt(fav[0]) == 1 && Integer.parseInt(fav[1]) < 3))
                            && (Integer.parseInt(v[0]) > 1
                            || Integer.parseInt(v[0]) == 1 && Integer.parseInt(v[1]) >= 3)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void startUpdateAll() {
        // Scanning stops and the scanner receiver is removed, so rows keep the availability they
        // had at start. Disabling the button prevents a second start.
        DeviceScanner.getInstance().stopBLEScan();
        mStartButton.setEnabled(false);
        LocalBroadcastManager.getInstance(UpdateAllActivity.this).unregisterReceiver(mReceiverScanner);
        mService = new Intent(this, UpdateAllService.class);
        // The service gets the adapter's devices in display order, without room headers.
        mService.putExtra("DEVICES", mUpdateAllListAdapter.getDeviceItems());
        startService(mService);
        // The start button is already disabled at this point; this marks the available rows as
        // waiting.
        mUpdateAllListAdapter.updatesStarted();

    }

    private void refreshWithDeviceManager() {
        // For each listed device, the first equal device in the manager's scanned map is cloned
        // and put into the same adapter slot. adapter.update finds that slot through equals.
        for (Device device : mUpdateAllListAdapter.getDeviceItems()) {
            for (Device d : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                if (device.equals(d)) {
                    d = d.clone();
                    mUpdateAllListAdapter.update(d);
                    break;
                }
            }
        }
        checkDeviceAvailable();
    }

    private void checkDeviceAvailable() {
        boolean available = false;
        for (Device device : mUpdateAllListAdapter.getDeviceItems()) {
            // The && binds tighter than the ||. A device counts as available when it is mesh or
            // ZigBee and scanned, or when it is valid in any case.
            if (device.isMeshOrZigbee() && device.isScanned()
                    || device.isValid()) {
                available = true;
                break;
            }
        }
        // The button is enabled only when at least one device is available; otherwise it stays
        // disabled.
        mStartButton.setEnabled(available);
    }

    /**
     * Registered only while no run has started. It acts only when a listed device's availability
     * changes, meaning a flip of the scanned flag for mesh or ZigBee devices, or a flip of the
     * valid flag for any device.
     */
    private final BroadcastReceiver mReceiverScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");

            if (mUpdateAllListAdapter != null) {
                for (Device d : mUpdateAllListAdapter.getDeviceItems()) {
                    if (d.equals(device)) {
                        if (((device.isMeshOrZigbee()
                                && d.isScanned() != device.isScanned())
                                || d.isValid() != device.isValid())) {
                            // The row gets a clone of the broadcast device, and the break leaves
                            // the loop after the first equal entry.
                            device = device.clone();
                            mUpdateAllListAdapter.update(device);
                            // Once a switch becomes reachable, its help dialog has nothing left to
                            // show, so it is dismissed, but only if it was opened for this same
                            // UUID.
                            if (OtaUtils.isSwitch(device)
                                    && mAlertDialog != null
                                    && mAlertDialog.isShowing()
                                    && device.uuid.equals(mUuidHelpPairing)) {
                                mAlertDialog.dismiss();
                            }

                            checkDeviceAvailable();
                        }
                        break;
                    }
                }
            }
        }
    };

    /**
     * Reads displayName from the devices table where uuid matches with LIKE. The first row is
     * used, and null is returned when no row matches. The helper is closed after each lookup.
     */
    private static String getDisplayName(Context context, Device device) {
        DatabaseHelper databaseHelper = DatabaseHelper
                .getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        String column = "displayName";
        String[] columns = new String[]{column};
        SelectionBuilder selection = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = databaseHelper.query("devices", columns,
                selection.getSelection(), selection.getSelectionArgs(), null);
        String name = null;
        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex(column));
        }
        cursor.close();
        databaseHelper.close();

        return name;
    }

    /**
     * The version follows the same priority as the release notes: mesh library, then ZigBee
     * library, then the firmware info resource. If none gives a value, the version column is not
     * written.
     */
    private void updateDatabase(Device device) {
        DatabaseHelper databaseHelper = DatabaseHelper
                .getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(UpdateAllActivity.this, device);
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        ContentValues values = new ContentValues();
        String version = "";
        if (OtaUtils.isMeshDevice(device)) {
            version = SmartLEDRx.getVersion();
        } else if (device.isZigbeeMesh()) {
            version = SmartLightZ.getVersion();
        } else if (firmwareInfo != null) {
            version = firmwareInfo.version;
        }
        if (!TextUtils.isEmpty(version)) {
            values.put("version", version);
            // The manager is told to ignore BLE-reported firmware versions only when a version was
            // actually written here.
            DeviceManager.getInstance().setIgnoreFirmwareVersionFromBLE(true);
        }
        // The hardware version comes from the device's advertisement and is written only when it
        // is non-empty.
        String hardwareBuildVersion = OtaUtils.getHardwareVersionAdvertised(device);
        if (!TextUtils.isEmpty(hardwareBuildVersion)) {
            values.put("hardwareVersion", hardwareBuildVersion);
        }
        databaseHelper.update("devices", values, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
        databaseHelper.close();
    }

    /**
     * Items mix String room headers and Device entries; the runtime type of each item decides its
     * view type and binding.
     */
    private class UpdateAllListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Object> mItems = new ArrayList<>();
        private LayoutInflater mInflater;
        /**
         * Returned by getPosition when no device in the list has the given address.
         */
        public int UNKNOWN_POSITION = -1;

        public UpdateAllListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void remove(Device device) {
            mItems.remove(device);
        }

        public boolean contains(Object item) {
            return mItems.contains(item);
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Builds a new list on each call, in display order with headers left out. Later update
         * calls replace entries in mItems, not in lists already returned.
         */
        ArrayList<Device> getDeviceItems() {
            ArrayList<Device> list = new ArrayList<>();
            for (Object object : mItems) {
                if (object instanceof Device) {
                    list.add((Device) object);
                }
            }
            return list;
        }

        /**
         * Replaces the whole content. Items are sorted by room and then by display name, both
         * ignoring case. For example, (Bedroom, Lamp), (kitchen, Bulb) and (Bedroom, Plug) become
         * "Bedroom", Lamp, Plug, "kitchen", Bulb.
         */
        void addAll(List<Device> list) {
            mItems.clear();

            ArrayList<DeviceItem> deviceItems = new ArrayList<>();
            for (Device device : list) {
                DeviceItem item = new DeviceItem(device);
                item.displayName = getDisplayName(UpdateAllActivity.this, device);
                item.room = RoomUtils.getRoomName(UpdateAllActivity.this, device);
                deviceItems.add(item);
            }

            Collections.sort(deviceItems, new Comparator<DeviceItem>() {
                @Override
                public int compare(DeviceItem lhs, DeviceItem rhs) {
                    final int room = lhs.room.compareToIgnoreCase(rhs.room);
                    return room == 0 ? lhs.displayName.compareToIgnoreCase(rhs.displayName) : room;
                }
            });

            // Each room name is inserted once, as a header before its devices
            for (DeviceItem item : deviceItems) {
                // contains compares with equals, so a room string is added as a header only before
                // the first device in that room.
                if (!contains(item.room)) {
                    mItems.add(item.room);
                }
                mItems.add(item.device);
            }
        }

        void update(Device device) {
            // The device must already be in the list, matched by equals. The object at that index
            // is swapped, and the row is rebound.
            int index = mItems.indexOf(device);
            mItems.set(index, device);
            notifyItemChanged(index);
        }

        /**
         * Progress is written straight into the visible row's views and is not kept in the
         * adapter. Events for rows that are not laid out are recorded and dropped, once a
         * completed update is stored.
         */
        void updateProgressBar(String deviceAddress, int state, int value) {
            // The row is found by hardware address, and its index counts header rows too.
            int position = getPosition(deviceAddress);
            // Events for unknown addresses are reported to Crashlytics as a non-fatal exception
            // and ignored.
            if (position == UNKNOWN_POSITION) {
                FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                fc.recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_POSITION_NOT_FOUND"));
                return;
            }
            // The database row is updated from the listed device once its update completes,
            // whether or not its row is laid out.
            if (state == -5) {
                updateDatabase((Device) getItem(position));
            }
            if (mRecyclerView == null) {
                FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                fc.recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_mRecyclerView"));
                return;
            }
            // A null holder means the row is off screen, so its status is never drawn.
            if ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position) == null) {
                FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                fc.recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_DeviceViewHolder"));
                return;
            }
            View itemView = ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).itemView;
            if (itemView == null) {
                FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                fc.recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_itemView"));
                return;
            }
            // This detail view is the same view DeviceViewHolder holds as text2, so a later rebind
            // overwrites the status written here.
            TextView text = (TextView) itemView.findViewById(R.id.detail);
            LinearLayout progressBarLayout = (LinearLayout) ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position))
                    .itemView.findViewById(R.id.layout_progress);
            ProgressBar bar = (ProgressBar) ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position))
                    .itemView.findViewById(R.id.progress_bar);
            TextView percentage = (TextView) ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position))
                    .itemView.findViewById(R.id.percentage);
            // States -1, -2, -3 and -5 show a status text and hide the bar. Any other state shows
            // the bar; for example, state 0 with value 42 shows "42%" and a determinate bar at 42.
            switch (state) {
                case -1: // connecting
                    progressBarLayout.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    text.setText(R.string.dfu_connecting);
                    break;
                case -2: // starting
                    progressBarLayout.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    text.setText(R.string.dfu_starting);
                    break;
                case -3: // aborted
                    progressBarLayout.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    text.setText(R.string.dfu_aborted);
                    break;
                case -5: // completed
                    progressBarLayout.setVisibility(View.GONE);
                    text.setVisibility(View.VISIBLE);
                    text.setText(R.string.firmware_update_completed);
                    break;
                default:
                    text.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.VISIBLE);
                    percentage.setText(value + "%");
                    bar.setIndeterminate(false);
                    bar.setProgress(value);
                    break;
            }
        }

        /**
         * Scans linearly and returns the index of the first Device whose hardwareAddress equals
         * the given address. The address must not be null.
         */
        int getPosition(String deviceAddress) {
            int pos = UNKNOWN_POSITION;
            for (Object object : mItems) {
                if (object instanceof Device && deviceAddress.equals(((Device) object).hardwareAddress)) {
                    pos = mItems.indexOf(object);
                    break;
                }
            }
            return pos;
        }

        void updatesStarted() {
            // Only rows that are available, by the same test as checkDeviceAvailable, are labelled
            // waiting. The loop stops at the first such row without a laid-out holder, and later
            // rows are left unchanged.
            for (Device device : getDeviceItems()) {
                if ((device.isMeshOrZigbee()
                        && device.isScanned())
                        || device.isValid()) {
                    DeviceViewHolder holder = (DeviceViewHolder) mRecyclerView
                            .findViewHolderForAdapterPosition(mItems.indexOf(device));
                    if (holder == null) {
                        FirebaseCrashlytics fc = FirebaseCrashlytics.getInstance();
                        fc.recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_DEVICE_HOLDER"));
                        return;
                    }
                    TextView text = (TextView) holder.itemView.findViewById(R.id.detail);
                    text.setText(R.string.waiting);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Resource ids serve as the view type keys, and 0 is used for an item that is neither
            // a header nor a device.
            int viewType = 0;

            Object item = getItem(position);
            if (item instanceof String) {
                viewType = R.id.view_type_room_header;
            } else if (item instanceof Device) {
                viewType = R.id.view_type_device;
            }

            return viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            switch (viewType) {
                case R.id.view_type_room_header: {
                    View v = mInflater.inflate(R.layout.list_item_room_header, parent, false);
                    holder = new RoomViewHolder(v);
                    break;
                }
                case R.id.view_type_device: {
                    View v = mInflater.inflate(R.layout.list_item_device_update_all, parent, false);
                    holder = new DeviceViewHolder(v);
                    break;
                }
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object item = getItem(position);
            if (item instanceof String) {
                ((RoomViewHolder) holder).displayName.setText((String) item);
            } else if (item instanceof Device) {
                Device device = (Device) item;
                DeviceViewHolder h = (DeviceViewHolder) holder;
                // Storing the device on the holder lets onClick know which device a tapped row or
                // help icon belongs to.
                h.device = device;
                h.icon.setImageResource(OtaUtils.getIcon(device));
                h.text1.setText(mDevices.get(device));
                // The click goes to the activity's default branch, which shows release notes.
                h.itemView.setOnClickListener(UpdateAllActivity.this);

                // Unavailable rows are dimmed to 30% with an empty detail, and only switches show
                // the help icon. Available rows are fully opaque, read "ready", and hide the help
                // icon.
                if (!((device.isMeshOrZigbee()
                        && device.isScanned())
                        || device.isValid())) {
                    h.icon.setAlpha(0.3f);
                    h.text1.setAlpha(0.3f);
                    h.text2.setAlpha(0.3f);
                    h.text2.setText("");

                    if (OtaUtils.isSwitch(device)) {
                        h.helper.setVisibility(View.VISIBLE);
                        h.helper.setOnClickListener(UpdateAllActivity.this);
                    } else {
                        h.helper.setVisibility(View.GONE);
                    }

                } else {
                    h.icon.setAlpha(1f);
                    h.text1.setAlpha(1f);
                    h.text2.setAlpha(1f);
                    h.text2.setText(R.string.ready);
                    h.helper.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    private class RoomViewHolder extends RecyclerView.ViewHolder {
        private TextView displayName;

        RoomViewHolder(View itemView) {
            super(itemView);

            // The header layout's text view with id password holds the room name, and its check
            // box is hidden.
            displayName = (TextView) itemView.findViewById(R.id.password);
            itemView.findViewById(R.id.check_box).setVisibility(View.GONE);
        }
    }

    /**
     * Fields are looked up once per inflated row. device is set at bind time, and text2 is the
     * detail view that updateProgressBar also writes.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        private Device device;
        private ImageView icon;
        private TextView text1;
        private TextView text2;
        private ImageView helper;

        DeviceViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.icon);
            text1 = (TextView) itemView.findViewById(R.id.name);
            text2 = (TextView) itemView.findViewById(R.id.detail);
            helper = (ImageView) itemView.findViewById(R.id.help_pairing);
        }
    }

    private void acquireWakeLock() {
        // Created once with the class name as its tag. acquire has no timeout, so the lock stays
        // held until onDestroy releases it.
        if (wakelock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        wakelock.acquire();
    }
}
