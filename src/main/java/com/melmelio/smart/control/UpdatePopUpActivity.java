/*
 * Shows a pop-up that lists devices with pending firmware updates, grouped under room headers, and
 * launches either one device's over-the-air update or a bulk update. The device-to-label map from
 * the launching intent fills the adapter on every resume. Scanner broadcasts and the
 * DeviceManager's scanned devices then refresh each row's reachability and whether the update-all
 * button is enabled. A row tap picks a path: mesh or Zigbee devices go straight to
 * GenericOTAActivity, while switches and legacy plugs first connect through a DeviceController,
 * whose onConnected and onWrite callbacks continue the flow. Results come back through
 * onActivityResult, which drops finished devices and closes the screen once none remain; leaving
 * early is gated by isMajorUpdateAvailable.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Listens for clicks on the buttons, the rows and each row's help icon, and receives
 * DeviceController callbacks for the connect-and-write sequence that puts a switch into update
 * mode.
 */
public class UpdatePopUpActivity extends NotifierActivity implements View.OnClickListener, DeviceController.DeviceListener {
    public static final String EXTRA_FORCE_UPDATE_VERIFICATION = "FORCE_UPDATE_VERIFICATION";
    /**
     * Key for a HashMap<Device, String>; the String value is the text shown in each device row.
     */
    public static final String EXTRA_DEVICES = "DEVICES";
    /**
     * Request codes 1 to 3 are single-device updates and 4 is the bulk update; onActivityResult
     * branches on them.
     */
    private static final int REQUEST_CODE_NORDIC_UPDATE = 1;
    private static final int REQUEST_CODE_MESH_UPDATE = 2;
    private static final int REQUEST_CODE_PLUG_UPDATE = 3;
    private static final int REQUEST_CODE_ALL_UPDATES = 4;
    /**
     * Any successful result with a request code below this, other than the bulk code 4, is handled
     * as a single-device update of mDevice.
     */
    private static final int MAX_UPDATE_REQUEST_CODE = 10;
    private static final int LAYOUT_ID = R.layout.update_pop_up;
    private RecyclerView mRecyclerView;
    private Adapter mAdapter;
    /**
     * Devices still awaiting update. Entries are removed as updates succeed, and the activity
     * finishes when the map becomes empty.
     */
    private HashMap<Device, String> mDevices;
    /**
     * The device of the last tapped row; onConnected, startUpdateMesh, startPlugUpdate and
     * onActivityResult all act on it.
     */
    private Device mDevice;
    private Button mUpdateAll;
    private DeviceController mController;
    /**
     * Version captured when a switch or legacy plug row is tapped; the previous value is passed
     * back into getFirmwareVersion, and onActivityResult reads it for SMS-M devices.
     */
    private String mFirmwareVersion;
    private boolean mForceUpdateVerif;
    private AlertDialog mAlertDialog;
    /**
     * Uuid of the device whose help dialog was last opened, so the scanner receiver can close that
     * dialog when the device becomes reachable.
     */
    private String mUuidHelpPairing;
    private boolean forceUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryPointNeeded = false;
        setContentView(LAYOUT_ID);
        // Unchecked cast of the serialized map; a missing extra is replaced by an empty map, so
        // later code can rely on mDevices being non-null.
        mDevices = (HashMap<Device, String>) getIntent().getExtras().get(EXTRA_DEVICES);
        if (mDevices == null) {
            Log.e(getClass().getName(), "onCreate() EXTRA_DEVICES not found in intent ! ");
            mDevices = new HashMap<>();
        }

