/*
 * Shows a control screen for one device or a group of devices. onCreate resolves the Item from the
 * launching intent, picks a DeviceController for each device (bridge, Wi-Fi gateway, shared mesh
 * or direct link) and gathers every device's property names. setupViewPager turns those properties
 * and the reachability flags into an ordered set of tabs, each hosting a DeviceControlFragment
 * that registers itself through onAttach/onDetach. Controller callbacks (onConnected, onRead,
 * onWrite, onChange, onDisconnected) are passed on to every attached fragment. onResume registers
 * listeners and starts connections, onPause and onSaveInstanceState close non-mesh links unless
 * disco mode is running, and onStop removes the listeners again.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.impl.zigbeeble.ZigbeeMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.AlarmsLegacyFragment;
import com.melmelio.smart.control.lights.AnimationsFragment;
import com.melmelio.smart.control.lights.DiffuserFragment;
import com.melmelio.smart.control.lights.DiscoFragment;
import com.melmelio.smart.control.lights.FavoritesFragment;
import com.melmelio.smart.control.lights.PaletteFragment;
import com.melmelio.smart.control.lights.PlanningLightFragment;
import com.melmelio.smart.control.lights.PlanningPlugFragment;
import com.melmelio.smart.control.lights.ThemesFragment;
import com.melmelio.smart.control.plugs.CalendarLegacyFragment;
import com.melmelio.smart.control.plugs.ConsumptionCurrentFragment;
import com.melmelio.smart.control.plugs.ConsumptionHistoryFragment;
import com.melmelio.smart.control.plugs.MultiPlugFragment;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Also registered on its own pager as a page-change listener, but its three page callbacks at the
 * end of the class are empty.
 */
public class DeviceControlActivity extends DeviceListenerActivity implements ViewPager.OnPageChangeListener {

    public static final int LAYOUT_ID = R.layout.activity_device_control;

    /**
     * Empty list handed back from onRegisterScanner.
     */
    private static final String[] SCANNERS = new String[] {
    };

    /**
     * Either a DeviceItem or a GroupItem. It comes from the "item" extra, or is built from the
     * "device_uuid" and "device_name" extras, and stays null when neither resolves.
     */
    protected Item mItem;
    /**
     * Stays 0 unless BLE mesh or Zigbee mesh is enabled. Otherwise it is the intent's
     * "mesh_address", used as the mesh id of the cloned group controllers and passed on to the
     * bridge for group commands.
     */
    protected int mMeshAddress;

    /**
     * Owns the ordered Page list behind the tabs; setupViewPager fills it during onCreate.
     */
    private PageAdapter mPageAdapter;

    private TabLayout mPagerTab;

    private CustomViewPager mViewPager;

    /**
     * Non-null only for a group containing a bridge device while mesh is enabled and no BLE mesh
     * entry point is connected. Group mesh commands then go through it instead of a controller in
     * mControllers.
     */
    BluefiController bluefiBridgeDeviceController = null;

    protected boolean mIsDoorbell = false;

    /**
     * One entry per link that is driven, not per device: in a group, all mesh devices share a
     * single cloned controller, so this list can be shorter than the group.
     */
    protected final ArrayList<DeviceController> mControllers = new ArrayList<>();
    /**
     * Fragments currently attached; every controller callback below is replayed to each of them in
     * attach order.
     */
    protected final ArrayList<DeviceControlFragment> mFragments = new ArrayList<>();

    /**
     * Concatenation of all included devices' property lists. Duplicates are kept because only
     * contains() is ever asked of it.
     */
    ArrayList<String> properties = new ArrayList<>();
    boolean doExcludeConsumptionScreens = false;
    /**
     * Together with the next counter, decides in setupViewPager whether the power tabs are dropped
     * for this selection.
     */
    int countDeviceWithConsumption = 0;
    int countDeviceWithoutConsumption = 0;
    /**
     * Set when any included device is a bridge; the Wi-Fi-only branches for the schedule and
     * history tabs then demand BLE reachability.
     */
    boolean doesIncludePlugBridge = false;
    boolean hasWifiControllableDevice = false;
    boolean hasWifiLight = false;
    /**
     * True once any included device can be driven over BLE. The animation, schedule, disco and
     * history tabs depend on it.
     */
    boolean isBLEReachable = false;

    /**
     * Taken from the "hide_disco_mode" extra and exposed to fragments through isHideDiscoMode.
     */
    boolean hideDiscoMode = false;

    /**
     * Bound to the looper of the thread that builds the activity; used only for the delayed second
     * write of the save menu action.
     */
    private final Handler mHandler = new Handler();

