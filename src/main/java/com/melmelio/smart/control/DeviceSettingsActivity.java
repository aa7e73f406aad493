/*
 * Shows and edits the settings of one device taken from the launching intent: display name, room,
 * cover photo, firmware upgrade entry, power toggle and plug options. It saves them to the local
 * devices table or deletes the device. onCreate finds a controller, loads the stored row into
 * mValues and shows or hides views by device type. onResume registers for controller callbacks and
 * may connect; onPause unregisters and may disconnect. Controller callbacks and a local broadcast
 * receiver keep the views in step with the link. Deletion either unprovisions through the cloud,
 * writes a mesh_network reset and waits for onWrite, or removes the device at once; RCU deletion
 * can then rewrite mesh groups one device at a time.
 */
package com.melmelio.smart.control;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.L4HUnprovisioningListener;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.install_connect_wifi.WifiDiscoveryActivity;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.AutoCompleteEditText;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own listener for display-name edits, clicks, photo-choice callbacks, the
 * model switch, unprovisioning results and cloud connection checks, so all of these callbacks read
 * and change the same fields below.
 */
public class DeviceSettingsActivity extends DeviceListenerActivity implements TextWatcher, View.OnClickListener, ChangePhotoDialogFragment.ChangePhotoListener, CompoundButton.OnCheckedChangeListener, L4HUnprovisioningListener, L4HConnectionListener {
    /**
     * Intent key under which changeWifiAPS() passes the device to the reprovisioning wizard.
     */
    public static final String EXTRA_DEVICE = "device";
    public static final int LAYOUT_ID = R.layout.activity_device_settings;
    /**
     * Returned by onRegisterScanner() to name the scanner this screen needs while it is shown.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 2;
    /**
     * onActivityResult also uses REQUEST_CODE_OTA + 2, which is 5, for the reprovisioning wizard,
     * so any new request code must avoid 1, 2, 3 and 5.
     */
    private static final int REQUEST_CODE_OTA = 3;

    private Device mDevice;
    private DeviceController mDeviceController;
    /**
     * Column values for the devices row, seeded from the stored row in onCreate and changed by the
     * photo callbacks and save(); they reach the database only through the update in save().
     */
    private ContentValues mValues;

    @BindView(R.id.cover)
    ImageView mCover;
    private TextInputLayout mDisplayName;
    private TextInputLayout mRoom;
    private SwitchCompat mModel;
    /**
     * Camera output location created in takeNewPhoto() and read back in onActivityResult once the
     * camera returns RESULT_OK.
     */
    private Uri mUri;
    /**
     * Background tints applied to the power button by setPowerState(): the main color for on,
     * white for off.
     */
    ColorStateList onColor;
    ColorStateList offColor;
    /**
     * Taken once from mDevice in onCreate; the broadcast receiver keeps testing this list even
     * after it replaces mDevice with a clone.
     */
    ArrayList<String> properties;
    private LinearLayout mSettings;
    private CheckedTextView mLedState;
    private CheckedTextView mPowerLoss;
    private LinearLayout mResetPlug;
    private LinearLayout mPowerLossLayout;
    private AppCompatTextView mPowerLossMsg;
    @BindView(R.id.fab_power_state)
    FloatingActionButton fab_power_state;

    private String mFirmwareVersion;
    /**
     * Set just before the OTA screen is launched so that onPause does not disconnect the device
     * while the upgrade runs.
     */
    private boolean mFirmwareUpgradeStarted;
    /**
     * Set when the OTA screen returns RESULT_OK; onResume then skips reconnecting non-Bluefi
     * devices.
     */
    private boolean mFirmwareUpgradeSuccess;
    private ImageView batteryIcon;

    /**
     * Milliseconds the delete menu item stays hidden when the options menu is built while the
     * controller is still connecting.
     */
    public static final int DELAY_TO_DISPLAY_DELETE_MENU = 3000;
    Timer displayDeleteMenuTimer;
    MenuItem menu_delete;
    public Button changeWifiAPS;
    private LinearLayout rulesLayout;
    @BindView(R.id.debug_zigbee_mesh_layout)
    LinearLayout debug_zigbee_mesh_layout;
    @BindView(R.id.debug_device_id)
    TextView debug_device_id;
    @BindView(R.id.debug_create_zigbee_mesh_network)
    Button debug_create_zigbee_mesh_network;
    @BindView(R.id.debug_join_zigbee_mesh_network)
    Button debug_join_zigbee_mesh_network;
    @BindView(R.id.connecting_spinner)
    ProgressBar connecting_spinner;
    private CountDownTimer mCountDownTimer;

    /**
     * Queue of hardware addresses whose mesh groups must be rewritten after an RCU is deleted;
     * while it is not empty, onDisconnected shows no interruption toast and keeps the upgrade
     * entry on RCU devices.
     */
    private List<String> devicesInRCUGroupToDelete;
    /**
     * Set when the user confirms reprovisioning so that onPause leaves the link up while the
     * wizard runs.
     */
    private boolean reprovisioningStarted = false;

    private AlertDialog connectionToL4HCloudTimeoutDialog;
    /**
     * Only read and written through getUnprovisionTryCount() and setUnprovisionTryCount().
     */
    private int unprovisionTryCount = 0;
    /**
     * Delay before delete() checks again whether the cloud connection came up, and shows the
     * timeout dialog if it did not.
     */
    public static final int L4H_CONNECTION_TIMEOUT = 15000; //ms
    private LinearLayout mLinearLayoutUpgrade;

    /**
     * Length of the RCU group-rewrite countdown: 5000 ms when mesh is enabled, 30000 ms otherwise;
     * being static, it is fixed once when the class is first loaded.
     */
    private static final int mTimeout = DeviceManager.getInstance().isMeshEnabled() ? 5000 : 30000;
    private TextView mUpdateAvailable;
    private LinearLayout cloudSettingsLayout;

    /**
     * Hides the power button unless a controller exists, the device has a power_state property,
     * and the controller is connected or, for a Bluefi device, has a Wi-Fi connection.
     */
    private void updatePowerStateVisibility(boolean hasPowerStateProperty) {
        int visibility = View.GONE;
        //Power state fab has only a meaning when the user can directly interact with the device. So if the device is connected or wifi connected, the fab must be visible.
        if ((null != mDeviceController) && hasPowerStateProperty && (mDeviceController.isConnected() || (mDevice.isBluefiDevice() && ((BluefiController) mDeviceController).isWifiConnected()))) {
            visibility = View.VISIBLE;
        }
        fab_power_state.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);

        // Set on the base activity before any view setup.
        entryPointNeeded = true;
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow disconnects Bluefi devices itself; other device types are left to
                // the rules in onPause, which runs as the activity finishes.
                if (mDevice.isBluefiDevice() && (mDeviceController != null)) {
                    mDeviceController.disconnect();
                }
                finish();
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        // The launching intent must carry a DeviceItem under "item"; this screen edits the device
        // inside it.
        mDevice = ((DeviceItem) getIntent().getParcelableExtra("item")).device;
        // Wi-Fi ESP and DIO1 devices get a controller whatever their validity; other devices only
        // when isValid() is true, so mDeviceController may stay null and most later code checks
        // for that.
        if (mDevice.isWifiESPDevice() || mDevice.isDIO1Device()) {
            mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
        } else if (mDevice.isValid()) {
            mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
        }

        // A mesh controller for a device reached through GATEWARE is swapped for its gateware
        // controller, so reads, writes and unprovisioning go through the gateway.
        if (mDeviceController instanceof MeshController && mDevice.getConnectionType() == EConnectionType.GATEWARE) {
            mDeviceController = ((MeshController) mDeviceController).getGatewareController();
        }

        devicesInRCUGroupToDelete = new ArrayList<>();