        mForceUpdateVerif = getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE_VERIFICATION, false);
        forceUpgrade = getIntent().getBooleanExtra(GenericOTAActivity.EXTRA_FORCE_FIRMWARE_UPGRADE, false);

        ImageView cover = (ImageView) findViewById(R.id.cover);
        cover.setImageResource(R.drawable.cover_fw_update);


        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        // The header is inflated against the RecyclerView for layout parameters but not attached;
        // the adapter serves it as the item at position 0.
        View header = LayoutInflater.from(this).inflate(R.layout.update_pop_up_header, mRecyclerView, false);
        mAdapter = new Adapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setHeaderView(header);

        Button mAskMeLater = (Button) findViewById(R.id.ask_me_later);
        mAskMeLater.setOnClickListener(this);
        mUpdateAll = (Button) header.findViewById(R.id.update_all);
        mUpdateAll.setOnClickListener(this);
        // Stays disabled until checkDeviceAvailable finds at least one reachable device.
        mUpdateAll.setEnabled(false);

        CoordinatorLayout parent = findViewById(R.id.parent_layout);
        mSnackbarManager.setParent(parent);

        LinearLayout mRecycler = (LinearLayout) header.findViewById(R.id.recycler);
        LinearLayout mEmpty_message = (LinearLayout) header.findViewById(R.id.empty_message);

        // The header itself shows either the empty message or the list area, depending on whether
        // any device was passed in.
        if (mDevices == null || mDevices.isEmpty()) {
            mEmpty_message.setVisibility(View.VISIBLE);
            mRecycler.setVisibility(View.GONE);
        } else {
            mEmpty_message.setVisibility(View.GONE);
            mRecycler.setVisibility(View.VISIBLE);
        }

        if (mForceUpdateVerif || forceUpgrade) {
            mAskMeLater.setText(R.string.ask_me_later);
        } else {
            mAskMeLater.setText(R.string.ask_me_later);
        }

        // Built once and shown from the ask-me-later button when a major update is pending; OK
        // closes the activity, and the timestamp is written only when neither force flag is set.
        ignoreUpdateDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.ignore_major_update))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!(mForceUpdateVerif || forceUpgrade)) {
                            // Stores the current time in milliseconds under UPDATE_POP_UP_DATE in
                            // the private UPDATE_POP_UP preferences file.
                            getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE).edit()
                                    .putLong("UPDATE_POP_UP_DATE", GregorianCalendar.getInstance().getTimeInMillis())
                                    .apply();
                            finish();
                        } else {
                            finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Sent for every result, whatever its request code or outcome.
        notify(this, "SUCCEED_MESSAGE");

        // The bulk activity returns the uuids it updated under UPDATES. Matching devices are
        // collected first and removed afterwards, because removing from the key set while
        // iterating it would throw. For example, map {A, B, C} with UPDATES [A, C] leaves only B,
        // so the activity stays open.
        if (requestCode == REQUEST_CODE_ALL_UPDATES && resultCode == RESULT_OK) {
            ArrayList<String> updated = data.getStringArrayListExtra("UPDATES");
            ArrayList<Device> uuids = new ArrayList<Device>();
            for (Device key : mDevices.keySet()) {
                if (updated.contains(key.uuid)) {
                    uuids.add(key);
                }
            }
            for (Device s : uuids) {
                mDevices.remove(s);

            }
            if (!uuids.isEmpty()) {
                mAdapter.notifyDataSetChanged();
            }
            if (mDevices.isEmpty()) {
                finish();
            }
        } else if (requestCode < MAX_UPDATE_REQUEST_CODE && resultCode == RESULT_OK && mDevice != null) {

            Log.w(getClass().getName(), "onActivityResult() No need to update database now => should have been done in GenericOTAActivity ");
            if (!mDevices.isEmpty()) {
                // Removes the tapped device even when the Nordic update was started on a clone
                // with a shifted address.
                mDevices.remove(mDevice);
                mAdapter.notifyDataSetChanged();
            }
            if (requestCode == REQUEST_CODE_MESH_UPDATE || requestCode == REQUEST_CODE_PLUG_UPDATE) {

                if (mDevices.isEmpty()) {
                    finish();
                }

            } else if (requestCode == REQUEST_CODE_NORDIC_UPDATE) {
                // SMS-M devices need an extra step when the version captured at tap time is older
                // than 1.4. For example, "1.4" or "2.0" just finish when the map is empty, while
                // "1.3" saves uuid to hardware address in OTA_PREF and shows PebbleOTADialog,
                // finishing only after that dialog is dismissed.
                if (mDevice.modelName.equals("SMS-M")) {

                    String version = mFirmwareVersion;
                    if (version != null) {
                        String[] v = version.split("\\.");
                        // Splits on literal dots, so v[0] is the major number and v[1] the minor
                        // number.
                        if (Integer.parseInt(v[0]) > 1 || Integer.parseInt(v[1]) >= 4) {
                            if (mDevices.isEmpty()) {
                                finish();
                            }
                        } else {

                            getSharedPreferences("OTA_PREF", MODE_PRIVATE).edit()
                                    .putString(mDevice.uuid, mDevice.hardwareAddress).apply();
                            PebbleOTADialog dialog = new PebbleOTADialog(this, mDevice.uuid);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (mDevices.isEmpty()) {
                                        finish();
                                    }
                                }
                            });
                            dialog.init();

                        }

                    } else {
                        if (mDevices.isEmpty()) {
                            finish();
                        }
                    }
                } else {
                    if (mDevices.isEmpty()) {
                        finish();
                    }
                }
            }

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked on every start, because Bluetooth state or permissions may change while the
        // activity is in the background.
        mSnackbarManager.checkBluetoothServiceAndPermissions();
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"BLE_SCANNER"};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so scan broadcasts update the list
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(mReceiverScanner, new IntentFilter(MainApplication.class.getName()));
        notify(this, "SUCCEED_MESSAGE");

        DeviceManager.getInstance().disableAutoConnect();

        if (mDevices != null && !mDevices.isEmpty()) {
            // addAll clears and rebuilds the list from the current map, so returning from an
            // update activity shows the remaining devices re-sorted; refreshWithDeviceManager then
            // overlays the latest scan state.
            mAdapter.addAll((new ArrayList<Device>(mDevices.keySet())));
            refreshWithDeviceManager();
        }

        mSnackbarManager.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mController != null) {
            // Stops controller callbacks from reaching this activity after it is destroyed.
            mController.unregisterDeviceListener(this);
        }
        if (ignoreUpdateDialog != null) {
            // Dismissing here keeps the dialog's window from outliving the activity.
            ignoreUpdateDialog.dismiss();
            ignoreUpdateDialog = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is acted on only when a force flag is set; otherwise the press is consumed without
        // leaving.
        if (mForceUpdateVerif || forceUpgrade) {

            if (isMajorUpdateAvailable()) {

                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.ignore_major_update))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The qualified super call leaves through the base behaviour
                                // instead of re-entering this override.
                                UpdatePopUpActivity.super.onBackPressed();

                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show();

            } else {

                super.onBackPressed();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the snackbar manager can react to the Bluetooth permission outcome.
        mSnackbarManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    @Override
    public void onClick(final View v) {

        int id = v.getId();
        if (id == R.id.ask_me_later) {

            // A pending major update requires confirmation; the isFinishing check avoids showing a
            // dialog on a closing activity.
            if (isMajorUpdateAvailable()) {

                if (!isFinishing()) {
                    ignoreUpdateDialog.show();
                }
            } else {
                // Without a pending major update, the activity closes straight away, and the
                // dismissal time is recorded only when no force flag is set.
                if (!(mForceUpdateVerif || forceUpgrade)) {
                    getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE).edit()
                            .putLong("UPDATE_POP_UP_DATE", GregorianCalendar.getInstance().getTimeInMillis())
                            .apply();
                    finish();
                } else {
                    finish();
                }

            }

        } else if (id == R.id.update_all) {
            boolean containsItems = false;
            boolean containsSwitch = false;
            // Stop as soon as both a reachable non-switch device and a switch are known
            for (Device device : mAdapter.getDeviceItems()) {
                // Operator precedence makes this not-a-switch AND ((mesh or Zigbee AND scanned) OR
                // valid), which is the same reachability test used for dimming rows.
                if (!OtaUtils.isSwitch(device) && (device.isMeshOrZigbee() && device.isScanned() || device.isValid())) {
                    containsItems = true;
                    if (containsSwitch) {
                        break;
                    }
                }
                if (OtaUtils.isSwitch(device)) {
                    containsSwitch = true;
                    if (containsItems) break;
                }
            }
            // Switches are never part of the bulk update, so the user is told first. OK starts the
            // bulk update only if a reachable non-switch device exists; with only switches listed,
            // OK just closes the dialog.
            if (containsSwitch) {
                final boolean finalContainsItems = containsItems;
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.pop_up_update_all))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finalContainsItems) {
                                    startUpdateAllActivity();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                startUpdateAllActivity();
            }
        } else if (id == R.id.help_pairing) {
            // The help icon sits three levels below the row's itemView, so a change in the nesting
            // of list_item_device_update breaks this lookup.
            RecyclerView.ViewHolder child = mRecyclerView.getChildViewHolder((android.view.View) v.getParent().getParent().getParent());
            int layout;
            Device device = ((DeviceViewHolder) child).device;
            // Picks the helper layout: RCU devices first, then non-Wi-Fi sensors, then SMS-M, with
            // every other model falling back to the dimmer helper.
            if (DeviceUtils.isRCUDevice(device)) {
                layout = R.layout.dialog_rcu_helper;
            } else if (device.isSensor() && !device.isWifiDevice()) {
                layout = R.layout.dialog_eglo_sensor_helper;
            } else {
                switch (device.modelName) {
                    case "SMS-M":
                        layout = R.layout.dialog_smart_pebble_helper;
                        break;
                    default:
                        layout = R.layout.dialog_schneider_dimmer_helper;
                }
            }
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.help)
                    .setView(View.inflate(this, layout, null))
                    .create();
            mUuidHelpPairing = device.uuid;
            mAlertDialog.show();
        } else {


            // Rows register the activity on their itemView, so the clicked view is the holder's
            // own view.
            mDevice = ((DeviceViewHolder) mRecyclerView.getChildViewHolder(v)).device;

            // Unreachable devices only get a toast; no update starts.
            if ((mDevice.isMeshOrZigbee() && !mDevice.isScanned()) || !mDevice.isValid()) {
                Toast.makeText(this, R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
            } else if (!mDevice.isZigbeeMesh() && (OtaUtils.isSwitch(mDevice) || OtaUtils.isPlugLegacy(mDevice.modelName))) {

                // Reads the firmware version from the scan record's manufacturer data, and falls
                // back to the bundled firmware resource's version when none is found.
                AdvertisingPacket packet = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
                if (packet != null && packet.data != null) {
                    mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(packet.data,
                            OtaUtils.isPlugLegacy(mDevice.modelName), mFirmwareVersion);
                }
                if (mFirmwareVersion == null) {
                    FirmwareInfoRawResource res = FirmwareInfoRawResource.get(this, mDevice);
                    if (res != null) {
                        mFirmwareVersion = res.version;
                    }
                }
                // A switch already in DFU mode skips the connect-and-write step and goes straight
                // to the Nordic update.
                if (OtaUtils.isSwitchInDfu(mDevice) && !OtaUtils.isPlugLegacy(mDevice.modelName)) {
                    FirmwareInfoRawResource res = FirmwareInfoRawResource.get(this, mDevice);
                    if (res != null) {
                        // Update targets the hardware address with its last byte incremented
                        byte[] address = HardwareUtils.getAddress(mDevice.hardwareAddress);
                        // The update targets the address with its last byte plus one, so ...:0A
                        // becomes ...:0B. The Java byte increment wraps FF to 00 without carrying
                        // into the previous byte.
                        address[address.length - 1]++;

                        String hardwareAddress = HardwareUtils.getAddress(address);
                        Device clone = mDevice.clone();
                        clone.setHardwareAddress(hardwareAddress);

                        // The resource id is passed as startUpdate's pageToLaunch argument, and
                        // the update is started on a clone that carries the shifted address.
                        startUpdate(clone, res.resId);
                    }
                } else {
                    notify(this, "PROGRESS_MESSAGE");
                    // Connection is asynchronous; onConnected continues the flow, either writing
                    // the switch command or starting the plug update.
                    DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                    mController = controller;
                    controller.registerDeviceListener(this);
                    controller.connect();
                }
            } else {
                startUpdateMesh();
            }
            mRecyclerView.setClickable(false);

        }
    }

    /**
     * Copies every non-switch entry, reachable or not, into a new map for UpdateAllActivity; its
     * result arrives under REQUEST_CODE_ALL_UPDATES.
     */
    private void startUpdateAllActivity() {
        HashMap<Device, String> updates = new HashMap<>();
        for (Device key : mDevices.keySet()) {
            if (!OtaUtils.isSwitch(key)) {
                updates.put(key, mDevices.get(key));
            }
        }

        final Intent intent = new Intent(UpdatePopUpActivity.this, UpdateAllActivity.class);
        intent.putExtra(UpdatePopUpActivity.EXTRA_DEVICES, updates);
        startActivityForResult(intent, REQUEST_CODE_ALL_UPDATES);
    }

    /**
     * Matches each listed device against the DeviceManager's scanned devices and replaces the row
     * with a clone of the first equal match that is not named "unpaired".
     */
    private void refreshWithDeviceManager() {
        for (Object item : mAdapter.getDeviceItems()) {
            Device device = (Device) item;
            for (Device d : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                if (d.modelName.equals("SMS-M")
                        || d.modelName.equals("SCH-D")) {
                    // For SMS-M and SCH-D, the hardware address carried in the manufacturer data
                    // can differ from the scanned one. In that case the uuid of the Device object
                    // held as a key in the manager's map is rewritten before the equality check
                    // below.
                    AdvertisingPacket packet = AdvertisingPacket.from(d.scanRecord, (byte) -1);
                    if (packet != null) {
                        String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(packet.data, null);
                        if (!hardwareAddress.equals(d.hardwareAddress)) {
                            d.uuid = HardwareUtils.getUuid(hardwareAddress);
                        }
                    }
                }

                if (device.equals(d) && !"unpaired".equals(d.friendlyName)) {
                    Device clone = d.clone();
                    mAdapter.update(clone);
                    break;
                }
            }
        }

        // Run after all rows are refreshed, so the button reflects the final state.
        checkDeviceAvailable();
    }

    /**
     * Enables update-all when any row is reachable, switches included, using the same test as the
     * row dimming in onBindViewHolder.
     */
    private void checkDeviceAvailable() {
        boolean scanned = false;
        for (Device device : mAdapter.getDeviceItems()) {
            if ((device.isMeshOrZigbee() && device.isScanned()) || device.isValid()) {
                scanned = true;
                break;
            }
        }
        mUpdateAll.setEnabled(scanned);
    }

    @Override
    public void onConnected(DeviceController controller) {

        mController = controller;
        // Among switches, RCU devices and EGLO mesh sensors take the mesh update; the others
        // refresh the version and write switch_command 3, which onWrite confirms. Legacy plugs
        // start the plug update, and any other device gets no follow-up here.
        if (OtaUtils.isSwitch(mDevice)) {
            if (OtaUtils.isRCUDevice(mDevice) || OtaUtils.isEGLOSensorMesh(mDevice)) {
                startUpdateMesh();
            } else {

                AdvertisingPacket packet = AdvertisingPacket.from(mDevice.scanRecord, (byte) -1);
                if (packet != null && packet.data != null) {
                    mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(packet.data,
                            OtaUtils.isPlugLegacy(mController.getDevice().modelName), mFirmwareVersion);
                }
                if (mFirmwareVersion == null) {
                    mFirmwareVersion = FirmwareInfoRawResource.get(this, mDevice).version;
                }


                // The written value 3 is what onWrite checks in the first byte of the confirmed
                // data.
                controller.write("switch_command", 3);
            }
        } else if (OtaUtils.isPlugLegacy(mDevice.modelName)) {
            startPlugUpdate();
        }
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onDisconnected(DeviceController controller, int... reason) {
        // Sent on every disconnect, including the one onWrite triggers before starting the update.
        notify(this, "SUCCEED_MESSAGE");
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {

    }

    @Override
    public void onChange(DeviceController controller, String property, Object... values) {

    }

    /**
     * Acts only on an AwoxSmartSwitchController confirming switch_command with a byte array whose
     * first byte is 3. It then unregisters so no further callbacks arrive, derives the target
     * address from the controller's BluetoothDevice with its last byte plus one, disconnects, and
     * starts the Nordic update on a clone.
     */
    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {

        if (controller instanceof AwoxSmartSwitchController) {
            if ("switch_command".equals(property)
                    && values != null
                    && values[0] != null) {
                byte[] bytes = (byte[]) values[0];
                if (bytes.length > 0 && bytes[0] == 3) {
                    controller.unregisterDeviceListener(this);

                    Device clone = controller.getDevice();
                    FirmwareInfoRawResource res = FirmwareInfoRawResource.get(this, clone);
                    if (res != null) {
                        byte[] address = HardwareUtils.getAddress(((AwoxSmartSwitchController) controller)
                                .getBluetoothDevice().getAddress());
                        // For example, AA:BB:CC:DD:EE:10 becomes AA:BB:CC:DD:EE:11; FF wraps to 00
                        // with no carry.
                        address[address.length - 1]++;
                        String hardwareAddress = HardwareUtils.getAddress(address);
                        clone = clone.clone();
                        clone.setHardwareAddress(hardwareAddress);

                        controller.disconnect();
                        notify(this, "SUCCEED_MESSAGE");

                        startUpdate(clone, res.resId);
                    }
                }
            }
        }
    }

    /**
     * Looks up firmware info for the device passed in, which is the clone with the shifted
     * address; the result returns under REQUEST_CODE_NORDIC_UPDATE.
     */
    private void startUpdate(Device device, int pageToLaunch) {

        FirmwareInfoRawResource deviceFirmware = FirmwareInfoRawResource.get(this, device);
        Intent intent = GenericOTAActivity.getNordicUpdate(this,
                device, deviceFirmware, pageToLaunch);
        startActivityForResult(intent, REQUEST_CODE_NORDIC_UPDATE);
    }

    private void startUpdateMesh() {

        Intent intent;
        // There are three intent variants. Zigbee mesh also receives the force-upgrade flag, RCU
        // and EGLO sensors receive bundled firmware info, and other mesh devices use the plain
        // mesh intent. All of them report back under REQUEST_CODE_MESH_UPDATE.
        if (mDevice.isZigbeeMesh()) {
            intent = GenericOTAActivity.getZigbeeMeshUpdate(this, mDevice);
            intent.putExtra(GenericOTAActivity.EXTRA_FORCE_FIRMWARE_UPGRADE, forceUpgrade);
        } else if (OtaUtils.isRCUDevice(mDevice) || OtaUtils.isEGLOSensorMesh(mDevice)) {
            FirmwareInfoRawResource deviceFirmware = FirmwareInfoRawResource.get(this, mDevice);
            intent = GenericOTAActivity.getMeshUpdate(this, mDevice, deviceFirmware);
        } else {
            intent = GenericOTAActivity.getMeshUpdate(this, mDevice);
        }
        startActivityForResult(intent, REQUEST_CODE_MESH_UPDATE);
    }

    private void startPlugUpdate() {
        FirmwareInfoRawResource deviceFirmware = FirmwareInfoRawResource.get(this, mDevice);
        // Used for legacy plugs after onConnected; the result returns under
        // REQUEST_CODE_PLUG_UPDATE.
        Intent intent = GenericOTAActivity.getPlugUpdate(this, mDevice, deviceFirmware);
        startActivityForResult(intent, REQUEST_CODE_PLUG_UPDATE);
    }

    private final BroadcastReceiver mReceiverScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast carries a single Device; only the first equal row is examined.
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null) {
                for (Device d : mAdapter.getDeviceItems()) {
                    if (d.equals(device)) {
                        // Rows update only when reachability changes: the scanned flag for mesh or
                        // Zigbee devices not named "unpaired", or the valid flag for any device.
                        // Repeated identical broadcasts therefore cause no redraw.
                        if (((device.isMeshOrZigbee() && d.isScanned() != device.isScanned()) && !"unpaired".equals(device.friendlyName))
                                || d.isValid() != device.isValid()) {
                            Device clone = device.clone();
                            mAdapter.update(clone);
                            // When the switch whose help dialog is open becomes reachable, the
                            // dialog closes because the pairing help is no longer needed.
                            if (OtaUtils.isSwitch(device) && mAlertDialog != null && mAlertDialog.isShowing() && device.uuid.equals(mUuidHelpPairing)) {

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
     * Position 0 is always the header view. mItems holds room-name Strings and Device objects in
     * display order, shifted by one position to make room for the header.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<Object> mItems = new ArrayList<>();
        private LayoutInflater mInflater;
        private View mHeaderView;

        public Adapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        void setHeaderView(View headerView) {
            this.mHeaderView = headerView;
            notifyDataSetChanged();
        }

        public void remove(Device device) {
            mItems.remove(device);
        }

        public boolean contains(Object o) {
            return mItems.contains(o);
        }

        /**
         * Translates an adapter position into an mItems index by subtracting the header; position
         * 0 returns null.
         */
        public Object getItem(int i) {
            if (i == 0) {
                return null;
            }
            return mItems.get(i - 1);
        }

        /**
         * Filters out the room headers and returns a new list, so callers can iterate it while
         * update replaces items in mItems.
         */
        ArrayList<Device> getDeviceItems() {
            ArrayList<Device> items = new ArrayList<>();
            for (Object o : mItems) {
                if (o instanceof Device) {
                    items.add((Device) o);
                }
            }
            return items;
        }

        /**
         * Looks up the display name (one database query per device) and the room for each device,
         * then sorts by room and then by display name, both ignoring case. Null rooms skip the
         * room comparison, and a null display name is logged and compared as equal.
         */
        void addAll(List<Device> items) {
            mItems.clear();
            ArrayList<DeviceItem> tmp = new ArrayList<>();
            for (Device device : items) {
                DeviceItem td = new DeviceItem(device);
                td.displayName = getDisplayName(UpdatePopUpActivity.this, device);
                td.room = RoomUtils.getRoomName(UpdatePopUpActivity.this, device);
                tmp.add(td);
            }
            // For example, Lamp in Kitchen, Plug in Bedroom and Bulb in Kitchen become Bedroom,
            // Plug, Kitchen, Bulb, Lamp.
            Collections.sort(tmp, new Comparator<DeviceItem>() {
                @Override
                public int compare(DeviceItem lhs, DeviceItem rhs) {

                    int result = 0;
                    if (lhs.room != null && rhs.room != null) {
                        result = lhs.room.compareToIgnoreCase(rhs.room);
                    }
                    if (result == 0) {
                        if (lhs.displayName == null || rhs.displayName == null) {
                            Log.e(getClass().getName(), "addAll() compare() lhs.displayName or rhs.displayName is null");
                        } else {
                            result = lhs.displayName.compareToIgnoreCase(rhs.displayName);
                        }
                    }
                    return result;
                }
            });

            // Each room name is inserted once, before its first device
            for (DeviceItem td : tmp) {
                if (!contains(td.room)) {
                    mItems.add(td.room);
                }
                mItems.add(td.device);
            }
            notifyDataSetChanged();
        }

        /**
         * Replaces an equal item in place, so the row binds to the new instance's scan state. Both
         * shown callers pass a clone of a device already found equal to a listed item; an absent
         * device would give index -1 and make add throw.
         */
        void update(Device device) {
            int index = mItems.indexOf(device);
            mItems.remove(device);
            mItems.add(index, device);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int i) {
            Object o = getItem(i);
            if (i < 1) {
                return R.id.view_type_header;
            } else if (o instanceof String) {
                return R.id.view_type_room_header;
            } else if (o instanceof Device) {
                return R.id.view_type_device;
            }
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == R.id.view_type_header) {
                return new HeaderViewHolder(mHeaderView);
            } else if (viewType == R.id.view_type_room_header) {
                View view = mInflater.inflate(R.layout.list_item_room_header, parent, false);
                return new RoomViewHolder(view);
            } else if (viewType == R.id.view_type_device) {
                View view = mInflater.inflate(R.layout.list_item_device_update, parent, false);
                return new DeviceViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header view is already filled in by the activity, so there is nothing to bind.
            if (position == 0) {
                return;
            }
            Object item = getItem(position);
            if (item instanceof String) {
                ((RoomViewHolder) holder).displayName.setText((String) item);
            } else if (item instanceof Device) {
                Device device = (Device) item;
                DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
                viewHolder.device = device;
                viewHolder.icon.setImageResource(OtaUtils.getIcon(device));
                // The row label comes from mDevices, looked up with the listed Device as key.
                viewHolder.text1.setText(mDevices.get(device));
                viewHolder.text2.setText(OtaUtils.getCommercialName(device));
                holder.itemView.setOnClickListener(UpdatePopUpActivity.this);
                // Unreachable rows are dimmed to 30% opacity, and only switches get the pairing
                // help icon.
                if ((device.isMeshOrZigbee() && !device.isScanned()) || !device.isValid()) {
                    viewHolder.icon.setAlpha(0.3f);
                    viewHolder.text1.setAlpha(0.3f);
                    viewHolder.text2.setAlpha(0.3f);
                    if (OtaUtils.isSwitch(device)) {
                        viewHolder.helper.setVisibility(View.VISIBLE);
                        viewHolder.helper.setOnClickListener(UpdatePopUpActivity.this);
                    } else {
                        viewHolder.helper.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.icon.setAlpha(1f);
                    viewHolder.text1.setAlpha(1f);
                    viewHolder.text2.setAlpha(1f);
                    viewHolder.helper.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra item for the header.
            return mItems.size() + 1;
        }

    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView text1;
        private TextView text2;
        private ImageView helper;
        /**
         * Set on every bind and read by onClick to find the tapped device.
         */
        private Device device;

        DeviceViewHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.icon);
            this.text1 = (TextView) itemView.findViewById(R.id.friendly_name);
            // The view with id password shows the commercial name.
            this.text2 = (TextView) itemView.findViewById(R.id.password);
            this.helper = (ImageView) itemView.findViewById(R.id.help_pairing);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class RoomViewHolder extends RecyclerView.ViewHolder {
        private TextView displayName;

        RoomViewHolder(View itemView) {
            super(itemView);
            // Room headers reuse the same password text view for the room name and hide the
            // checkbox.
            this.displayName = (TextView) itemView.findViewById(R.id.password);
            itemView.findViewById(R.id.check_box).setVisibility(View.GONE);
        }
    }

    /**
     * Returns the displayName of the first devices row whose uuid matches with LIKE, or null if
     * there is no row; the helper is closed after each call.
     */
    public static String getDisplayName(Context context, Device device) {
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        String[] projection = new String[]{"displayName"};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);
        Cursor cursor = helper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);
        String displayName = null;
        if (cursor.moveToFirst()) {
            displayName = cursor.getString(cursor.getColumnIndex("displayName"));
        }
        cursor.close();
        helper.close();
        return displayName;
    }

    /**
     * Scans the pending devices for one whose update must not be skipped. Devices that are neither
     * mesh nor Zigbee mesh are ignored, and an empty map returns false.
     */
    public boolean isMajorUpdateAvailable() {

        for (Device device : mDevices.keySet()) {
            if (OtaUtils.isMeshDevice(device)) {

                String version = null;
                SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

                DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                Cursor cursor = helper.query("devices", new String[]{"version"}, builder.getSelection(), builder.getSelectionArgs(), null);
                if (cursor.moveToFirst()) {
                    version = cursor.getString(cursor.getColumnIndex("version"));
                }
                cursor.close();
                helper.close();

                // For mesh devices, a missing stored version, an empty major part, a major of 0,
                // or 1.x with x below 3 all return true; for example "1.2" or "0.9" returns true.
                if (version != null) {
                    String[] v = version.split("\\.");
                    if (v[0].equals("")) {
                        return true;
                    } else if (Integer.parseInt(v[0]) >= 1) {
                        if (Integer.parseInt(v[0]) == 1) {
                            if (Integer.parseInt(v[1]) < 3) {
                                return true;
                            }
                        }
                    } else {
                        return true;
                    }

                } else {
                    return true;
                }
                return true;

            } else if (device.isZigbeeMesh()) {

                // Zigbee mesh devices count only when a stored version exists and OtaUtils reports
                // the upgrade as mandatory for that version.
                String version = DevicesDbHelper
                        .getFirmwareVersionOfDevice(device.uuid);

                if (version != null) {
                    boolean mandatoryUpgrade = OtaUtils
                            .isZigbeeDeviceUpgradeMandatory(version, device);
                    if (mandatoryUpgrade) {
                        return true;
                    }
                }
            }

        }
        return false;

    }

    /**
     * Created in onCreate, shown by ask-me-later, and dismissed and cleared in onDestroy.
     */
    private AlertDialog ignoreUpdateDialog;

}
