/*
 * Keeps a queue of indefinite snackbars that tell the user that Bluetooth, internet or location is
 * off, or that a Bluetooth or location permission is missing, plus rate-app and Wi-Fi discovery
 * prompts, and shows the head of that queue in the view given to setParent. Check methods add or
 * remove entries based on the current device state. A location-provider receiver, a Bluetooth
 * state receiver and the connectivity receiver registered here re-run those decisions when the
 * state changes. The host activity must forward onRequestPermissionsResult and onActivityResult
 * here. A granted permission leads to the next request, so location and Bluetooth permissions are
 * asked for one after the other. For most entries this object is also the Snackbar callback: it
 * drops a swiped snackbar and shows the next one.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.impl.WifiESPDeviceFinder;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshUtils;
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
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Date;

public class SnackbarCallbackManager extends Snackbar.Callback {

	/**
	 * View every snackbar is attached to. It is null until setParent is called.
	 */
	private ViewGroup mParent;
	/**
	 * True when the manager treats the queue as hidden. isShown reports its inverse. It follows
	 * show, hide and displayPendingSnackbar, not the real visibility of a snackbar.
	 */
	private boolean hide = true;
	/**
	 * Holds the last location dialog built by either dialog method. Its isShowing state decides
	 * whether another location prompt may open, and hide() closes it.
	 */
	private AlertDialog mPermissionLocationDialog;
	LocationServiceListener locationServiceListener;
	/**
	 * Message for the location snackbars. Each init call replaces it, and the no-argument init
	 * puts the default back.
	 */
	int serviceLocationMessageResId = R.string.service_location;
	/**
	 * Reference count for mGpsSwitchStateReceiver. The receiver is registered on the 0 to 1 step
	 * and unregistered on the 1 to 0 step.
	 */
	private int mGpsRegisteredCount = 0;
	private LocationManager mLocationManager;
	/**
	 * Background of the error snackbars. initOptionalPermissionAndServiceLocation switches it to
	 * the warning color, and every snackbar built after that uses the new color.
	 */
	private int mBackgroundColor;
	WifiBroadcastReceiver wifiScanReceiver;
	WifiESPDeviceFinder wifiESPDeviceFinder;
	/**
	 * Only one observer is registered at a time. checkBluetoothServiceAndPermissions unregisters
	 * the old one before it registers a new one.
	 */
	private BluetoothStateObserver bluetoothStateObserver;
	int dialogThemeId;
	
	

	@Override
	public void onDismissed(Snackbar snackbar, int event) {
		// Only a swipe removes the snackbar from the queue. A dismissal by dismiss() or by another
		// snackbar replacing it leaves the entry queued, so show() can bring it back. The rate-app
		// and discovery snackbars do not register this callback, so swiping them never reaches
		// this method.
		super.onDismissed(snackbar, event);
		
		if(event == DISMISS_EVENT_SWIPE){
			mSnackbarList.remove(snackbar);
			displayPendingSnackbar();
		}
	}

	/**
	 * Reacts to location provider changes. This receiver is registered through
	 * registerLocationReceiver and is also handed to the LocationServiceListener.
	 */
	private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// registerLocationReceiver also subscribes to Intent.ACTION_PROVIDER_CHANGED. Intents
			// with that action fail this check and are ignored.
			if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);

				boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

				boolean isNetworkEnabled = locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

				// One enabled provider is enough. With only network location on, the GPS snackbar
				// is still removed.
				if (isGPSEnabled || isNetworkEnabled) {
					if (mSnackbarGPSActivation != null){
						mSnackbarGPSActivation.dismiss();
						mSnackbarList.remove(mSnackbarGPSActivation);
					}
					displayPendingSnackbar();
					if (locationServiceListener != null) {
						locationServiceListener.onLocationServiceStateUpdated(true);
					}
				}else {
					// Stops the snackbar from being shown again while it is already queued and on
					// screen.
					if (mSnackbarGPSActivation != null && mSnackbarList.contains(mSnackbarGPSActivation) && mSnackbarGPSActivation.isShown()){
						return;
					}
					Log.e(getClass().getName(), "mGpsSwitchStateReceiver.onReceive() location disabled ");
					// createGPSActivationSnackbar appends the new snackbar itself, so only a
					// snackbar that already exists needs re-adding.
					if (mSnackbarGPSActivation == null) {
						createGPSActivationSnackbar(serviceLocationMessageResId);
					}else if (!mSnackbarList.contains(mSnackbarGPSActivation)) {
						mSnackbarList.add(mSnackbarGPSActivation);
					}	
					// Shown directly, even when it is not at the head of the queue.
					mSnackbarGPSActivation.show();
					hide = false;
					if (locationServiceListener != null) {
						locationServiceListener.onLocationServiceStateUpdated(false);
					}
				}
			}
		}
	};

	/**
	 * Index 0 is the entry that gets shown. Bluetooth, Bluetooth-permission and internet entries
	 * are inserted at 0 so they take priority. Location, rate-app and discovery entries are
	 * appended.
	 */
	ArrayList<Snackbar> mSnackbarList = new ArrayList<>();
    Snackbar mSnackbarInternet;
	Snackbar mSnackbarBluetoothPermissions;
	Snackbar mSnackbarBluetoothDisabled;
    Snackbar mSnackbarRateApp;
    Snackbar mSnackbarWifiDiscovery;
    Snackbar mSnackbarGPSActivation;
    Snackbar mSnackbarLocationPermission;
	private AwoxActivity mActivity;

	public SnackbarCallbackManager(AwoxActivity activity, int dialogThemeId) {
		super();
		this.mActivity = activity;
		// Cached here for the provider checks in the location methods and the permission result
		// handler.
		mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		mBackgroundColor = ContextCompat.getColor(mActivity, R.color.snackbarError);
        this.dialogThemeId = dialogThemeId;
	}

	/**
	 * Shows the queue head, if any, and keeps the hide flag in step. Unlike show(), an empty queue
	 * marks the manager as hidden.
	 */
	private void displayPendingSnackbar(){
		if (!mSnackbarList.isEmpty()){
			hide = false;
			mSnackbarList.get(0).show();
		}else {
			hide = true;
		}

	}

	/**
	 * Must be called before a check builds a snackbar. The internet, rate-app and discovery
	 * builders return null without a parent, and the other builders pass mParent straight to
	 * Snackbar.make.
	 */
	public void setParent(ViewGroup parent) {
		this.mParent = parent;
	}
	
	public void checkBluetoothServiceAndPermissions() {
		// A null adapter skips both branches, but the state observer is still registered below.
		BluetoothAdapter ba = BluetoothManagerCompat.getAdapter(this.mActivity);
		
		//check bluetooth activation
		if (ba != null) {
			// With Bluetooth on, the location check runs first, then the Bluetooth permission
			// request, and then the queue head is shown.
			if (ba.isEnabled()) {
				if (mSnackbarBluetoothDisabled != null){
					mSnackbarBluetoothDisabled.dismiss();
					mSnackbarList.remove(mSnackbarBluetoothDisabled);
				}

				initPermissionAndServiceLocation();
				requestBluetoothPermissions();
				displayPendingSnackbar();
			} else {

				// Returns before the observer below is replaced, while the disabled snackbar is
				// still pending.
				if (mSnackbarBluetoothDisabled != null && mSnackbarList.contains(mSnackbarBluetoothDisabled)){
					return;
				}
				// requestBluetoothPermissions returns true only when it has queued its own
				// rationale snackbar at the head. The disabled snackbar is queued in every other
				// case. This includes the case where the system permission dialog was just
				// requested.
				if (!requestBluetoothPermissions()) {
					mSnackbarBluetoothDisabled = getSnackbarBluetoothDisabled(ba);
					mSnackbarBluetoothDisabled.getView().setBackgroundColor(mBackgroundColor);
					// Queued at the head but not shown here. It appears on the next show() or
					// displayPendingSnackbar.
					mSnackbarList.add(0, mSnackbarBluetoothDisabled);
				}
			}
		}

		if (bluetoothStateObserver != null){
			mActivity.getApplicationContext().unregisterReceiver(bluetoothStateObserver);
		}
		bluetoothStateObserver = new BluetoothStateObserver(ba);
		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Registered on the application context, so the receiver is not tied to the activity's
		// lifecycle. reset or the next call here unregisters it.
		mActivity.getApplicationContext().registerReceiver(bluetoothStateObserver, filter);
	}

	private Snackbar getSnackbarBluetoothDisabled(final BluetoothAdapter ba) {
		
		return Snackbar
				.make(mParent, R.string.service_bluetooth, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.enable, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						// Asks the system to turn Bluetooth on with request code 107. The activity
						// receives the result.
						mActivity.startActivityForResult(enableBtIntent, 107);

					}
				})
				.setActionTextColor(Color.WHITE)
				.setCallback(this);
	}

	private Snackbar getSnackbarBluetoothPermissions() {
		
		// Stores the new snackbar in the field as a side effect. onRequestPermissionsResult relies
		// on this when it queues the return value by field.
		mSnackbarBluetoothPermissions = Snackbar
				.make(mParent, R.string.android_bluetooth_permission_required, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.settings, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent();
						i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Opens this app's details page in system settings, where the user can
						// grant the permission by hand.
						i.setData(Uri.parse("package:" + mActivity.getApplicationContext().getPackageName()));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						mActivity.startActivity(i);
					}
				})
				.setActionTextColor(Color.WHITE)
				.setCallback(this);

		// Tapping the message text, not the action, opens the location info dialog.
		addOnClickForMoreInfoListener(mSnackbarBluetoothPermissions);
		return mSnackbarBluetoothPermissions;
	}

	
	private void displaySnackbarLocationPermission() {
		
		mSnackbarLocationPermission = Snackbar
				.make(mParent, serviceLocationMessageResId, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.settings, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent i = new Intent();
						i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.setData(Uri.parse("package:" + mActivity.getApplicationContext().getPackageName()));
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
						mActivity.startActivity(i);
					}
				})
				.setActionTextColor(Color.WHITE)
				.setCallback(this);

		addOnClickForMoreInfoListener(mSnackbarLocationPermission);
		mSnackbarLocationPermission.getView().setBackgroundColor(mBackgroundColor);
		// Appended, and shown only when it is the sole entry. Otherwise it waits behind the
		// current head.
		mSnackbarList.add(mSnackbarLocationPermission);
		if(mSnackbarList.size() == 1){
			mSnackbarList.get(0).show();
		}

	}

	public void checkInternetAccess(boolean isInternetNeeded){
		checkInternetAccess(isInternetNeeded, null);
	}
	public void checkInternetAccess(boolean isInternetNeeded, WifiBroadcastReceiver.onWifiListener callback){
		// false does nothing at all. true registers the shared receiver on every call.
		if(isInternetNeeded){
			wifiScanReceiver = WifiBroadcastReceiver.getInstance();
			wifiScanReceiver.setSnackbarManager(this, callback);
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			mActivity.getApplicationContext().registerReceiver(wifiScanReceiver, intentFilter);

			if(InternetUtils.isInternetAvailable(mActivity.getApplicationContext())){
				if (mSnackbarInternet != null){
					mSnackbarInternet.dismiss();
					mSnackbarList.remove(mSnackbarInternet);
				}
				displayPendingSnackbar();
			}else{
				// An internet snackbar that is queued but not on screen falls through, and a new
				// one is built and put at the head.
				if (mSnackbarInternet != null && mSnackbarList.contains(mSnackbarInternet) && mSnackbarInternet.isShown()){
					//already diplayed
					return;
				}
				mSnackbarInternet = getSnackbarWifiService((WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
				// no snackbar can be built without a parent view
				if (mSnackbarInternet != null){
					mSnackbarList.add(0,mSnackbarInternet);
					mSnackbarInternet.show();
				}
			}
		}
	}

	Snackbar getSnackbarWifiService(final WifiManager wifiManager) {
		if(mParent == null){
			Log.e(getClass().getName(), "getSnackbarWifiService() mParent is null");
			return null;
		}
		int snackbarActionString = R.string.enable;
		// Example: on API 29 or above the action reads "settings" and opens Wi-Fi settings. On API
		// 28 or below it reads "enable" and switches Wi-Fi on through WifiManager.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
			snackbarActionString = R.string.settings;
		}

		Snackbar snackbarWifiService = Snackbar
				.make(mParent, R.string.service_internet_disabled, Snackbar.LENGTH_INDEFINITE)
				.setAction(snackbarActionString, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(intent);
						}else{
							wifiManager.setWifiEnabled(true);
						}

					}
				})
				.setActionTextColor(Color.WHITE)
				.setCallback(this);
		
		snackbarWifiService.getView().setBackgroundColor(mBackgroundColor);

		return snackbarWifiService;
	}
	
	
	/**
	 * Appends the prompt and shows it at once, even when another entry is at the head.
	 */
	public void checkRateApp(boolean displayRateAppOption) {
		if (displayRateAppOption) {
			mSnackbarRateApp = getSnackbarRateApp();
			if (mSnackbarRateApp != null){
				mSnackbarList.add(mSnackbarRateApp);
				mSnackbarRateApp.show();
			}
		}
	}

    /**
     * Registers the shared connectivity receiver without a listener. The finder is kept so the
     * snackbar action can start discovery.
     */
    public void initSnackbarWifiDiscovery(WifiESPDeviceFinder mWifiESPDeviceFinder) {
        wifiScanReceiver = WifiBroadcastReceiver.getInstance();
        wifiScanReceiver.setSnackbarManager(this);
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity.getApplicationContext().registerReceiver(wifiScanReceiver, intentFilter);
        wifiESPDeviceFinder = mWifiESPDeviceFinder;
        mSnackbarWifiDiscovery = getSnackbarWifiDiscovery(wifiESPDeviceFinder);
        if (mSnackbarWifiDiscovery != null){
            mSnackbarList.add(mSnackbarWifiDiscovery);
            mSnackbarWifiDiscovery.show();
        }
    }

	static Intent getIntentForGooglePlay(Context context) {
		// Builds a VIEW intent for this package's store listing page.
		Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName());
		return new Intent(Intent.ACTION_VIEW,uri);
	}

	
	private Snackbar getSnackbarRateApp() {
		if(mParent == null){
			Log.e(getClass().getName(), "SnackbarCallbackManager.getSnackbarRateApp() CANNOT DISPLAY SNACKBAR BECAUSE PARENT ACTIVITY IS NULL");
			return null;
		}
		String appName = mParent.getResources().getString(R.string.app_name);
		String message = mParent.getResources().getString(R.string.intro_rate_the_app, appName);

		Snackbar snackbar = Snackbar
				.make(mParent, message, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.rate_app, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Turns off the rate dialog flag first. The snackbar is then removed so it
						// cannot come back through show().
						SharedPreferences perf = mActivity.getApplicationContext().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
						SharedPreferences.Editor spe = perf.edit();
						spe.putBoolean("android_rate_is_agree_show_dialog", false);
						spe.apply();
						if (mSnackbarList.contains(mSnackbarRateApp)){
							mSnackbarRateApp.dismiss();
							mSnackbarList.remove(mSnackbarRateApp);
						}

						Intent intent = getIntentForGooglePlay(mActivity.getApplicationContext());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mActivity.startActivity(intent);
					}
				}).setActionTextColor(ContextCompat.getColor(mActivity,R.color.flavor_main_color));
		
		snackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbarRateApp));


        snackbar.addCallback(new Snackbar.Callback() {

            @Override
            public void onShown(Snackbar snackbar) {
            }

            // Runs on every dismissal, including the one caused by the rate action and each hide()
            // while the prompt is queued. It zeroes the action counter and stores the current time
            // under the remind key.
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                //reset the successful action counter
                PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext()).edit().putInt("successful_action_count_key", 0).apply();
                //restart the rate app reminder interval from now
                SharedPreferences perf = mActivity.getApplicationContext().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
                SharedPreferences.Editor spe = perf.edit();
                spe.remove("android_rate_remind_interval");
                spe.putLong("android_rate_remind_interval", (new Date().getTime())).apply();
            }
        });
		
		return snackbar;

	}

	/**
	 * Replaces the message and the listener. A null listener, as passed by the no-argument
	 * overload, drops any listener set earlier. Each call raises the receiver count by one.
	 */
	public void initPermissionAndServiceLocation(int serviceMessageResourceId, LocationServiceListener listener) {
		serviceLocationMessageResId = serviceMessageResourceId;
		this.locationServiceListener = listener;
		registerLocationReceiver();
		LocationManager locationManager = (LocationManager)mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		// The listener is told whether either provider is on, matching the snackbar decision
		// below.
		boolean isServiceActivated = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (listener != null) {
			listener.setLocationReceiver(mGpsSwitchStateReceiver);
			listener.onLocationServiceStateUpdated(isServiceActivated);
		}
		
		if (!isServiceActivated) {
			// When the GPS snackbar is already queued, the permission checks below are skipped.
			if (mSnackbarGPSActivation != null && mSnackbarList.contains(mSnackbarGPSActivation)){
				return;
			}
			// Only queued here. It is shown by the provider receiver or the next
			// displayPendingSnackbar.
			createGPSActivationSnackbar(serviceMessageResourceId);
		} else {
			if (mSnackbarGPSActivation != null){
				mSnackbarGPSActivation.dismiss();
				mSnackbarList.remove(mSnackbarGPSActivation);
			}
			// With a provider on, location permission is checked next. That check may go on to the
			// Bluetooth permissions.
			shouldShowLocationPermissionDialog();

		}
	}

    /**
     * Returns true only when a rationale snackbar was queued at the head and shown. Below API 31,
     * with both permissions granted, or when the system dialog is requested with code 110, it
     * returns false.
     */
    public boolean requestBluetoothPermissions() {
        //check android 12 permissions for bluetooth
        if (Build.VERSION.SDK_INT >= 31) {

            // 0 is PackageManager.PERMISSION_GRANTED. Either permission missing is enough to enter
            // this branch.
            if(mActivity.checkSelfPermission("android.permission.BLUETOOTH_SCAN")  != 0
                    || mActivity.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != 0 ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), "android.permission.BLUETOOTH_SCAN")) {
                    Log.i(getClass().getName(), "requestBluetoothPermissions() shouldShowRequestPermissionRationale returned false => display snackbar");
                    mSnackbarBluetoothPermissions = getSnackbarBluetoothPermissions();
                    mSnackbarBluetoothPermissions.getView().setBackgroundColor(mBackgroundColor);
                    mSnackbarList.add(0, mSnackbarBluetoothPermissions);
                    mSnackbarBluetoothPermissions.show();
                    displayPendingSnackbar();
                    return true;
                } else {
                    Log.w(getClass().getName(), "requestBluetoothPermissions() BLUETOOTH_SCAN AND BLUETOOTH_CONNECT permissions needed => requesting them...");
                    // The answer comes back through onRequestPermissionsResult with request code
                    // 110.
                    mActivity.requestPermissions(new String[]{"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"}, 110);
                }
            }
        }
        return false;
    }
	
	void registerLocationReceiver(){
		// Example: two calls give a count of 2 and register once. Two calls to
		// unregisterLocationReceiver bring the count to 1 and then 0, and the receiver is
		// unregistered on the second. The count still grows when no context is available, even
		// though nothing is registered.
		if (mGpsRegisteredCount == 0){
			IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
			filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
			if(mActivity != null && mActivity.getApplicationContext() != null){
				mActivity.getApplicationContext().registerReceiver(mGpsSwitchStateReceiver, filter);
			}
		}
		mGpsRegisteredCount++;
	}
	
	public void unregisterLocationReceiver() {
		// Unregisters only when this call releases the last reference. Calls at zero leave the
		// count at zero.
		if (mGpsRegisteredCount == 1){
			if(mActivity!= null && mActivity.getApplicationContext() != null)
				mActivity.getApplicationContext().unregisterReceiver(mGpsSwitchStateReceiver);
		}
		mGpsRegisteredCount--;
		if (mGpsRegisteredCount < 0){
			mGpsRegisteredCount = 0;
		}
	}

	/**
	 * Does nothing below API 23. Unlike the required variant, it marks the problem with the
	 * warning color and may open a one-time popup.
	 */
	public void initOptionalPermissionAndServiceLocation(int serviceMessageResourceId, LocationServiceListener listener) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			mBackgroundColor = ContextCompat.getColor(mActivity, R.color.snackbarWarning);
			serviceLocationMessageResId = serviceMessageResourceId;
			this.locationServiceListener = listener;
			registerLocationReceiver();
			LocationManager locationManager = (LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			boolean isServiceActivated = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (listener != null) {
				listener.setLocationReceiver(mGpsSwitchStateReceiver);
				listener.onLocationServiceStateUpdated(isServiceActivated);
			}

			boolean isPermissionGranted = (mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
			// Either a missing permission or a disabled service queues the same GPS snackbar. Its
			// action goes through shouldShowLocationPermissionDialog, which handles both cases.
			if (!isPermissionGranted || !isServiceActivated) {
				// Returning here also skips the popup logic below.
				if (mSnackbarGPSActivation != null && mSnackbarList.contains(mSnackbarGPSActivation)){
					return;
				}
				createGPSActivationSnackbar(serviceMessageResourceId);
			}

			int messageId = R.string.permission_location_for_wifi;
			boolean displayPopup;
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Example: with the permission denied, no dialog showing and the preference unset, the
			// popup opens and the preference becomes false, so later calls never show it again.
			if (isPermissionGranted){
				if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
					displayPopup = sharedPref.getBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", true);
				} else{
					displayPopup = false;
				}

			}else if(mPermissionLocationDialog == null || !mPermissionLocationDialog.isShowing()){
				displayPopup = sharedPref.getBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", true);
			}else if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				displayPopup = sharedPref.getBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", true);
			}else{
				displayPopup = false;
			}

			if(displayPopup){
				displayLocationPermissionPopup(messageId);
				sharedPref.edit().putBoolean("PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP", false).apply();
			}
		}
	}

	public void initPermissionAndServiceLocation() {
		// Uses the default message and clears any listener, because the listener argument is null.
		initPermissionAndServiceLocation(R.string.service_location, null);
	}
	
	private void shouldShowLocationPermissionDialog() {
		// The old location snackbar is removed first, so the branches below can queue a fresh one.
		if(mSnackbarLocationPermission!= null){
			mSnackbarLocationPermission.dismiss();
			mSnackbarList.remove(mSnackbarLocationPermission);
		}
		// The permission branch runs only when no location dialog is showing. With a dialog open,
		// control falls to the provider check even without the permission.
		if (mActivity.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && (mPermissionLocationDialog == null || !mPermissionLocationDialog.isShowing())) {
            // When the system wants a rationale, the snackbar explains it and links to settings.
            // Otherwise a dialog asks and then requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.ACCESS_FINE_LOCATION)) {
                displaySnackbarLocationPermission();
            } else {
				displayLocationPermissionPopup(R.string.android_permission_location_rationale);
			}
		}else {
			if(!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
				// No enabled provider means the Play services resolution dialog is started.
				requestGPSServiceActivation();
			}else{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
					requestBluetoothPermissions();
				}
			}

		}
	}

	private void displayLocationPermissionPopup(int messageId) {
		// Not cancelable. Cancel just closes it, and OK requests fine location with request code
		// 0.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity,dialogThemeId);
		builder.setTitle(R.string.permission_title)
				.setMessage(messageId)
				.setCancelable(false)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

						mActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);

					}
				});
		mPermissionLocationDialog = builder.create();
		mPermissionLocationDialog.show();
	}

	/**
	 * Handles the outcome of the location resolution started with code 101. RESULT_OK removes the
	 * GPS snackbar and shows the next entry. Any other result re-appends it when missing, without
	 * showing it.
	 */
	public void onActivityResult(int resultCode) {
		if(mSnackbarGPSActivation != null){
			if (resultCode == Activity.RESULT_OK) {
				if(mSnackbarGPSActivation.isShownOrQueued()){
					mSnackbarGPSActivation.dismiss();
				}
				mSnackbarList.remove(mSnackbarGPSActivation);

				displayPendingSnackbar();
			}else if(!mSnackbarList.contains(mSnackbarGPSActivation)){
				mSnackbarList.add(mSnackbarGPSActivation);
			}
		}
	}

	public void onRequestPermissionsResult(int requestCode, int[] grantResults) {
		// An empty result array counts as a refusal.
		if (grantResults.length == 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED) {
			//Permission not granted
			if (requestCode == 110){
				Log.e(getClass().getName(), "onRequestPermissionsResult() REQUEST_BLUETOOTH_PERMISSIONS not granted !");
				// Queues the Bluetooth permission snackbar at the head, unless it is already
				// queued or there is no parent view.
				if (mParent != null && (mSnackbarBluetoothPermissions == null || !mSnackbarList.contains(mSnackbarBluetoothPermissions))) {
					getSnackbarBluetoothPermissions().getView().setBackgroundColor(mBackgroundColor);
					mSnackbarList.add(0, mSnackbarBluetoothPermissions);
					displayPendingSnackbar();
				}
				return;
			}

			// Any other request code is treated as the location request.
			if(mSnackbarLocationPermission!= null){
				if (mSnackbarList.contains(mSnackbarLocationPermission)) {
					// already displayed
					return;
				}
			}

			if(mParent == null){
				Log.e(getClass().getName(), "SnackbarCallbackManager.onRequestPermissionsResult() CANNOT DISPLAY SNACKBAR BECAUSE PARENT ACTIVITY IS NULL: from activity " + mActivity.getApplicationContext().getPackageName());
				return;
			}
			displaySnackbarLocationPermission();
		} else {
			if(mSnackbarLocationPermission != null && mSnackbarLocationPermission.isShownOrQueued()){
				mSnackbarLocationPermission.dismiss();
			}
			// The location snackbar is removed even when it was never shown.
			mSnackbarList.remove(mSnackbarLocationPermission);
			if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				requestGPSServiceActivation();
					
			}else {
				// A Bluetooth grant goes on to the location check. Any other grant goes on to the
				// Bluetooth permissions. In both cases BLE scanning starts.
				if (requestCode == 110){
					shouldShowLocationPermissionDialog();
				}else{
					requestBluetoothPermissions();
				}
				DeviceScanner.getInstance().startBLEScan();
			}
		}
	}
	
	private void addOnClickForMoreInfoListener(Snackbar snackbar) {
		// Looks up the message TextView by the Material library's own id, so the whole text is
		// clickable.
		TextView tv = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
		tv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				displayPermissionLocationInfoDialog();

			}
		});
		
	}

	/**
	 * Unlike displayPendingSnackbar, an empty queue leaves the hide flag unchanged.
	 */
	public void show() {
		if (!mSnackbarList.isEmpty()){
			hide = false;
			mSnackbarList.get(0).show();
		}

	}

	/**
	 * Dismisses every queued snackbar but keeps the queue, so show() can restore the head later.
	 */
	public void hide() {
		hide = true;
		for(Snackbar snackbar : mSnackbarList){
			snackbar.dismiss();
		}
		if (mPermissionLocationDialog != null && mPermissionLocationDialog.isShowing()){
			mPermissionLocationDialog.dismiss();
		}

	}

	public boolean isShown() {
		return !hide;
	}

	/**
	 * Clears the queue and unregisters the three receivers. The three fields nulled below are
	 * rebuilt by the next checks.
	 */
	public void reset() {
		// hide() must run before the queue is cleared, or the queued snackbars would stay on
		// screen.
		hide();
		mSnackbarList.clear();
		// Each check registers the location receiver again without a matching unregister, so the
		// count is brought back to one before the last unregister.
		mGpsRegisteredCount = Math.min(mGpsRegisteredCount, 1);
		unregisterLocationReceiver();
		if (bluetoothStateObserver != null){
			mActivity.getApplicationContext().unregisterReceiver(bluetoothStateObserver);
			bluetoothStateObserver = null;
		}
		if(wifiScanReceiver != null){
			mActivity.getApplicationContext().unregisterReceiver(wifiScanReceiver);
			wifiScanReceiver = null;
		}

		mSnackbarInternet = null;
		mSnackbarBluetoothDisabled = null;
		mSnackbarGPSActivation = null;
	}

	/**
	 * Create a snackbar asking to enable the location service.
	 * @param textResourceId resource Id of the text to display.
	 */
	private void createGPSActivationSnackbar(int textResourceId) {
		// Appended without being shown and without a mParent check. Its action starts the
		// permission request or, when the permission is granted, the service resolution dialog.
		mSnackbarGPSActivation = Snackbar
				.make(mParent, textResourceId, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.enable, new View.OnClickListener() {
					@Override
					public void onClick(View view) {	
						shouldShowLocationPermissionDialog();
					}
				})
				.setActionTextColor(Color.WHITE)
				.setCallback(this);
		
		// The message tap opens the info dialog, while the action button runs the permission and
		// service checks.
		addOnClickForMoreInfoListener(mSnackbarGPSActivation);
		mSnackbarGPSActivation.getView().setBackgroundColor(mBackgroundColor);
		mSnackbarList.add(mSnackbarGPSActivation);
	}

	private void displayPermissionLocationInfoDialog() {
		// Cancelable, unlike displayLocationPermissionPopup. It shares mPermissionLocationDialog,
		// so while it is open the other checks treat a location dialog as showing.
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, dialogThemeId);
		builder.setTitle(R.string.permission_title)
		.setMessage(R.string.android_permission_location_rationale)
		.setCancelable(true)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialogInterface, int i) {
				mActivity.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);	
			}
		});
		mPermissionLocationDialog = builder.create();
		mPermissionLocationDialog.show();
	}

	private void requestGPSServiceActivation() {
		final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mActivity)
		.addApi(LocationServices.API)
		.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
		  @Override
		  public void onConnected(Bundle bundle) {
		  }
		  @Override
		  public void onConnectionSuspended(int i) {
		  }
		})
		.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
		        @Override
		        public void onConnectionFailed(ConnectionResult connectionResult) {

		        }
		    }).build();
		// The settings check below is queued by the client until the connection completes.
		googleApiClient.connect();

		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		// Asks for high accuracy with BLE needed. setAlwaysShow keeps the system dialog from
		// offering a "never" choice.
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
		                                                                  .addLocationRequest(locationRequest)
		                                                                  .setNeedBle(true)
		                                                                  .setAlwaysShow(true);

		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
		    @Override
		    public void onResult(LocationSettingsResult locationSettingsResult) {
		        final Status status = locationSettingsResult.getStatus();
		        googleApiClient.disconnect();
		        // Only RESOLUTION_REQUIRED opens the system dialog, with code 101. A success or
		        // any other status does nothing more here.
		        if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
		            try {
		            	status.startResolutionForResult(mActivity, 101);
		            }catch (IntentSender.SendIntentException e) {
		                // Ignore the error.
		            }
		        }
		    }
		});
	}
	private Snackbar getSnackbarWifiDiscovery(final WifiESPDeviceFinder wifiESPDeviceFinder) {
		// Returns null so initSnackbarWifiDiscovery skips queuing.
		if(mParent == null){
			com.melmelio.smart.control.common.Log.e(getClass().getName(), "SnackbarCallbackManager.getSnackbarWifiDiscovery() CANNOT DISPLAY SNACKBAR BECAUSE PARENT ACTIVITY IS NULL");
			return null;
		}

		Snackbar snackbar = Snackbar
				.make(mParent, R.string.snackbar_wifi_discovery_ready, Snackbar.LENGTH_INDEFINITE)
				.setAction(R.string.yes, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The Yes action starts the Wi-Fi discovery process on the finder passed
						// in.
						wifiESPDeviceFinder.startWifiESPDiscoveryProcess();
					}
				}).setActionTextColor(ContextCompat.getColor(mActivity,R.color.flavor_main_color));

		snackbar.getView().setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbarRateApp));

		snackbar.addCallback(new Snackbar.Callback() {

			@Override
			public void onShown(Snackbar snackbar) {
				super.onShown(snackbar);
			}

			@Override
			public void onDismissed(Snackbar snackbar, int event) {
				super.onDismissed(snackbar, event);
			}
		});

		return snackbar;
	}
	
	public AwoxActivity getActivity() {
		return mActivity;
	}

	/**
	 * Re-runs the Bluetooth decisions on adapter state broadcasts, using the adapter that was
	 * current when it was registered.
	 */
	class BluetoothStateObserver extends BroadcastReceiver {
		BluetoothAdapter bluetoothAdapter;
		BluetoothStateObserver(BluetoothAdapter bluetoothAdapter){
			this.bluetoothAdapter = bluetoothAdapter;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// When the extra is missing, ERROR is read, which matches neither branch, so the
				// intent is ignored.
				final int newState = intent.getIntExtra(
						BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				// Both the broadcast and the adapter must report ON before the snackbars are
				// updated.
				if (newState == BluetoothAdapter.STATE_ON && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {

					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
						// On Android 12 and above, without BLUETOOTH_CONNECT nothing below runs,
						// and the disabled snackbar stays queued.
						if (ActivityCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") != 0) {
							return;
						}
					}
					bluetoothAdapter.enable();
					DeviceScanner.getInstance().restartBLEScan();

					if (mSnackbarBluetoothDisabled != null){
						mSnackbarBluetoothDisabled.dismiss();
						mSnackbarList.remove(mSnackbarBluetoothDisabled);
					}
					// Runs the location checks again, which resets the message to the default and
					// clears the listener.
					initPermissionAndServiceLocation();
					displayPendingSnackbar();
					MeshUtils.enableMesh(mActivity.getApplicationContext());

				}else if(newState == BluetoothAdapter.STATE_OFF){

					//Clear pending snackbars before showing the permission or bluetooth disabled request.
					mSnackbarList.clear();
					// Same rule as checkBluetoothServiceAndPermissions, except the new snackbar is
					// shown at once instead of waiting in the queue.
					if (!requestBluetoothPermissions()) {
						mSnackbarBluetoothDisabled = getSnackbarBluetoothDisabled(bluetoothAdapter);
						mSnackbarBluetoothDisabled.getView().setBackgroundColor(mBackgroundColor);
						mSnackbarList.add(0, mSnackbarBluetoothDisabled);
						mSnackbarBluetoothDisabled.show();
						displayPendingSnackbar();
					}
					// Runs whether or not a snackbar was queued.
					DeviceManager.getInstance().resetAllLinkedByBLE();
				}
			}
		}
	}
}
