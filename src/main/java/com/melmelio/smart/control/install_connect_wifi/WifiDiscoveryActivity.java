package com.melmelio.smart.control.install_connect_wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.ActivityUtils;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Hosts the steps that connect a Wi-Fi device to the home network: type selection, reset, blinking
 * check, credentials, then either the device's own access point (Step5 and Step6) or the older
 * ESPTouch discovery (WifiOldDiscoveryResultsFragment). It drives the ESPTouchFinder and forwards
 * its progress to the step on screen. A device found is handed to the install wizard (request
 * code 1), whose OK result closes this screen with OK as well.
 */
public class WifiDiscoveryActivity extends ToolbarActivity implements WifiProvisioningListener {

    public static final String INTENT_PARAM_DEVICE_UUID = "INTENT_PARAM_DEVICE_UUID";
    public static final String INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY = "INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY";
    static final int REQUEST_CODE_DEVICE_WIZARD = 1;

    /**
     * The kind of device the user sets up. toString gives the label shown to the user.
     */
    public enum DEVICE_TYPE {
        BULB(R.string.wifi_device_type_bulb),
        PLUG(R.string.wifi_device_type_plug),
        SHUTTER_SWITCH(R.string.wifi_device_type_shutter_switch),
        LIGHT_SWITCH(R.string.wifi_device_type_light_switch);

        private final int labelResId;

        DEVICE_TYPE(int labelResId) {
            this.labelResId = labelResId;
        }

        @Override
        public String toString() {
            return MainApplication.getContext().getString(labelResId);
        }
    }

    /**
     * The help pages opened by showResetHelpVideo, each from its own URL string.
     */
    public enum HelpPage {
        ACCESS_POINT_MODE(R.string.url_help_access_point_mode),
        DISCOVERY_MODE(R.string.url_help_discovery_mode),
        PLUG_RESET_STATE(R.string.url_help_plug_reset_state),
        RESET_STATE(R.string.url_help_reset_state);

        final int urlResId;

        HelpPage(int urlResId) {
            this.urlResId = urlResId;
        }
    }

    public FrameLayout root_layout;
    public RelativeLayout fragment_container;

    public boolean errorOccured = false;
    public boolean isWaitingForConnectionToAwoxAccessPoint = false;
    public WifiManager wifiManager;

