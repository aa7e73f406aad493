/*
 * Keeps a queue of indefinite snackbars that ask the user to turn on Bluetooth, Wi‑Fi and
 * location, or to grant fine location permission, and shows them one at a time. Each snackbar it
 * builds has this manager as its Snackbar callback, so dismissing the head removes it in
 * onDismissed and shows the next, unless hide() has set the hide flag. The init methods add or
 * drop entries from the current adapter and provider state, and the activity forwards permission
 * and activity results. likeMaps asks Play services to check location settings, and a
 * BluetoothStateObserver adds or drops the Bluetooth snackbar as adapter-state broadcasts arrive.
 */
package com.melmelio.core.snackbar;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.application.AwoxActivity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.ArrayList;
import java.util.List;

public class SnackbarManager extends Snackbar.Callback {

    /**
     * Turns a BluetoothAdapter state constant into a label for logging. Any other value falls to
     * the default, so BluetoothAdapter.ERROR, which the observer gets when the broadcast has no
     * state extra, logs as "?!?!? (" followed by the number and ")".
     */
    public static String nameForState(int state) {
        String name;
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                name = "OFF";
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                name = "TURNING_OFF";
                break;
            case BluetoothAdapter.STATE_ON:
                name = "ON";
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                name = "TURNING_ON";
                break;
            default:
                name = "?!?!? (" + state + ")";
        }
        return name;
    }

    /**
     * The head, at index 0, is the snackbar being displayed. The init methods only append to the
     * list, and display happens through show(), onDismissed or a few direct show() calls.
     */
    private List<Snackbar> mSnackbars = new ArrayList<>();
    private AwoxActivity mActivity;
    private LocationManager mLocationManager;
    private int mBackgroundColor;
    private Snackbar mSnackbarLocation;
    private Snackbar mSnackbarPermission;
    private Snackbar mSnackbarBluetooth;
    private Snackbar mSnackbarWifi;
    private ViewGroup mParent;
    private BluetoothStateObserver bluetoothStateObserver;
    /**
     * While true, onDismissed leaves the queue alone, so hide() can dismiss every snackbar without
     * emptying the list and show() can bring the head back.
     */
    private boolean hide;
    /**
     * Kept so that a second permission dialog is not stacked on a visible one, and so that hide()
     * can close it.
     */
    private AlertDialog mPermissionLocationDialog;

    public SnackbarManager(AwoxActivity activity) {
        mActivity = activity;
        mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        mBackgroundColor = ContextCompat.getColor(mActivity, R.color.snackbarA400);
    }

    /**
     * Advances the queue. For example, with [bluetooth, wifi] queued, tapping the Bluetooth action
     * dismisses that snackbar, this callback removes it, and wifi becomes the head and is shown.
     */
    @Override
    public void onDismissed(Snackbar snackbar, int event) {
        super.onDismissed(snackbar, event);
        // hide() triggers this callback for every snackbar, and skipping removal then keeps the
        // entries for a later show().
        if (!hide) {
            mSnackbars.remove(snackbar);
            if (!mSnackbars.isEmpty()) {
                mSnackbars.get(0).show();
            }
        }
    }

    /**
     * Every Snackbar.make call here anchors on this view, so it needs to be set before any init
     * method builds a snackbar.
     */
    public void setParent(ViewGroup parent) {
        mParent = parent;
    }

    /**
     * With hasBt and an adapter present, an enabled adapter drops the Bluetooth snackbar and a
     * disabled one queues a new snackbar. The state receiver is re-registered in every case, even
     * when hasBt is false.
     */
    public void initBluetoothAdapter(boolean hasBt) {
        final BluetoothAdapter bluetoothAdapter = BluetoothManagerCompat.getAdapter(mActivity);
        if (hasBt && bluetoothAdapter != null) {

            if (bluetoothAdapter.isEnabled()) {
                if (mSnackbarBluetooth != null) {
                    mSnackbarBluetooth.dismiss();
                    mSnackbars.remove(mSnackbarBluetooth);
                }
            } else if (mSnackbarBluetooth == null || !mSnackbars.contains(mSnackbarBluetooth)) {
                mSnackbarBluetooth = getSnackbarBluetooth(bluetoothAdapter);
                mSnackbarBluetooth.getView().setBackgroundColor(mBackgroundColor);
                mSnackbars.add(mSnackbarBluetooth);
            }
        }
        // Unregistering the earlier receiver before registering a new one keeps a single observer
        // across repeated calls. Both calls use the application context so that the pair matches.
        if (bluetoothStateObserver != null) {
            mActivity.getApplicationContext().unregisterReceiver(bluetoothStateObserver);
        }
        bluetoothStateObserver = new BluetoothStateObserver(bluetoothAdapter);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mActivity.getApplicationContext().registerReceiver(bluetoothStateObserver, filter);
    }

    /**
     * The action enables the adapter. If the adapter is already ON, the scan is reset at once;
     * otherwise the STATE_ON branch of the observer does it.
     */
    private Snackbar getSnackbarBluetooth(final BluetoothAdapter bluetoothAdapter) {
        Snackbar result = Snackbar.make(mParent, R.string.service_bluetooth, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.service_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        bluetoothAdapter.enable();

                        // Scan now if already on; otherwise the STATE_ON broadcast starts the scan
                        if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                            DeviceScanner.getInstance().resetScan(mActivity.getRegisteredScanners());
                        }
                    }
                }).setActionTextColor(Color.WHITE).setCallback(SnackbarManager.this);
        return result;
    }

    /**
     * Follows the same add or drop rules as Bluetooth, but no receiver watches Wi‑Fi, so a change
     * only shows up on the next call.
     */
    public void initWifiAdapter(boolean hasWifi) {
        final WifiManager wifiManager = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (hasWifi && wifiManager != null) {
            if (wifiManager.isWifiEnabled()) {
                if (mSnackbarWifi != null) {
                    mSnackbarWifi.dismiss();
                    mSnackbars.remove(mSnackbarWifi);
                }
            } else if (mSnackbarWifi == null || !mSnackbars.contains(mSnackbarWifi)) {
                mSnackbarWifi = Snackbar.make(mParent, R.string.service_wifi, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.service_button, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                wifiManager.setWifiEnabled(true);
                            }
                        }).setActionTextColor(Color.WHITE).setCallback(SnackbarManager.this);
                mSnackbarWifi.getView().setBackgroundColor(mBackgroundColor);
                mSnackbars.add(mSnackbarWifi);
            }
        }
    }

    /**
     * Does anything only on API 23 and above. With GPS off, a location snackbar is queued and its
     * action starts the permission flow. With GPS on, that snackbar is dropped and the permission
     * check runs at once.
     */
    public void initPermissionAndServiceLocation() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (mSnackbarLocation == null || !mSnackbars.contains(mSnackbarLocation)) {
                    createLocationSnackbar();
                }
            } else {
                if (mSnackbarLocation != null) {
                    mSnackbarLocation.dismiss();
                    mSnackbars.remove(mSnackbarLocation);
                }
                showLocationPermission();
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showLocationPermission() {
        if (mSnackbarPermission != null) {
            mSnackbarPermission.dismiss();
            mSnackbars.remove(mSnackbarPermission);
        }

        if (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && (mPermissionLocationDialog == null || !mPermissionLocationDialog.isShowing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.permission_title)
                    .setMessage(R.string.permission_location)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                        }
                    });
            mPermissionLocationDialog = builder.create();
            mPermissionLocationDialog.show();
        } else if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            likeMaps();
        }
    }

    /**
     * Only the result code is read. On RESULT_OK, a snackbar that is shown or queued is dismissed
     * so that onDismissed removes it and advances the queue; otherwise it is removed directly. On
     * any other code, the location snackbar is queued again if it is missing, so the user can
     * retry.
     */
    public void onActivityResult(int resultCode) {
        if (mSnackbarLocation != null)
            if (resultCode == Activity.RESULT_OK) {
                if (mSnackbarLocation.isShownOrQueued()) {
                    mSnackbarLocation.dismiss();
                } else {
                    mSnackbars.remove(mSnackbarLocation);
                }
            } else if (!mSnackbars.contains(mSnackbarLocation)) {
                mSnackbars.add(mSnackbarLocation);
            }
    }

    public void onRequestPermissionsResult(@NonNull int[] grantResults) {
        // An empty array, as from a cancelled request, counts as a denial.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (mSnackbarPermission == null || !mSnackbars.contains(mSnackbarPermission)) {
                // With no parent, no snackbar is built. The failure is logged to Crashlytics with
                // a caught exception, and a later call can still try again.
                if (mParent == null) {
                    Crashlytics.log(Log.ERROR, "SnackbarManager.onRequestPermissionsResult()", "SNACKBAR PARENT IS NULL: from AwoxActivity opening activity " + mActivity.getApplicationContext().getPackageName());
                    Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_SNACKBAR_PARENT"));
                } else {
                    mSnackbarPermission = Snackbar.make(mParent, R.string.permission_location_short, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Opens this app's details screen in system settings so the
                                    // permission can be granted by hand. NEW_TASK is needed
                                    // because the intent starts from the application context
                                    // rather than from an activity.
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.setData(Uri.parse("package:" + mActivity.getApplicationContext().getPackageName()));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                    mActivity.getApplicationContext().startActivity(intent);
                                }
                            }).setActionTextColor(Color.WHITE).setCallback(SnackbarManager.this);
                    mSnackbarPermission.getView().setBackgroundColor(mBackgroundColor);
                    mSnackbars.add(mSnackbarPermission);
                    // Shows the new snackbar at once only when it is the sole entry. Otherwise
                    // another head already owns the screen and this one waits its turn.
                    if (mSnackbars.size() == 1) {
                        mSnackbars.get(0).show();
                    }
                }
            }
        } else {
            // On a grant, dismissing the snackbar lets onDismissed drop it and show the next
            // entry, and the GPS check follows.
            if (mSnackbarPermission != null && mSnackbarPermission.isShownOrQueued()) {
                mSnackbarPermission.dismiss();
            }
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                likeMaps();
            }
        }
    }

    public void show() {
        // Clears the hide flag, and shows only the head of the queue when there is something to
        // show.
        hide = false;
        if (!mSnackbars.isEmpty()) {
            mSnackbars.get(0).show();
        }
    }

    /**
     * The flag is set before the dismiss calls so that the callbacks they trigger keep the queue
     * intact. The permission dialog is closed as well.
     */
    public void hide() {
        hide = true;
        for (Snackbar snackbar : mSnackbars) {
            snackbar.dismiss();
        }

        if (mPermissionLocationDialog != null && mPermissionLocationDialog.isShowing()) {
            mPermissionLocationDialog.dismiss();
        }
    }

    /**
     * The snackbar is only appended, not shown. Its action runs the permission flow rather than
     * opening settings directly.
     */
    private void createLocationSnackbar() {
        mSnackbarLocation = Snackbar.make(mParent, R.string.service_location, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.service_button, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLocationPermission();
                    }
                }).setActionTextColor(Color.WHITE).setCallback(this);
        mSnackbarLocation.getView().setBackgroundColor(mBackgroundColor);
        mSnackbars.add(mSnackbarLocation);
    }

    /**
     * Checks the location settings through Play services and, when a resolution
     * is required, shows the system dialog to enable location.
     */
    private void likeMaps() {
        // A new client is built on every call, and its connection callbacks do nothing. The
        // settings check is issued right after connect(), and onResult disconnects the client, so
        // each client serves one check.
        final GoogleApiClient mGoogleClient = new GoogleApiClient.Builder(mActivity)
                .addApi(com.google.android.gms.location.LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                    }

                    @Override
                    public void onConnectionSuspended(int i) {
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                    }
                }).build();

        mGoogleClient.connect();

        // High accuracy together with setNeedBle(true) asks that both location and BLE scanning be
        // switched on.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder builderLoc = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setNeedBle(true)
                .setAlwaysShow(true);      // Removes the "no, thanks" button if always show.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleClient, builderLoc.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                mGoogleClient.disconnect();
                // Only RESOLUTION_REQUIRED triggers any action, and success or any other status
                // code is ignored. The system dialog reports back to the activity's
                // onActivityResult with request code 101.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(mActivity, 101);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }

    /**
     * Holds the adapter captured when initBluetoothAdapter registered it, and uses it both to
     * build new snackbars and to call enable().
     */
    class BluetoothStateObserver extends BroadcastReceiver {
        BluetoothAdapter bluetoothAdapter;

        BluetoothStateObserver(BluetoothAdapter bluetoothAdapter) {
            this.bluetoothAdapter = bluetoothAdapter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A broadcast with no state extra yields ERROR, which is logged and then ignored
                // by the default branch, as are the TURNING_ON and TURNING_OFF states.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                String stateAsString = nameForState(state);
                Log.i(getClass().getName(), "onReceive() state = " + stateAsString);
                switch (state) {
                    // Because the snackbar action turns the adapter on asynchronously, this branch
                    // is where the device scan restarts, using the activity's registered scanners,
                    // and where the Bluetooth snackbar is dropped.
                    case BluetoothAdapter.STATE_ON:
                        bluetoothAdapter.enable();
                        DeviceScanner.getInstance().resetScan(mActivity.getRegisteredScanners());
                        if (mSnackbarBluetooth != null) {
                            mSnackbarBluetooth.dismiss();
                            mSnackbars.remove(mSnackbarBluetooth);
                        }
                        break;
                    // Builds a fresh snackbar, appends it and shows it immediately rather than
                    // waiting at the back of the queue. DeviceManager then resets every link made
                    // over BLE.
                    case BluetoothAdapter.STATE_OFF:
                        mSnackbarBluetooth = getSnackbarBluetooth(bluetoothAdapter);
                        mSnackbarBluetooth.getView().setBackgroundColor(mBackgroundColor);
                        mSnackbars.add(mSnackbarBluetooth);
                        mSnackbarBluetooth.show();
                        DeviceManager.getInstance().resetAllLinkedByBLE();
                        break;
                    default:
                        break;
                }

            }
        }
    }

}
