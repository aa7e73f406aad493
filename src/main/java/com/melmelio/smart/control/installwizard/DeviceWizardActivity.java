/*
 * Runs the step-by-step installation of one newly found device as a pager of fragments, moved by
 * the Previous and Next buttons. onCreate chooses which pages to add from the device's kind, and
 * the Congratulations page is always last. A listener registered in onResume reacts to the
 * controller's connection, disconnection, read and write events: it advances the pager once the
 * network setup is confirmed and ends the wizard when the connection drops at a step where that is
 * not expected. The device's database row is built up in mValues across the pages and inserted by
 * saveDeviceInDatabase. The Finish button then routes to a firmware update, a settings screen or
 * the main screen.
 */
package com.melmelio.smart.control.installwizard;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.ChangePhotoDialogFragment;
import com.melmelio.smart.control.Constants;
import com.melmelio.smart.control.GroupSettingsActivity;
import com.melmelio.smart.control.GroupsFragment;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.MainFragmentDevices;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorScannerActivity;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.SwitchesScannerActivity;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.UpdatePopUpActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.home_control_migration.HomeControlMigrationDatesUtils;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.sensor.SensorControlActivity;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;
import com.melmelio.smart.control.util.BitmapUtils;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.melmelio.smart.control.widget.PagerCircleStrip;
import com.melmelio.smartlightz.SmartLightZ;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The activity also listens for page changes, button clicks, photo dialog choices and L4H
 * connection results, so callbacks from all four sources act on the same fields below.
 */
public class DeviceWizardActivity extends ToolbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        ChangePhotoDialogFragment.ChangePhotoListener, L4HConnectionListener {

    /**
     * Public and not final, so the layout that setContentView() inflates can be replaced before
     * the activity is created.
     */
    public static int LAYOUT_ID = R.layout.activity_device_wizard;
    /**
     * Empty array returned by onRegisterScanner(), so the wizard registers no scanner names.
     */
    private static final String[] SCANNERS = new String[]{};
    private Button mPrevious;
    private Button mNext;
    /**
     * Switch or remote passed in through EXTRA_SWITCH_DEVICE. When it is set, the new device joins
     * that remote's controller group, and the mandatory-update check on Finish is skipped.
     */
    private Device mRemote;
    private CustomViewPager mPager;
    private Adapter mAdapter;
    private DeviceController mController;
    private Device mDevice;
    /**
     * Row for the "devices" table. onCreate fills in the defaults, and later steps overwrite room,
     * roomUuid, image, address, hardwareVersion, macAddress and modelName before
     * saveDeviceInDatabase inserts it.
     */
    private ContentValues mValues;
    private PagerCircleStrip mIndicator;
    /**
     * Camera output location created in takeNewPhoto(); it is read back when request code 1
     * returns.
     */
    private Uri mUri;
    /**
     * Fallback timer for BLE mesh provisioning, started when the room page is left. The
     * mesh_network read and the switch end-of-pairing write cancel it and set it to null. If it
     * fires after 5000 ms, forceSucceed() saves the row and advances anyway.
     */
    private Timer mTimer;
    private String mPairedSwitchModelName;
    private String mControllerModelName;
    /**
     * Controller group id. RCU and sensor devices get a newly allocated free group id. In the
     * remote case of addDeviceToRoomGroup it is the remote's group mesh id minus 0x8000.
     */
    private int mGroupId;
    /**
     * Set through setRoomType and stored in the "type" column when leaving the room page creates a
     * new room row.
     */
    private int mRoomType;

    private boolean displayIntroScreen;
    private boolean sensorSettingsSet;
    private boolean isAutoDiscovery;
    private boolean isReprovisioning;
    private boolean isLightDiscoveredWithPIR;
    private boolean addDeviceBackToRCUGroup;
    /**
     * Lets setupIndicator insert the row once on the Congratulations page, even though
     * setupIndicator runs again on every page selection and connection event.
     */
    private boolean mSavedOnCongratulations;
    DatabaseHelper databaseHelper;
    ImageView mCover;
    FrameLayout wizardCoverLayout;
    FrameLayout navigationButtonsLayout;

    /**
     * Set to true when Next leaves the password page and to false when it leaves the Wi-Fi
     * selection page; pwdEntered() exposes it.
     */
    boolean mPwdEnteredFlag;
    WifiSelectionFragment wifiSelectionFragment;
    WifiPasswordFragment passwordFragment;
    WifiProvisioningFragment provisioningFragment;
    DIO1PairingFragment dio1ProvisioningFragment;

    protected SharedPreferences preferences;

    /**
     * Set when any activity started for a result returns. onResume then skips re-registering the
     * listener and reconnecting, so coming back from the camera, gallery, OTA or sensor screens
     * does not restart the connection.
     */
    private boolean isBackFromExternalActivity;