        mValues = new ContentValues();
        properties = mDevice.getProperties();
        ImageButton cover = (ImageButton) findViewById(R.id.cover_button);

        mDisplayName = (TextInputLayout) findViewById(R.id.display_name);
        mRoom = (TextInputLayout) findViewById(R.id.room);

        TextView version = (TextView) findViewById(R.id.version);
        mLinearLayoutUpgrade = (LinearLayout) findViewById(R.id.linear_layout_upgrade);
        mUpdateAvailable = (TextView) findViewById(R.id.update_available);

        mModel = ((SwitchCompat) findViewById(R.id.model_name));

        mSettings = (LinearLayout) findViewById(R.id.settings);
        mLedState = (CheckedTextView) findViewById(R.id.led_state);
        mResetPlug = (LinearLayout) findViewById(R.id.linear_layout_reset);
        batteryIcon = findViewById(R.id.battery);

        mPowerLossLayout = (LinearLayout) findViewById(R.id.power_loss_recovery_layout);
        mPowerLoss = (CheckedTextView) findViewById(R.id.power_loss_recovery_check);
        mPowerLossMsg = (AppCompatTextView) findViewById(R.id.power_loss_recovery_msg);

        cloudSettingsLayout = (LinearLayout) findViewById(R.id.cloud_settings_layout);
        // Cloud settings, the Wi-Fi change button, rules and the battery icon exist only for Wi-Fi
        // devices; changeWifiAPS and rulesLayout stay null for every other device.
        if (mDevice.isWifiDevice()) {
            cloudSettingsLayout.setVisibility(View.VISIBLE);

            changeWifiAPS = (Button) findViewById(R.id.change_wifi_aps);
            changeWifiAPS.setOnClickListener(this);
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));

            rulesLayout = (LinearLayout) findViewById(R.id.rules_layout);
            if (mDevice.getDeviceDescriptor() != null && mDevice.getDeviceDescriptor().isRulesSupported()) {
                rulesLayout.setVisibility(View.VISIBLE);
                // Rules are loaded into the embedded fragment only when the descriptor says rules
                // are supported, keyed by the device uuid and its device type.
                RulesFragment rulesFragment = (RulesFragment) getFragmentManager().findFragmentById(R.id.rules_fragment);
                rulesFragment.loadRules(mDevice.uuid, mDevice.getDeviceDescriptor().getL4HDeviceType());
            } else {
                rulesLayout.setVisibility(View.GONE);
            }
            //display device battery in UI
            int level = mDevice.getBatteryLevel();
            // The battery drawable has four levels, one per quarter: for example a level of 60 is
            // below 75 but not below 50, so it shows level 2; 100 shows level 3 and 10 shows level
            // 0.
            if (mDevice.isBatteryOnDevice()) {
                batteryIcon.setVisibility(View.VISIBLE);
                if (level < 25) {
                    batteryIcon.getDrawable().setLevel(0);
                } else if (level < 50) {
                    batteryIcon.getDrawable().setLevel(1);
                } else if (level < 75) {
                    batteryIcon.getDrawable().setLevel(2);
                } else {
                    batteryIcon.getDrawable().setLevel(3);
                }
            }
        } else {
            cloudSettingsLayout.setVisibility(View.GONE);
        }

        // Columns copied from the stored devices row into mValues; "version" is also kept
        // separately in mFirmwareVersion.
        String[] projection = new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image", "syncable", "version", "macAddress", "roomUuid"};

        String uuid = mDevice.uuid;

        //Verify if uuid advertised is still the same one
        if (mDevice.modelName.equals("SMS-M") && (mDevice.scanRecord != null)) {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(mDevice.scanRecord, (byte) 0xff);
            if (advertisingPacket != null) {
                String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(advertisingPacket.data, null);
                if(!hardwareAddress.equals(mDevice.hardwareAddress)) {
                    uuid = HardwareUtils.getUuid(hardwareAddress);
                }
            }
        }

        // If no row matches, mValues stays empty, so the name and room fields start blank and the
        // image falls back to the default cover.
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        Cursor cursor = mHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        if (cursor.moveToFirst()) {
            mValues.put("uuid", cursor.getString(cursor.getColumnIndex("uuid")));
            mValues.put("friendlyName", cursor.getString(cursor.getColumnIndex("friendlyName")));
            mValues.put("modelName", cursor.getString(cursor.getColumnIndex("modelName")));
            mValues.put("displayName", cursor.getString(cursor.getColumnIndex("displayName")));
            mValues.put("room", cursor.getString(cursor.getColumnIndex("room")));
            mValues.put("image", cursor.getString(cursor.getColumnIndex("image")));
            // Stored as an integer column but kept as a Boolean, which the syncable check near the
            // end of onCreate reads back.
            mValues.put("syncable", cursor.getInt(cursor.getColumnIndex("syncable")) != 0);
            mValues.put("version", cursor.getString(cursor.getColumnIndex("version")));
            String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
            // The stored MAC address fills in the device's hardware address only when the device
            // has none of its own.
            if (mDevice.hardwareAddress == null) {
                mDevice.setHardwareAddress(macAddress);
            }
            mValues.put("macAddress", macAddress);
            mFirmwareVersion = cursor.getString(cursor.getColumnIndex("version"));
            mValues.put("roomUuid", cursor.getString(cursor.getColumnIndex("roomUuid")));
        }

        // With no stored version, the version from the bundled firmware info for this device is
        // shown instead, if there is one.
        if (mFirmwareVersion == null && FirmwareInfoRawResource.get(this, mDevice) != null) {
            mFirmwareVersion = FirmwareInfoRawResource.get(this, mDevice).version;
        }

        mFirmwareUpgradeSuccess = false;
        cursor.close();

        // A stored image URI is shown as the cover; with none, the default cover picked for the
        // device type is used.
        if (mValues.getAsString("image") != null) {
            mCover.setImageURI(Uri.parse(mValues.getAsString("image")));
        } else {
            mCover.setImageResource(OtaUtils.getCover(mDevice));
        }

        cover.setOnClickListener(this);

        fab_power_state.setOnClickListener(this);
        // Drawable level 1 draws the "on" look; toggle() reads this level to decide what to write,
        // and setPowerState() updates it from the device.
        fab_power_state.getDrawable().setLevel(1);
        onColor = ColorStateList.valueOf(getResources().getColor(R.color.flavor_main_color));
        offColor = ColorStateList.valueOf(Color.WHITE);

        boolean contains_power_state = properties.contains("power_state");
        updatePowerStateVisibility(contains_power_state);

        String displayName = mValues.getAsString("displayName");
        mDisplayName.getEditText().setText(displayName);
        // Puts the cursor after the loaded name; the activity's own TextWatcher is attached only
        // after the text is set, so loading does not clear errors.
        mDisplayName.getEditText().setSelection(mDisplayName.getEditText().length());
        mDisplayName.getEditText().addTextChangedListener(this);

        mRoom.getEditText().setText(mValues.getAsString("room"));
        mRoom.getEditText().setSelection(mRoom.getEditText().length());
        // With no key listener the room cannot be typed, only picked from the suggestions built by
        // getRoomSuggestions().
        mRoom.getEditText().setKeyListener(null);
        ((AutoCompleteEditText) mRoom.getEditText()).setTouchEnable(true);
        ((AutoCompleteEditText) mRoom.getEditText()).setSuggestions(getRoomSuggestions());
        mRoom.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each room change on a mesh or Zigbee device that is not BLE-valid shows a
                // warning; the change itself still goes ahead and is saved by save().
                if (mDevice.isMeshOrZigbee() && !mDevice.isBLEValid()) {
                    new AlertDialog.Builder(DeviceSettingsActivity.this)
                            .setMessage(getString(R.string.device_settings_room_change))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int which) {
                                }
                            })
                            .show();
                }
            }
        });

        // Placeholder version text, kept only when the firmware is not upgradable.
        String firmware = getString(R.string.version_short, "1.0.0");

        //hide the upgrade button if the firmware doesn't support upgrade
        boolean firmwareUpgradable = mDevice.isMesh() || mDevice.isWifiDevice() || DeviceUtils.isPlugLegacy(mDevice.modelName)
                || DeviceUtils.isSwitch(mDevice) || mDevice.isZigbeeMesh();

        if (!firmwareUpgradable) {
            mLinearLayoutUpgrade.setVisibility(View.GONE);
        } else {
            // Only the part after the last dash is shown: for example "x-2.6.1" becomes "2.6.1",
            // and "2.6.1" with no dash is shown whole.
            if (!TextUtils.isEmpty(mFirmwareVersion)) {
                firmware = getString(R.string.version_short, mFirmwareVersion.lastIndexOf("-") == -1 ? mFirmwareVersion : mFirmwareVersion.substring(mFirmwareVersion.lastIndexOf("-") + 1));
            } else {
                firmware = getString(R.string.version_short, mFirmwareVersion);
            }
            // For mesh and RCU devices, a missing advertised hardware version falls back to the
            // one stored on the device; other device types keep only the advertised value.
            String hwVersion = DeviceUtils.getHardwareVersionAdvertised(mDevice);
            // if hardware version is not found but available in the device DB display it as registered
            if(!DeviceUtils.isMeshDevice(mDevice) && !DeviceUtils.isRCUDevice(mDevice)) {
                // device is not mesh nor RCU: do nothing
            } else if (TextUtils.isEmpty(hwVersion) && !TextUtils.isEmpty(mDevice.hardwareVersion)) {
                hwVersion = mDevice.hardwareVersion;
            }
            if (hwVersion != null) {
                // A found hardware version is appended, so the label reads like "version (HW 3)".
                firmware += String.format(" (HW %s)", hwVersion);
            }

            try {
                // The row becomes clickable only when an update exists and the device is connected
                // now; an out-of-range device gets the warning text with no click handler, which
                // onConnected adds later.
                boolean shouldUpgrade = OtaUtils.isUpdateAvailable(mDevice);
                if (shouldUpgrade) {
                    if ((mDeviceController != null) && (mDeviceController.isConnected())) {
                        mUpdateAvailable.setText(R.string.firmware_update_available_click);
                        mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.warning));
                        mLinearLayoutUpgrade.setOnClickListener(this);
                    } else {
                        mUpdateAvailable.setText(R.string.firmware_update_available_out_of_range);
                        mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
                    }
                } else {
                    mLinearLayoutUpgrade.setVisibility(View.GONE);
                }
            } catch (IOException e) {
                e.printStackTrace();
                mLinearLayoutUpgrade.setVisibility(View.GONE);
            }
        }
        // Label of the form "model • version", for example "SML-c9 • " followed by the version
        // text built above.
        version.setText(mDevice.modelName + " • " + firmware);

        mModel.setOnCheckedChangeListener(this);
        mPowerLossLayout.setOnClickListener(this);

        // The color/white switch appears only for devices whose friendly name is
        // "SimpleBLEPeripheral"; checked means the model name is "SML-c9", which save() writes
        // back.
        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mModel.setChecked(mDevice.modelName.equals("SML-c9"));
        } else {
            mModel.setVisibility(View.GONE);
        }

        // Plug settings: the LED toggle is wired up, factory reset is offered when the device
        // supports the revogi_factory_reset property, and the current LED state is requested.
        if (properties.contains("plug_led")) {
            mLedState.setOnClickListener(this);
            if (mDevice.getProperties().contains("revogi_factory_reset")) {
                mResetPlug.setOnClickListener(this);
                mResetPlug.setVisibility(View.VISIBLE);
            }

            if (mDeviceController != null) {
                // The answer arrives in onRead, which checks the box and shows the settings.
                mDeviceController.read("plug_led");
                // Bluefi plugs never show factory reset, and show the settings section only when
                // already on Wi-Fi.
                if (mDeviceController.getDevice().isBluefiDevice()) {
                    mResetPlug.setVisibility(View.GONE);
                    BluefiController controller = (BluefiController) mDeviceController;
                    if (controller.isWifiConnected()) mSettings.setVisibility(View.VISIBLE);
                }
            } else {
                mSettings.setVisibility(View.GONE);
            }
        }

        // The "not syncable" note is hidden only when the stored flag is true; a missing row
        // leaves it visible.
        if (Boolean.TRUE.equals(mValues.getAsBoolean("syncable"))) {
            findViewById(R.id.device_not_syncable).setVisibility(View.GONE);
        }

        // Default result; only save() changes it to RESULT_OK, so every other exit reports a
        // cancel.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = null;

        // A successful upgrade closes the screen; a failed one is only logged and the user stays
        // here.
        if (requestCode == REQUEST_CODE_OTA) {
            if (resultCode == RESULT_OK) {
                mFirmwareUpgradeSuccess = true;
                finish();
            } else {
                Log.e(getClass().getName(), "onActivityResult() OTA upgrade failed : resultCode = " + resultCode + " device : " + mDevice);
            }
        }
        // Return from the reprovisioning wizard closes the screen whatever its result.
        if (requestCode == REQUEST_CODE_OTA + 2) {
            finish();
        }
        // The camera wrote its photo to mUri, so the media scanner is told about the file before
        // it is compressed.
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {
            uri = mUri;
            Intent iScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            iScan.setData(mUri);
            sendBroadcast(iScan);
        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {
            // A picked image comes back as the data URI of the result intent.
            uri = data.getData();
        }

        if (uri != null) {
            // Compression runs off the main thread; a non-null result replaces the cover and is
            // put in mValues, but it is stored only if the user then saves.
            new AsyncTask<Uri, Void, Uri>() {
                @Override
                protected Uri doInBackground(final Uri... params) {
                    return BitmapUtils.compress(DeviceSettingsActivity.this, params[0]);
                }

                @Override
                protected void onPostExecute(final Uri uri) {
                    if (uri != null) {
                        mCover.setImageURI(uri);
                        mValues.put("image", uri.toString());
                    }
                }
            }.execute(uri);
        }
    }


    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (mDevice.isMeshOrZigbee() || mDevice.isWifiDevice()) {
            // Registered only for mesh, Zigbee and Wi-Fi devices; onPause unregisters under the
            // same test, and mDevice must satisfy the same test there for the pair to match.
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));
        }
        // The menu may already exist from an earlier resume; a connected controller shows the
        // delete item at once.
        if (mDeviceController != null && menu_delete != null) {
            if (mDeviceController.isConnected()) {
                displayDeleteMenuItem();
            }
        }
        // Wi-Fi ESP devices are not connected here; the screen listens for changes and shows the
        // power state the controller already holds.
        if (mDeviceController != null && mDevice.isWifiESPDevice()) {
            mDeviceController.registerDeviceListener(this);
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
            setPowerState(((ESPTouchController) mDeviceController).getPowerState());
        } else if (mDeviceController != null && ((!mFirmwareUpgradeSuccess && !OtaUtils.isGatewareDevice(mDevice)) || mDevice.isBluefiDevice())) {
            if (!mDeviceController.isConnected()) {
                // A Bluefi device is not connected from here; the button color shows whether it
                // advertises over BLE, and the cached power state is shown.
                if (mDevice.isBluefiDevice()) {
                    mDeviceController.registerDeviceListener(this);
                    BluefiController bluefi = (BluefiController) mDeviceController;
                    if (bluefi.isBLEAdvertised())
                        changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
                    else changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
                    setPowerState(((BluefiController) mDeviceController).getPowerState());
                } else {
                    // BLE
                    mDeviceController.registerDeviceListener(this);
                    // Spinner on and power button off until onConnected hides the spinner and
                    // shows the button again.
                    mDeviceController.connect();
                    connecting_spinner.setVisibility(View.VISIBLE);
                    fab_power_state.setVisibility(View.GONE);
                }
            } else {
                // Already connected: onConnected is called directly so the views get the same
                // setup as after a fresh connection.
                mDeviceController.registerDeviceListener(this);
                onConnected(mDeviceController);
            }
        }
    }


    @Override
    protected void onPause() {
        // Stops a pending delete-menu timer and hides the item; onResume or onConnected shows it
        // again.
        if (displayDeleteMenuTimer != null) {
            displayDeleteMenuTimer.cancel();
        }
        if (menu_delete != null) {
            menu_delete.setVisible(false);
        }
        if (mDevice.isMeshOrZigbee() || mDevice.isWifiDevice()) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        }

        // The listener is always removed, but the link is dropped only when no upgrade or
        // reprovisioning is running.
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            if (!mFirmwareUpgradeStarted && !reprovisioningStarted) {
                // A mesh device stays connected while BLE mesh is activated, and a Zigbee device
                // while Zigbee mesh is activated and the device is meshable; non-mesh devices are
                // always disconnected here.
                if (mDevice.isMesh() && !DeviceManager.getInstance().isBLEMeshActivated()) {
                    mDeviceController.disconnect();
                    fab_power_state.setVisibility(View.GONE);
                } else if (mDevice.isZigbeeMesh() && (!DeviceManager.getInstance().isZigbeeMeshActivated() || !mDevice.isZigbeeMeshable())) {
                    mDeviceController.disconnect();
                    fab_power_state.setVisibility(View.GONE);
                } else if (!mDevice.isMeshOrZigbee()) {
                    mDeviceController.disconnect();
                    fab_power_state.setVisibility(View.GONE);
                }
            }
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database helper is closed here, so nothing may query mHelper after this point.
        mHelper.close();
        mDisplayName.getEditText().removeTextChangedListener(this);
        // Clears the keep-connection flag that the photo actions set before leaving for the camera
        // or picker.
        DeviceManager.getInstance().setDoKeepBLEConnexion(false);

        // Dismisses the cloud timeout dialog if it is still up, so it is not left attached to a
        // destroyed activity.
        if ((connectionToL4HCloudTimeoutDialog != null) && (connectionToL4HCloudTimeoutDialog.isShowing())) {
            connectionToL4HCloudTimeoutDialog.dismiss();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_device_settings, menu);
        menu_delete = menu.findItem(R.id.menu_delete);
        // While connecting, delete stays hidden for DELAY_TO_DISPLAY_DELETE_MENU ms; the timer
        // runs on its own thread, so the item is shown through runOnUiThread, and
        // displayDeleteMenuItem() cancels it if the link comes first.
        if (mDeviceController != null && mDeviceController.isConnecting()) {
            menu_delete.setVisible(false);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    DeviceSettingsActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            menu_delete.setVisible(true);
                        }
                    });
                }
            };
            displayDeleteMenuTimer = new Timer();
            displayDeleteMenuTimer.schedule(task, DELAY_TO_DISPLAY_DELETE_MENU);
        } else {
            menu_delete.setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Delete and save are handled here; any other item goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                delete();

                return true;

            case R.id.menu_save:
                save();

                return true;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows delete at once and cancels any pending timer, so the timer cannot act after the item
     * is already visible.
     */
    private void displayDeleteMenuItem() {
        if (menu_delete != null) {
            menu_delete.setVisible(true);
            if (displayDeleteMenuTimer != null) { // in case of timer was planned to change the visibility state prior this.
                displayDeleteMenuTimer.cancel();
            }
        }
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        // Callbacks for other devices are ignored; they can arrive when the group rewrite
        // registers this activity on other controllers.
        if (controller.getDevice().equals(mDevice)) {
            displayDeleteMenuItem();
            // For mesh, Zigbee, RCU, EGLO sensor mesh and legacy plug devices, the upgrade row
            // becomes clickable once connected; SML-CU40 and SML-SP40 plugs instead subscribe to
            // power_state changes, which arrive in onChange.
            if (controller.getDevice().isMeshOrZigbee() || OtaUtils.isRCUDevice(controller.getDevice()) || OtaUtils.isEGLOSensorMesh(controller.getDevice()) || OtaUtils.isPlugLegacy(controller.getDevice().modelName)) {
                //for mesh, zigbee, RCU, EGLO sensor and legacy plug devices, enable the upgrade by clicking on the notification
                mUpdateAvailable.setText(R.string.firmware_update_available_click);
                mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.warning));
                mLinearLayoutUpgrade.setOnClickListener(this);
            } else if (controller.getDevice().modelName.equals("SML-CU40") || controller.getDevice().modelName.equals("SML-SP40")) {
                //for plug , subscribe to every power_state notification
                controller.subscribe("power_state");
            }

            //allow control over fab power state if device supports power state property
            if (mDevice.getProperties().contains("power_state")) {
                fab_power_state.setVisibility(View.VISIBLE);
                // The reply comes through onRead and sets the button look.
                controller.read("power_state");
            }
            connecting_spinner.setVisibility(View.GONE);

            //read current power loss recovery state, supported from firmware 2.6.0
            if (FirmwareInfoRawResource.compare(mDevice.getFirmwareVersion(), "2.6.0") != -1 && mDevice.getProperties().contains("power_loss_recovery")) {
                mPowerLossLayout.setVisibility(View.VISIBLE);
                mPowerLossLayout.setEnabled(true);
                mPowerLoss.setEnabled(true);
                mPowerLossMsg.setEnabled(true);
                controller.read("power_loss_recovery");
            } else {
                mPowerLossLayout.setVisibility(View.GONE);
            }

            if (mDevice.isBluefiDevice()) {
                changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.warning));
            }

            //for plugs, read the led state (or the mesh power consumption for mesh plugs) and enable the plug settings
            if (controller.getDevice().getProperties().contains("plug_led")) {
                if (OtaUtils.isPlugMesh(controller.getDevice().modelName)) {
                    controller.read("power_consumption_mesh");
                } else {
                    controller.read("plug_led");
                }
                mResetPlug.setOnClickListener(this);
                mSettings.setVisibility(View.VISIBLE);

            }

        }

    }

    @Override
    public void onDisconnected(DeviceController controller, int... status) {
        // The status values are not passed on to the base class.
        super.onDisconnected(controller);
        // && binds tighter than ||, so this holds for mesh or Zigbee devices, for RCU devices only
        // while no group rewrite is pending, or for legacy plugs; the upgrade row then loses its
        // click handler.
        if (mDevice.isMeshOrZigbee() || OtaUtils.isRCUDevice(mDevice) && devicesInRCUGroupToDelete.isEmpty() || (OtaUtils.isPlugLegacy(mDevice.modelName))) {
            //for mesh , when disconnect disable the mesh upgrade
            mUpdateAvailable.setText(R.string.firmware_update_available_out_of_range);
            mUpdateAvailable.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
            mLinearLayoutUpgrade.setOnClickListener(null);
        }

        //the fab power state stays visible for Bluefi devices
        if (mDevice.getProperties().contains("power_state") && !mDevice.isBluefiDevice()) {
            fab_power_state.setVisibility(View.GONE);
            connecting_spinner.setVisibility(View.GONE);
        }

        // Power-loss controls stay visible but are disabled until the next onConnected enables
        // them.
        if (mDevice.getProperties().contains("power_loss_recovery")) {
            mPowerLossLayout.setEnabled(false);
            mPowerLoss.setEnabled(false);
            mPowerLossMsg.setEnabled(false);
        }

        //for plug as disconnect disable the plug state config feature
        if (OtaUtils.isPlugLegacy(mDevice.modelName)) {
            mResetPlug.setOnClickListener(null);
            mSettings.setVisibility(View.GONE);
        }

        // A Bluefi device forgets its BLE address; for other devices the toast shows only if the
        // callback is for this device and no group rewrite is running, so a null controller from
        // the receiver shows nothing.
        if (mDevice.isBluefiDevice()) {
            changeWifiAPS.setTextColor(ContextCompat.getColor(this, R.color.orangeDark));
            ((BluefiDevice) mDevice).setBleAddress(null);
        } else if (controller != null && controller.getDevice().equals(mDevice) && devicesInRCUGroupToDelete.isEmpty()) {

            Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();

        }
    }

    @Override
    public void onWrite(DeviceController controller, String id, Object... params) {
        super.onWrite(controller, id, params);
        // A mesh_network write with result 0 marks the reset as done: the listener is dropped and
        // 200 ms later the device leaves the registry and the database; any other result or id
        // does nothing here.
        if (mDevice.isMeshOrZigbee() || OtaUtils.isRCUDevice(mDevice)) {
            if ("mesh_network".equals(id)) {
                if (((Integer) params[0]).intValue() == 0) {
                    controller.unregisterDeviceListener(this);
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            DeviceManager.getInstance().remove(mDevice, true);
                            DevicesDbHelper.removeDevice(mHelper, mDevice);
                            // An RCU then starts rewriting the groups of its former group's
                            // devices; other devices close the screen right away.
                            if (OtaUtils.isRCUDevice(mDevice)) {
                                startGroupCountDownTimer();
                            } else {
                                finish();
                            }
                        }
                    }, 200);
                }
            }
        }
    }

    @Override
    public void onRead(DeviceController controller, final String id, Object... params) {
        super.onRead(controller, id, params);
        // Each id carries its value in params[0]; its type differs by id, so the casts must match
        // what the controller sends.
        if ("power_state".equals(id)) {
            int power_state = (Integer) params[0];
            setPowerState(power_state);
        } else if ("plug_led".equals(id)) {
            boolean state = (boolean) params[0];
            mLedState.setChecked(state);
            mSettings.setVisibility(View.VISIBLE);
            mLedState.setVisibility(View.VISIBLE);

        } else if ("power_loss_recovery".equals(id)) {
            // Value 1 means recovery off and shows unchecked; any other value shows checked, which
            // matches the write in onClick (checked writes 0).
            byte state = (byte) params[0];
            mPowerLoss.setChecked(state != 1);
            mSettings.setVisibility(View.VISIBLE);
        } else if ("mesh_groups".equals(id) && (OtaUtils.isRCUDevice(mDevice))) {
            controller.unregisterDeviceListener(this);
            if (!devicesInRCUGroupToDelete.isEmpty()) {
                if (DeviceManager.getInstance().isMeshEnabled()) {
                    devicesInRCUGroupToDelete.remove(devicesInRCUGroupToDelete.get(0));
                } else {
                    controller.disconnect();
                    devicesInRCUGroupToDelete.remove(controller.getDevice().hardwareAddress);
                }
                updateListOfMeshGroupId();
            }
        }
    }

    @Override
    public void onChange(DeviceController controller, String id, Object... params) {
        super.onChange(controller, id, params);
        if (id != null) {
            if (id.equals("power_state")) {
                int powerState = (Integer) params[0];
                setPowerState(powerState);
            }
        }
    }

    /**
     * Only 1 counts as on; any other value, for example 0 or 2, shows off. The drawable level set
     * here is what toggle() reads next.
     */
    public void setPowerState(int power_state) {
        if (power_state == 1) {
            fab_power_state.getDrawable().setLevel(1);
            fab_power_state.setBackgroundTintList(onColor);
        } else {
            fab_power_state.getDrawable().setLevel(0);
            fab_power_state.setBackgroundTintList(offColor);
        }
    }


    @Override
    public void afterTextChanged(final Editable s) {
        // Clears the "name required" error that save() sets, as soon as the name is edited.
        mDisplayName.setErrorEnabled(false);
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }


    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Debug buttons bound through ButterKnife; they assume mDeviceController is a
     * ZigbeeMeshController.
     */
    @OnClick(R.id.debug_create_zigbee_mesh_network)
    void debugCreateZigbeeMeshNetwork() {
        ((ZigbeeMeshController) mDeviceController).createZigbeeMeshNetwork();
    }

    @OnClick(R.id.debug_open_zigbee_mesh_network)
    void debugOpenZigbeeMeshNetwork() {
        ((ZigbeeMeshController) mDeviceController).openZigbeeMeshNetwork();
    }

    @OnClick(R.id.debug_join_zigbee_mesh_network)
    void debugJoinZigbeeMeshNetwork() {
        ((ZigbeeMeshController) mDeviceController).joinZigbeeMeshNetwork();
    }

    @Override
    public void onClick(final View v) {
        // One handler for every view that sets this activity as its listener, dispatched on the
        // view id.
        switch (v.getId()) {
            case R.id.cover_button:
                askChangePhotoDialog();
                break;
            case R.id.fab_power_state:
                toggle();
                break;
            case R.id.change_wifi_aps:
                changeWifiAPS();
                break;
            case R.id.linear_layout_upgrade:
                // Set before the OTA screen opens so that onPause keeps the link up.
                mFirmwareUpgradeStarted = true;

                Intent i = null;
                // Checked in this order: mesh, Zigbee mesh, RCU or EGLO sensor mesh, then legacy
                // plug; the last two pass the bundled firmware info. With no match only a log
                // entry is written and nothing starts.
                if (OtaUtils.isMeshDevice(mDevice)) {
                    i = GenericOTAActivity.getMeshUpdate(this, mDevice);
                } else if (mDevice.isZigbeeMesh()) {
                    i = GenericOTAActivity.getZigbeeMeshUpdate(this, mDevice);
                } else if (DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOSensorMesh(mDevice)) {
                    FirmwareInfoRawResource fw = FirmwareInfoRawResource.get(this, mDevice);
                    i = GenericOTAActivity.getMeshUpdate(this, mDevice, fw);
                } else if (OtaUtils.isPlugLegacy(mDevice.modelName)) {
                    FirmwareInfoRawResource fw = FirmwareInfoRawResource.get(this, mDevice);
                    i = GenericOTAActivity.getPlugUpdate(this, mDevice, fw);
                } else {
                    Log.e(getClass().getName(), "No intent available for OTA updating " + mDevice);
                }
                // start with results
                if (i != null) {
                    startActivityForResult(i, REQUEST_CODE_OTA);
                }
                break;
            case R.id.linear_layout_reset:
                // Factory reset is sent only after the user confirms.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.dialog_factory_reset))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                mDeviceController.write("revogi_factory_reset");
                            }
                        })
                        .show();
                break;
            case R.id.led_state:
                // The checkbox flips first, and its new state is the value written to the device.
                mLedState.toggle();
                mDeviceController.write("plug_led", mLedState.isChecked());
                try {
                    // Waits 500 ms on the calling thread after the write before returning.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.power_loss_recovery_layout:
                if (mDeviceController != null) {
                    // Checked writes 0 and unchecked writes 1, the reverse of the 1 means off
                    // reading in onRead.
                    mPowerLoss.toggle();
                    mDeviceController.write("power_loss_recovery", (byte) (mPowerLoss.isChecked() ? 0 : 1));
                }
                break;
            default:
                break;
        }
    }


    /**
     * Starts the Wi-Fi change flow; without a controller it only logs.
     */
    void changeWifiAPS() {
        if (mDeviceController == null) {
            Log.e(getClass().getName(), "onClick() Device controller is null ... ");
            return;
        }
        // ESP devices open Wi-Fi discovery as a new task, and this screen finishes 2000 ms later
        // from a timer thread.
        if (mDevice.isWifiESPDevice()) {
            Intent intent = new Intent(this.getApplicationContext(), WifiDiscoveryActivity.class);
            intent.putExtra(WifiDiscoveryActivity.INTENT_PARAM_DEVICE_UUID, mDevice.getUUID());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    finish();
                }
            };
            Timer timer = new Timer();
            timer.schedule(task, 2000);
        } else {
            // Any other device is treated as Bluefi and must pass three checks in order: it
            // advertises over BLE, it is provisioned, and there is internet over Wi-Fi or mobile
            // data.
            BluefiController bluefi = (BluefiController) mDeviceController;
            if (!bluefi.isBLEAdvertised()) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.activate_smartphone_mode))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else if (!bluefi.isProvisioned()) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.dialog_device_not_provisioned))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // With no Wi-Fi link, mobile data is checked; if that is missing or down, a notice
                // is shown and nothing else happens.
                if (!conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    //Checks if internet is available on a non wifi network
                    NetworkInfo activeNetwork = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (activeNetwork == null || !activeNetwork.isConnected()) {
                        new AlertDialog.Builder(this)
                                .setMessage(getString(R.string.browse_device_need_internet))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }
                }
                // On confirm, reprovisioningStarted keeps onPause from dropping the link, and the
                // wizard opens without its intro screen and flagged as reprovisioning; its return
                // closes this screen.
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.reprovisioning_warning))
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                reprovisioningStarted = true;
                                Intent intent = new Intent(DeviceSettingsActivity.this, DeviceWizardActivity.class);
                                intent.putExtra(EXTRA_DEVICE, mDevice);
                                // skip the device intro screen
                                intent.putExtra("display_device_intro_screen", false);
                                // flag the wizard as a reprovisioning
                                intent.putExtra("reprovisioning", true);
                                startActivityForResult(intent, REQUEST_CODE_OTA + 2);
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void takeNewPhoto() {
        // The photo file is made in the app's external pictures folder and shared with the camera
        // through the FileProvider authority package name + ".fileprovider"; if no file can be
        // made, the camera is not started.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File image = null;
        try {
            image = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image != null) {
            mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", image);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
            //following code prevents disconnect while taking photo
            DeviceManager.getInstance().setDoKeepBLEConnexion(true);
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    @Override
    public void choosePhoto() {
        // Opens a chooser for any openable image; if no app can handle it, only the stack trace is
        // printed.
        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            DeviceManager.getInstance().setDoKeepBLEConnexion(true);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (final ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void restoreDefaultPhoto() {
        // putNull makes save() clear the stored image, so the default cover also comes back on the
        // next visit.
        mCover.setImageResource(OtaUtils.getCover(mDevice));
        mValues.putNull("image");
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // The switch text names the model: checked is color, unchecked is white.
        if (buttonView == mModel) {
            mModel.setText(isChecked ? R.string.color : R.string.white);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Before API 23, or when the permission is already granted, the checkbox toggles at once;
     * otherwise the permission is requested and the checkbox is left as it is.
     */
    private void requestPermissions(final String permission, final int requestCode, final CheckedTextView checkedTextView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
            } else {
                checkedTextView.toggle();
            }
        } else {
            checkedTextView.toggle();
        }
    }

    private List<String> getRoomSuggestions() {
        List<String> roomSuggestions = new ArrayList<>();
        // Rooms come back sorted by name, ignoring case; those with type 0 or an empty name are
        // skipped, and duplicate names are kept.
        final Cursor cursor = mHelper.query("rooms", new String[]{"displayName", "type"}, null, null, "displayName COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            // Only rooms with a non-zero type are suggested
            if (cursor.getInt(cursor.getColumnIndex("type")) != 0) {
                String suggestion = cursor.getString(cursor.getColumnIndex("displayName"));
                if (!suggestion.isEmpty()) {
                    roomSuggestions.add(suggestion);
                }
            }
        }
        cursor.close();
        return roomSuggestions;
    }

    private void toggle() {
        // The UI is updated right after the write without waiting for the device: level above 0
        // writes 0 (off), otherwise writes 1 (on).
        if (fab_power_state.getDrawable().getLevel() > 0) {
            mDeviceController.write("power_state", 0);
            setPowerState(0);
            Log.i(getClass().getName(), "POWER_STATE_OFF");
        } else {
            mDeviceController.write("power_state", 1);
            setPowerState(1);
            Log.i(getClass().getName(), "POWER_STATE_ON");
        }
    }

    private void delete() {

        // Wi-Fi devices need internet to be removed, so without it only a notice is shown.
        if (mDevice.isWifiDevice() && !InternetUtils.isInternetAvailable(this.getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setMessage(this.getString(R.string.browse_device_need_internet_unprovision))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            // Mesh, Zigbee, RCU and EGLO sensor mesh devices other than Bluefi get a message that
            // depends on whether the device is connected now.
            int deleteMsgId = R.string.dialog_delete_device;
            // specific message for mesh & not for Bluefi lamp ...
            if ((!mDevice.isBluefiDevice()) && (mDevice.isMeshOrZigbee() || OtaUtils.isRCUDevice(mDevice) || OtaUtils.isEGLOSensorMesh(mDevice))) {
                if (mDeviceController != null && mDeviceController.isConnected()) {
                    deleteMsgId = R.string.dialog_delete_connected_mesh;
                } else {
                    deleteMsgId = R.string.dialog_delete_out_of_range_mesh;
                }
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setMessage(deleteMsgId)
                    .setNegativeButton(android.R.string.cancel, null);

            //special case for mesh or zigbee undiscovered device (unreachable) we suffix the 'delete' alert with 'anyway'
            int positivePopupTextId = R.string.delete;
            // An unreachable mesh or Zigbee device, other than Bluefi, gets a "delete anyway"
            // button.
            if (!mDevice.isBluefiDevice() && mDevice.isMeshOrZigbee() && (mDeviceController == null || !mDeviceController.isConnected())) {
                positivePopupTextId = R.string.delete_anyway;
            }
            dialog.setPositiveButton(positivePopupTextId, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int which) {
                    // Shows the progress message while the deletion runs.
                    DeviceSettingsActivity.this.notify(DeviceSettingsActivity.this, "PROGRESS_MESSAGE");

                    //Check if the controller is switch, and if the controller is in a group
                    //If so, delete the group and its device links
                    if (OtaUtils.isSwitch(mDevice)) {
                        if (!DeviceManager.getInstance().isMeshEnabled()) {
                            DeviceManager.getInstance().disableAutoConnect();
                        }
                        GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                        if (groupItem != null) {
                            for (DeviceItem item : groupItem.deviceItems) {
                                if (item.device.isMeshOrZigbee() && !DeviceUtils.isSwitch(item.device)) {
                                    DelayedMeshOperationManager.addOperation(getApplicationContext(), item.device.uuid);
                                    for (Device devescanned : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                                        // A scanned device with the same uuid counts when it is
                                        // valid (mesh enabled, or Zigbee mesh activated for Zigbee
                                        // devices) or scanned (otherwise); each match replaces the
                                        // group entry with a clone and queues its address.
                                        if (devescanned.uuid.equals(item.device.uuid) && ((!item.device.isZigbeeMesh() && ((DeviceManager.getInstance().isMeshEnabled() && devescanned.isValid()) || (!DeviceManager.getInstance().isMeshEnabled() && devescanned.isScanned())))
                                                || (item.device.isZigbeeMesh() && ((DeviceManager.getInstance().isZigbeeMeshActivated() && devescanned.isValid())
                                                || (!DeviceManager.getInstance().isZigbeeMeshActivated() && devescanned.isScanned()))))) {
                                            item.device = devescanned.clone();
                                            devicesInRCUGroupToDelete.add(devescanned.hardwareAddress);
                                        }
                                    }
                                }
                            }
                            //Remove all the devices from group
                            SelectionBuilder builder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);
                            mHelper.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());
                            //Remove the group
                            builder = new SelectionBuilder().where("uuid LIKE ?", groupItem.uuid);
                            mHelper.delete("groups", builder.getSelection(), builder.getSelectionArgs());
                        }

                    }
                    // Wi-Fi devices unprovision through the cloud and return here, so none of the
                    // later steps apply to them.
                    if (mDevice.isWifiDevice()) {
                        if (DeviceScanner.getInstance().getGatewareScanner().isL4HCloudConnected()) {
                            // A connected cloud lets the controller unprovision, with the result
                            // coming back through onUnprovisioningSuccess or
                            // onUnprovisioningError; with no controller the device is removed
                            // locally at once.
                            if (mDeviceController != null) {
                                ((GatewareControllerInterface) mDeviceController).unprovision(DeviceSettingsActivity.this);
                            } else {
                                DevicesDbHelper.removeDevice(mHelper, mDevice);
                                DeviceManager.getInstance().remove(mDevice, true);
                                delayFinish();
                            }
                        } else {

                            // Otherwise the cloud is requested, a connection check starts at once,
                            // and after L4H_CONNECTION_TIMEOUT ms a still-missing connection shows
                            // a dialog whose OK stops the check and closes the screen.
                            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                            Timer timerForTest = new Timer();
                            L4HConnectionChecker l4hConnexionCheckTask = new L4HConnectionChecker(MainApplication.getCloudType(), timerForTest, DeviceSettingsActivity.this);
                            l4hConnexionCheckTask.schedule(timerForTest, 0);

                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    if (!DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected()) { // timeout
                                        DeviceSettingsActivity.this.notify(DeviceSettingsActivity.this, "SUCCEED_MESSAGE");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The dialog is built on the UI thread and skipped
                                                // if the screen is already closing.
                                                if (isFinishing()) {
                                                    return;
                                                }
                                                connectionToL4HCloudTimeoutDialog = new AlertDialog.Builder(DeviceSettingsActivity.this)
                                                        .setMessage(getApplicationContext().getString(R.string.unprovision_cloud_not_connected))
                                                        .setPositiveButton(android.R.string.ok,
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int id) {
                                                                        l4hConnexionCheckTask.cancel();
                                                                        finish();

                                                                    }
                                                                }).create();
                                                connectionToL4HCloudTimeoutDialog.show();
                                            }
                                        });
                                    }
                                }
                            };
                            Timer timer = new Timer();
                            timer.schedule(task, L4H_CONNECTION_TIMEOUT);
                        }
                        return;
                    }

                    // A DIO1 device is unpaired from its bridge before being removed, if a
                    // controller exists.
                    if (mDevice.isDIO1Device()) {
                        DIO1Controller controller = (DIO1Controller) mDeviceController;
                        if (controller != null) {
                            controller.unpairFromDIOBridge();
                        }
                    }


                    // Drops any delayed mesh operation still queued for this device.
                    if (mDevice.isMeshOrZigbee()) {
                        DelayedMeshOperationManager.removeOperation(getApplicationContext(), mDevice.uuid);
                    }

                    // Devices that are neither mesh nor Zigbee mesh are removed from the database
                    // and the registry and the screen closes.
                    if (!mDevice.isMesh() && !mDevice.isZigbeeMesh()) {
                        DevicesDbHelper.removeDevice(mHelper, mDevice);
                        DeviceManager.getInstance().remove(mDevice, true);
                        finish();
                    } else {
                        // A connected mesh device that is not Bluefi is told to leave the network;
                        // removal waits for onWrite to report result 0.
                        if ((mDeviceController != null) && (!mDevice.isBluefiDevice()) && (mDeviceController.isConnected())) {
                            mDeviceController.write("mesh_network");
                        } else if (OtaUtils.isRCUDevice(mDevice)) {
                            DevicesDbHelper.removeDevice(mHelper, mDevice);
                            DeviceManager.getInstance().remove(mDevice, true);
                            startGroupCountDownTimer();
                        } else {
                            DevicesDbHelper.removeDevice(mHelper, mDevice);
                            DeviceManager.getInstance().remove(mDevice, true);
                            finish();
                        }

                    }

                }
            });

            // The dialog is not shown once the activity is finishing.
            if (!isFinishing()) {

                dialog.show();
            }
        }
    }

    private void save() {
        // Hides the keyboard and moves focus to the model switch before the fields are read.
        final View currentFocus = getCurrentFocus();

        if (currentFocus != null) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        mModel.requestFocus();

        boolean error = false;
        // An empty display name blocks saving and shows an error that the next edit clears.
        if (mDisplayName.getEditText().getText().toString().isEmpty()) {
            mDisplayName.setError(getString(R.string.display_name_required));
            error = true;
        }

        if (error) {
            return;
        }

        boolean isRebuildRequired = false;
        String roomUuid = null;

        //fetching room_uuid for the selected room name
        String[] projection = {"uuid"};
        // If several rooms match, the last row wins; with no match roomUuid stays unchanged but
        // the room text is still saved.
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("displayName LIKE ?", mRoom.getEditText().getText().toString());
        Cursor cursorRoom = mHelper.query("rooms", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        while (cursorRoom.moveToNext()) {
            roomUuid = cursorRoom.getString(cursorRoom.getColumnIndex("uuid"));
        }
        cursorRoom.close();

        // A new room needs a mesh group rebuild only for mesh or Zigbee devices.
        if (roomUuid != null && !roomUuid.equals(mValues.getAsString("roomUuid"))) {
            isRebuildRequired = mDevice.isMeshOrZigbee();
            mValues.put("roomUuid", roomUuid);
        }

        mValues.put("displayName", mDisplayName.getEditText().getText().toString());
        mValues.put("room", mRoom.getEditText().getText().toString());

        // The model name follows the color/white switch only for "SimpleBLEPeripheral" devices.
        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            boolean modelC9 = mModel.isChecked();
            mDevice.modelName = modelC9 ? "SML-c9" : "SML-w7";
            mValues.put("modelName", mDevice.modelName);
        }

        if (null != mDeviceController) {
            //keep the friendly name property in line with the display name
            if (mDeviceController.getDevice().getProperties().contains("friendly_name")) {
                mDeviceController.write("friendly_name", mValues.getAsString("displayName"));
            }

        }

        // Updates only the row of this uuid; no row is created if none exists.
        selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
        mHelper.update("devices", mValues, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());

        // A room change queues a delayed mesh operation and pushes the recomputed mesh groups
        // through the controller found; if none is found, only a log entry is written. Zigbee RCU
        // devices skip the push.
        if (isRebuildRequired) {
            DelayedMeshOperationManager.addOperation(getApplicationContext(), mDevice.uuid);

            if (mDevice.isMesh()) {
                TelinkMeshController controller = (TelinkMeshController) (DeviceManager.getInstance().getMeshController(mDevice));
                if (controller != null) {
                    List<Integer> meshGroups = MeshUtils.getMeshGroups(this, mDevice);
                    controller.writeInternal(mDevice.meshId, "mesh_groups", new Object[]{meshGroups});
                } else {
                    Log.e(getClass().getName(), "Cannot upload set mesh group if controller not found for " + mDevice);
                }
            } else if (mDevice.isZigbeeMesh()) {
                if (!mDevice.isRCU()) {
                    DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                    if (controller != null) {
                        List<Integer> meshGroups = MeshUtils.getMeshGroups(this, mDevice);
                        ((ZigbeeMeshController) controller).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{meshGroups});
                    } else {
                        Log.e(getClass().getName(), "Cannot upload set mesh group if controller not found for " + mDevice);
                    }
                }
            }
        }

        // The only place this screen reports RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void updateListOfMeshGroupId() {
        // Handles one queued device per call: its new mesh groups are written, and the matching
        // mesh_groups callback in onRead dequeues it and calls this again, until the queue is
        // empty or the countdown ends.
        if (!devicesInRCUGroupToDelete.isEmpty()) {
            String hardwareAddress = devicesInRCUGroupToDelete.get(0);
            Device device = DeviceManager.getInstance().getDeviceByAddress(hardwareAddress);
            // An address that is no longer known stops the loop here; the countdown timer then
            // closes the screen.
            if (device == null) {
                Log.e(getClass().getName(), "updateListOfMeshGroupId() device is null for hardwareAddress " + hardwareAddress);
                return;
            }
            if (device.isMesh()) {
                // With mesh enabled, the shared mesh controller writes the groups; otherwise
                // mDeviceController is replaced by a direct controller to that device, which
                // writes at once if connected or connects first.
                if (DeviceManager.getInstance().isMeshEnabled()) {
                    TelinkMeshController controller = (TelinkMeshController) DeviceManager.getInstance().getMeshController(device);
                    controller.registerDeviceListener(this);
                    List<Integer> meshGroups = MeshUtils.getMeshGroups(this, controller.getDevice());
                    controller.writeInternal(controller.getDevice().meshId, "mesh_groups", new Object[]{meshGroups});
                } else {
                    mDeviceController = DeviceManager.getInstance().getController(device, true);
                    mDeviceController.registerDeviceListener(this);
                    if (mDeviceController.isConnected()) {
                        ((TelinkMeshController) mDeviceController).writeInternal(mDeviceController.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(this, mDeviceController.getDevice())});
                    } else {
                        mDeviceController.connect();
                    }
                }
            } else if (device.isZigbeeMesh()) {
                // Zigbee devices are written through their own controller with this activity as
                // listener.
                ZigbeeMeshController controller = (ZigbeeMeshController) DeviceManager.getInstance().getController(device, false);
                Log.i(getClass().getName(), "updateListOfMeshGroupId() write updated mesh group on the zigbee device");
                controller.registerDeviceListener(this);
                List<Integer> meshGroups = MeshUtils.getMeshGroups(this, controller.getDevice());
                controller.writeInternal(controller.getDevice().meshId, "mesh_groups", new Object[]{meshGroups});
            }
        } else {
            //No more devices of the group to update: restore auto connect and leave
            if (!DeviceManager.getInstance().isMeshEnabled()) {
                DeviceManager.getInstance().enableAutoConnect();
            }
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
            }
            finish();
        }
    }


    /**
     * Handles device updates broadcast on the MainApplication class name; anything about another
     * device, or when this device is not mesh, Zigbee or Wi-Fi, is ignored.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if ((!mDevice.isMeshOrZigbee() && !mDevice.isWifiDevice()) || !mDevice.equals(device)) {
                return;
            }
            if (mDevice.isBluefiDevice()) {
                // For Bluefi, the controller is fetched again and the button color and power state
                // refreshed from it.
                mDeviceController = DeviceManager.getInstance().getController(mDevice, false);
                BluefiController bluefi = (BluefiController) mDeviceController;
                if (bluefi.isBLEAdvertised())
                    changeWifiAPS.setTextColor(ContextCompat.getColor(DeviceSettingsActivity.this, R.color.warning));
                else changeWifiAPS.setTextColor(ContextCompat.getColor(DeviceSettingsActivity.this, R.color.orangeDark));
                int powerState = ((BluefiController) mDeviceController).getPowerState();
                setPowerState(powerState);
            } else if (mDevice.isWifiESPDevice() && (mDeviceController != null)) {
                int powerState = ((ESPTouchController)mDeviceController).getPowerState();
                setPowerState(powerState);
            }
            // A change in validity replaces mDevice with a clone of the broadcast device; becoming
            // valid gets a controller (connecting for RCU) and runs onConnected, becoming invalid
            // drops it and runs onDisconnected with null.
            if (mDevice.isValid() != device.isValid()) {
                mDevice = device.clone();
                if (mDevice.isValid()) {
                    mDeviceController = DeviceManager.getInstance().getController(mDevice, DeviceUtils.isRCUDevice(mDevice));
                    mDeviceController.registerDeviceListener(DeviceSettingsActivity.this);
                    onConnected(mDeviceController);
                } else {
                    if (mDeviceController != null) {
                        mDeviceController.unregisterDeviceListener(DeviceSettingsActivity.this);
                    }
                    mDeviceController = null;
                    onDisconnected(mDeviceController);
                }
                // Power button visibility is recomputed after the controller changes.
                boolean contains_power_state = properties.contains("power_state");
                updatePowerStateVisibility(contains_power_state);
            }
        }
    };

    private void startGroupCountDownTimer() {

        // Limits the group rewrite to mTimeout ms; ticks are ignored, and at the end any link is
        // closed, auto-connect restored when mesh is disabled, and the screen closed even if
        // devices remain queued.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                if (!DeviceManager.getInstance().isMeshEnabled()) {
                    if (mDeviceController != null) {
                        mDeviceController.disconnect();
                        mDeviceController.unregisterDeviceListener(DeviceSettingsActivity.this);
                    }
                    DeviceManager.getInstance().enableAutoConnect();
                }
                finish();
            }
        }.start();
        // Starts the first step of the group rewrite right after the countdown starts.
        updateListOfMeshGroupId();
    }

    @Override
    public void onUnprovisioningSuccess(String deviceUUID) {
        // The device is removed locally and the screen closes 3 s later.
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    @Override
    public void onUnprovisioningError(String errorMsg, String uuid) {
        Log.e(getClass().getName(), "onUnprovisioningSuccess() Unprovisioning error : " + errorMsg + " device : " + uuid);
        // An unprovisioning error is logged, but the device is still removed locally and the
        // screen closes the same way as on success.
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    @Override
    public void onConnectedToL4H() {
        // Once the cloud is reachable, unprovisioning is started and the device is removed locally
        // without waiting for its result.
        if (mDeviceController != null) {
            ((GatewareControllerInterface) mDeviceController).unprovision(this);
        }
        DevicesDbHelper.removeDevice(mHelper, mDevice);
        DeviceManager.getInstance().remove(mDevice, true);
        delayFinish();
    }

    /**
     * Closes the screen 3000 ms later, called from a timer thread.
     */
    private void delayFinish() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                finish();
            }
        };
        Timer timer = new Timer();
        timer.schedule(task, 3000);
    }

    public int getUnprovisionTryCount() {
        return unprovisionTryCount;
    }

    public void setUnprovisionTryCount(int unprovisionTryCount) {
        this.unprovisionTryCount = unprovisionTryCount;
    }

    /**
     * Gives the database helper to callers; it is closed in onDestroy.
     */
    public DatabaseHelper getDbHelper() {
        return mHelper;
    }

    @Override
    public void onL4HConnectionError(String error) {
        // A cloud connection error is only logged; the timeout task scheduled in delete() handles
        // the user feedback.
        Log.e(getClass().getName(), "onL4HConnectionError() " + error);
    }

    @Override
    public void onBackPressed() {
        // Marks the registry's copy of the device as closed by the user and hands that copy to the
        // controller before leaving.
        if (mDevice != null) {
            Device devInList = DeviceManager.getInstance().getDeviceByUUID(mDevice.uuid);
            if (devInList != null) {
                devInList.setConnectionClosedByUser(true);
                if (mDeviceController != null) {
                    mDeviceController.updateDevice(devInList);
                }
            }
        }
        super.onBackPressed();
    }
}
