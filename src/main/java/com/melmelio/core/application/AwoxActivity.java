/*
 * Base activity that declares which scanners it wants while resumed and receives their scan
 * callbacks, which are empty by default. On each resume the names from onRegisterScanner are
 * stored, and LifecycleHandler reads them to register this activity as listener and start those
 * scans. On pause the names are cleared again. Activity results for the GPS and Bluetooth-enable
 * requests, and permission results, are handed to a SnackbarCallbackManager created in onCreate.
 */
package com.melmelio.core.application;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.snackbar.SnackbarCallbackManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AwoxActivity extends AppCompatActivity implements DeviceScanner.OnScanListener {
    public static final String BLE_SCANNER = "BLE_SCANNER";
    public static final String GATEWARE_SCANNER = "GATEWARE_SCANNER";
    public static final int REQUEST_GPS = 101;
    public static final int REQUEST_LOCATION_PERMISSION = 0;
    public static final int REQUEST_BLUETOOTH_PERMISSIONS = 110;
    public static final int REQUEST_ENABLE_BT = 107;

    /**
     * Scanner names for the current resume only: filled in onResume, read by LifecycleHandler,
     * emptied in onPause.
     */
    private ArrayList<String> mRegisteredScanners = new ArrayList<>();
    public boolean entryPointNeeded = false;
    public boolean isOTA = false;
    public boolean isDeviceWizard = false;

    public SnackbarCallbackManager mSnackbarManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getDialogThemeId is called here, so a subclass override chooses the snackbar dialog
        // theme; the base returns 0.
        mSnackbarManager = new SnackbarCallbackManager(this, getDialogThemeId());
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    /**
     * Null or empty arrays are ignored. Names are appended without de-duplication, and the list
     * stays bounded because onPause clears it.
     */
    public void registerScanner(String[] scanners) {
        if (scanners != null && scanners.length > 0) {
            mRegisteredScanners.addAll(Arrays.asList(scanners));
        }
    }

    /**
     * Returns the live list, not a copy, so callers also see the clear done in onPause.
     */
    public List<String> getRegisteredScanners() {
        return mRegisteredScanners;
    }

    @Override
    protected void onResume() {
        // Must run before super.onResume, because the Activity's onResume dispatches the lifecycle
        // callbacks, and LifecycleHandler.onActivityResumed reads this list to start scanning.
        registerScanner(onRegisterScanner());
        super.onResume();
    }

    @Override
    protected void onPause() {
        // super.onPause comes first so LifecycleHandler.onActivityPaused still sees the registered
        // names and stops those scanners before the list is cleared below.
        super.onPause();
        mSnackbarManager.reset();

        mRegisteredScanners.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GPS) {
            mSnackbarManager.onActivityResult(resultCode);
        } else if (requestCode == REQUEST_ENABLE_BT) {
            mSnackbarManager.checkBluetoothServiceAndPermissions();
            if (resultCode == RESULT_OK) {
                // Restart the scan now only if the adapter is already on; otherwise the state
                // observer registered just above restarts it once the adapter reaches STATE_ON
                final BluetoothAdapter adapter = BluetoothManagerCompat.getAdapter(this);
                if (adapter.getState() == BluetoothAdapter.STATE_ON) {
                    mSnackbarManager.initPermissionAndServiceLocation();
                    DeviceScanner.getInstance().restartBLEScan();
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSnackbarManager.onRequestPermissionsResult(requestCode, grantResults);
    }

    public int getDialogThemeId() {
        return 0;
    }

    /**
     * Names the scanners, such as BLE_SCANNER or GATEWARE_SCANNER, that this activity wants while
     * resumed; null or an empty array starts none.
     */
    public abstract String[] onRegisterScanner();
}