    private ESPTouchFinder espTouchFinder;
    private SharedPreferences preferences;
    private DEVICE_TYPE currentDeviceType = DEVICE_TYPE.BULB;
    private boolean isWifiAccessPointMode = false;
    private boolean helpMenuVisible = false;
    private boolean useManualSSIDInput = false;
    private boolean areWifiCredentialsSet = false;
    private boolean successOccured = false;
    private String deviceUUIDToReprovision;
    private String currentWifiSSID;
    private String currentWifiBSSID;
    /**
     * Empty until a network is read or typed; the passwords are kept under this name.
     */
    private String targetWifiSSID = "";
    private String targetWifiBSSID;
    private String targetAwoxAccessPoint;
    private String wifiPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        mSnackbarManager.setParent(root_layout);

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        espTouchFinder = new ESPTouchFinder(this);
        deviceUUIDToReprovision = getIntent().getStringExtra(INTENT_PARAM_DEVICE_UUID);
        updateCurrentWifiInfo();

        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra(INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY, false)) {
                initResetStateFragment(DEVICE_TYPE.PLUG);
            } else {
                showFragment(new Step1SelectorFragment(), false);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_wifi_discovery);
    }

    @Override
    public String[] onRegisterScanner() {
        // The found Wi-Fi devices come through the gateware scanner.
        return new String[]{GATEWARE_SCANNER};
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSnackbarManager.checkInternetAccess(true);
    }

    @Override
    protected void onDestroy() {
        if (espTouchFinder != null) {
            espTouchFinder.cancelDiscovery();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install wizard added the device: the caller gets OK and this screen closes.
        if (requestCode == REQUEST_CODE_DEVICE_WIZARD && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem help = menu.findItem(R.id.help);
        if (help != null) {
            help.setVisible(helpMenuVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation between the steps
    // ---------------------------------------------------------------------------------------------

    /**
     * Shows the fragment in the container. Steps after the first go on the back stack under their
     * class name, so Back returns to the previous step.
     */
    private void showFragment(Fragment fragment, boolean addToBackStack) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(fragment_container.getId(), fragment);
        if (addToBackStack) {
            transaction.addToBackStack(fragment.getClass().getSimpleName());
        }
        transaction.commit();
        // The step must be attached before the finder reports to it.
        fragmentManager.executePendingTransactions();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(fragment_container.getId());
    }

    public void initResetStateFragment(DEVICE_TYPE deviceType) {
        currentDeviceType = deviceType;
        showFragment(new Step2ResetFragment(), getCurrentFragment() != null);
    }

    public void showResetHelpFragment(Activity activity) {
        showFragment(new Step2ResetHelpFragment(), true);
    }

    public void displayBlinkingStateFragment() {
        showFragment(new Step3BlinkingFragment(), true);
    }

    public void displayCredentialsFragment() {
        showFragment(new Step4CredentialsFragment(), true);
    }

    /**
     * Called by Step4 once the home network has internet access. The access point mode first gets
     * the phone onto the device's access point; the discovery mode starts ESPTouch at once.
     */
    public void continueDiscovery(String password) {
        wifiPassword = password;
        errorOccured = false;
        if (isWifiAccessPointMode) {
            showFragment(new Step5ConnectingToAccessPointFragment(), true);
        } else {
            showFragment(new WifiOldDiscoveryResultsFragment(), true);
            startWifiDiscovery();
        }
    }

    /**
     * Called by Step5 once the phone is on the device's access point.
     */
    public void startProvisioningAccessPoint() {
        isWaitingForConnectionToAwoxAccessPoint = false;
        errorOccured = false;
        showFragment(new Step6ResultsAccessPointFragment(), true);
        ParseUser parseUser = ParseUser.getCurrentUser();
        espTouchFinder.startProvisioningAccessPointDevice(this, MainApplication.getCloudType(), ESPTouchFinder.CLOUD_ID_AWOX,
                parseUser != null ? parseUser.getObjectId() : null, parseUser != null ? parseUser.getSessionToken() : null,
                targetWifiSSID, wifiPassword, targetAwoxAccessPoint, deviceUUIDToReprovision != null);
    }

    /**
     * Back to the blinking step in access point mode. Step6 pops its own entries first; from the
     * discovery results the entries above the blinking step are popped here.
     */
    public void prepareWifiAccessPointMode() {
        cancelDiscovery();
        errorOccured = false;
        setIsWifiAccessPointMode(true);
        getSupportFragmentManager().popBackStack(Step3BlinkingFragment.class.getSimpleName(), 0);
    }

    /**
     * Runs the ESPTouch discovery again with the credentials already given.
     */
    public void restartWifiDiscovery() {
        cancelDiscovery();
        errorOccured = false;
        setIsWifiAccessPointMode(false);
        startWifiDiscovery();
    }

    private void startWifiDiscovery() {
        ParseUser parseUser = ParseUser.getCurrentUser();
        espTouchFinder.prepareWifiDeviceDiscovery(this, MainApplication.getCloudType(), ESPTouchFinder.CLOUD_ID_AWOX,
                parseUser != null ? parseUser.getObjectId() : null, parseUser != null ? parseUser.getSessionToken() : null,
                targetWifiSSID, targetWifiBSSID, InternetUtils.getIpAddress(this), deviceUUIDToReprovision != null);
        espTouchFinder.startWifiDeviceDiscovery(wifiPassword);
    }

    public void cancelDiscovery() {
        espTouchFinder.cancelDiscovery();
    }

    public static void showResetHelpVideo(Activity activity, HelpPage helpPage) {
        if (activity == null) {
            return;
        }
        ActivityUtils.showHelpURLDialog(activity, activity.getString(helpPage.urlResId));
    }

    // ---------------------------------------------------------------------------------------------
    // State read and written by the steps
    // ---------------------------------------------------------------------------------------------

    public DEVICE_TYPE getCurrentDeviceType() {
        return currentDeviceType;
    }

    public boolean isWifiAccessPointMode() {
        return isWifiAccessPointMode;
    }

    public void setIsWifiAccessPointMode(boolean isWifiAccessPointMode) {
        this.isWifiAccessPointMode = isWifiAccessPointMode;
    }

    public boolean snackbarIsShown() {
        return mSnackbarManager != null && mSnackbarManager.isShown();
    }

    public void setHelpMenuVisible(boolean visible) {
        helpMenuVisible = visible;
        invalidateOptionsMenu();
    }

    public void setScreenTitle(String title) {
        setTitle(title);
    }

    /**
     * Reads the network the phone is on. A readable network that is not a device access point
     * becomes the target network; an unreadable one (e.g. without the location permission) asks
     * for the name to be typed.
     */
    public void updateCurrentWifiInfo() {
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        currentWifiSSID = wifiInfo != null ? InternetUtils.removeQuote(wifiInfo.getSSID()) : null;
        currentWifiBSSID = wifiInfo != null ? wifiInfo.getBSSID() : null;
        useManualSSIDInput = currentWifiSSID == null || InternetUtils.isUnknownSSID(currentWifiSSID);
        if (!useManualSSIDInput && !InternetUtils.isAwoxDeviceAccessPoint(currentWifiSSID)) {
            targetWifiSSID = currentWifiSSID;
            targetWifiBSSID = currentWifiBSSID;
        }
    }

    public String getCurrentWifiSSID() {
        return currentWifiSSID;
    }

    public String getTargetWifiSSID() {
        return targetWifiSSID;
    }

    public void setTargetWifiSSID(String targetWifiSSID) {
        this.targetWifiSSID = targetWifiSSID;
    }

    public boolean isUseManualSSIDInput() {
        return useManualSSIDInput;
    }

    public void setAreWifiCredentialsSet(boolean areWifiCredentialsSet) {
        this.areWifiCredentialsSet = areWifiCredentialsSet;
    }

    public void setTargetAwoxAccessPoint(String ssid) {
        targetAwoxAccessPoint = ssid;
    }

    /**
     * The phone can be moved onto the device's access point only when it may scan for it, which
     * needs the location permission.
     */
    public boolean isAutoConnectToAwoXAP() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public String getDeviceUUIDToReprovision() {
        return deviceUUIDToReprovision;
    }

    public ESPTouchFinder getEspTouchFinder() {
        return espTouchFinder;
    }

    /**
     * A completed reprovisioning: the caller gets OK when this screen closes.
     */
    public void setSuccessOccured(boolean successOccured) {
        this.successOccured = successOccured;
        if (successOccured) {
            setResult(RESULT_OK);
        }
    }

    public DatabaseHelper getDatabaseHelper() {
        return mHelper;
    }

    /**
     * The default preferences, where the Wi-Fi passwords are kept under their network name, as in
     * the install wizard.
     */
    public SharedPreferences getPreferences() {
        return preferences;
    }

    // ---------------------------------------------------------------------------------------------
    // WifiProvisioningListener: the finder's reports go to the step on screen
    // ---------------------------------------------------------------------------------------------

    @Override
    public void discoveryStarted() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof Step6ResultsAccessPointFragment) {
            ((Step6ResultsAccessPointFragment) fragment).onDiscoveryStarted();
        } else if (fragment instanceof WifiOldDiscoveryResultsFragment) {
            ((WifiOldDiscoveryResultsFragment) fragment).onDiscoveryStarted();
        }
    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS discoveryStatus, String errorMessage) {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof Step6ResultsAccessPointFragment) {
            ((Step6ResultsAccessPointFragment) fragment).onDiscoveryStopped(discoveryStatus);
        } else if (fragment instanceof WifiOldDiscoveryResultsFragment) {
            ((WifiOldDiscoveryResultsFragment) fragment).onDiscoveryStopped(discoveryStatus);
        }
        if (discoveryStatus == ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_FAILURE && errorMessage != null) {
            onWifiProvisioningError(errorMessage);
        }
    }

    @Override
    public void onWifiProvisioningError(String error) {
        Log.e(getClass().getName(), "onWifiProvisioningError() " + error);
        errorOccured = true;
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof Step6ResultsAccessPointFragment) {
            ((Step6ResultsAccessPointFragment) fragment).displayErrorMessage(error);
        } else if (fragment instanceof WifiOldDiscoveryResultsFragment) {
            ((WifiOldDiscoveryResultsFragment) fragment).displayErrorMessage(error);
        }
    }

    @Override
    public void onCurrentStepUpdate(int currentStep) {
        Fragment fragment = getCurrentFragment();
        HashMap<Integer, Integer> labels = ESPTouchFinder.getProvisioningStepLabelMap();
        if (fragment instanceof Step6ResultsAccessPointFragment && labels.containsKey(currentStep)) {
            ((Step6ResultsAccessPointFragment) fragment).displayStepLabel(getString(labels.get(currentStep)));
        }
    }

    /**
     * The device asks for the phone's address on the home network.
     */
    @Override
    public void onWifiNetworkInfosRequested() {
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        String netmask = InternetUtils.intToInetAddress(dhcpInfo != null ? dhcpInfo.netmask : 0).getHostAddress();
        espTouchFinder.sendWifiNetworkInfos(InternetUtils.getIpAddress(this), netmask);
    }

    @Override
    public void initRescueMode(String aiplaySsid, String secureKey) {
    }

    @Override
    public void onWifiListUpdated() {
    }

    @Override
    public void onConnectionToWifiNetwork(String networkSsid, String secureKey) {
    }

    @Override
    public void onDeviceReachable() {
    }

    @Override
    public void onStopScanningWifiAPS() {
    }
}
