/*
 * Drives the step-by-step installation of one newly found device. A pager of wizard pages is
 * chosen in onCreate from the device type (BLE mesh, ZigBee, Bluefi Wi-Fi, ESP Wi-Fi, DIO1, switch
 * or sensor) and walked with Previous and Next, while a DeviceController connects to and
 * configures the device. A single ContentValues row, mValues, is filled by the pages and by this
 * activity. It is inserted into the "devices" table when one of these happens: the device confirms
 * its mesh network, a switch command arrives, Wi-Fi provisioning completes, a fallback timer
 * fires, or the final page is reached. Controller callbacks in mListener and the button handlers
 * share the pager position, mTimer and the flags to decide whether to advance, save, start an
 * upgrade or finish. setupIndicator runs after page changes and connection events to keep button
 * labels and enabled states in step with the page.
 */
package com.melmelio.smart.control;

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

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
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
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.ConnexionStateFragment;
import com.melmelio.smart.control.installwizard.DIO1PairingFragment;
import com.melmelio.smart.control.installwizard.DiO1DeviceAddFragment;
import com.melmelio.smart.control.installwizard.DiscoverMeshLightFragment;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;
import com.melmelio.smart.control.installwizard.ImageFragment;
import com.melmelio.smart.control.installwizard.ModelNameFragment;
import com.melmelio.smart.control.installwizard.NewDeviceFoundFragment;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.smart.control.installwizard.WifiPasswordFragment;
import com.melmelio.smart.control.installwizard.WifiProvisioningFragment;
import com.melmelio.smart.control.installwizard.WifiSelectionFragment;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class DeviceWizardActivity extends ToolbarActivity implements View.OnClickListener, ViewPager.OnPageChangeListener,
        ChangePhotoDialogFragment.ChangePhotoListener, L4HConnectionListener {

    /**
     * Returned by onRegisterScanner; because it is empty, this screen registers no scanner names.
     */
    private final static String[] SCANNERS = {};

    public final static String EXTRA_DEVICE = "device";
    public final static String EXTRA_REPROVISIONING = "reprovisioning";
    public static final String EXTRA_DISPLAY_DEVICE_INTRO_SCREEN = "display_device_intro_screen";
    public static final String EXTRA_IS_AUTO_DISCOVERY_ASSISTANT = "is_auto_discovery_assistant";

    /**
     * Request codes routed in onActivityResult: photo capture, photo pick, forced ZigBee upgrade
     * and sensor settings. The sensor code is public and is also used by
     * handleSwitchPostInstallation to open the sensor settings screen.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;
    private static final int REQUEST_CODE_CHOOSE_PHOTO = 2;
    private static final int REQUEST_CODE_MESH_FIRMWARE_UPGRADE = 3;
    public static final int REQUEST_CODE_SET_SENSOR_SETTINGS = 4;

    private CustomViewPager mPager;
    private Adapter mAdapter;
    private PagerCircleStrip mIndicator;
    private Button mPrevious;
    private Button mNext;

    WifiSelectionFragment wifiSelectionFragment;
    WifiPasswordFragment passwordFragment;
    WifiProvisioningFragment provisioningFragment;
    DIO1PairingFragment dio1ProvisioningFragment;

    private ImageView mCover;
    private Timer mTimer;

    /**
     * Target file URI handed to the camera in takeNewPhoto; onActivityResult reads the photo back
     * from this URI rather than from the returned intent.
     */
    private Uri mUri;

    /**
     * Obtained from DeviceManager for mDevice. It is cast to the concrete controller type (ZigBee,
     * Bluefi, Telink mesh, DIO1 or smart switch) wherever a device-specific call is needed, so
     * each cast relies on the matching device-type check just before it.
     */
    private DeviceController mController;
    private Device mDevice;
    private Device mRemote;
    /**
     * Pending row for the "devices" table: uuid, names, room, image, version, MAC and, later,
     * roomUuid, address and hardwareVersion. Pages write into it through getValues and the update
     * methods, and each insert stores it as it stands at that moment.
     */
    private ContentValues mValues;

    /**
     * Set when any started-for-result activity returns, so onResume skips reconnecting and
     * re-registering the listener; onCreate resets it to false.
     */
    private boolean isBackFromExternalActivity;

    private boolean displayIntroScreen;
    private boolean isAutoDiscovery;
    private boolean isReprovisioning;
    private boolean isLightDiscoveredWithPIR;
    /**
     * Guards the insert done by setupIndicator on the final page of non-mesh, non-switch devices,
     * because setupIndicator runs on every page selection and connection event.
     */
    private boolean mSavedOnCongratulations;
    private String mPairedSwitchModelName;
    public static int LAYOUT_ID = R.layout.activity_device_wizard;
    public static String EXTRA_SWITCH_DEVICE = "remote_device";
    public static String EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP = "add_device_back_to_rcu_group";
    public static String EXTRA_PAIRED_SWITCH_MODEL_NAME = "paired_rcu_model_name";
    /**
     * Group address chosen for remotes and sensors, or taken from a remote's group for lights. The
     * listener reuses it to create the controller group once the mesh network is confirmed.
     */
    private int mGroupId;
    private int mRoomType;
    private boolean addDeviceBackToRCUGroup;
    private boolean sensorSettingsSet;
    DatabaseHelper databaseHelper;
    /**
     * True once Next was pressed on the Wi-Fi password page; exposed through pwdEntered and
     * cleared when the Wi-Fi selection page is left.
     */
    boolean mPwdEnteredFlag;
    FrameLayout wizardCoverLayout;
    FrameLayout navigationButtonsLayout;
    protected SharedPreferences preferences;

    /**
     * Reacts to controller events. It is registered in onResume and removed in onDestroy and
     * onBackPressed. Each callback reads the current page from the pager, so the same event has
     * different effects depending on where the wizard stands when it arrives.
     */
    private final SimpleDeviceListener mListener = new SimpleDeviceListener() {
        // Refreshes the buttons first, because Next on the connection page depends on isConnected.
        // For Bluefi devices on Lollipop and later, the MTU is raised one second later from a
        // Timer thread, and the Wi-Fi list is then loaded from onMtuChanged. On older systems no
        // MTU request is made, so a reprovisioning run loads the list here instead.
        @Override
        public void onConnected(final DeviceController controller) {
            super.onConnected(controller);
            setupIndicator();
            if (controller.getDevice().isBluefiDevice()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    TimerTask mtuTimerTask = new TimerTask() {

                        @Override
                        public void run() {
                            ((BluefiController) controller).setMtu(256);
                        }
                    };

                    // This one-shot Timer is local and not kept in mTimer, so cancelTimer and
                    // doFinish do not affect it.
                    Timer mtuTimer = new Timer();
                    mtuTimer.schedule(mtuTimerTask, 1000);

                } else if (isReprovisioning) {
                    enableNextButton(false);
                    wifiSelectionFragment.loadWifiAvailable();
                }
            }
        }

        // Decides whether losing the link aborts the wizard. ZigBee devices on the room, discover
        // or final pages are expected to drop after provisioning, so for them the drop only starts
        // the upgrade check. For other cases the long condition below chooses between finishing
        // with RESULT_CANCELED and ignoring the drop, and Bluefi devices then get their own
        // cleanup.
        @Override
        public void onDisconnected(DeviceController controller, int... errorCodes) {
            super.onDisconnected(controller);

            // Read before anything else, so every decision below uses the page that was shown when
            // the link dropped.
            Fragment currentFragment = mAdapter.getItem(mPager.getCurrentItem());
            if (controller.getDevice().isZigbeeMesh()) {
                Log.w(getClass().getName(), System.identityHashCode(mController) + " onDisconnected() " + mDevice.friendlyName);
                if (currentFragment instanceof RoomFragment || currentFragment instanceof CongratulationsFragment ||
                        currentFragment instanceof DiscoverMeshLightFragment) {
                    if (((ZigbeeMeshController) controller).isZigBeeProvisioned()) {
                        Log.w(getClass().getName(), "onDisconnected() ZigBee provisioning of " + mDevice + " considered successfull => move to next step");
                    } else {
                        Log.e(getClass().getName(), "onDisconnected() ZigBee provisioning of " + mDevice + " NOT complete !");
                    }
                    // isZigbeeUpgradeChecked stops the upgrade check from running twice when both
                    // this callback and onRead report completion.
                    if (!isZigbeeUpgradeChecked) {
                        checkForZigbeeDeviceUpgrade();
                    }
                    // Returning here means the generic abort logic below never cancels a ZigBee
                    // setup that reached these pages, whether or not isZigBeeProvisioned reported
                    // success.
                    return;
                }
            }
            // Because && binds tighter than ||, this is four alternatives, and any one of them
            // aborts: a non-Bluefi mesh or ZigBee device not yet on the final page; an RCU device
            // not on the discover or final page; a Bluefi device not on the provisioning page; or
            // a device that is none of mesh, ZigBee, RCU or Bluefi, on any page. For example, a
            // Bluefi drop on the Wi-Fi selection page aborts, but the same drop on the
            // provisioning page is ignored.
            if (controller.getDevice().isMeshOrZigbee() && !controller.getDevice().isBluefiDevice() && !(currentFragment instanceof CongratulationsFragment) ||
                    OtaUtils.isRCUDevice(controller.getDevice()) && !(currentFragment instanceof DiscoverMeshLightFragment) && !(currentFragment instanceof CongratulationsFragment) ||
                    controller.getDevice().isBluefiDevice() && !(currentFragment instanceof WifiProvisioningFragment) ||
                    !controller.getDevice().isMeshOrZigbee() && !OtaUtils.isRCUDevice(controller.getDevice()) && !controller.getDevice().isBluefiDevice()) {

                Log.e(getClass().getName(), "onDisconnected() connection interrupted with " + controller.getDevice() +
                        " (currentFragment = " + currentFragment.getClass().getSimpleName() + ")");

                // Only the first error code is examined. -11 selects the factory-reset message;
                // any other code, or no code at all, shows the generic interruption message.
                if (errorCodes != null && errorCodes.length > 0) {
                    int errorCode = errorCodes[0];
                    if (errorCode == -11) {
                        Toast.makeText(getApplicationContext(), R.string.factory_reset, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                }
                // finish() does not end this method, so for Bluefi devices the cleanup block below
                // still runs after this call.
                doFinish(RESULT_CANCELED);

            } else {
                Log.i(getClass().getName(), "onDisconnected() on this fragment " + currentFragment.getClass().getSimpleName() + " ignore disconnection interrupted");
            }
            // Bluefi cleanup runs on every disconnect, whichever branch ran above. If provisioning
            // neither completed nor failed, the controller is reset and the wizard ends with
            // RESULT_OK after an interruption message. If it completed without error, the row is
            // saved here. When an error was recorded, neither step happens.
            if (controller.getDevice().isBluefiDevice()) {
                BluefiController bluefiController = (BluefiController) controller;
                bluefiController.sendResetInfoToGateware();
                // Check and perform local reset
                if (!bluefiController.isWifiProvisioningComplete() && !provisioningFragment.hasErrorOccured()) {
                    Log.e(getClass().getName(), "onDisconnected() hasWifiControllableDevice = true && isWifiProvisioningComplete = false && hasErrorOccured = false");
                    bluefiController.resetState();
                    Toast.makeText(getApplicationContext(), R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    doFinish(RESULT_OK);
                } else if (bluefiController.isWifiProvisioningComplete() && !provisioningFragment.hasErrorOccured()) {
                    databaseHelper.insert("devices", mValues);
                    databaseHelper.close();
                }
            } else {
                // Non-Bluefi devices only refresh the buttons, which disables Next on the
                // connection page now that isConnected is false.
                setupIndicator();
            }
        }

        // Handles values read back from the device. "mesh_network" with a true first argument
        // means the credentials were accepted: the row is saved, groups are created or extended,
        // and the wizard advances. A BLE mesh device advances here while the fallback timer is
        // still pending; a ZigBee device advances through the upgrade check.
        // "zigbee_provisioning_done" only starts that check.
        @Override
        public void onRead(DeviceController controller, String characteristic, Object... args) {
            super.onRead(controller, characteristic, args);

            // args[0] is unboxed as a boolean, so both characteristics are expected to carry a
            // Boolean first argument.
            if ("mesh_network".equals(characteristic) && (boolean) args[0]) {
                databaseHelper.insert("devices", mValues);
                databaseHelper.close();

                // Remotes and sensors get a controller group built on mGroupId, which
                // nextButtonCallback set. A mesh light installed from a remote's flow (mRemote
                // set) is added to that remote's existing group instead.
                if (OtaUtils.isRCUDevice(mDevice)) {
                    GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                } else if(mDevice.isSensor()){
                    GroupUtils.createControllerGroup(getApplicationContext(), mDevice, mGroupId);
                    // Sets a static flag on DiscoverMeshLightFragment, which is shared by every
                    // instance of that page.
                    DiscoverMeshLightFragment.setIsLightDiscoveredWithPIR(true);
                } else if (mDevice.isMeshOrZigbee() && mRemote != null) {
                    GroupUtils.addDeviceInControllerGroup(getApplicationContext(), mDevice, mRemote.uuid);
                }
                // A ZigBee device advances only through checkForZigbeeDeviceUpgrade. Here that
                // happens only in the state the comment below names; otherwise the wizard waits
                // for "zigbee_provisioning_done" or a disconnect.
                if (mDevice.isZigbeeMesh()) {
                    // -96: already provisioned on a third party ZigBee network
                    if (mDevice.getZigbeeProvisionState() == -96) {
                        Log.w(getClass().getName(), "onRead() device is zigbee provisioned on third party network => DO NOT STEAL IT and proceed");
                        if (!isZigbeeUpgradeChecked) {
                            checkForZigbeeDeviceUpgrade();
                        }
                    }
                } else if (mTimer != null) {
                    // A non-null mTimer means forceSucceed has not run yet. Cancelling and
                    // clearing it stops the wizard from advancing twice. If the timer already
                    // fired, forceSucceed has already advanced the page and nothing more happens
                    // here.
                    mTimer.cancel();
                    mTimer = null;
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                    DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
                }

            } else if ("zigbee_provisioning_done".equals(characteristic) && (boolean) args[0]) {
                if (!isZigbeeUpgradeChecked) {
                    checkForZigbeeDeviceUpgrade();
                }
            }
        }

        // Applies only to the smart-switch controller. A "switch_command" write whose first byte
        // is 0x0d makes the controller save its current state, stores the row, and advances with a
        // success message half a second later.
        @Override
        public void onWrite(DeviceController controller, String characteristic, Object... args) {
            super.onWrite(controller, characteristic, args);

            if (controller instanceof AwoxSmartSwitchController) {
                if (characteristic.equals("switch_command") && args != null && args[0] != null) {
                    final byte[] value = (byte[]) args[0];
                    if (value.length > 0 && value[0] == 0x0d) {
                        ((AwoxSmartSwitchController) mController).saveCurrent();
                        databaseHelper.insert("devices", mValues);
                        databaseHelper.close();
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                                DeviceWizardActivity.this.notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
                            }
                        }, 500);
                    }
                }
            }
        }

        // Second half of the Bluefi MTU sequence started in onConnected. Once the change is
        // reported, a reprovisioning run loads the Wi-Fi list and refreshes the buttons. Neither
        // mtu nor status is checked.
        @Override
        public void onMtuChanged(int mtu, int status) {
            if (isReprovisioning) {
                wifiSelectionFragment.loadWifiAvailable();
                setupIndicator();
            }
        }
    };
    /**
     * Set by checkForZigbeeDeviceUpgrade before anything else, so later callbacks treat the check
     * as done.
     */
    boolean isZigbeeUpgradeChecked = false;

    // ======================================================
    // ACTIVITY LIFECYCLE
    // ======================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Reads the extras, fetches the controller and builds the page list before the adapter is
        // attached to the pager near the end. The order matters: pages are appended through
        // Adapter.add, and the pager, the indicator and the first setupIndicator call all need the
        // complete list. Example: a first install of a Bluefi device (not a switch, not
        // "SimpleBLEPeripheral") with the intro screen gets nine pages, from NewDeviceFound
        // through Congratulations. Reprovisioning it without the intro gets only the three Wi-Fi
        // pages plus Congratulations.
        super.onCreate(savedInstanceState);
        isBackFromExternalActivity = false;
        isDeviceWizard = true;
        addDeviceBackToRCUGroup = false;
        // On Lollipop and later, lets the layout draw behind the status bar while keeping a stable
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        final Intent intent = getIntent();

        // EXTRA_DEVICE is required, because mDevice is dereferenced unconditionally below.
        mDevice = intent.getParcelableExtra(EXTRA_DEVICE);
        if (intent.hasExtra(EXTRA_SWITCH_DEVICE))
            mRemote = intent.getParcelableExtra(EXTRA_SWITCH_DEVICE);
        if (intent.hasExtra(EXTRA_PAIRED_SWITCH_MODEL_NAME))
            mPairedSwitchModelName = intent.getStringExtra(EXTRA_PAIRED_SWITCH_MODEL_NAME);
        if (intent.hasExtra(EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP))
            addDeviceBackToRCUGroup = intent.getBooleanExtra(EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP, false);

        // The controller is marked as provisioning for the whole life of the wizard; onDestroy
        // clears the mark.
        mController = DeviceManager.getInstance().getController(mDevice, true);
        mController.setProvisioningRunning(true);
        if (mDevice.isZigbeeMesh()) {
            // A missing long-term key starts a background credential fetch at once.
            // nextButtonCallback keeps the connection page from being left until the key is set.
            if (((ZigbeeMeshController) mController).getLongTermKey() == null) {
                getZigBeeMeshCredentials();
            }
            if (mDevice.getZigbeeProvisionState() == -96) {
                Log.w(getClass().getName(), "addAndUpdateBLEDevice() this device is already provisioned on a third party ZigBee network " +
                        mDevice + " => USE IN GATT ONLY (NO MESH)");
            }
        }
        displayIntroScreen = intent.getBooleanExtra(EXTRA_DISPLAY_DEVICE_INTRO_SCREEN, false);
        isAutoDiscovery = intent.getBooleanExtra(EXTRA_IS_AUTO_DISCOVERY_ASSISTANT, false);
        isReprovisioning = intent.getBooleanExtra(EXTRA_REPROVISIONING, false);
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

        // A mock DIO1 device starts on the product-picker page, which becomes page 0 because the
        // adapter is still empty at this point. Every other device hides the toolbar.
        if (mDevice.isMockDiO1Device()) {
            setupDIO1DeviceAddScreen();
        } else {
            mToolbar.setVisibility(View.GONE);
        }

        if (displayIntroScreen) {
            mAdapter.add(new NewDeviceFoundFragment());
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Reprovisioning skips the connection, photo, naming and room pages, and disables Next
        // from the start.
        if (!isReprovisioning) {
            mAdapter.add(new ConnexionStateFragment());
            mAdapter.add(new ImageFragment());
            mAdapter.add(new DisplayNameFragment());
            mAdapter.add(new RoomFragment());
            // Only a device advertising this friendly name gets the model-name page; the same name
            // also forces a fixed model name into the row below.
            if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
                mAdapter.add(new ModelNameFragment());
            }
            if (OtaUtils.isSwitch(mDevice)) {
                mAdapter.add(new DiscoverMeshLightFragment());
            }
        } else {
            enableNextButton(false);
        }
        // Type-specific provisioning pages go after the room page, so Next on the room page starts
        // the matching provisioning step on the page that follows.
        if (mDevice.isBluefiDevice()) {
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);
            wifiSelectionFragment = new WifiSelectionFragment();
            mAdapter.add(wifiSelectionFragment);
            passwordFragment = new WifiPasswordFragment();
            mAdapter.add(passwordFragment);
            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);
            // The password page gets a direct reference to the provisioning page it hands over to.
            passwordFragment.setProvisioningFragment(provisioningFragment);
        } else if (mDevice.isWifiESPDevice()) {
            DeviceManager.getInstance().setWifiDeviceSetupRunning(true);
            // When the L4H link is down, the cloud is requested and a checker runs on a local
            // Timer. Its outcome arrives through onConnectedToL4H or onL4HConnectionError. This
            // local variable shadows the mTimer field, so cancelTimer and doFinish do not touch
            // it.
            if (!DeviceScanner.getInstance().getGatewareScanner().isL4HConnected()) {
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                Timer mTimer = new Timer();
                L4HConnectionChecker checker = new L4HConnectionChecker(MainApplication.getCloudType(), mTimer, this);
                checker.schedule(mTimer, 0);
            }
            provisioningFragment = new WifiProvisioningFragment();
            mAdapter.add(provisioningFragment);
        } else if (mDevice.isDIO1Device() && !mDevice.isDIOWifiBridge()) {
            dio1ProvisioningFragment = new DIO1PairingFragment();
            mAdapter.add(dio1ProvisioningFragment);
        }
        // The congratulations page is always last, and several branches compare the current page
        // against it to decide about saving and finishing.
        mAdapter.add(new CongratulationsFragment());

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        mValues = new ContentValues();
        // Initial values for the device row. The image starts as null, so restoreDefaultPhoto and
        // the photo handlers can replace it later.
        mValues.put("uuid", mDevice.uuid);
        mValues.put("friendlyName", OtaUtils.getFriendlyName(mDevice));

        if ("SimpleBLEPeripheral".equals(mDevice.friendlyName)) {
            mValues.put("modelName", "SML-w7");
        } else {
            mValues.put("modelName", mDevice.modelName);
        }

        mValues.put("displayName", OtaUtils.getFriendlyName(mDevice));
        mValues.put("room", getString(R.string.default_room));
        mValues.putNull("image");
        mValues.put("syncable", OtaUtils.isSyncable(mDevice));

        // ESP Wi-Fi devices take the version stored on the Device; other devices take the
        // advertised version read through OtaUtils.
        if (mDevice.isWifiESPDevice()) {
            mValues.put("version", mDevice.firmwareVersion);
        } else {
            mValues.put("version", OtaUtils.getFirmwareVersionAdvertised(mDevice));
        }

        if (mDevice.hardwareAddress != null) {
            mValues.put("macAddress", mDevice.hardwareAddress.toLowerCase());
        }

        // The cover shows the paired switch's model when this install came from a switch or sensor
        // flow; otherwise it shows the device's own model.
        if (mPairedSwitchModelName == null) {
            mCover.setImageResource(OtaUtils.getCover(mDevice));
        } else {
            int coverResourceId = OtaUtils.getCover(mPairedSwitchModelName);
            mCover.setImageResource(coverResourceId);
        }

        // Attached only now, so the pager sees the complete list; onPageSelected then keeps the
        // buttons in step with each page.
        mPager.setAdapter(mAdapter);
        mPager.addOnPageChangeListener(this);
        mIndicator.setupWithViewPager(mPager);
        mPrevious.setOnClickListener(this);
        mNext.setOnClickListener(this);

        setupIndicator();
        // RESULT_CANCELED stays the outcome until doFinish sets another one; ESP Wi-Fi devices
        // leave the result unset here.
        if (!mDevice.isWifiESPDevice()) {
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * Inflates LAYOUT_ID, a public static field that can be changed before the activity starts.
     */
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Records the return from an external screen, then routes by request code. A captured or
     * picked photo is compressed off the main thread; if compression returns a URI, it becomes the
     * cover and is stored as the row's image string. The forced ZigBee upgrade either completes
     * setup or ends the wizard. The sensor settings result only sets sensorSettingsSet, whatever
     * its result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        isBackFromExternalActivity = true;

        Uri uri = null;
        if (requestCode == REQUEST_CODE_TAKE_PHOTO && resultCode == RESULT_OK) {

            uri = mUri;

            // Broadcasts the captured file to the media scanner so that it is indexed like other
            // pictures.
            Intent intt = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intt.setData(mUri);
            sendBroadcast(intt);

        } else if (requestCode == REQUEST_CODE_CHOOSE_PHOTO && resultCode == RESULT_OK) {

            uri = data.getData();

        } else if (requestCode == REQUEST_CODE_MESH_FIRMWARE_UPGRADE) {
            // A failed or cancelled upgrade ends the wizard with RESULT_OK rather than
            // RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                completeZigbeeDeviceSetup();
            } else {
                Log.e(getClass().getName(), "onActivityResult() OTA upgrade failed : resultCode = " + resultCode + " device : " + mDevice);
                doFinish(RESULT_OK);
            }

        } else if (requestCode == REQUEST_CODE_SET_SENSOR_SETTINGS) {
            Log.i(getClass().getName(), "onActivityResult() Sensor settings set for : " + mDevice);
            // Lets the next Finish press in handleSwitchPostInstallation finish the wizard instead
            // of reopening the sensor screen.
            sensorSettingsSet = true;
        }

        if (uri != null) {
            new AsyncTask<Uri, Void, Uri>() {
                protected Uri doInBackground(Uri... params) {
                    return BitmapUtils.compress(DeviceWizardActivity.this, params[0]);
                }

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
     * Registers the listener and connects. This is skipped after returning from an external screen
     * and for the mock DIO1 device. A Bluefi controller is reset first, and if it is already
     * connected, onConnected is replayed so the MTU sequence still runs.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (isBackFromExternalActivity) {
            return;
        }

        if (mDevice.isMockDiO1Device()) {
            return;
        }

        if (mDevice.isBluefiDevice()) {
            ((BluefiController) mController).resetState();
        }
        mController.registerDeviceListener(mListener);

        // While the intro screen is shown, connecting waits for Next on NewDeviceFoundFragment.
        // Posting to the Handler lets onResume return before connect runs.
        if (!mController.isConnected() && !displayIntroScreen) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mController.connect();
                }
            });
        } else if (mDevice.isBluefiDevice() && mController.isConnected()) {
            mListener.onConnected(mController);
        }
    }

    /**
     * DIO1 devices and switches keep their connection after the wizard closes; all other devices
     * are disconnected.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mPager.removeOnPageChangeListener(this);
        cancelTimer();

        if (!mDevice.isDIO1Device() && !OtaUtils.isSwitch(mDevice)) {
            if (mController.isConnected()) {
                mController.disconnect();
            }
        }

        mController.unregisterDeviceListener(mListener);
        mController.setProvisioningRunning(false);
        // Clears the keep-connection flag that takeNewPhoto and choosePhoto raise before leaving
        // this screen.
        DeviceManager.getInstance().setDoKeepBLEConnexion(false);
    }

    @Override
    public void onBackPressed() {
        // Back does nothing on the discover and final pages. On any other page the activity
        // closes, the listener is removed, and the link is dropped unless the device is DIO1.
        if (!(mAdapter.getItem(mPager.getCurrentItem()) instanceof DiscoverMeshLightFragment) &&
                !(mAdapter.getItem(mPager.getCurrentItem()) instanceof CongratulationsFragment)) {
            super.onBackPressed();
            if (!mDevice.isDIO1Device()) {
                if (mController.isConnected()) {
                    mController.disconnect();
                }
            }

            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onClick(final View view) {

        if (view == mPrevious) {
            previousButtonCallback();

        } else if (view == mNext) {
            nextButtonCallback();
        }
    }

    /**
     * Steps back one page, or disconnects and cancels on page 0. A Bluefi selection or
     * provisioning page with a recorded error instead cleans up the Wi-Fi setup and finishes with
     * RESULT_CANCELED; the pager still moves back one page just before the activity closes.
     */
    public void previousButtonCallback() {

        int position = mPager.getCurrentItem();
        if (position > 0) {
            // return to Wifi SSID list or password enter fragment
            if (getDevice().isBluefiDevice()) {
                Fragment page = mAdapter.getItem(position);
                if (page instanceof WifiSelectionFragment) {
                    enableNextButton(true);
                    if (wifiSelectionFragment.hasErrorOccured()) {
                        // If error encountered, do a cleanup and dismiss the activity
                        ((BluefiController) mController).cancelWifiSet();
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                        mController.disconnect();
                        doFinish(RESULT_CANCELED);
                    }
                } else if (page instanceof WifiProvisioningFragment) {
                    mNext.setEnabled(true); // Enable Next button for Password fragment
                    if (provisioningFragment.hasErrorOccured()) {
                        // If error encountered, do a cleanup and dismiss the activity
                        ((BluefiController) mController).resetState();
                        handleSetupError("Cancel provisioning");
                        mController.disconnect();
                        doFinish(RESULT_CANCELED);
                    }
                }
            }
            // Going from page 1 back to page 0 on a DIO1 device restores the product-picker layout
            // that setupDIO1Product hid.
            if (position == 1 && mDevice.isDIO1Device()) {
                setupDIO1DeviceAddScreen();
            }
            mPager.setCurrentItem(position - 1, true);

        } else {
            mController.disconnect();
            doFinish(RESULT_CANCELED);
        }
    }

    /**
     * Hides the cover and navigation buttons so that only the picker and the toolbar are visible.
     * The picker page is added only when the adapter is empty, so returning to page 0 does not add
     * it a second time.
     */
    private void setupDIO1DeviceAddScreen() {
        this.wizardCoverLayout.setVisibility(View.GONE);
        this.navigationButtonsLayout.setVisibility(View.GONE);
        if (mAdapter.getCount() == 0) {
            mAdapter.add(new DiO1DeviceAddFragment());
        }
        getSupportActionBar().setTitle(getApplicationContext().getString(R.string.add_dio1_product));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mToolbar.setVisibility(View.VISIBLE);
    }

    /**
     * Called when a DIO1 model is picked. It updates the device model, the row and the cover,
     * restores the normal wizard layout, and advances through nextButtonCallback. Products that
     * need a bridge get the first bridge from DeviceManager's set; with no bridge, the wizard is
     * cancelled.
     */
    public void setupDIO1Product(String modelName) {

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        mDevice.setModelName(modelName);
        mValues.put("modelName", mDevice.modelName);
        mValues.put("displayName", deviceDescriptor.getFriendlyName(getApplicationContext()));
        mCover.setImageResource(deviceDescriptor.getCoverResource());
        this.navigationButtonsLayout.setVisibility(View.VISIBLE);
        this.wizardCoverLayout.setVisibility(View.VISIBLE);
        mToolbar.setVisibility(View.GONE);
        mNext.setVisibility(View.VISIBLE);

        if (deviceDescriptor.isBridgeRequired()) {
            Device masterBridge = null;
            // With an empty set, doFinish is called and masterBridge stays null, so the check
            // below returns before the DIO1 cast.
            if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 0) {
                Log.e(getClass().getName(), "setupDIO1Product() NO DIO BRIDGE FOUND => CANNOT INSTALL DIO PRODUCT");
                doFinish(RESULT_CANCELED);
            } else if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 1) {
                /* Only one master bridge found - use this for product installation */
                masterBridge = (Device) DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            } else { // Several bridges found: the first one is used

                // With several bridges, which one comes first depends on the set's iteration
                // order.
                masterBridge = (Device) DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            }
            if (masterBridge == null) {
                Log.e(getClass().getName(), "BRIDGE DIO NOT FOUND => CANNOT SETUP DIO PRODUCT");
                doFinish(RESULT_CANCELED);
                return;
            }
            ((DIO1Controller) mController).setMasterBridge(masterBridge);
        }
        nextButtonCallback();
    }

    /**
     * Handles Next according to the current page. On the final page it checks for firmware updates
     * and hands over to post-installation screens. On the intro page it either connects or
     * restarts a switch or sensor scan. On the room page it resolves the room, writes mesh
     * settings and starts type-specific provisioning. On any other page it advances and runs the
     * Wi-Fi page hand-offs.
     */
    public void nextButtonCallback() {

        // A Next button labelled with the quit string cancels the wizard instead of advancing;
        // setupIndicator itself never sets that label.
        if (mNext.getText().equals(getResources().getString(R.string.quit))) {
            doFinish(RESULT_CANCELED);
            return;
        }
        final int position = mPager.getCurrentItem();
        final Fragment page = mAdapter.getItem(position);

        if (page instanceof CongratulationsFragment) {
            boolean isMajorUpdate = false;
            // Only a mesh device installed on its own (no remote) is checked against the
            // major-update rule.
            if (OtaUtils.isMeshDevice(mDevice) && mRemote == null) {
                String firmwareVersion = OtaUtils.getFirmwareVersionAdvertised(mDevice);
                if (firmwareVersion != null) {
                    String[] version = firmwareVersion.split("\\.");
                    // Versions below 1.3 count as major updates. "1.2.5" splits into 1, 2 and 5,
                    // and 2 < 3 is true; "0.9" has major 0 < 1. "1.3.0" and "2.0" both pass. Only
                    // the first two parts are read.
                    if (Integer.parseInt(version[0]) < 1 || Integer.parseInt(version[0]) == 1 && Integer.parseInt(version[1]) < 3) {
                        isMajorUpdate = true;
                    }
                }
            }

            // The major-update dialog has no cancel button. OK opens the update screen with forced
            // verification for every device from getUpdatableDevices, then finishes.
            if (isMajorUpdate) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.wizard_major_update))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                                intent.putExtra("DEVICES", getUpdatableDevices());
                                intent.putExtra("FORCE_UPDATE_VERIFICATION", true);
                                startActivity(intent);
                                doFinish(RESULT_OK);
                            }
                        })

                        .setCancelable(false)
                        .show();
            } else {
                boolean updateAvailable = false;
                // ZigBee devices skip this check because their upgrade goes through
                // checkForZigbeeDeviceUpgrade. An IOException leaves updateAvailable false, so the
                // wizard continues as if no update existed.
                if (!mDevice.isZigbeeMesh()) {
                    try {
                        updateAvailable = OtaUtils.isUpdateAvailable(mDevice);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Cancelling this dialog leads to handleSwitchPostInstallation for every device
                // type; that method handles sensors, smart switches, remotes, lights added back to
                // a remote group, and Bluefi devices.
                if (updateAvailable) {
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.firmware_update_available_message, OtaUtils.getCommercialName(mDevice)))
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    handleSwitchPostInstallation();
                                }
                            })
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(DeviceWizardActivity.this, UpdatePopUpActivity.class);
                                    intent.putExtra("DEVICES", getUpdatableDevices());
                                    intent.putExtra("FORCE_UPDATE_VERIFICATION", false);
                                    startActivity(intent);
                                    doFinish(RESULT_OK);
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    // Sensors and RCUs always go through post-installation; every other device
                    // just finishes with RESULT_OK.
                    if (mDevice.isSensor() || mDevice.isRCU()) {
                        handleSwitchPostInstallation();
                    } else {
                        doFinish(RESULT_OK);
                    }
                }
            }

        } else {
            // For a ZigBee device, the connection page cannot be left until the long-term key is
            // known. OK on the dialog retries the cloud fetch, and the user must then press Next
            // again.
            if (mDevice.isZigbeeMesh() && page instanceof ConnexionStateFragment &&
                    ((ZigbeeMeshController) mController).getLongTermKey() == null) {
                Log.w(getClass().getName(), "nextButtonCallback() ZigBee credentials not know yet ...");
                new AlertDialog.Builder(DeviceWizardActivity.this)
                        .setMessage(getString(R.string.internet_access_required_for_first_zigbee_install))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Log.w(getClass().getName(), "nextButtonCallback() Attempt to get ZigBee credentials ...");
                                getZigBeeMeshCredentials();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return;
            }
            if (page instanceof NewDeviceFoundFragment) {
                // When the install came from a paired switch or sensor model, Next on the intro
                // page ends this wizard and opens a scanner instead. It opens the sensor scanner
                // when the descriptor says sensor, and the switches scanner otherwise, including
                // when no descriptor is found.
                if (mPairedSwitchModelName != null) {
                    DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(mPairedSwitchModelName);
                    final Intent intent = deviceDescriptor != null && deviceDescriptor.isSensor ?
                            new Intent(this, SensorScannerActivity.class) : new Intent(this, SwitchesScannerActivity.class);
                    doFinish(RESULT_OK);
                    mController.disconnect();
                    startActivity(intent);
                } else {
                    // Otherwise the connection deferred in onResume starts now. It is posted so it
                    // runs after this click handler, and the pager moves on to the connection
                    // page.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mController.connect();
                        }
                    });

                    mPager.setCurrentItem(position + 1, true);
                }
            } else if (page instanceof RoomFragment) {
                // The room name comes from mValues: the default set in onCreate, or a name
                // supplied through updateCustomRoomName.
                String roomName = mValues.getAsString("room");
                if (roomName == null) {
                    Log.e(getClass().getName(), "nextButtonCallback() roomName cannot be null ");
                    new AlertDialog.Builder(this)
                            .setMessage(getString(R.string.display_name_required))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                // An unknown room name creates a new room row with a fresh UUID, a free group id
                // as its address, and the type given to setRoomType. An existing name reuses that
                // room's UUID. Either way, mValues receives roomUuid.
                if (RoomUtils.isFreeRoomName(this, roomName)) {
                    ContentValues values = new ContentValues();
                    final String roomUuid = UUID.randomUUID().toString();
                    values.put("uuid", roomUuid);
                    mValues.put("roomUuid", roomUuid);
                    values.put("displayName", roomName);
                    values.putNull("image");
                    values.put("address", GroupUtils.getFreeGroupId(this));
                    values.put("type", mRoomType);

                    databaseHelper.insert("rooms", values);
                } else {
                    mValues.put("roomUuid", RoomUtils.getRoomUuid(this, roomName));
                }

                // Switches, BLE mesh and ZigBee devices that are not Wi-Fi devices get mesh
                // settings written here. They advance only when the device confirms or the
                // fallback timer fires, while the other devices advance at once.
                if (OtaUtils.isSwitch(mDevice) || mDevice.isMesh() || mDevice.isZigbeeMesh()) {
                    if (!mDevice.isWifiDevice()) {
                        notify(this, "PROGRESS_MESSAGE");

                        // Fallback delay before forceSucceed saves and advances regardless: 5 s
                        // for BLE mesh, raised to 30 s for ZigBee.
                        long timerInteval = 5000L;
                        if (mDevice.isZigbeeMesh()) {
                            // ZigBee remotes and sensors get a new free group id as their mesh
                            // room; other ZigBee devices use the chosen room's address.
                            if(mDevice.isRCU()|| mDevice.isSensor()){
                                mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
                                ((ZigbeeMeshController) mController).setMeshIdRoom(mGroupId );
                            }else {
                                int address = RoomUtils.getRoomAddress(this, mValues.getAsString("room"));
                                ((ZigbeeMeshController) mController).setMeshIdRoom(address);
                            }
                            // Address and group writes go out before the credentials. The
                            // "mesh_network" write is the one whose read-back in onRead saves the
                            // row and advances.
                            setMeshAddress(true);
                            setMeshNetwork();
                            timerInteval = 30000L;
                        } else {
                            addDeviceToRoomGroup();
                            setMeshAddress(false);
                            setMeshNetwork();
                        }
                        // The timer thread posts forceSucceed to the UI thread. The non-ZigBee
                        // onRead path, doFinish and the ZigBee completion path cancel this timer.
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        forceSucceed();
                                    }
                                });
                            }
                        }, timerInteval);
                    } else if (OtaUtils.isMeshDevice(mDevice)) {
                        // A Wi-Fi device that is also a mesh device gets only its mesh address,
                        // with no network credentials and no fallback timer.
                        setMeshAddress(true);
                    }

                    if (OtaUtils.isRCUDevice(mDevice) || OtaUtils.isMeshDevice(mDevice)) {
                        mValues.put("hardwareVersion", OtaUtils.getHardwareVersionAdvertised(mDevice));
                    }

                    // A Bluefi device in this branch moves to its Wi-Fi selection page right away.
                    if (mDevice.isBluefiDevice()) {
                        mValues.put("hardwareVersion", "1.0");
                        mPager.setCurrentItem(position + 1, true);
                    }
                } else {
                    // Wi-Fi and DIO1 devices get a fixed hardware version. Wi-Fi devices also
                    // store the MAC as given, not lower-cased as in onCreate.
                    if (mDevice.isWifiDevice() || mDevice.isDIO1Device()) {
                        mValues.put("hardwareVersion", "1.0");
                    }
                    if (mDevice.isWifiDevice()) {
                        mValues.put("macAddress", mDevice.hardwareAddress);
                    }
                    mPager.setCurrentItem(position + 1, true);
                }
                // Starts the type-specific step: ESP provisioning with Next disabled, the Bluefi
                // network list with Next disabled, or DIO1 bridge pairing.
                if (mDevice.isWifiESPDevice()) {
                    mNext.setEnabled(false); // Disable until setup complete
                    provisioningFragment.connectToWifiNetwork();
                } else if (mDevice.isBluefiDevice()) {
                    enableNextButton(false);
                    wifiSelectionFragment.loadWifiAvailable();
                } else if (mDevice.isDIO1Device() && !mDevice.isDIOWifiBridge()) {
                    dio1ProvisioningFragment.pairWithDIOBridge();
                }

            } else {
                // Advances first, then performs the hand-off for the page being left.
                mPager.setCurrentItem(position + 1, true);
                // Leaving the selection page stops the repeated Wi-Fi list requests and shows the
                // chosen SSID on the password page.
                if (page instanceof WifiSelectionFragment) {
                    mPwdEnteredFlag = false;

                    ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                    passwordFragment.updateWifiNameTextView();
                } else if (page instanceof WifiPasswordFragment) {
                    // The password is stored in preferences under the SSID after
                    // StringUtils.encode, and is also given to the controller. Provisioning starts
                    // here only if the list requests have already finished. Previous and Next are
                    // then disabled.
                    mPwdEnteredFlag = true;
                    String password = passwordFragment.getPwdValue();
                    String encodedPwd = StringUtils.encode(password);
                    preferences.edit().putString(passwordFragment.getTargetWifiSSID(), encodedPwd).apply();
                    ((BluefiController) mController).setUserEnteredPasswordSSID(password);
                    ((BluefiController) mController).setDoKeepRequestingWifiList(false);
                    if (((BluefiController) mController).requestingWifiListDone()) {
                        connectToWifiNetwork();
                    }
                    mNext.setEnabled(false);
                    mPrevious.setEnabled(false);
                } else if (page instanceof WifiProvisioningFragment) { // For Bluefi
                    ((WifiProvisioningFragment) page).cleanUpDependencies();
                    mNext.setEnabled(true);
                } else if (page instanceof DIO1PairingFragment) { // DIO1
                    mNext.setEnabled(true);
                    mNext.setVisibility(View.VISIBLE);
                }
                mAdapter.getItem(position + 1);
            }
        }
    }

    /**
     * Cancels and clears the fallback timer; does nothing when no timer is pending.
     */
    public void cancelTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }
    /**
     * Opens the group settings for this device's controller group. When the group is missing, a
     * non-fatal exception is recorded in Crashlytics and nothing opens.
     */
    private void openSwitchGroupEditor() {
        final Intent intent = new Intent(DeviceWizardActivity.this, GroupSettingsActivity.class);
        GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
        if (groupItem != null) {
            intent.putExtra("group_item", groupItem);
            startActivity(intent);
        } else {
            FirebaseCrashlytics.getInstance().recordException(
                    new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
        }
    }

    /**
     * Post-installation routing; the first matching case wins. Sensors open their settings screen
     * first, and on the next Finish after returning they finish and open the group editor.
     * Smart-switch controllers open switch settings. Remotes drop the link and open the main
     * screen, plus the group editor unless a light was discovered. A light added back to a
     * remote's group opens that group. Bluefi devices just finish.
     */
    private void handleSwitchPostInstallation() {
        if (mDevice.isSensor()) {
            if (!sensorSettingsSet) {
                Intent intent = new Intent(this, SensorControlActivity.class);
                intent.putExtra("device", mDevice);
                startActivityForResult(intent, REQUEST_CODE_SET_SENSOR_SETTINGS);
            } else {
                doFinish(RESULT_OK);
                openSwitchGroupEditor();
            }
        } else if (mController instanceof AwoxSmartSwitchController) {
            doFinish(RESULT_OK);
            final Intent intent = new Intent(this, SwitchSettingsActivity.class);
            intent.putExtra("device", mDevice);
            startActivity(intent);
        } else if (OtaUtils.isRCUDevice(mDevice)) {
            doFinish(RESULT_OK);
            mController.disconnect();
            // isLightDiscoveredWithPIR is set through setIsLightDiscoveredWithRCU; when it is
            // true, only the devices list is opened.
            if(isLightDiscoveredWithPIR) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", MainFragmentDevices.class.getName());
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("fragment", GroupsFragment.class.getName());
                startActivity(intent);
                final Intent groupIntent = new Intent(this, GroupSettingsActivity.class);
                GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mDevice);
                if (groupItem != null) {
                    groupIntent.putExtra("group_item", groupItem);
                    startActivity(groupIntent);
                } else {
                    FirebaseCrashlytics.getInstance().recordException(
                            new NumberFormatException("AWOX_CAUGHT_EXCEPTION_NULL_GROUP_ITEM"));
                }
            }
        } else if (addDeviceBackToRCUGroup && mDevice.isMeshOrZigbee() && mRemote != null) {
            doFinish(RESULT_OK);
            final Intent intent = new Intent(this, GroupSettingsActivity.class);
            GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);
            if (groupItem != null) {
                intent.putExtra("group_item", groupItem);
                startActivity(intent);
            }
        } else if (mDevice.isBluefiDevice()) {
            doFinish(RESULT_OK);
            ((BluefiController) mController).setDoKeepRequestingWifiList(false);
        }
    }

    /**
     * Cancels any pending fallback timer before setting the result and finishing; the mTimer field
     * itself keeps its reference.
     */
    void doFinish(int result) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        setResult(result);
        finish();
    }

    /**
     * Starts the Wi-Fi provisioning through the provisioning fragment, if there is one.
     *
     * @see WifiSelectionFragment
     * @see WifiPasswordFragment
     * @see WifiProvisioningFragment
     */
    public void connectToWifiNetwork() {
        if (provisioningFragment != null)
            provisioningFragment.connectToWifiNetwork();
    }

    /**
     * Timer fallback: when no confirmation arrived in time, the row is saved anyway and the wizard
     * advances with a success message. Clearing mTimer marks the timer as spent, so a later
     * "mesh_network" read in onRead does not advance a second time.
     */
    private void forceSucceed() {
        Log.w(getClass().getName(), "TIME ELAPSED => forceSucceed()");
        mTimer = null;
        databaseHelper.insert("devices", mValues);
        databaseHelper.close();
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    }

    /**
     * Logs the setup error and, for Bluefi devices, cancels the pending Wi-Fi setup
     * and resets the controller state.
     */
    public void handleSetupError(String errorMsg) {

        Log.e(getClass().getName(), "handleSetupError() errorMsg = " + errorMsg);
        if (mDevice.isBluefiDevice()) {
            ((BluefiController) mController).cancelWifiSet();
            ((BluefiController) mController).resetState();
        }
    }

    /**
     * Replaces the room name that the room page's Next handler reads from mValues.
     */
    public void updateCustomRoomName(String roomName) {
        mValues.put("room", roomName);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    /**
     * Every page change refreshes button labels and states through setupIndicator.
     */
    @Override
    public void onPageSelected(int position) {
        setupIndicator();
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * Creates an image file in the app's external pictures folder, shares it through the
     * "<package>.fileprovider" authority, and asks the camera to write to it. The keep-connection
     * flag is raised before leaving this screen, and onDestroy lowers it again. Nothing starts if
     * no camera app resolves or the file cannot be created.
     */
    @Override
    public void takeNewPhoto() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(getPackageManager()) != null) {
            File file = null;
            try {
                file = ChangePhotoDialogFragment.createImageFile(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (file != null) {
                mUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mUri);
                DeviceManager.getInstance().setDoKeepBLEConnexion(true);
                startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
            }
        }
    }

    /**
     * Opens a chooser for any image content; the picked URI arrives in onActivityResult. An
     * ActivityNotFoundException is only printed.
     */
    @Override
    public void choosePhoto() {
        try {
            final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            DeviceManager.getInstance().setDoKeepBLEConnexion(true);
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the model's cover and clears the stored image.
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
     * Recomputes button labels and enabled states for the current page. Page 0 with the intro
     * shows Skip or Cancel beside Continue; otherwise the buttons read Previous (Cancel on page 0)
     * and Next (Finish on the final page). For non-mesh, non-switch devices, reaching the final
     * page either cancels the wizard after a provisioning error or saves the row.
     */
    private void setupIndicator() {
        final int position = mPager.getCurrentItem();
        final Fragment page = mAdapter.getItem(position);

        final boolean isMesh = OtaUtils.isMeshDevice(mDevice);
        final boolean isSwitch = OtaUtils.isSwitch(mDevice);

        // Next starts out enabled, and the branches below only change that for specific pages.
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
            mNext.setText(page instanceof CongratulationsFragment ? R.string.finish : R.string.next);
        }

        // Devices that are neither mesh nor switch save their row on arrival at the final page,
        // guarded by mSavedOnCongratulations so repeated calls insert only once.
        if (!isMesh && !isSwitch) {

            if (page instanceof CongratulationsFragment) {

                if (provisioningFragment != null && provisioningFragment.hasErrorOccured()) {
                    doFinish(RESULT_CANCELED);
                    return;
                }
                mPrevious.setEnabled(false);
                if (!mSavedOnCongratulations) {
                    mSavedOnCongratulations = true;
                    databaseHelper.insert("devices", mValues);
                    databaseHelper.close();
                }
            }

        } else if (page instanceof ConnexionStateFragment) {
            // Bluefi devices may always leave the connection page; other devices only once the
            // controller reports a connection. onConnected and onDisconnected refresh this state.
            if (getDevice().isBluefiDevice()) {
                mNext.setEnabled(true);
            } else {
                mNext.setEnabled(mController.isConnected());
            }
        } else if (isSwitch && page instanceof DiscoverMeshLightFragment) {
            // Both buttons stay disabled while the light-discovery page is active, and the page is
            // told it has become visible.
            mPrevious.setEnabled(false);
            mNext.setEnabled(false);
            ((DiscoverMeshLightFragment) page).movedToFragment();

        } else if (isMesh && page instanceof CongratulationsFragment) {
            // Mesh devices cannot step back from the final page.
            mPrevious.setEnabled(false);
        } else {
            mPrevious.setEnabled(true);
            mNext.setEnabled(true);
        }
        mIndicator.invalidate();
    }

    /**
     * Writes the device's group membership over the Telink mesh before the credentials are sent.
     * Remotes and mesh sensors get a new free group. Mesh lights join their room's group and, when
     * installed from a remote, that remote's group as well.
     */
    private void addDeviceToRoomGroup() {
        if (mDevice.isZigbeeMesh()) {
            Log.e(getClass().getName(), "THIS SHOULD NOT BE CALLED FOR A ZIGBEE DEVICE");
            return;
        }
        if (OtaUtils.isRCUDevice(mDevice)|| OtaUtils.isEGLOSensorMesh(mDevice)) {
            // Free group ids are written minus 32768 (0x8000), so a free id of 32770 is written as
            // 2. The same offset is removed from the remote's groupMeshId below.
            mGroupId = GroupUtils.getFreeGroupId(getApplicationContext());
            ((TelinkMeshController) mController).writeInternal(mDevice.meshId, "mesh_groups", true, mGroupId - 32768);

        } else if (OtaUtils.isMeshDevice(mDevice)) {
            // Bluefi controllers receive no group write.
            if (this.mController instanceof BluefiController) {
                return;
            }
            // The room address is written as is, unlike the group ids above and below, which have
            // 0x8000 subtracted.
            int address = RoomUtils.getRoomAddress(DeviceWizardActivity.this, mValues.getAsString("room"));
            TelinkMeshController controller = (TelinkMeshController) this.mController;
            controller.writeInternal(mDevice.meshId, "mesh_groups", true, address);
            if (mRemote != null) {
                GroupItem groupItem = GroupUtils.getControllerGroup(getApplicationContext(), mRemote);
                if (groupItem != null) {
                    mGroupId = groupItem.groupMeshId - 0x8000;
                    controller.writeInternal(mDevice.meshId, "mesh_groups", true, mGroupId);
                } else {
                    Log.e(getClass().getName(), "groupItem is null for remote " + mRemote);
                    FirebaseCrashlytics.getInstance().recordException(
                            new NullPointerException("AWOX_CAUGHT_EXCEPTION_GROUP_ITEM_NULL"));
                }
            }
        }
    }

    /**
     * Derives a mesh id from the MAC through MeshUtils and writes it low byte first. When
     * saveAddress is true, it is also stored as a decimal string in the row. Example: meshId
     * 0x1234 is written as 0x34, 0x12 and saved as "4660".
     */
    private void setMeshAddress(boolean saveAddress) {
        if (OtaUtils.isMeshDevice(mDevice)) {
            mDevice.setMeshId(MeshUtils.createMeshId(this, mDevice.hardwareAddress));
            byte[] address = new byte[2];
            address[1] = (byte) ((mDevice.meshId >> 8) & 0xFF);
            address[0] = (byte) (mDevice.meshId & 0xFF);
            mController.write("mesh_address", address[0], address[1]);
            if (saveAddress) {
                mValues.put("address", String.valueOf(mDevice.meshId));
            }
        }
    }

    /**
     * Sends the home mesh credentials read from local preferences. The smart-switch controller
     * gets name and password through its own setter. ZigBee devices get the ZigBee name, password
     * and LTK, and other mesh devices the BLE ones, through a "mesh_network" write that onRead
     * later confirms.
     */
    private void setMeshNetwork() {
        if(mController instanceof AwoxSmartSwitchController) {
            final Map<String, String> map = MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(this);
            final String meshName = map.get("MESH_NAME");
            final String meshPassword = map.get("MESH_PASSWORD");
            notify(DeviceWizardActivity.this, "PROGRESS_MESSAGE");
            ((AwoxSmartSwitchController) mController).setHomeMeshCredentials(meshName, meshPassword);
        } else {
            final String meshName;
            final String meshPassword;
            final String meshLtk;
            if (mDevice.isZigbeeMesh()) {
                final Map<String, String> map = MeshCredentialsUtils.getZigBeeMeshCredentialsFromLocalPreferences(this);
                meshName = map.get("ZIGBEE_MESH_NAME");
                meshPassword = map.get("ZIGBEE_MESH_PASSWORD");
                meshLtk = map.get("ZIGBEE_MESH_LTK");
            } else {
                final Map<String, String> map = MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(this);
                meshName = map.get("MESH_NAME");
                meshPassword = map.get("MESH_PASSWORD");
                meshLtk = map.get("MESH_LTK");
            }
            // The model name is replaced by the one derived from the product id, so the saved row
            // matches the id the device reports.
            mValues.put("modelName", Device.getModelNameFromProductId(mDevice.productId));
            mController.write("mesh_network", meshName, meshPassword, meshLtk);
        }
    }

    public Fragment getCurrentFragment() {
        return mAdapter.getItem(mPager.getCurrentItem());
    }

    /**
     * Sets isLightDiscoveredWithPIR, which decides in handleSwitchPostInstallation whether a
     * remote's group editor is opened.
     */
    public void setIsLightDiscoveredWithRCU(boolean discoveredWithRCU) {
        isLightDiscoveredWithPIR = discoveredWithRCU;
    }

    /**
     * Room type written to the new room row when the room page's Next handler creates one.
     */
    public void setRoomType(int type) {
        this.mRoomType = type;
    }

    /**
     * Holds the page instances in order, and pages can only be appended. getItem returns the
     * stored instance, so the activity's instanceof checks on getItem identify the page that is
     * actually shown.
     */
    private static class Adapter extends FragmentPagerAdapter {

        private final ArrayList<Fragment> mFragments = new ArrayList<>();

        public Adapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        public void add(Fragment fragment) {
            mFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(final int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

    }

    /**
     * Builds the map handed to the update screen. Every row in "devices" becomes a Device with
     * uuid, friendly name, model and hardware version. A device is kept, mapped to its display
     * name, when OtaUtils reports an update; an IOException for one device just leaves it out.
     */
    private HashMap<Device, String> getUpdatableDevices() {
        HashMap<Device, String> devices = new HashMap<>();

        final Cursor c = databaseHelper.queryForAll("devices", null, null);
        while (c.moveToNext()) {
            final String modelName = c.getString(c.getColumnIndex("modelName"));
            DeviceDescriptor.getDeviceDescriptor(modelName);
            Device device = new Device(c.getString(c.getColumnIndex("uuid")), c.getString(c.getColumnIndex("friendlyName")),
                    modelName);
            device.hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));

            boolean updateAvailable = false;
            try {
                updateAvailable = OtaUtils.isUpdateAvailable(device);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (updateAvailable) {
                devices.put(device, c.getString(c.getColumnIndex("displayName")));
            }
        }
        c.close();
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_scanner_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Updates both the Device and the row with the MAC supplied by a page, stored as given without
     * lower-casing.
     */
    public void setDeviceMACAddress(String macAdress) {
        mDevice.setHardwareAddress(macAdress);
        mValues.put("macAddress", mDevice.hardwareAddress);
    }

    /**
     * Receives the outcome of the L4H checker started in onCreate and passes it to the ESP
     * provisioning page, when there is one.
     */
    @Override
    public void onConnectedToL4H() {
        if (provisioningFragment != null) {
            provisioningFragment.setL4HCloudConnected(true);
        }
    }

    @Override
    public void onL4HConnectionError(String message) {
        if (provisioningFragment != null) {
            provisioningFragment.setL4HCloudConnected(false);
        }
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * Sets enabled, clickable and a white or gray text colour together. setupIndicator and the
     * direct mNext.setEnabled calls change only the enabled state.
     */
    public void enableNextButton(boolean enable) {
        mNext.setEnabled(enable);
        mNext.setClickable(enable);
        if (enable) {
            mNext.setTextColor(Color.WHITE);
        } else {
            mNext.setTextColor(Color.GRAY);
        }
    }

    public boolean isAutoDiscovery() {
        return isAutoDiscovery;
    }

    /**
     * Runs once per wizard because the flag is set first. When
     * OtaUtils.isFirmwareVersionLeftHigherThanRight holds for the SmartLightZ version against the
     * device's advertised version, the fallback timer is cancelled and a forced upgrade starts.
     * Its result returns through REQUEST_CODE_MESH_FIRMWARE_UPGRADE. Otherwise setup completes
     * right away.
     */
    private void checkForZigbeeDeviceUpgrade() {
        isZigbeeUpgradeChecked = true;
        String deviceFirmwareVersion = OtaUtils.getFirmwareVersionAdvertised(mDevice);
        String appVersion = SmartLightZ.getVersion();
        if (OtaUtils.isFirmwareVersionLeftHigherThanRight(appVersion, deviceFirmwareVersion)) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            final Intent intent = GenericOTAActivity.getZigbeeMeshUpdate(this, mDevice);
            intent.putExtra(GenericOTAActivity.EXTRA_FORCE_FIRMWARE_UPGRADE, true);
            startActivityForResult(intent, REQUEST_CODE_MESH_FIRMWARE_UPGRADE);
        } else {
            completeZigbeeDeviceSetup();
        }
    }

    /**
     * Final ZigBee step: stops the fallback timer, moves one page forward and shows the success
     * message.
     */
    private void completeZigbeeDeviceSetup() {

        Log.i(getClass().getName(), "completeZigbeeDeviceSetup() for device : " + mDevice);
        cancelTimer();
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
        notify(DeviceWizardActivity.this, "SUCCEED_MESSAGE");
    }

    /**
     * Calls the Parse cloud function "getZigbeeCredentials" with the current user's session token.
     * On success, the three values are stored in local preferences and the controller receives the
     * long-term key, which lets the connection page be left. Errors are only logged, and without a
     * logged-in user nothing is sent.
     */
    public void getZigBeeMeshCredentials() {
        Log.w(getClass().getName(), "getZigBeeMeshCredentials() GETTING ZIGBEE MESH CREDS...");
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser == null) {
            Log.e(getClass().getName(), "getZigBeeMeshCredentials() parse user is null");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("session", parseUser.getSessionToken());
        ParseCloud.callFunctionInBackground("getZigbeeCredentials", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (e != null) {
                    Log.e(getClass().getName(), "getZigbeeCredentials() ERROR : " + e.getMessage());
                } else {
                    String clientId = object.getString("client_id");
                    String accessToken = object.getString("access_token");
                    // The "refresh_token" field is what becomes the long-term key, both in
                    // preferences and on the controller.
                    String longTermKey = object.getString("refresh_token");
                    Log.i(getClass().getName(), "getZigBeeMeshCredentials() Call to getZigbeeCredentials() OK");
                    MeshCredentialsUtils.updateZigBeeMeshLocalPreferences(getApplicationContext(), clientId, accessToken, longTermKey);
                    ((ZigbeeMeshController) mController).setLongTermKey(longTermKey);
                }
            }
        });
    }
}