    /**
     * Listens for local broadcasts whose action is the application class name, registered in
     * onResume. It can show an overload warning or close the screen when the controlled mesh
     * device or group drops out.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device arrives either as a parcelable or, as a fallback, as a uuid resolved
            // through DeviceManager.
            Device device = intent.getParcelableExtra("DEVICE");
            if (device == null) {
                String uuid = intent.getStringExtra("device_uuid");
                device = DeviceManager.getInstance().getDeviceByUUID(uuid);
            }

            boolean isMeshDevice = OtaUtils.isMeshDevice(device);
            boolean connectionLost = false;

            // The overload dialog is shown for any device in the broadcast, mesh or not, and is
            // titled with this screen's item name.
            if (intent.hasExtra("ENERGY_OVERLOAD") && intent.getIntExtra("ENERGY_OVERLOAD", 0) == 1) {
                displayEnergyOverloadWarning(getItemDisplayName());
            }

            // Only a mesh device, while mesh is enabled, can close this screen from here.
            if (isMeshDevice && DeviceManager.getInstance().isMeshEnabled()) {
                if (mItem.isGroup()) {
                    GroupItem group = (GroupItem) mItem;
                    // Membership is tested with a fresh DeviceItem wrapping the broadcast device,
                    // so the loop runs only when that device belongs to the group.
                    if (group.deviceItems.contains(new DeviceItem(device))) {
                        // the group is only lost when none of its devices is still valid
                        connectionLost = true;
                        // Example: a group of three where the broadcast device became invalid but
                        // one other member is still valid leaves connectionLost false, and the
                        // screen stays open.
                        for (DeviceItem item : group.deviceItems) {
                            if (item.device.equals(device)) {
                                // Replaces the group's stored copy with a clone of the broadcast
                                // device, so its isValid() check just below sees the newest state.
                                item.device = device.clone();
                            }
                            if (item.device.isValid()) {
                                connectionLost = false;
                            }
                        }
                    }
                } else if (((DeviceItem) mItem).device.equals(device)) {
                    // For a single device, the screen closes only when the broadcast concerns that
                    // same device and it is no longer valid.
                    connectionLost = !device.isValid();
                }

                if (connectionLost) {
                    Toast.makeText(DeviceControlActivity.this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    DeviceControlActivity.this.finish();
                }
            }
        }
    };

    /**
     * Stores the new intent so later getIntent() calls see it; onCreate does not run again, so the
     * item and controllers already built are kept.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Resolves the item, builds mControllers and the property flags, then sets up the action bar
     * and tabs. The order matters because setupViewPager reads the flags and properties gathered
     * here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a logged-in Parse user the screen closes and LoginActivity starts in a fresh
        // task; the early return skips all view and controller setup.
        if (ParseUser.getCurrentUser() == null) {
            finish();
            Intent loginIntent = new Intent(this, LoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(loginIntent);
            return;
        }

        entryPointNeeded = true;
        mItem = getIntent().getParcelableExtra("item");
        // A notification about a device with no live Device object sends only its uuid and name.
        if (mItem == null && getIntent().hasExtra("device_uuid")) {
            Device notified = DeviceManager.getInstance().getDeviceByUUID(getIntent().getStringExtra("device_uuid"));
            if (notified != null) {
                DeviceItem notifiedItem = new DeviceItem(notified);
                notifiedItem.displayName = getIntent().getStringExtra("device_name");
                mItem = notifiedItem;
            }
        }

        Device device = null;
        if (mItem != null && mItem.isDevice()) {

            device = ((DeviceItem) mItem).device;
        }

        // Outside BLE mesh and Zigbee mesh a mesh address has no meaning, so it is forced to 0
        // whatever the intent carries.
        if ( !DeviceManager.getInstance().isMeshEnabled() && !DeviceManager.getInstance().isZigbeeMeshActivated()) {
            mMeshAddress = 0;
        } else {
            mMeshAddress = getIntent().getIntExtra("mesh_address", 0);
        }

        hideDiscoMode = getIntent().getBooleanExtra("hide_disco_mode", false);

        DeviceController deviceController;
        bluefiBridgeDeviceController = null;
        hasWifiControllableDevice = false;
        hasWifiLight = false;
        // Single-device path: each case below chooses which controller actually carries the
        // commands and whether the device counts as reachable over BLE.
        if (device != null) {
            updatePropertiesList(device);
            // A Bluefi device is driven through whatever BluefiController.getOptimalController()
            // returns, and its BLE reachability comes from the same controller.
            if (device.isBluefiDevice()) {
                hasWifiControllableDevice = true;
                hasWifiLight = device.isLight();

                // The cast relies on DeviceManager returning a BluefiController for a Bluefi
                // device.
                BluefiController bluefiDeviceController = (BluefiController) DeviceManager.getInstance().getController(device, false);
                isBLEReachable = bluefiDeviceController.isBLEReachable();
                deviceController = bluefiDeviceController.getOptimalController();
                mControllers.add(deviceController);
            } else {
                deviceController = DeviceManager.getInstance().getController(device, false);

                // A Wi-Fi ESP device is driven only through the gateway controller of its
                // ESPTouchController, so it never counts as BLE-reachable.
                if (device.isWifiESPDevice()) {
                    deviceController = ((ESPTouchController) deviceController).getGatewareController();
                    isBLEReachable = false;
                    hasWifiControllableDevice = true;
                    hasWifiLight = device.isLight();
                } else if (deviceController instanceof MeshController) {
                    // A mesh device reached through the gateway uses the mesh controller's gateway
                    // controller; otherwise the mesh controller itself is used and BLE is
                    // reachable.
                    if (device.getConnectionType() == EConnectionType.GATEWARE) {
                        deviceController = ((MeshController) deviceController).getGatewareController();
                        isBLEReachable = false;
                    } else {
                        isBLEReachable = true;
                    }
                } else {
                    // For any other controller type, BLE reachability is the device's own BLE
                    // validity.
                    isBLEReachable = device.isBLEValid();
                }

                if (deviceController != null) {
                    mControllers.add(deviceController);
                }
            }

            // With no usable controller the failure is logged and reported to Crashlytics as a
            // non-fatal exception, and the activity is finished. onCreate still goes on to build
            // the views below.
            if (mControllers.size() == 0) {
                String errorMessage = "onCreate() DEVICE item: No controller found => Close DeviceControlActivity. Device: " + device;
                Log.e(getClass().getName(), errorMessage);
                FirebaseCrashlytics.getInstance().log(errorMessage);
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NO_CONTROLLER_FOUND_FOR_DEVICE"));
                finish();
            }
        } else if (mItem != null && mItem.isGroup()) {
            // Group path: each valid member adds its properties and flags, while mesh members
            // collapse into one shared controller per mesh kind.
            GroupItem group = (GroupItem) mItem;
            Boolean alreadyCreatedAMeshController = false;
            Boolean alreadyCreatedAZigbeeMeshController = false;
            // Collected for the group and stored on it after the loop, so
            // logFirebaseEventWithModelNameParam can report every model.
            ArrayList<String> deviceModelsNames = new ArrayList<String>();
            for (DeviceItem item : group.deviceItems) {
                // Invalid members and RCU devices add nothing: no properties, no controller and no
                // model name.
                if (!item.device.isValid() || OtaUtils.isRCUDevice(item.device)) {
                    continue;
                }

                deviceModelsNames.add(item.device.modelName);

                updatePropertiesList(item.device);

                // One BLE member is enough to treat the whole group as BLE-reachable.
                if (item.device.getConnectionType() == EConnectionType.BLE) {
                    isBLEReachable = true;
                }
                hasWifiControllableDevice = hasWifiControllableDevice || item.device.isWifiDevice();
                if (item.device.isWifiDevice()) {
                    hasWifiLight = hasWifiLight || item.device.isLight();
                }

                deviceController = DeviceManager.getInstance().getController(item.device, false);

                // With mesh on but no BLE entry point, the bridge becomes the route for mesh
                // commands. It also marks the mesh controller as already created, so later mesh
                // members add nothing. The bridge itself is not put into mControllers.
                if (item.device.isBluefiBridgeDevice()) {
                    if (DeviceManager.getInstance().isMeshEnabled() && !DeviceManager.getInstance().isConnectedToBLEMeshEntryPoint()) {
                        bluefiBridgeDeviceController = (BluefiController) deviceController;
                        alreadyCreatedAMeshController = true;

                        continue;
                    } else {
                        deviceController = ((BluefiController) deviceController).getOptimalController();
                    }
                } else {
                    // Mesh members share one controller: the first one adds it, and later ones are
                    // skipped. Example: four mesh bulbs plus one directly linked plug give two
                    // entries in mControllers.
                    if (OtaUtils.isMeshDevice(item.device) && DeviceManager.getInstance().isMeshEnabled()) {
                        if (!alreadyCreatedAMeshController) {
                            if (deviceController instanceof TelinkMeshController) {
                                // The Telink controller is cloned before its mesh id is set to
                                // mMeshAddress, so the shared instance held by DeviceManager keeps
                                // its own id.
                                TelinkMeshController telinkMeshController = (TelinkMeshController) ((TelinkMeshController) deviceController).clone();
                                telinkMeshController.setMeshId((short) mMeshAddress);
                                deviceController = telinkMeshController;
                            }
                            mControllers.add(deviceController);
                            alreadyCreatedAMeshController = true;
                        }

                        continue;
                    } else if (item.device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
                        // Zigbee mesh members work the same way, using one clone of the network
                        // controller with the group's mesh address.
                        if (!alreadyCreatedAZigbeeMeshController) {
                            ZigbeeMeshController zigbeeMeshController = DeviceManager.getInstance().getZigbeeMeshNetworkController().clone();
                            zigbeeMeshController.setMeshId((short) mMeshAddress);
                            mControllers.add(zigbeeMeshController);
                            alreadyCreatedAZigbeeMeshController = true;
                        }

                        continue;
                    } else if ((deviceController instanceof MeshController) && !item.device.getLinkedByScan()) {
                        deviceController = ((MeshController) deviceController).getGatewareController();
                    }
                }

                // A member without a controller is logged and reported, but the loop goes on with
                // the remaining members.
                if (deviceController != null) {
                    mControllers.add(deviceController);
                } else {
                    Log.e(getClass().getName(), "onCreate() GROUP item: controller is null for device " + item.device);
                    FirebaseCrashlytics.getInstance().log("onCreate() GROUP item: No controller found => Close DeviceControlActivity");
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_DEVICE_CONTROLLER_NULL_FOR_GROUP"));
                }
            }

            // Finishes only when no member produced a controller; a bridge route alone still
            // counts as none here.
            if ( mControllers.size() == 0 ) {
                String errorMessage = "onCreate() GROUP item: No controller found => Close DeviceControlActivity";
                Log.e(getClass().getName(), errorMessage);
                FirebaseCrashlytics.getInstance().log(errorMessage);
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NO_CONTROLLER_FOUND_FOR_GROUP"));
                finish();
            }

            ((GroupItem) mItem).setModelNameArrayList(deviceModelsNames);
        }

        mPagerTab = (TabLayout) findViewById(R.id.pager_tab);

        ActionBar ab = getSupportActionBar();
        setupActionBar(ab);

        mViewPager = (CustomViewPager) findViewById(R.id.view_pager);
        // The adapter attaches itself to the pager in its constructor. The activity is then added
        // as a second page-change listener.
        mPageAdapter = new PageAdapter(this, mViewPager);
        mViewPager.addOnPageChangeListener(this);
        setupViewPager();
        // More than three tabs switch the tab strip to scrolling, so the titles are not squeezed.
        if (mPageAdapter.getCount() > 3) {
            mPagerTab.setTabMode(TabLayout.MODE_SCROLLABLE);
        }

        // Swiping is turned off, so pages change only through the tab strip.
        mViewPager.setEnabled(false); // swipe disabled for all fragments
    }

    /**
     * Any scan result just clears the pending progress message.
     */
    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        notify(this, "SUCCEED_MESSAGE");
    }

    /**
     * Requires bluefiBridgeDeviceController, which is set only in the group bridge case of
     * onCreate. The group's mesh address is forwarded with the property.
     */
    public void handleMeshPropertyUpdateViaBluefiDevice(String property, Object... args) {
        bluefiBridgeDeviceController.handleMeshPropertyUpdateViaBluefiDevice(getMeshAddress(), property, args);
    }

    /**
     * Inflates the control layout that holds the toolbar, the tab strip and the pager looked up in
     * onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_device_control);
    }

    /**
     * Fragments call this and onDetach themselves, which keeps mFragments in step with the
     * fragments actually attached.
     */
    public void onAttach(DeviceControlFragment fragment) {
        mFragments.add(fragment);
    }

    public void onDetach(DeviceControlFragment fragment) {
        mFragments.remove(fragment);
    }

    /**
     * The title is set only when the item has a non-empty name; otherwise the action bar keeps its
     * default title.
     */
    private void setupActionBar(ActionBar ab) {
        ab.setDisplayHomeAsUpEnabled(true);
        String deviceName = getItemDisplayName();

        if (!TextUtils.isEmpty(deviceName)) {
            ab.setTitle(deviceName);
        }
    }

    /**
     * Returns the group or device display name, or "" when there is no item. Any item that is not
     * a group is cast to DeviceItem.
     */
    public String getItemDisplayName() {
        String deviceName;

        if (mItem != null && mItem.isGroup()) {
            deviceName = ((GroupItem) mItem).displayName;
        } else {
            deviceName = mItem != null ? ((DeviceItem) mItem).displayName : "";
        }
        return deviceName;
    }

    /**
     * Landscape hides the toolbar and tabs and goes fullscreen. Portrait leaves fullscreen and
     * sets the current pager item again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mToolbar.setVisibility(View.GONE);
            mPagerTab.setVisibility(View.GONE);

            fullscreen(true);
        } else {
            fullscreen(false);

            if (mViewPager != null) {
                int item = mViewPager.getCurrentItem();
                mViewPager.setCurrentItem(item);
            }
        }
    }

    /**
     * Enabling applies the immersive flags on API 19 and above, then on every version adds
     * FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS to the window. Disabling clears both flags and
     * resets the system UI visibility.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    public void fullscreen(boolean enable) {

        if (enable) {
            if (Build.VERSION.SDK_INT < 19) { //v < 19
                getWindow().getDecorView().setSystemUiVisibility(View.GONE);
            } else if (Build.VERSION.SDK_INT >= 19) { //v >= 19 (KITKAT)
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {

            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
        }

    }

    /**
     * Called once per included device: it counts the device as reporting consumption or not,
     * appends its properties and notes whether it is a bridge.
     */
    private void updatePropertiesList(Device device) {
        ArrayList<String> deviceProperties = device.getProperties();

        // Any one of these three consumption properties is enough to count the device as reporting
        // consumption.
        if ( deviceProperties.contains("power_consumption_mesh") ||
                deviceProperties.contains("power_consumption") ||
                deviceProperties.contains("power_consumption_history_mesh") ) {
            countDeviceWithConsumption++;
        } else {
            countDeviceWithoutConsumption++;
        }

        properties.addAll(deviceProperties);

        if (device.isBluefiBridgeDevice()) {
            doesIncludePlugBridge = true;
        }
    }

    /**
     * Builds the tab list in a fixed order: light tabs first, then planning or alarms, then disco,
     * and finally power tabs inserted in front of all others. Controllers that are already
     * connected are then replayed into onConnected.
     */
    private void setupViewPager() {
        getControllers();
        // Power tabs are kept only for a lone consumption device. Example: two metering plugs give
        // a count of 2 and are excluded; one metering plug plus one bulb gives 1 and 1 and is also
        // excluded.
        if ( countDeviceWithConsumption > 1 ) {
            doExcludeConsumptionScreens = true;
        } else if ( (countDeviceWithConsumption == 1) && (countDeviceWithoutConsumption > 0) ) {
            doExcludeConsumptionScreens = true;
        }

        // Any white or color property marks the selection as containing a light, which later hides
        // the plug calendar.
        boolean atLeastOneDeviceIsALight = false;
        if ( properties.contains("white_brightness") ||
                properties.contains("white_temperature") ||
                properties.contains("color_brightness") ||
                properties.contains("color") ) {
            atLeastOneDeviceIsALight = true;
        }

        Page page;
        int count = 0;
        // Favorites goes to position 0 and becomes the selected page when it is newly added.
        page = new Page(FavoritesFragment.class.getName(), R.string.favorites);
        if ( properties.contains("white_brightness") ||
                properties.contains("white_temperature") ||
                properties.contains("color_brightness") ||
                properties.contains("color") ) {
            boolean wasAdded = mPageAdapter.add(page, count);
            if ( wasAdded ) {
                mViewPager.setCurrentItem(count);
                count++;
            }
        } else {
            mPageAdapter.remove(page);
        }
        // Palette shares the light condition with Favorites and follows right after it.
        page = new Page(PaletteFragment.class.getName(), R.string.palette);
        if ( properties.contains("white_brightness") ||
                properties.contains("white_temperature") ||
                properties.contains("color_brightness") ||
                properties.contains("color") ) {
            mPageAdapter.add(page, count++);
        } else {
            mPageAdapter.remove(page);
        }
        // Atmospheres need true color support; brightness or white temperature alone is not
        // enough.
        page = new Page(ThemesFragment.class.getName(), R.string.atmospheres);
        if ( properties.contains("color") ) {
            mPageAdapter.add(page, count++);
        } else {
            mPageAdapter.remove(page);
        }
        page = new Page(AnimationsFragment.class.getName(), R.string.animation_title);
        if ( properties.contains("color_sequence_preset") ||
                properties.contains("color_sequence_colors") ||
                properties.contains("set_candle_mode") ) {
            // Animations are shown only when some device can run them: a Wi-Fi light, a
            // BLE-reachable link or a legacy Wi-Fi product.
            boolean atLeastOneDeviceIsCompatible = (hasWifiLight || isBLEReachable || properties.contains("legacy_wifi_product"));
            if ( atLeastOneDeviceIsCompatible ) {
                mPageAdapter.add(page, count++);
            }
        } else {
            mPageAdapter.remove(page);
        }
        // Any fan property brings in the diffuser page.
        page = new Page(DiffuserFragment.class.getName(), R.string.diffuser);
        if ( properties.contains("fan_speed") ||
                properties.contains("fan_timer_on_delay") ||
                properties.contains("fan_timer_off_delay") ) {
            mPageAdapter.add(page, count++);
        } else {
            mPageAdapter.remove(page);
        }

        // The light planning page needs all five scheduling properties. Otherwise
        // presence_simulator alone gives the plug planning page.
        Page planningPage = null;
        if ( properties.contains("timer") &&
                properties.contains("dawn_simulator") &&
                properties.contains("presence_simulator") &&
                properties.contains("nightlight") &&
                properties.contains("program") ) {
            planningPage = new Page(PlanningLightFragment.class.getName(), R.string.schedule);

            // Light planning is added when the selection is BLE-reachable or contains a Wi-Fi
            // light.
            if ( isBLEReachable ) {
                mPageAdapter.add(planningPage, count++);
            } else if ( hasWifiLight ) {
                mPageAdapter.add(planningPage, count++);
            }

        } else if (properties.contains("presence_simulator")) {
            planningPage = new Page(PlanningPlugFragment.class.getName(), R.string.schedule);

            // Plug planning is added when BLE is reachable. Without BLE, it is added for a
            // Wi-Fi-controllable selection only when no bridge is included.
            if ( isBLEReachable ) {
                mPageAdapter.add(planningPage, count++);
            } else if (hasWifiControllableDevice) {
                if (doesIncludePlugBridge) {
                    if (isBLEReachable) {
                        mPageAdapter.add(planningPage, count++);
                    }
                } else {
                    mPageAdapter.add(planningPage, count++);
                }
            }

        } else {
            mPageAdapter.remove(planningPage);
        }
        // The legacy alarms page is only an alternative for selections that got no planning page.
        if ( ! mPageAdapter.contains(planningPage) ) {
            page = new Page(AlarmsLegacyFragment.class.getName(), R.string.alarms);
            if ( properties.contains("timer_on_delay") ||
                    properties.contains("timer_off_delay") ) {
                mPageAdapter.add(page, count++);
            } else {
                mPageAdapter.remove(page);
            }
        }

        // Disco needs BLE reachability whenever a Wi-Fi-controllable device is included. Otherwise
        // BLE or a legacy Wi-Fi product is enough.
        if ( properties.contains("set_disco_mode") ) {
            page = new Page(DiscoFragment.class.getName(), R.string.disco);
            if ( hasWifiControllableDevice ) {
                if ( isBLEReachable ) {
                    mPageAdapter.add(page, count++);
                }
            } else if ( isBLEReachable || properties.contains("legacy_wifi_product") ) {
                mPageAdapter.add(page, count++);
            }
        } else {
            mPageAdapter.remove(null);
        }

        // consumption screens are placed from the first tab on
        int consumptionCount = 0;
        // Stays null when neither power property is present, and then no current-consumption tab
        // is added.
        Integer titleIdConsumption = null;
        if ( (! doExcludeConsumptionScreens) ) {
            // Mesh power metering titles the tab "power"; plain plug power control titles it
            // "control".
            if ( properties.contains("power_consumption_mesh") ) {
                titleIdConsumption = R.string.power;
            } else if ( properties.contains("plug_power_control") ) {
                titleIdConsumption = R.string.control;
            }
            if ( titleIdConsumption != null ) {
                page = new Page(ConsumptionCurrentFragment.class.getName(), titleIdConsumption);
                // Inserted at 0 and selected, so a single metering plug opens on its power tab;
                // every page added earlier moves one position right.
                boolean wasAdded = mPageAdapter.add(page, consumptionCount);
                if ( wasAdded ) {
                    mViewPager.setCurrentItem(consumptionCount);
                    consumptionCount++;
                }
            }
        }

        if ( (! doExcludeConsumptionScreens) ) {
            // The history tab follows the current tab. Its reachability rules are the same as
            // those of the plug planning page.
            if ( properties.contains("power_consumption_history_mesh") ) {
                if ( isBLEReachable ) {
                    page = new Page(ConsumptionHistoryFragment.class.getName(), R.string.history);
                    mPageAdapter.add(page, consumptionCount++);
                } else if (hasWifiControllableDevice) {
                    page = new Page(ConsumptionHistoryFragment.class.getName(), R.string.history);
                    if (doesIncludePlugBridge) {
                        if (isBLEReachable) {
                            mPageAdapter.add(page, count);
                        }
                    } else {
                        mPageAdapter.add(page, consumptionCount++);
                    }
                }
            }
        }

        // The plug calendar appears only for a lone plug-only selection with plug_schedule, placed
        // after the power tabs.
        page = new Page(CalendarLegacyFragment.class.getName(), R.string.calendar);
        if ( (! doExcludeConsumptionScreens) && (! atLeastOneDeviceIsALight) && properties.contains("plug_schedule") ) {
            mPageAdapter.add(page, consumptionCount);
        } else {
            mPageAdapter.remove(page);
        }

        // The multi-outlet control tab is added at the current front insertion point, even when
        // the power tabs are excluded.
        if ( properties.contains("multi_device") ) {
            page = new Page(MultiPlugFragment.class.getName(), R.string.control);
            mPageAdapter.add(page, consumptionCount);
        }

        // Links that connected before the fragments existed are passed to onConnected now, so
        // reads and subscriptions still happen. A gateway counts when its Wi-Fi is connected.
        for (DeviceController c : getControllers()) {
            if (null == c) {
                continue;
            }
            if (c.isConnected()) {
                onConnected(c);
            } else if (c instanceof GatewareControllerInterface && ((GatewareControllerInterface) c).isWifiConnected()) {
                onConnected(c);
            }
        }
    }

    /**
     * Hands the empty SCANNERS list to the base activity.
     */
    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    /**
     * Registers this activity as listener on each controller, choosing the controller that
     * actually carries its events, and starts connecting idle links.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Unregistered in onPause and onSaveInstanceState.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(getApplicationContext().getClass().getName()));

        DeviceController deviceController;
        // Null entries are skipped, although onCreate adds only non-null controllers.
        for (DeviceController controller : mControllers) {
            if (controller == null) {
                continue;
            }

            // For Wi-Fi ESP devices the listener goes on the gateway controller when an
            // ESPTouchController is stored, otherwise on the stored controller itself.
            if (controller.getDevice().isWifiESPDevice()) {
                if (controller instanceof ESPTouchController) {
                    ((ESPTouchController) controller).getGatewareController().registerDeviceListener(this);
                } else {
                    controller.registerDeviceListener(this);
                }
            } else if (controller.getDevice().isBluefiDevice() && !(controller instanceof TelinkBluefiController)) {
                // A Bluefi device that is not Telink-driven gets the listener on its gateway
                // controller, or on the stored controller.
                if (controller instanceof BluefiController) {
                    ((BluefiController) controller).getGatewareController().registerDeviceListener(this);
                } else {
                    controller.registerDeviceListener(this);
                }
            } else {
                // For every other device, a mesh controller reached through the gateway hands its
                // listener to the gateway controller when one exists.
                deviceController = controller;
                if (controller instanceof MeshController) {
                    if (controller.getDevice().getConnectionType() == EConnectionType.GATEWARE) {
                        DeviceController newDeviceController = ((MeshController) controller).getGatewareController();
                        if (newDeviceController != null) {
                            deviceController = newDeviceController;
                        }
                    }
                }

                deviceController.registerDeviceListener(this);
                // Only a link that is neither connected nor connecting is asked to connect. A
                // single device gets a "please wait" progress text, a group a bare progress
                // message.
                if (!deviceController.isConnected() && !deviceController.isConnecting() && !deviceController.isConnected()) {
                    deviceController.connect();
                    if (mItem instanceof DeviceItem) {
                        notify(this, "PROGRESS_MESSAGE", getString(R.string.please_wait));
                    } else {
                        notify(this, "PROGRESS_MESSAGE");
                    }
                }
            }
        }
    }

    /**
     * Does the same teardown as onPause: unregisters the receiver, clears progress and closes
     * links.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        notify(this, "SUCCEED_MESSAGE");

        // While disco mode runs every link stays open; otherwise BLE mesh links close when BLE
        // mesh is off, Zigbee links close when Zigbee mesh is off or the device cannot join it,
        // and non-mesh links always close.
        if (!DeviceManager.getInstance().isDiscoModeRunning()) {
            for (DeviceController controller : mControllers) {
                if (controller.getDevice().isMesh() && !DeviceManager.getInstance().isBLEMeshActivated()) {
                    controller.disconnect();
                } else if (controller.getDevice().isZigbeeMesh()
                        && (!DeviceManager.getInstance().isZigbeeMeshActivated() || !controller.getDevice().isZigbeeMeshable())) {
                    controller.disconnect();
                } else if (!controller.getDevice().isMeshOrZigbee()) {
                    controller.disconnect();
                }
            }
        }
    }


    /**
     * Pauses the screen the same way onSaveInstanceState does, so mesh links that the rest of the
     * app keeps using stay connected.
     */
    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        notify(this, "SUCCEED_MESSAGE");
        if (!DeviceManager.getInstance().isDiscoModeRunning()) {

            for (DeviceController controller : mControllers) {
                if (controller.getDevice().isMesh() && !DeviceManager.getInstance().isBLEMeshActivated()) {
                    controller.disconnect();
                } else if (controller.getDevice().isZigbeeMesh()
                        && (!DeviceManager.getInstance().isZigbeeMeshActivated() || !controller.getDevice().isZigbeeMeshable())) {
                    controller.disconnect();
                } else if (!controller.getDevice().isMeshOrZigbee()) {
                    controller.disconnect();
                }
            }
        }
    }

    /**
     * Inflates the menu; onPrepareOptionsMenu decides which entries are visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_devices_control, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The save entry is shown only when a controlled device has the friendly name
        // "SimpleBLEPeripheral".
        menu.findItem(R.id.menu_save).setVisible(false);
        for (DeviceController controller : getControllers()) {

            if ("SimpleBLEPeripheral".equals(controller.getDevice().friendlyName)) {
                menu.findItem(R.id.menu_save).setVisible(true);
                break;
            }
        }

        // The battery icon is hidden unless some controller has a cached battery_level; when
        // several do, the last one in the list sets the icon.
        menu.findItem(R.id.menu_battery_info).setVisible(false);
        for (DeviceController controller : getControllers()) {
            Object[] result = controller.getValues("battery_level");

            // The first value is cast to int, so the controller must report the level as an
            // Integer.
            if (result != null) {
                int battery = (int) result[0];

                // Icon level buckets: below 50 gives 0, 50 to 79 gives 1, 80 to 89 gives 2, and 90
                // or more gives 3. Example: 85 percent gives level 2.
                if (battery < 50) {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(0);
                } else if (battery < 80) {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(1);
                } else if (battery < 90) {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(2);
                } else {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(3);
                }

                menu.findItem(R.id.menu_battery_info).setVisible(true);

            }

        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The save entry turns power off on every controller, then back on 500 ms later through
     * mHandler; every other entry goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_save) {
            DeviceControlActivity.this.write("power_state", 0);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    DeviceControlActivity.this.write("power_state", 1);
                }
            }, 500);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * MTU changes are ignored by this screen.
     */
    @Override
    public void onMtuChanged(int mtu, int success) {

    }

    /**
     * Clears progress, informs every fragment, then reads and subscribes to power and battery
     * state when the device supports them, so later changes arrive through onChange.
     */
    @Override
    public void onConnected(DeviceController controller) {
        notify(this, "SUCCEED_MESSAGE");

        for (DeviceControlFragment fragment : mFragments) {
            fragment.onConnected(controller);
        }

        // This local list holds only the connected device's properties and hides the activity-wide
        // field of the same name.
        ArrayList<String> properties = controller.getDevice().getProperties();

        if (properties.contains("power_state")) {
            controller.read("power_state");
            controller.subscribe("power_state");
        }

        if (properties.contains("battery_level")) {
            controller.read("battery_level");
            controller.subscribe("battery_level");
        }

        // Legacy plug models also get a one-off "revogi_read".
        if (OtaUtils.isPlugLegacy(controller.getDevice().modelName)) {
            controller.read("revogi_read");
        }
    }

    /**
     * Informs the fragments first, then closes the screen only once every controller is neither
     * connected nor connecting.
     */
    @Override
    public void onDisconnected(DeviceController controller, int... success) {
        for (DeviceControlFragment fragment : mFragments) {
            fragment.onDisconnected(controller);
        }

        // One controller that is still connected or connecting keeps the screen open.
        for (DeviceController c : mControllers) {
            if (c.isConnected() || c.isConnecting()) {
                return;
            }
        }

        // A single device whose descriptor supports offline properties keeps the screen open with
        // progress cleared; a group, or any other device, closes it.
        if (mItem instanceof DeviceItem) {
            DeviceDescriptor deviceDescriptor = ((DeviceItem) mItem).device.getDeviceDescriptor();
            if (deviceDescriptor != null && deviceDescriptor.hasPropertiesOffline()) {
                notify(this, "SUCCEED_MESSAGE");
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    /**
     * Results that arrive while the activity is finishing are dropped.
     */
    @Override
    public void onWrite(DeviceController controller, String property, Object... args) {
        if (isFinishing()) {
            return;
        }

        for (DeviceControlFragment fragment : mFragments) {
            fragment.onWrite(controller, property, args);
        }
    }

    /**
     * Passes read results to fragments unless finishing; a battery_level read rebuilds the menu so
     * the icon level updates.
     */
    @Override
    public void onRead(DeviceController controller, String property, Object... args) {
        if (isFinishing()) {
            return;
        }

        for (DeviceControlFragment fragment : mFragments) {
            fragment.onRead(controller, property, args);
        }

        // Rebuilding the menu reruns onPrepareOptionsMenu, which picks up the new battery level.
        if ("battery_level".equals(property)) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Unlike onRead and onWrite, change notifications are forwarded even while finishing; a
     * battery change also rebuilds the menu.
     */
    @Override
    public void onChange(DeviceController controller, String property, Object... args) {
        for (DeviceControlFragment fragment : mFragments) {
            fragment.onChange(controller, property, args);
        }

        if ("battery_level".equals(property)) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Fragments read the item, controllers and property list through these getters. Each returns
     * the live object, not a copy.
     */
    public Item getItem() {
        return mItem;
    }

    public ArrayList<DeviceController> getControllers() {
        return mControllers;
    }

    public ArrayList<String> getProperties() {
        return properties;
    }

    /**
     * Sends the same property write to every controller in turn.
     */
    private void write(String property, Object... args) {
        for (DeviceController controller : getControllers()) {
            controller.write(property, args);
        }
    }

    /**
     * One tab: a fragment class name and a title string resource, plus optional fragment
     * arguments.
     */
    private class Page {
        final String fragmentName;
        public final int title;
        /**
         * When set, these are passed to the fragment created in PageAdapter.getItem.
         */
        public Bundle args = null;

        Page(String fragmentName, int title) {
            this.fragmentName = fragmentName;
            this.title = title;
        }

        public void setArgs(Bundle args) {
            this.args = args;
        }

        /**
         * Two pages are equal when they share the fragment class and the title, so
         * PageAdapter.contains and remove match on both. With a null class name, the title is not
         * compared.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Page)) {
                return false;
            }
            Page other = (Page) obj;
            return this.fragmentName == null ? other.fragmentName == null : (this.fragmentName.equals(other.fragmentName) && this.title == other.title);
        }

        /**
         * Hashes only the class name, so pages that are equal always hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 17;
            result = prime * result + ((this.fragmentName == null) ? 0 : this.fragmentName.hashCode());
            return result;
        }
    }

    /**
     * Holds the ordered Page list and creates each page's fragment on demand; the tab strip takes
     * its titles from getPageTitle.
     */
    private class PageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private FragmentActivity mActivity;
        private CustomViewPager mViewPager;
        /**
         * Order here is the tab order; it changes only through add and remove.
         */
        private ArrayList<Page> mPages;

        /**
         * Attaches itself as the pager's adapter and page-change listener, so it must be built
         * after the pager view exists.
         */
        PageAdapter(DeviceControlActivity activity, CustomViewPager viewPager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mViewPager = viewPager;
            mPages = new ArrayList<>();
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Adds a new page in the viewpager/tablayout at the given position, clamped to the current page count.
         *
         * @param page the page to add
         * @param position the requested position
         * @return true if the page was newly added => user should do the mViewPager.setCurrentItem(position); if needed
         */
        public boolean add(Page page, int position) {
            // Ignores a page that is already present, by Page.equals. Otherwise it clamps the
            // position into 0 to getCount(). Example: with two pages, a request for position 5
            // appends at position 2.
            boolean wasAdded = false;

            if (!mPages.contains(page)) {

                if (position < 0) {
                    position = 0;
                }

                if (position > getCount()) {
                    position = getCount();
                }

                mPages.add(position, page);
                notifyDataSetChanged();

                // Keeps up to two pages on each side of the current one alive when pages change.
                mViewPager.setOffscreenPageLimit(2);

                wasAdded = true;
            }

            return wasAdded;
        }

        /**
         * Returns whether the page was present; listeners are notified even when nothing was
         * removed.
         */
        public boolean remove(Page page) {
            boolean wasRemoved = mPages.remove(page);
            notifyDataSetChanged();

            if (wasRemoved) {
                mViewPager.setOffscreenPageLimit(2);
            }

            return wasRemoved;
        }

        /**
         * Tests membership with Page.equals, meaning the same fragment class and title.
         */
        public boolean contains(Page page) {
            return mPages.contains(page);
        }

        /**
         * Instantiates a new fragment from the stored class name each time the pager asks, and
         * passes any stored arguments to it.
         */
        @Override
        public Fragment getItem(int position) {
            Page page = mPages.get(position);
            Fragment fragment = Fragment.instantiate(mActivity, page.fragmentName);
            if (page.args != null) {
                fragment.setArguments(page.args);
            }
            return fragment;
        }

        /**
         * The page count is simply the size of the Page list.
         */
        @Override
        public int getCount() {
            return mPages.size();
        }

        /**
         * Resolves the title resource of the page at that position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            Page page = mPages.get(position);
            return mActivity.getText(page.title);
        }

        // use PagerAdapter#POSITION_NONE since the data set is modified dynamically (pages are recreated)
        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * The three page callbacks of the adapter are empty.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }
    }

    /**
     * Mesh address chosen in onCreate, 0 when mesh is off.
     */
    public int getMeshAddress() {
        return mMeshAddress;
    }

    /**
     * Null unless the group bridge route was chosen in onCreate.
     */
    public BluefiController getBluefiBridgeDeviceController() {
        return bluefiBridgeDeviceController;
    }

    /**
     * The receiver passes the item's display name as the argument. The OK button only dismisses
     * the dialog.
     */
    public void displayEnergyOverloadWarning(String modelName) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.energy_overload_warning, modelName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Removes this listener from each controller and from the gateway controller that onResume may
     * have used for that link.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Each stored controller loses the listener first, whichever link path it uses.
        for (DeviceController controller : mControllers) {
            controller.unregisterDeviceListener(this);
            // A mesh controller on a gateway link drops the listener from its gateway controller
            // too, when that controller exists.
            if (controller instanceof MeshController && controller.getDevice().getConnectionType() == EConnectionType.GATEWARE) {
                DeviceController gatewareController = ((MeshController) controller).getGatewareController();
                if (gatewareController != null) {
                    gatewareController.unregisterDeviceListener(this);
                }
            } else if (controller instanceof ESPTouchController) {
                ((ESPTouchController) controller).getGatewareController().unregisterDeviceListener(this);
            } else if (controller instanceof BluefiController) {
                ((BluefiController) controller).getGatewareController().unregisterDeviceListener(this);
            }
        }
    }

    /**
     * Read by fragments to hide the disco option.
     */
    public boolean isHideDiscoMode() {
        return hideDiscoMode;
    }

    /**
     * Counts the back press in the shared preferences, marks the devices as closed by the user and
     * refreshes their controllers before leaving.
     */
    @Override
    public void onBackPressed() {
        // The counter is read, incremented and written back on each back press, whatever the item
        // is.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        int successfulActionCount = prefs.getInt("successful_action_count_key", 0);
        prefs.edit().putInt("successful_action_count_key", ++successfulActionCount).apply();

        // Devices are looked up again by uuid, so the controller receives DeviceManager's current
        // object, not the copy held in the item.
        if (mItem != null) {
            if (mItem instanceof DeviceItem && ((DeviceItem) mItem).device != null) {
                updateDevice(DeviceManager.getInstance().getDeviceByUUID(((DeviceItem) mItem).device.uuid), false);
            } else if (mItem instanceof GroupItem && ((GroupItem) mItem).deviceItems != null) {
                for (DeviceItem dvc : ((GroupItem) mItem).deviceItems) {
                    if (dvc.device != null) {
                        updateDevice(DeviceManager.getInstance().getDeviceByUUID(dvc.device.uuid), true);
                    }
                }
            }
        }

        super.onBackPressed();
    }

    /**
     * Does nothing for a null device. Otherwise it marks the device as closed by the user and
     * passes it to the matching controller.
     */
    private void updateDevice(Device device, boolean groupItem) {
        if (device != null) {
            device.setConnectionClosedByUser(true);

            DeviceController controller = null;
            // A Bluefi device gets its controller from DeviceManager. A single device uses the
            // first stored controller, and a group member the stored controller whose device uuid
            // matches.
            if (device.isBluefiDevice()) {
                controller = DeviceManager.getInstance().getController(device, false);
            } else if (!groupItem) {
                if (getControllers() != null && getControllers().size() > 0) {
                    controller = getControllers().get(0);
                }
            } else if (getControllers() != null) {
                // When several controllers match the uuid, the last one found is used.
                for (DeviceController dc : getControllers()) {
                    if (dc.getDevice().getUUID().equals(device.getUUID())) {
                        controller = dc;
                    }
                }
            }

            if (controller != null) {
                controller.updateDevice(device);
            }
        }
    }

    /**
     * Requires a non-null item. A group adds the model-name list collected in onCreate, a device
     * adds its item string; the event is then logged with the application context.
     */
    public void logFirebaseEventWithModelNameParam(String eventName, Bundle params) {
        if (mItem.isGroup()) {
            params.putStringArrayList("modelName", ((GroupItem) mItem).getModelNameArrayList());
        } else {
            params.putString("modelName", mItem.getItemAsString());
        }
        FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent(eventName, params);
    }

    /**
     * The activity's own page callbacks are empty; page changes need no extra handling here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }
}