    /**
     * Listener registered on mController in onResume and removed in onBackPressed and onDestroy;
     * its callbacks drive the connection-dependent steps.
     */
    private final SimpleDeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(final DeviceController c) {
            super.onConnected(c);
            // Refreshes the buttons, because on the connection page Next is enabled according to
            // mController.isConnected() for mesh devices and switches.
            setupIndicator();

            // A Bluefi device raises its MTU to 256 one second later on a Timer thread on Lollipop
            // and later, and reprovisioning then continues in onMtuChanged. On older releases
            // reprovisioning loads the Wi-Fi list right away, with Next disabled.
            if (c.getDevice().isBluefiDevice()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TimerTask task = new TimerTask() {
                    @Override
                        public void run() {
                            ((BluefiController)c).setMtu(256);
                        }
                    };
                    Timer timer = new Timer();
                    timer.schedule(task, 1000);
                }
                else if (isReprovisioning) {
                    enableNextButton(false);
                    wifiSelectionFragment.loadWifiAvailable();
                }
            }
        }

        @Override
        public void onDisconnected(DeviceController c, int... err) {
            super.onDisconnected(c);

            // The page on screen decides whether this disconnection is an expected part of the
            // current step or ends the wizard.
            Fragment fragment = mAdapter.getItem(mPager.getCurrentItem());
            if (c.getDevice().isZigbeeMesh()) {
                Log.w(getClass().getName(), System.identityHashCode(mController) + " onDisconnected() " + mDevice.friendlyName);
                // For ZigBee devices, a disconnection on the room, light discovery or
                // Congratulations page belongs to provisioning. The outcome is logged, the upgrade
                // check runs if it has not run yet, and the method returns before the generic
                // handling below.
                if (fragment instanceof RoomFragment || fragment instanceof CongratulationsFragment
                        || fragment instanceof DiscoverMeshLightFragment) {
                    ZigbeeMeshController zigbeeCtrl = (ZigbeeMeshController) c;
                    if (zigbeeCtrl.isZigBeeProvisioned()) {
                        Log.w(getClass().getName(), "onDisconnected() ZigBee provisioning of " + mDevice + " considered successfull => move to next step");
                    }
                    else {
                        Log.e(getClass().getName(), "onDisconnected() ZigBee provisioning of " + mDevice + " NOT complete !");
                    }

                    if (!isZigbeeUpgradeChecked) {
                        checkForZigbeeDeviceUpgrade();
                    }
                    return;
                }
            }

            // The disconnection ends the wizard in four cases. A non-Bluefi mesh or ZigBee device
            // drops before Congratulations. An RCU drops outside the light discovery and
            // Congratulations pages. A Bluefi device drops anywhere but the Wi-Fi provisioning
            // page. A device that is neither mesh, ZigBee, RCU nor Bluefi drops on any page.
            if (((c.getDevice().isMeshOrZigbee() && !c.getDevice().isBluefiDevice() && !(fragment instanceof CongratulationsFragment)))
                    || (OtaUtils.isRCUDevice(c.getDevice())
                        && (!(fragment instanceof DiscoverMeshLightFragment)
                        && !(fragment instanceof CongratulationsFragment)))
                    || (c.getDevice().isBluefiDevice() && !(fragment instanceof WifiProvisioningFragment))
                    || (!c.getDevice().isMeshOrZigbee() && !OtaUtils.isRCUDevice(c.getDevice())
                        && !c.getDevice().isBluefiDevice())) {

                Log.e(getClass().getName(), "onDisconnected() connection interrupted with " + c.getDevice()
                        + " (currentFragment = " + fragment.getClass().getSimpleName()+ ")");
                // An error code of -11 in the first vararg selects the factory_reset message
                // instead of the generic interruption message. An empty or null error array falls
                // back to the generic one.
                if (err != null && err.length > 0 && err[0] == -11) {
                    Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                }
                doFinish(RESULT_CANCELED);
            }
            else {
                Log.i(getClass().getName(), "onDisconnected() on this fragment " + fragment.getClass().getSimpleName()+ " ignore disconnection interrupted");
            }

            // The Bluefi cleanup runs whether or not doFinish was called above. If provisioning is
            // incomplete and no error was reported, the wizard finishes with RESULT_OK. If
            // provisioning is complete and error-free, the row is saved.
            if (c.getDevice().isBluefiDevice()) {
                BluefiController bluefiController = ((BluefiController) c);
                bluefiController.sendResetInfoToGateware();

                if (!bluefiController.isWifiProvisioningComplete() && !provisioningFragment.hasErrorOccured()) {
                    Log.e(getClass().getName(), "onDisconnected() hasWifiControllableDevice = true && isWifiProvisioningComplete = false && hasErrorOccured = false");
                    bluefiController.resetState();
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    doFinish(RESULT_OK);
                } else if (bluefiController.isWifiProvisioningComplete() && !provisioningFragment.hasErrorOccured()) {
                    saveDeviceInDatabase();
                }
            }
            else {
                // For mesh devices and switches on the connection page, this refresh turns Next
                // off, because the controller is no longer connected.
                setupIndicator();
            }
        }

        @Override
        public void onRead(DeviceController c, String name, Object... values) {
            super.onRead(c, name, values);
            // A true "mesh_network" read confirms the credentials written by setMeshNetwork(). The
            // row is saved, and RCUs and sensors get their controller group created with the
            // mGroupId allocated when the room page was left.
            if ("mesh_network".equals(name) && ((Boolean) values[0])) {
                saveDeviceInDatabase();
                if (OtaUtils.isRCUDevice(mDevice)) {
                    GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                } else if (mDevice.isSensor()){
                    GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                    DiscoverMeshLightFragment.setIsLightDiscoveredWithPIR(true);
                }

                // ZigBee devices do not advance here. Except in the third-party case, they advance
                // through the "zigbee_provisioning_done" event or a disconnection, both of which
                // lead to checkForZigbeeDeviceUpgrade.
                if (mDevice.isZigbeeMesh()) {
                    // -96: already provisioned on a third party ZigBee network
                    if (mDevice.getZigbeeProvisionState() == -96) {
                        Log.w(getClass().getName(), "onRead() device is zigbee provisioned on third party network => DO NOT STEAL IT and proceed");
                        if (!isZigbeeUpgradeChecked) {
                            checkForZigbeeDeviceUpgrade();
                        }
                    }
                }
                else {
                    // A non-null timer means the 5 s fallback is still pending. Cancelling it and
                    // clearing the field stops forceSucceed from advancing a second time. If the
                    // timer has already fired, the field is null and this read does not move the
                    // pager again.
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                        DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
                    }
                }
            }
            else if ("zigbee_provisioning_done".equals(name)) {
                // values[0] must be a Boolean. isZigbeeUpgradeChecked makes the upgrade check run
                // once, whichever of this event, the third-party read or a disconnection arrives
                // first.
                boolean provisioningDone = (boolean) values[0];
                if (provisioningDone && !isZigbeeUpgradeChecked) {
                    checkForZigbeeDeviceUpgrade();
                }
            }

        }

        @Override
        public void onWrite(DeviceController c, String name, Object... values) {
            super.onWrite(c, name, values);

            // Only writes on the smart switch controller are examined. The null checks guard the
            // cast of the first value to a byte array.
            if (c instanceof AwoxSmartSwitchController) {
                if (name.equals("switch_command") && values != null && values[0] != null) {
                    byte[] value = (byte[]) values[0];
                    // A switch write whose first byte is 13 ends pairing: the BLE mesh fallback
                    // timer is cancelled, the switch state is saved, the device is stored, and
                    // the page advances after 500 ms.
                    if (value.length > 0 && value[0] == 13) {
                        cancelTimer();
                        ((AwoxSmartSwitchController) mController).saveCurrent();
                        saveDeviceInDatabase();
                        // The 500 ms delay leaves time between saving and showing the next page.
                        // Both the pager move and the success notification run in the posted
                        // Runnable.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                                DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");

                            }
                        }, 500);
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(int mtu, int status) {
            // Bluefi reprovisioning resumes after the MTU change requested in onConnected: the
            // Wi-Fi list is loaded and the buttons are refreshed. mtu and status are not checked.
            if (isReprovisioning) {
                wifiSelectionFragment.loadWifiAvailable();
                setupIndicator();
            }
        }
    };

    /**
     * The first-install date is recorded only when the devices query returns no rows and the
     * device has a descriptor. The check must come before the insert, or the new row itself would
     * make the table non-empty. It is called from the mesh_network read, the switch end write,
     * forceSucceed, Bluefi completion and the Congratulations page of non-mesh devices.
     */
    private void saveDeviceInDatabase() {
        if (DevicesDbHelper.getDevices(databaseHelper, true).size() == 0) {
            if (mDevice.getDeviceDescriptor() != null) {
                Log.w(getClass().getName(), "saveDeviceInDatabase() First HC device installed => Store the date");
                HomeControlMigrationDatesUtils datesUtils = new HomeControlMigrationDatesUtils(getApplicationContext());
                datesUtils.setFirstDeviceInstallationDate(new Date());
            }
        }

        databaseHelper.insert("devices", mValues);
        databaseHelper.close();
        mDevice.setInUserDatabase(true);
        // The copy that DeviceManager holds for the same hardware address, if any, gets the home
        // mesh network name as its friendly name, while the stored row keeps the name written in
        // mValues.
        Device discoveredDevice = DeviceManager.getInstance().getDeviceByAddress(mDevice.hardwareAddress);
        if (discoveredDevice != null) {
            discoveredDevice.setFriendlyName(DeviceScanner.getInstance().getHomeMeshNetworkName());
        }
    }

    /**
     * Reads the extras, takes the controller and marks it as provisioning, builds the page list in
     * a fixed order, prefills mValues, then wires the pager, indicator and buttons. mDevice must
     * be present in the intent, because almost every step below dereferences it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isBackFromExternalActivity = false;
        isDeviceWizard = true;
        addDeviceBackToRCUGroup = false;

        // The layout-stable and fullscreen flags let the content extend under the system bars on
        // Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        Intent intent = getIntent();
        mDevice = intent.getParcelableExtra("device");

        if (intent.hasExtra(Constants.EXTRA_SWITCH_DEVICE)) {
            mRemote = intent.getParcelableExtra(Constants.EXTRA_SWITCH_DEVICE);
        }

        if (intent.hasExtra(Constants.EXTRA_PAIRED_SWITCH_MODEL_NAME)) {
            mPairedSwitchModelName = intent.getStringExtra(Constants.EXTRA_PAIRED_SWITCH_MODEL_NAME);
        }

        // The model of the controller whose mesh the device was found in, or "" for none.
        mControllerModelName = intent.hasExtra(Constants.EXTRA_CONTROLLER_MODEL_NAME)
                ? intent.getStringExtra(Constants.EXTRA_CONTROLLER_MODEL_NAME) : "";

        if (intent.hasExtra(Constants.EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP)) {
            addDeviceBackToRCUGroup = intent.getBooleanExtra(Constants.EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP, false);
        }

        // The controller stays flagged as provisioning until onDestroy clears the flag.
        mController = DeviceManager.getInstance().getController(mDevice, true);
        mController.setProvisioningRunning(true);
        // A ZigBee controller without a long-term key starts the cloud credential fetch now. Next
        // on the connection page stays blocked until the key is set.
        if (mDevice.isZigbeeMesh()) {
            ZigbeeMeshController zigCtrl = (ZigbeeMeshController) mController;
            if (zigCtrl.getLongTermKey() == null) {
                getZigBeeMeshCredentials();
            }
            if (mDevice.getZigbeeProvisionState() == -96) {
                Log.w(getClass().getName(), "addAndUpdateBLEDevice() this device is already provisioned on a third party ZigBee network " + mDevice
                        + " => USE IN GATT ONLY (NO MESH)");
            }
        }

        displayIntroScreen = intent.getBooleanExtra("display_device_intro_screen", false);
        isAutoDiscovery = intent.getBooleanExtra("is_auto_discovery_assistant", false);
        isReprovisioning = intent.getBooleanExtra("reprovisioning", false);
        isLightDiscoveredWithPIR = false;
        wizardCoverLayout = findViewById(R.id.wizard_cover_layout);
        navigationButtonsLayout = findViewById(R.id.navigation_buttons_layout);

        mCover = findViewById(R.id.wizard_cover);
        mPager = findViewById(R.id.pager);
        if (mPager != null) {
            mPager.setSwipeEnabled(false);
        }

        mIndicator = findViewById(R.id.indicator);
        mPrevious = findViewById(R.id.previous);
        mNext = findViewById(R.id.next);
        mAdapter = new Adapter(getSupportFragmentManager());

        // For a mock DiO1 device, setupDIO1DeviceAddScreen runs while the adapter is still empty,
        // so its add fragment becomes page 0. Every other device hides the toolbar.
        if(mDevice.isMockDiO1Device()) {
            setupDIO1DeviceAddScreen();
        } else {
            mToolbar.setVisibility(View.GONE);
        }

        // Page order is: optional intro, then for a fresh install the connection, image, name and
        // room pages, an optional model page and, for switches, light discovery. The Wi-Fi or DIO1
        // pages follow, and Congratulations comes last. Example: a fresh Bluefi install without
        // intro gives connection 0, image 1, name 2, room 3, Wi-Fi selection 4, password 5,
        // provisioning 6, Congratulations 7.
        if (displayIntroScreen) {
            mAdapter.add(new NewDeviceFoundFragment());
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reprovisioning skips the connection, image, name and room pages and starts with Next
        // disabled.
        if (!isReprovisioning) {
            mAdapter.add(new ConnexionStateFragment());

            mAdapter.add(new ImageFragment());
            mAdapter.add(new DisplayNameFragment());
            mAdapter.add(new RoomFragment());
            if("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
                mAdapter.add(new ModelNameFragment());
            }

            if (OtaUtils.isSwitch(mDevice)) {
                mAdapter.add(new DiscoverMeshLightFragment());
            }

        }
        else {
            enableNextButton(false);
        }

        // A Bluefi device starts the gateware scan, marks Wi-Fi setup as running and adds three
        // Wi-Fi pages. The password page receives a reference to the provisioning page so it can
        // hand off to it.
        if (mDevice.isBluefiDevice()) {
            DeviceScanner.getInstance().startGatewareScan();
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);
            wifiSelectionFragment = new WifiSelectionFragment();
            mAdapter.add(wifiSelectionFragment);

            passwordFragment = new WifiPasswordFragment();
            mAdapter.add(passwordFragment);

            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);

            passwordFragment.setProvisioningFragment(provisioningFragment);
        }
        else if (mDevice.isWifiESPDevice()) {
            DeviceScanner.getInstance().startGatewareScan();
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);

            // An ESP device needs the L4H cloud link. When it is down, a checker is scheduled at
            // once, and its result reaches onConnectedToL4H or onL4HConnectionError, which forward
            // it to the provisioning page.
            if (!DeviceScanner.getInstance().getGatewareScanner().isL4HConnected()) {
                // Start L4H connection
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                Timer timerConnect = new Timer();
                L4HConnectionChecker checkerConnect = new L4HConnectionChecker(MainApplication.getCloudType(), timerConnect, this);
                checkerConnect.schedule(timerConnect, 0);
            }

            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);
        } else if (mDevice.isDIO1Device() && !mDevice.isDIOWifiBridge()) {
            dio1ProvisioningFragment = new DIO1PairingFragment();
            mAdapter.add(dio1ProvisioningFragment);
        }

        mAdapter.add(new CongratulationsFragment());

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        mValues = new ContentValues();
        // Default row values: the room is the default room string and the image is null until a
        // photo is chosen. A device with that particular friendly name gets a fixed model name
        // instead of its reported one.
        mValues.put("uuid", mDevice.uuid);
        mValues.put("friendlyName", OtaUtils.getFriendlyName(mDevice));
        if("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mValues.put("modelName", "SML-w7");
        } else {
            mValues.put("modelName", mDevice.modelName);
        }
        mValues.put("displayName", OtaUtils.getFriendlyName(mDevice));
        mValues.put("room", getString(R.string.default_room));
        mValues.putNull("image");
        mValues.put("syncable", OtaUtils.isSyncable(mDevice));

        // ESP devices store their reported firmwareVersion; all others store the advertised
        // firmware version.
        if (mDevice.isWifiESPDevice()) {
            mValues.put("version", mDevice.firmwareVersion);
        }
        else {
            mValues.put("version", OtaUtils.getFirmwareVersionAdvertised(mDevice));
        }
        if (mDevice.hardwareAddress != null) {
            mValues.put("macAddress", mDevice.hardwareAddress.toLowerCase());
        }

        // When pairing with a switch model, the cover shows that model's cover; otherwise it shows
        // the device's own.
        if (mPairedSwitchModelName == null) {
            mCover.setImageResource(OtaUtils.getCover(mDevice));
        }
        else {
            int switchCoverResourceId = OtaUtils.getCover(mPairedSwitchModelName);
            mCover.setImageResource(switchCoverResourceId);
        }

        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mIndicator.setupWithViewPager(mPager);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);
        setupIndicator();

        // The result defaults to cancelled until doFinish replaces it. ESP devices leave the
        // result unset here.
        if (!mDevice.isWifiESPDevice()) {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Request codes: 1 is the camera (the saved mUri is used and a media scan broadcast is sent),
     * 2 is the gallery (the returned data URI is used), 3 is the ZigBee OTA (success completes
     * setup, failure ends the wizard) and 4 is the sensor settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Marks the return so that the onResume that follows skips listener registration and
        // reconnection.
        isBackFromExternalActivity = true;
        Uri uri = null;

        if (requestCode == 1 && resultCode == RESULT_OK) {
            uri = mUri;

            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = mUri;
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            uri = data.getData();
        }
        else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                completeZigbeeDeviceSetup();

            }
            else {
                Log.e(getClass().getName(), "onActivityResult() OTA upgrade failed : resultCode = " + resultCode + " device : " + mDevice);
                doFinish(RESULT_OK);
            }
        }
        else if (requestCode == 4) { // This is for sensor settings
            Log.i(getClass().getName(), "onActivityResult() Sensor settings set for : " + mDevice);
            // Set whatever the result code is, so the next call to handleSwitchPostInstallation
            // finishes instead of reopening the sensor screen.
            sensorSettingsSet = true;
        }

        // Compression runs off the main thread. A null result leaves the previous cover and image
        // value in place.
        if (uri != null) {
            new AsyncTask<Uri, Void, Uri>() {
                @Override
                protected Uri doInBackground(Uri... params) {
                    return BitmapUtils.compress(DeviceWizardActivity.this, params[0]);
                }

                @Override
                protected void onPostExecute(Uri result) {
                    if (result != null) {
                        mCover.setImageURI(result);
                        mValues.put("image", result.toString());
                    }
                }
            }.execute(uri);
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    /**
     * Mock DiO1 devices have no controller connection step. For everything else the listener is
     * registered, and connect() is posted so it runs after onResume returns. With an intro screen,
     * connecting waits for Continue.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isBackFromExternalActivity) {
            return;
        }

        if(mDevice.isMockDiO1Device()) {
            return;
        }

        // The Bluefi controller state is reset before the listener is attached, so a fresh run
        // does not see state left from an earlier attempt.
        if (mDevice.isBluefiDevice()) {
            ((BluefiController) mController).resetState();
        }

        mController.registerDeviceListener(mListener);
        if (!mController.isConnected() && !displayIntroScreen) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    mController.connect();
                }
            });
        }
        else if (mDevice.isBluefiDevice() && mController.isConnected()) {
            mListener.onConnected(mController);
        }
    }

    /**
     * DIO1 devices and switches keep their connection when the wizard closes, and other connected
     * devices are disconnected with the true argument. The listener is removed, the provisioning
     * flag cleared, and the keep-connection flag set by the photo pickers is reset.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPager.removeOnPageChangeListener(this);
        cancelTimer();

        if (!mDevice.isDIO1Device() && !OtaUtils.isSwitch(mDevice) && mController.isConnected()) {
            mController.disconnect(true);
        }

        mController.unregisterDeviceListener(mListener);
        mController.setProvisioningRunning(false);
        DeviceManager.getInstance().setDoKeepBLEConnexion(false);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on the light discovery and Congratulations pages. Elsewhere the
        // default back handling runs, non-DIO1 devices are disconnected and the listener is
        // removed.
        if (!(mAdapter.getItem(mPager.getCurrentItem()) instanceof DiscoverMeshLightFragment) && !(mAdapter.getItem(mPager.getCurrentItem()) instanceof CongratulationsFragment)) {
            super.onBackPressed();

            if (!mDevice.isDIO1Device() && mController.isConnected()) {
                mController.disconnect();
            }

            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mPrevious) {
            previousButtonCallback();
        } else if (v == mNext) {
            nextButtonCallback();
        }
    }

    /**
     * At position 0 this cancels the wizard. On the Bluefi Wi-Fi pages, the pending Wi-Fi set is
     * cancelled and the wizard closes only when that page reports an error. Otherwise it steps
     * back one page.
     */
    public void previousButtonCallback() {
        int position = mPager.getCurrentItem();
        if (position > 0) {
            if (getDevice().isBluefiDevice()) {
                Fragment currentFragment = mAdapter.getItem(position);

                if (currentFragment instanceof WifiSelectionFragment) { // The user want to cancel adding this Wifi device
                    enableNextButton(true);
                    if (wifiSelectionFragment.hasErrorOccured()) {
                        ((BluefiController) mController).cancelWifiSet();
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                        mController.disconnect();
                        doFinish(RESULT_CANCELED);
                    }
                }
                else if (currentFragment instanceof WifiProvisioningFragment) {
                    mNext.setEnabled(true);
                    if (provisioningFragment.hasErrorOccured()) {
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                        mController.disconnect();
                        doFinish(RESULT_CANCELED);
                    }
                }
            }

            /**
             * When DiObridge not found, it should return to start screen
             */
            if(position == 1 && getDevice().isDIO1Device()) {
                setupDIO1DeviceAddScreen();
            }

            mPager.setCurrentItem(position - 1, true);
        } else {
            mController.disconnect();
            doFinish(RESULT_CANCELED);
        }
    }

    /**
     * The add fragment is added only when the adapter is empty, that is on the first call from
     * onCreate, so calls from previousButtonCallback do not add it twice. The cover and the
     * navigation buttons are hidden, and the toolbar's back arrow is routed to onBackPressed.
     */
    private void setupDIO1DeviceAddScreen() {
        wizardCoverLayout.setVisibility(View.GONE);
        navigationButtonsLayout.setVisibility(View.GONE);

        if (mAdapter.getCount() == 0) {
            mAdapter.add(new DiO1DeviceAddFragment());
        }
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.add_dio1_product));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        mToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Comparing the visible label to the "quit" string is what detects the quit state; doFinish is
     * called and this method then returns without handling the current page.
     */
    public void nextButtonCallback() {
        if (mNext.getText().equals(getResources().getString(R.string.quit))) {
            doFinish(RESULT_CANCELED);
            return;
        }

        // The current page decides the action: the Congratulations page makes this button Finish,
        // and any other page makes it Next.
        int position = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getItem(position);
        if (fragment instanceof CongratulationsFragment) { // FINISH button
            boolean isMajorUpdateRequired = false;
            // The mandatory update applies only to mesh devices installed without a remote and
            // with an advertised version.
            if (OtaUtils.isMeshDevice(mDevice) && mRemote == null) {
                String firmwareVersionAdvertised = OtaUtils.getFirmwareVersionAdvertised(mDevice);
                if (firmwareVersionAdvertised != null) {
                    // Splits the version on dots. A major below 1, or major 1 with minor below 3,
                    // requires the update. Example: "1.2.5" gives 1 and 2, and 2 < 3, so the
                    // update is required; "1.3.0" and "2.0" are not.
                    String[] arr = firmwareVersionAdvertised.split("\\.");
                    if ((Integer.parseInt(arr[0]) < 1) || (Integer.parseInt(arr[0]) == 1 && Integer.parseInt(arr[1]) < 3)) {
                        isMajorUpdateRequired = true;
                    }
                }
            }

            // The dialog cannot be cancelled. OK opens the update popup with forced verification
            // and ends the wizard with RESULT_OK.
            if (isMajorUpdateRequired) { // Mandatory update
                new AlertDialog.Builder(this).setMessage(getString(R.string.wizard_major_update)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                        intent.putExtra("DEVICES", getUpdatableDevices());
                        intent.putExtra("FORCE_UPDATE_VERIFICATION", true);
                        startActivity(intent);
                        doFinish(RESULT_OK);
                    }
                }).setCancelable(false).show();
            } else {
                boolean updateAvailable = false;

                // ZigBee devices skip the optional update check, because
                // checkForZigbeeDeviceUpgrade covers their firmware during provisioning. An
                // IOException leaves updateAvailable false.
                if (!mDevice.isZigbeeMesh()) {
                    try {
                        updateAvailable = OtaUtils.isUpdateAvailable(mDevice);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (updateAvailable) {
                    // Cancel continues with the same post-install routing used when no update
                    // exists. OK opens the update popup without forced verification and ends the
                    // wizard.
                    new AlertDialog.Builder(this).setMessage(getString(R.string.firmware_update_available_message, OtaUtils.getCommercialName(mDevice)))
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handleSwitchPostInstallation();
                                }
                            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                            intent.putExtra("DEVICES", getUpdatableDevices());
                            intent.putExtra("FORCE_UPDATE_VERIFICATION", false);
                            startActivity(intent);
                            doFinish(RESULT_OK);
                        }
                    }).setCancelable(false).show();
                } else {
                    // With no update available, sensors and RCUs go through post-install routing.
                    // Other devices are marked scanned and the wizard finishes with RESULT_OK.
                    if (mDevice.isSensor() || mDevice.isRCU()) {
                        handleSwitchPostInstallation();
                    }
                    else {
                        mController.getDevice().scanned();
                        doFinish(RESULT_OK);
                    }
                }
            }
        } else { // NEXT button

            if (mDevice.isZigbeeMesh()) {
                // On a ZigBee device's connection page, Next is held while the controller has no
                // long-term key. The dialog's OK retries the cloud fetch, and the method returns
                // without advancing.
                if ((fragment instanceof ConnexionStateFragment) && (((ZigbeeMeshController)mController).getLongTermKey() == null)) {
                    Log.w(getClass().getName(), "nextButtonCallback() ZigBee credentials not know yet ...");
                    new AlertDialog.Builder(DeviceWizardActivity.this).setMessage(getString(R.string.internet_access_required_for_first_zigbee_install))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Log.w(getClass().getName(), "nextButtonCallback() Attempt to get ZigBee credentials ...");
                                    getZigBeeMeshCredentials();
                                }
                            }).setCancelable(false).show();
                    return;
                }
            }

            if (fragment instanceof NewDeviceFoundFragment) { // CONTINUE FROM DISPLAY INTRO SCREEN
                // With a paired switch model, the wizard closes and opens the sensor scanner if
                // that model's descriptor is a sensor, or the switches scanner otherwise. Without
                // one, the connection that onResume deferred because of the intro screen is
                // started now.
                if (mPairedSwitchModelName != null) { // CONTINUE AND PAIR WIZARD
                    DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(mPairedSwitchModelName);
                    Intent intent = descriptor != null && descriptor.isSensor ? new Intent(this, SensorScannerActivity.class) : new Intent(this, SwitchesScannerActivity.class);
                    doFinish(RESULT_OK);
                    mController.disconnect();
                    startActivity(intent);
                } else { // CONTINUE AND FETCH DEVICE
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mController.connect();
                        }
                    });
                    mPager.setCurrentItem(position + 1, true);
                }
            } else if (fragment instanceof RoomFragment) {
                // The room name comes from updateCustomRoomName or the default set in onCreate. A
                // null name shows a dialog and keeps the page.
                String roomName = mValues.getAsString("room");

                if (roomName == null) {
                    Log.e(getClass().getName(), "nextButtonCallback() roomName cannot be null ");

                    new AlertDialog.Builder(DeviceWizardActivity.this).setMessage(getString(R.string.display_name_required))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setCancelable(false).show();
                    return;
                }

                // If the Room is not in the DB, create it
                if (RoomUtils.isFreeRoomName(DeviceWizardActivity.this, roomName)) {
                    ContentValues values = new ContentValues();
                    String roomUuid = UUID.randomUUID().toString();
                    values.put("uuid", roomUuid);
                    mValues.put("roomUuid", roomUuid);
                    values.put("displayName", roomName);
                    values.putNull("image");
                    values.put("address", GroupUtils.getFreeGroupId(DeviceWizardActivity.this));
                    values.put("type", mRoomType);
                    databaseHelper.insert("rooms", values);
                } else {
                    String roomUuid = RoomUtils.getRoomUuid(DeviceWizardActivity.this, roomName);
                    mValues.put("roomUuid", roomUuid);
                }

                // Can be skipped to directly display the congratulation screen if the remote is not a mesh device
                if (OtaUtils.isSwitch(mDevice) || mDevice.isMesh() || mDevice.isZigbeeMesh()) {
                    if (!mDevice.isWifiDevice()) {
                        notify(this, "PROGRESS_MESSAGE");
                        if (mDevice.isZigbeeMesh()) {
                            // A ZigBee RCU or sensor gets a fresh group id as its mesh room, which
                            // later becomes its controller group. Other ZigBee devices use the
                            // room's address and, with a remote, also join that remote's group.
                            // The mesh address is then stored in the row and the credentials are
                            // written.
                            if (mDevice.isRCU() || mDevice.isSensor()) {
                                // Create remote group
                                mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
                                ZigbeeMeshController zigbeeController = (ZigbeeMeshController) mController;
                                zigbeeController.setMeshIdRoom(mGroupId);
                            } else {
                                int meshIdRoom = RoomUtils.getRoomAddress(this, mValues.getAsString("room"));
                                ZigbeeMeshController zigbeeController = (ZigbeeMeshController) mController;
                                zigbeeController.setMeshIdRoom(meshIdRoom);
                                if (mRemote != null) {
                                    // Add device in remote group
                                    int meshIdOfRemoteGroup = GroupUtils.addDeviceInControllerGroup(getApplicationContext(), mDevice, mRemote.uuid);
                                    // Zigbee write in controller characteristic in this device
                                    zigbeeController.setGroupMeshIdOfRCU(meshIdOfRemoteGroup);
                                }
                            }
                            // Set the device mesh address
                            setMeshAddress(true);
                            // Set device mesh credentials
                            setMeshNetwork();
                        }
                        else {
                            // For BLE mesh, the group writes come first, then the address (not
                            // stored in mValues) and the credentials. The page advances on the
                            // mesh_network read, the switch end write or the 5000 ms fallback.
                            addDeviceToRoomGroup();

                            setMeshAddress(false);
                            setMeshNetwork();

                            mTimer = new Timer();
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The timer runs on its own thread; forceSucceed is moved to
                                    // the UI thread because it changes the pager.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            forceSucceed();
                                        }
                                    });
                                }
                            }, 5000L);
                        }
                    }
                    else if (OtaUtils.isMeshDevice(mDevice)) {
                        setMeshAddress(true);
                    }

                    if (OtaUtils.isRCUDevice(mDevice) || OtaUtils.isMeshDevice(mDevice)) {
                        mValues.put("hardwareVersion", OtaUtils.getHardwareVersionAdvertised(mDevice));
                    }

                    // A Bluefi device gets no mesh_network confirmation, so it advances here with
                    // a fixed hardware version.
                    if (mDevice.isBluefiDevice()) {
                        mValues.put("hardwareVersion", "1.0");
                        mPager.setCurrentItem(position + 1, true);
                    }
                } else {
                    if (mDevice.isWifiDevice() || mDevice.isDIO1Device()) {
                        // TODO get the hardware version when possible
                        mValues.put("hardwareVersion", "1.0");
                    }

                    if (mDevice.isWifiDevice()) {
                        mValues.put("macAddress", mDevice.hardwareAddress);
                    }

                    mPager.setCurrentItem(position + 1, true);
                }

                // Leaving the room page starts the next network step: an ESP device connects with
                // Next disabled, a Bluefi device loads its Wi-Fi list, and a DIO1 device pairs
                // with the bridge.
                if (mDevice.isWifiESPDevice()) {
                    mNext.setEnabled(false);
                    provisioningFragment.connectToWifiNetwork();
                } else if (mDevice.isBluefiDevice()) {
                    enableNextButton(false);
                    wifiSelectionFragment.loadWifiAvailable();
                } else if (mDevice.isDIO1Device() && !mDevice.isDIOWifiBridge()) {
                    dio1ProvisioningFragment.pairWithDIOBridge();
                }
            } else {
                // Every other page advances first; the side effects for the page just left follow.
                mPager.setCurrentItem(position + 1, true);
                if (fragment instanceof WifiSelectionFragment) {
                    mPwdEnteredFlag = false;
                    ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                    passwordFragment.updateWifiNameTextView();
                } else if (fragment instanceof WifiPasswordFragment) {
                    // The password is encoded with StringUtils.encode and saved in preferences
                    // under the target SSID, then passed to the controller. If the Wi-Fi list
                    // request has finished, connecting starts now. Both buttons are then disabled.
                    mPwdEnteredFlag = true;
                    String enteredPwd = passwordFragment.getPwdValue();
                    String encodedPwd = StringUtils.encode(enteredPwd);
                    preferences.edit().putString(passwordFragment.getTargetWifiSSID(), encodedPwd).apply();
                    ((BluefiController) mController).setUserEnteredPasswordSSID(enteredPwd);
                    ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                    if (((BluefiController) mController).requestingWifiListDone()) {
                        connectToWifiNetwork();
                    }
                    mNext.setEnabled(false);
                    mPrevious.setEnabled(false);
                } else if(fragment instanceof WifiProvisioningFragment) {
                    WifiProvisioningFragment provisioningFragment = (WifiProvisioningFragment) fragment;
                    provisioningFragment.cleanUpDependencies();
                    mNext.setEnabled(true);
                } else if(fragment instanceof DIO1PairingFragment) {
                    mNext.setEnabled(true);
                    mNext.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Safe to call repeatedly. Clearing the field matters because onRead treats a non-null mTimer
     * as a pending fallback.
     */
    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Opens group settings for mDevice's controller group. A missing group is reported to
     * Crashlytics instead.
     */
    private void openSwitchGroupEditor() {
        Intent mIntent = new Intent(this, GroupSettingsActivity.class);
        GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
        if (groupItem != null) {
            mIntent.putExtra("group_item", groupItem);
            startActivity(mIntent);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
        }
    }

    /**
     * Routes by device kind, checked in this order: sensor, smart switch controller, RCU, a mesh
     * or ZigBee device being added back to a remote group, Bluefi. A sensor opens its settings for
     * request code 4 on the first call; after that returns, the next call finishes and opens its
     * group editor.
     */
    private void handleSwitchPostInstallation() {
        if (mDevice.isSensor()) {
            if (!sensorSettingsSet) {
                Intent intent = new Intent(this, SensorControlActivity.class);
                intent.putExtra("device", mDevice);
                startActivityForResult(intent, 4);
            } else {
                doFinish(RESULT_OK);

                openSwitchGroupEditor();
            }
        } else if (mController instanceof AwoxSmartSwitchController) {
            doFinish(RESULT_OK);

            Intent intent = new Intent(this, SwitchSettingsActivity.class);
            intent.putExtra("device", mDevice);
            startActivity(intent);
        } else if (OtaUtils.isRCUDevice(mDevice)) {
            doFinish(RESULT_OK);
            mController.disconnect();

            // For an RCU that discovered a light, the main screen opens on the devices fragment.
            // Otherwise it opens on the groups fragment, with the RCU's group settings started on
            // top.
            if (isLightDiscoveredWithPIR) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", MainFragmentDevices.class.getName());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", GroupsFragment.class.getName());
                startActivity(intent);

                Intent mIntent = new Intent(this, GroupSettingsActivity.class);
                GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                if (groupItem != null) {
                    mIntent.putExtra("group_item", groupItem);
                    startActivity(mIntent);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
                }
            }
        } else if (addDeviceBackToRCUGroup && mDevice.isMeshOrZigbee() && mRemote != null) {
            doFinish(RESULT_OK);
            Intent mIntent = new Intent(this, GroupSettingsActivity.class);
            GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);
            if (groupItem != null) {
                mIntent.putExtra("group_item", groupItem);
                startActivity(mIntent);
            }
        } else if (mDevice.isBluefiDevice()) {
            doFinish(RESULT_OK);
            ((BluefiController)mController).setDoKeepRequestingWifiList(false);
        }
    }

    /**
     * Cancels the timer without clearing the field, sets the result and finishes. The rest of the
     * teardown happens in onDestroy.
     */
    void doFinish(int res) {
        if (mTimer != null) {
            mTimer.cancel();
        }

        setResult(res);
        finish();
    }

    public void connectToWifiNetwork() {
        if (provisioningFragment != null) {
            provisioningFragment.connectToWifiNetwork();
        }
    }

    /**
     * Runs on the UI thread when 5000 ms pass without a mesh_network confirmation. Clearing mTimer
     * first means a late confirmation in onRead does not advance the pager a second time.
     */
    private void forceSucceed() {
        Log.w(getClass().getName(), "TIME ELAPSED => forceSucceed() device : "+ mDevice);
        mTimer = null;
        saveDeviceInDatabase();
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    }

    /**
     * For Bluefi devices this cancels any pending Wi-Fi set and resets the controller state; for
     * other devices it only logs.
     */
    public void handleSetupError(String errorMsg) {
        Log.e(getClass().getName(), "handleSetupError()"  + " errorMsg = " + errorMsg);

        if (mDevice.isBluefiDevice()) {
            ((BluefiController) mController).cancelWifiSet();
            ((BluefiController) mController).resetState();
        }
    }

    /**
     * Stores the chosen room name; leaving the room page resolves it to a room row and its
     * address.
     */
    public void updateCustomRoomName(String displayName) {
        mValues.put("room", displayName);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setupIndicator();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Creates an image file in the app's pictures directory and exposes it through the
     * FileProvider authority built from the package name plus ".fileprovider". The BLE connection
     * is kept while the camera is open. If the file cannot be created, the camera is not launched.
     */
    @Override
    public void takeNewPhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File imageFile = null;
        try {
            imageFile = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir((Environment.DIRECTORY_PICTURES)));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        if (imageFile != null) {
            mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider",
                    imageFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

            DeviceManager.getInstance().setDoKeepBLEConnexion(true);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Opens a content chooser for images under request code 2. The keep-connection flag is set
     * before launch, and onDestroy clears it.
     */
    @Override
    public void choosePhoto() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            DeviceManager.getInstance().setDoKeepBLEConnexion(true);
            startActivityForResult(Intent.createChooser(intent, null), 2);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cover to the device's default image and clears the stored image so the row is
     * saved without one.
     */
    @Override
    public void restoreDefaultPhoto() {
        mCover.setImageResource(OtaUtils.getCover(mDevice));
        mValues.putNull("image");
    }

    public Device getDevice() {
        return mDevice;
    }

    public DeviceController getController() {
        return mController;
    }

    public ContentValues getValues() {
        return mValues;
    }

    public String getPairedSwitchModelName() {
        return mPairedSwitchModelName;
    }

    /**
     * Returns "" instead of null.
     */
    public String getControllerModelName() {
        return mControllerModelName != null ? mControllerModelName : "";
    }

    /**
     * Recomputes button labels and enabled state from the current page. Previous reads Cancel at
     * position 0 and Previous after it; Next reads Finish on the Congratulations page and Next
     * elsewhere. With the intro screen at position 0, Previous becomes Skip during auto discovery
     * or Cancel otherwise, and Next becomes Continue. Next starts enabled, and the rules below
     * narrow it.
     */
    private void setupIndicator() {
        int position = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getItem(position);

        boolean isMeshDevice = OtaUtils.isMeshDevice(mDevice);
        boolean isSwitch = OtaUtils.isSwitch(mDevice);

        mNext.setEnabled(true);

        if (position == 0 && displayIntroScreen) {
            if (isAutoDiscovery) {
                mPrevious.setText(R.string.wizard_skip);
            } else {
                mPrevious.setText(R.string.cancel);
            }
            mNext.setText(R.string.wizard_continue);
        } else {
            mPrevious.setText(position > 0 ? R.string.previous : R.string.cancel);
            mNext.setText(fragment instanceof CongratulationsFragment ? R.string.finish : R.string.next);
        }

        if (isMeshDevice || isSwitch) {
            if (fragment instanceof ConnexionStateFragment) {
                if (getDevice().isBluefiDevice()) {
                    mNext.setEnabled(true);
                } else {
                    mNext.setEnabled(mController.isConnected());
                }
            } else if (isSwitch && (fragment instanceof DiscoverMeshLightFragment)) {
                // The light discovery page disables both buttons and tells the fragment it is now
                // current through movedToFragment().
                mPrevious.setEnabled(false);
                mNext.setEnabled(false);
                ((DiscoverMeshLightFragment) fragment).movedToFragment();
            } else if (isMeshDevice && (fragment instanceof CongratulationsFragment)) {
                mPrevious.setEnabled(false);
            } else {
                mPrevious.setEnabled(true);
                mNext.setEnabled(true);
            }

        } else {
            // For non-mesh devices other than switches, reaching Congratulations ends the wizard
            // cancelled if provisioning reported an error. Otherwise Previous is disabled and the
            // row is saved once.
            if (fragment instanceof CongratulationsFragment) {
                if (provisioningFragment != null && provisioningFragment.hasErrorOccured()) {
                    doFinish(RESULT_CANCELED);
                    return;
                }

                mPrevious.setEnabled(false);

                if (!mSavedOnCongratulations) {
                    mSavedOnCongratulations = true;
                    saveDeviceInDatabase();
                }
            }
        }

        mIndicator.invalidate();
    }

    /**
     * Applies to BLE mesh only. An RCU or sensor mesh device gets a free group id, written minus
     * 0x8000; for example 0x8003 is written as 3, while mGroupId keeps 0x8003. Other mesh devices
     * join the room group and, with a remote, the remote group. Bluefi controllers return without
     * any write.
     */
    private void addDeviceToRoomGroup() {
        if (mDevice.isZigbeeMesh()) {
            Log.e(getClass().getName(), "THIS SHOULD NOT BE CALLED FOR A ZIGBEE DEVICE");
            return;
        }

        if (OtaUtils.isRCUDevice(mDevice) || OtaUtils.isEGLOSensorMesh(mDevice)) {
            mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
            ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{true, mGroupId-0x8000});
        } else if (OtaUtils.isMeshDevice(mDevice)) {
            if (mController instanceof BluefiController) {
                return;
            }

            // Define default room group
            int roomGroupId = RoomUtils.getRoomAddress(this, mValues.getAsString("room"));

            TelinkMeshController telinkMeshController = (TelinkMeshController) mController;
            telinkMeshController.writeInternal(mDevice.meshId, "mesh_groups", new Object[]{true, roomGroupId});

            // Add in remote group if necessary
            if (mRemote != null) {
                GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);
                if (groupItem != null) {
                    // mGroupId takes the reduced value here, unlike the RCU branch, and the
                    // reduced value is what gets written.
                    mGroupId = groupItem.groupMeshId - 0x8000;
                    telinkMeshController.writeInternal(mDevice.meshId, "mesh_groups", new Object[]{true, mGroupId});
                } else {
                    Log.e(getClass().getName(), "groupItem is null for remote " + mRemote);
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
                }
            }
        }
    }

    /**
     * Derives the mesh id from the hardware address and writes it low byte first. Example: meshId
     * 0x1234 writes 0x34 then 0x12 and, when requested, stores "4660" as the address.
     */
    private void setMeshAddress(boolean writeInDatabase) {
        if (OtaUtils.isMeshDevice(mDevice)) {
            mDevice.setMeshId(MeshUtils.createMeshId(this, mDevice.hardwareAddress));
            byte mesh_address_h = (byte) (mDevice.meshId >> 8 & 0xFF);
            byte mesh_address_l = (byte) (mDevice.meshId & 0xFF);
            mController.write("mesh_address", mesh_address_l, mesh_address_h);

            if (writeInDatabase) {
                mValues.put("address", String.valueOf(mDevice.meshId));
            }
        }
    }

    /**
     * The smart switch controller gets the BLE home credentials written into its memory, and
     * completion arrives as a switch_command write with first byte 13. Every other controller
     * reads ZigBee or BLE credentials from preferences, replaces modelName from productId, and
     * writes mesh_network, whose read confirmation drives onRead.
     */
    private void setMeshNetwork() {
        if (mController instanceof AwoxSmartSwitchController) {
            // Retrieve home mesh credentials
            Map<String, String> credentials = MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(DeviceWizardActivity.this);
            String meshName = credentials.get("MESH_NAME");
            String meshPassword = credentials.get("MESH_PASSWORD");
            notify(DeviceWizardActivity.this, "PROGRESS_MESSAGE");

            // Write in the switch built-in memory
            ((AwoxSmartSwitchController)mController).setHomeMeshCredentials(meshName, meshPassword);
        } else {
            // Retrieve right mesh credentials (ZigBee or BLE Mesh)
            String meshName, meshPassword, longTermKey;
            if (mDevice.isZigbeeMesh()) {
                Map<String, String> z_credentials = MeshCredentialsUtils.getZigBeeMeshCredentialsFromLocalPreferences(DeviceWizardActivity.this);
                meshName = z_credentials.get("ZIGBEE_MESH_NAME");
                meshPassword = z_credentials.get("ZIGBEE_MESH_PASSWORD");
                longTermKey = z_credentials.get("ZIGBEE_MESH_LTK");
            }
            else {
                Map<String, String> credentials = MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(DeviceWizardActivity.this);
                meshName = credentials.get("MESH_NAME");
                meshPassword = credentials.get("MESH_PASSWORD");
                longTermKey = credentials.get("MESH_LTK");
            }

            mValues.put("modelName", Device.getModelNameFromProductId(mDevice.productId));

            mController.write("mesh_network", meshName, meshPassword, longTermKey);
        }

    }

    public Fragment getCurrentFragment() {
        return mAdapter.getItem(mPager.getCurrentItem());
    }

    public void setIsLightDiscoveredWithRCU(boolean isDiscovered) {
        isLightDiscoveredWithPIR = isDiscovered;
    }

    public void setRoomType(int mRoomType) {
        this.mRoomType = mRoomType;
    }

    /**
     * Keeps the fragment instances in the order they were added, and each add notifies the pager.
     * getItem returns the stored instance, so the activity can find the current step with
     * instanceof.
     */
    private static class Adapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        public void add(Fragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    /**
     * Maps each stored device with an available update to its display name. Each Device is rebuilt
     * from only the uuid, friendlyName, modelName and hardwareVersion columns. An IOException
     * skips that row, and the cursor is closed once the loop ends.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> devices = new HashMap<>();

        Cursor cursor = databaseHelper.queryForAll("devices", null, null);
        while (cursor.moveToNext()) {
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
            DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("friendlyName")), modelName);
            device.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            try {
                if (OtaUtils.isUpdateAvailable(device)) {
                    devices.put(device, cursor.getString(cursor.getColumnIndex("displayName")));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        cursor.close();

        return devices;
    }

    public boolean isReprovisioning() {
        return isReprovisioning;
    }

    public boolean pwdEntered() {
        return mPwdEnteredFlag;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_scanner_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the address exactly as given, without the lower-casing that onCreate applies.
     */
    public void setDeviceMACAddress(String macAdress) {
        mDevice.setHardwareAddress(macAdress);
        mValues.put("macAddress", mDevice.hardwareAddress);
    }

    /**
     * Both L4H callbacks only forward the cloud state to the provisioning page, if one exists.
     */
    @Override
    public void onConnectedToL4H() {
        if (provisioningFragment != null) {
            provisioningFragment.setL4HCloudConnected(true);
        }
    }

    @Override
    public void onL4HConnectionError(String error) {
        if (provisioningFragment != null) {
            provisioningFragment.setL4HCloudConnected(false);
        }
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Changes clickability and text colour as well as the enabled flag.
     */
    public void enableNextButton(boolean enableNextButton) {
        mNext.setEnabled(enableNextButton);
        mNext.setClickable(enableNextButton);
        if (enableNextButton) {
            mNext.setTextColor(Color.WHITE);

        } else {
            mNext.setTextColor(Color.GRAY);
        }
    }

    public boolean isAutoDiscovery() {
        return isAutoDiscovery;
    }

    /**
     * Set at the start of the check, so the several events that trigger it start at most one
     * upgrade or completion.
     */
    boolean isZigbeeUpgradeChecked = false;

    /**
     * When the local library version is higher than the device's advertised firmware, the fallback
     * timer is cancelled and a forced OTA starts under request code 3, whose success calls
     * completeZigbeeDeviceSetup. Otherwise setup completes at once.
     */
    private void checkForZigbeeDeviceUpgrade() {
        isZigbeeUpgradeChecked = true;
        // check for Zigbee devices software update
        String firmwareVersionMesh = OtaUtils.getFirmwareVersionAdvertised(mDevice);
        String localLibraryVersion = SmartLightZ.getVersion();
        if (OtaUtils.isFirmwareVersionLeftHigherThanRight(localLibraryVersion, firmwareVersionMesh)) {
            if (mTimer != null) {
                mTimer.cancel();
            }

            Intent intent = GenericOTAActivity.getZigbeeMeshUpdate(this, mDevice);
            intent.putExtra(GenericOTAActivity.EXTRA_FORCE_FIRMWARE_UPGRADE, true);
            startActivityForResult(intent, 3);
        }
        else {
            completeZigbeeDeviceSetup();
        }

    }

    /**
     * Moves one page forward and sends the success notification; it is reached directly or after a
     * successful OTA.
     */
    private void completeZigbeeDeviceSetup() {
        Log.i(getClass().getName(), "completeZigbeeDeviceSetup() for device : " + mDevice);

        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    }

    /**
     * Does nothing without a logged-in Parse user. Otherwise it calls the cloud function with the
     * session token. On success the three returned values are stored in local ZigBee preferences
     * and the long-term key is set on the controller. On error only a log is written, so Next on
     * the connection page keeps asking.
     */
    public void getZigBeeMeshCredentials() {
        Log.w(getClass().getName(), "getZigBeeMeshCredentials() GETTING ZIGBEE MESH CREDS...");

        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            Log.e(getClass().getName(), "getZigBeeMeshCredentials() parse user is null");
            return;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("session", parseUser.getSessionToken());
        ParseCloud.callFunctionInBackground("getZigbeeCredentials", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    Log.e(getClass().getName(), "getZigbeeCredentials() ERROR : " + e.getMessage());
                }
                else {
                    String clientId = object.getString("client_id");
                    String zigbeePassword = object.getString("access_token");
                    String longTermKey = object.getString("refresh_token");

                    Log.i(getClass().getName(), "getZigBeeMeshCredentials() Call to getZigbeeCredentials() OK");
                    MeshCredentialsUtils.updateZigBeeMeshLocalPreferences(getApplicationContext(), clientId, zigbeePassword, longTermKey);
                    ((ZigbeeMeshController)mController).setLongTermKey(longTermKey);
                }
            }
        });
    }
}
