/*
 * Lists nearby devices that can still be installed and starts the install wizard for the one the
 * user taps. Entries come from scan callbacks in onScan, and in onResume from the currently
 * connected controller, the devices the gateware scanner already holds, and one DIO1 placeholder
 * when a DIO1 bridge is connected. A local broadcast removes entries that stop being advertised or
 * linked, while an adapter observer and checkEmptyAdapter switch the empty-list panel. The
 * observer, receiver and scan listener are registered in onResume and released in onPause, and the
 * adapter is cleared on each resume, so the list is rebuilt every time the activity comes back to
 * the foreground.
 */
package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.WifiESPDeviceFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.dio.DIO1_Mock_Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.install_connect_wifi.WifiDiscoveryActivity;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.util.OtaUtils;

import java.nio.ByteOrder;
import java.util.Locale;
import java.util.Timer;

/**
 * Provide an activity that display list of devices found
 */
public class DeviceScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener,
        View.OnClickListener, View.OnLongClickListener, WifiESPDeviceFinder {

	/** Main layout identifier */
    private final static int LAYOUT_ID = R.layout.activity_device_scanner;

    public static String PREFERENCE_KEY_CLOUD_ID = "cloud_id";

    /** List of scanners to register on */
    private final static String[] SCANNERS = { "BLE_SCANNER" };
	/** Recycler View / Adapter for bluefi devices */
    private DeviceScannerAdapter mAdapter;
    /** Recycler View for the main list */
	private RecyclerView mRecyclerView;
    /** View set as recycler list view if nothing is display */
    private LinearLayout mEmptyView;
    /** Display text under 'No Bulb Found?' */
    private TextView mPairingText;
    /** Used to display help */
    private ImageButton mHelpButton;

    /**
     * Opened in onCreate on the app's private preference file.
     */
    protected SharedPreferences mPreferences;

    ESPTouchFinder espTouchFinder;
    
    WifiProvisioningListener snackbarListener; 

    /**
     * Shared database instance used for every "is this device already installed" check on this
     * screen.
     */
    DatabaseHelper databaseHelper;

    /*
     * *********************** Activity life cycle *********************************
	 */

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryPointNeeded = false;
        // Must be set before anything else here runs, because onScan and the gateware loading
        // query it to hide devices that are already installed.
        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        mPreferences = getSharedPreferences(Constants.PREF_NAME_SMARTCONTROL, Context.MODE_PRIVATE);

		mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

        // The activity itself is passed to the adapter as its click and long-click handler, so
        // item taps arrive at onClick and onLongClick below with the tapped item view.
        mAdapter = new DeviceScannerAdapter(this, this, this);
		mEmptyView = (LinearLayout)findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);

        FrameLayout rootLayout = (FrameLayout)findViewById(R.id.rootLayout);
        mSnackbarManager.setParent(rootLayout);

        mRecyclerView = findViewById(android.R.id.list);
        // Applies the same half card margin to all four sides of every item, so neighbouring cards
        // are separated by twice that value.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        getString(R.string.help);
        mPairingText = findViewById(R.id.activate_pairing);
        // The empty panel and its help text start visible; they are hidden only once the observer
        // sees an insertion.
        mPairingText.setVisibility(View.VISIBLE);
        mPairingText.setText(R.string.browse_device_no_devices_help);

        mHelpButton = findViewById(R.id.help);
        mHelpButton.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);

        // Picks the help page by device language: "fr" and "de" get their own URL, and every other
        // language, including regional ones such as "es", falls back to the English page.
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String helpUrl = null;
                String language = Locale.getDefault().getLanguage();
                if (language.equals ("fr")) {
                    helpUrl = getString(R.string.no_bulb_help_fr);
                }
                else if (language.equals ("de")) {
                    helpUrl = getString(R.string.no_bulb_help_de);
                }
                else {
                    helpUrl = getString(R.string.no_bulb_help_en);
                }
                showHelp(helpUrl);
            }
        });

        // Asked for on creation so that the scanner can report nearby devices once the screen
        // resumes.
        mSnackbarManager.requestBluetoothPermissions();
	} 

	public void showHelp(String url) {
        // Create a full screen dialogue that contains an embedded browser to display the help page.
        // Tapping outside hides the dialogue.

        final Dialog dialog = new Dialog(this,android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_help_wifi_discovery);
        final WebView webview = (WebView) dialog.findViewById(R.id.webview_help);
        // Returning false keeps links inside this WebView instead of handing them to another app.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl(url);

        // Dismissing by a tap outside also triggers the dismiss listener, so the empty panel is
        // re-shown in both cases when nothing has been found meanwhile.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Check if the adapter is still empty and re-display the information panel if so.
                checkEmptyAdapter();
            }
        });
        dialog.show();
    }

	@Override
	protected void setContentView() {
		setContentView(LAYOUT_ID);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 is the install wizard started from onClick and request 2 is the Wi-Fi
		// discovery screen; a successful result from either closes this list, while a cancel keeps
		// it open.
		super.onActivityResult(requestCode, resultCode, data);

		/* Quit on wizard completed */
		if (requestCode == 1) {
			if (resultCode == RESULT_OK)
				finish();
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK)
				finish();
		}
	}
	
    @Override
    public String[] onRegisterScanner() {
        // A single scanner name, so this screen only registers on the BLE scanner.
        return SCANNERS;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
        // Auto-connect is turned off while this screen is shown.
        DeviceManager.getInstance().disableAutoConnect();
        // Registered before clear and the adds that follow, so every insertion during resume hides
        // the empty panel.
        mAdapter.registerAdapterDataObserver(mObserver);
		// The intent action is the application class name; the same action string has to be used
		// by whoever broadcasts device updates or mReceiverLocal never fires.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SingletonApplication.INSTANCE.getApplicationContext().getClass().getName()));
        // Clearing first means entries from the last visit are dropped and the list is rebuilt
        // only from what is currently known.
        mAdapter.clear();
		
		//AddNewConnectedDevice as scanned
		loadDIO1ProductPlaceholder();
		mDeviceScanner.registerOnScanListener(this);
		
		// The connected device is shown only when no row with its uuid is stored and it is not a
		// Bluefi bridge; the empty panel is hidden explicitly here in addition to the observer.
		if(DeviceManager.getInstance().getConnectedController()!=null && 
				 !isAdded(DeviceManager.getInstance().getConnectedController().getDevice()) &&
				 !DeviceManager.getInstance().getConnectedController().getDevice().isBluefiBridgeDevice()){
			 if (mEmptyView.getVisibility() != View.GONE)
				 mEmptyView.setVisibility(View.GONE);
			 mAdapter.add(DeviceManager.getInstance().getConnectedController().getDevice());
		}
		
		//Load already connected Gateway Devices
        loadExistingGatewareDevice();
        mSnackbarManager.initSnackbarWifiDiscovery(DeviceScannerActivity.this);
        // Runs last, after all sources have been loaded, so the panel reflects the final list.
        checkEmptyAdapter();
    }
	
    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors the registrations in onResume; skipping one of these would leave a callback
        // pointing at a paused activity.
        mAdapter.unregisterAdapterDataObserver(mObserver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
        mDeviceScanner.unregisterOnScanListener(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {
        boolean isDeviceAllowed = false;
        if (device.friendlyName != null) {
            if (OtaUtils.isLegacyRemoteController(device) && OtaUtils.isMeshDevice(device)) {
                // legacy mesh remote controls
                if (!MeshUtils.isKnownMeshNetwork(getApplicationContext(), device.friendlyName)) {
                    isDeviceAllowed = true;
                } else if (device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("I-")) {
                    // R-/I- remote controls are displayed only if a paired switch is found
                    Device switchFound = MeshUtils.getFromPairedSwitch(mHelper, device);
                    if (switchFound != null) {
                        isDeviceAllowed = true;
                    }
                }
            } else {
                // regular bulbs
                if (!OtaUtils.isSwitch(device) && !OtaUtils.isLegacyBridgeDevice(device) && !OtaUtils.isPureBridgeDevice(device)) {
                    isDeviceAllowed = true;
                }
            }

            if (isDeviceAllowed) {
                // current device is a newly pairable device
                // update the UI: display the device in the list
                // If the device was unpaired, display the device in the pairable list
                if (!DevicesDbHelper.isDeviceExist(databaseHelper, device) || Device.isMeshDeviceUnpaired(device.friendlyName)) {
                    if (device.getConnectionType() == EConnectionType.GATEWARE) {
                        // A Bluefi device reached through the gateware is listed only while its
                        // controller reports a BLE advertisement; sensors are never listed.
                        if (device.isBluefiDevice() && !device.isSensor()) {
                            BluefiController itsBFC = (BluefiController) DeviceManager.getInstance().getController(device, false);
                            if (itsBFC.isBLEAdvertised()) {
                                mAdapter.add(device);
                            }
                        } else {
                        DeviceController controller = DeviceManager.getInstance().getController(device, false);
                        if ((controller instanceof GatewareController)) {
                            Device deviceBridge = ((GatewareController) controller).getMasterBridgeDevice();
                            // A gateware device is listed when it has no master bridge or when
                            // that bridge is already installed; a device whose bridge is not
                            // installed is skipped.
                            if (deviceBridge == null || DevicesDbHelper.isDeviceExist(databaseHelper, deviceBridge)) {
                                mAdapter.add(device);
                            }
                        } else {
                            Log.e(getClass().getName(), "onScan() controller of bridge controlled by gateware is not a a gateware controller instance "
                                    + (controller == null ? "null" : controller.getClass().getName()));
                        }
                        }
                    } else if (device.isBluefiDevice()) {
                        if (!device.isSensor()) {
                            BluefiController itsBFC = (BluefiController) DeviceManager.getInstance().getController(device, false);
                            if (itsBFC.isBLEAdvertised()) {
                                mAdapter.add(device);
                            }
                        }
                    } else {
                        mAdapter.add(device);
                    }
                } else {
                    // An installed, non-unpaired device returns here, before the empty-panel check
                    // at the end.
                    return;
                }
            }
        }
        checkEmptyAdapter();
	}
    
	/**
	 * Returns true when at least one row in the devices table has a uuid matching the device's
	 * uuid under LIKE; the loop only needs one row, and the cursor is closed before returning.
	 */
	private boolean isAdded (Device dev) {
		String[] args = new String[1];
		args[0] = dev.uuid;
	    String[] projection = {"uuid"};
	    SelectionBuilder builder = new SelectionBuilder();
	    builder.where("uuid LIKE ?", args);
	    Cursor c = databaseHelper.query("devices", projection, builder.getSelection(),
	    		builder.getSelectionArgs(), null);
	    boolean bReturn = false;
	    while (c.moveToNext()) {
	        bReturn = true;
	    }
	    c.close();
	    return bReturn;
	}

	@Override
	public void onClick(View v) {
        // The view passed in is an item view of this list, so its view holder carries the device
        // that was tapped.
        DeviceScannerAdapter.DeviceViewHolder holder =  (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
        Device device = holder.device;

		Intent intent = new Intent(this, DeviceWizardActivity.class);
		intent.putExtra("device", device);
        //if device requires home control,
        // display alert and stop the install process
        if (device.getDeviceDescriptor()!=null && device.getDeviceDescriptor().isRequiresHomeControl()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.device_requires_home_control)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        if (device.isBluefiDevice()) {
            // Only a BluefiDevice that is not yet provisioned may continue; any other Bluefi
            // device gets the "already provisioned" alert.
            if (!(device instanceof BluefiDevice) || ((BluefiDevice) device).isProvisioned()) {
				new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_device_already_provisioned))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                     })
				    .show();
				return;
			}

            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                 NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                 NetworkInfo mDataNetwork = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                 
            // Blocks installation unless Wi-Fi or mobile data is connected; a missing mobile
            // network counts as not connected.
            if (!mWifi.isConnected() && (mDataNetwork == null || !mDataNetwork.isConnected())) {
            	new AlertDialog.Builder(this)
                .setMessage(getString(R.string.browse_device_need_internet))
                .setPositiveButton(android.R.string.ok, null)
                .show();
            	return;
            }
        } else if (device.isWifiESPDevice()) {
            // Without provisioning info the ESP device cannot be installed, so the tap is ignored
            // after logging.
            ESPTouchController itsESP = (ESPTouchController) DeviceManager.getInstance().getController(device,true);
			if (itsESP.getProvisioningInfo()==null) {
				Log.e(getClass().getName(), "onClick() ESP device's ProvisioningInfo null => cannot provision");
				return;
			}
			if (espTouchFinder!=null){
				espTouchFinder.cancelDiscovery();
			}
			
			// Before the wizard opens, any running ESP discovery is cancelled, the gateware
			// scanner is told the cloud is needed, a gateware scan is started and a connection
			// checker is scheduled on its own timer; the wizard is then started at the end of this
			// method.
			DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
			Timer linkTimer = new Timer();
			L4HConnectionChecker lc = new L4HConnectionChecker(MainApplication.getCloudType(), linkTimer);
			DeviceScanner.getInstance().startGatewareScan();
			lc.schedule(linkTimer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);
        } else if (device.isMeshOrZigbee()) {
            String deviceMac = device.getHardwareAddress();
            // The first five characters of the hardware address, e.g. "A4:C1" from
            // "A4:C1:00:00:00:01", must equal this prefix; any other prefix shows an error and
            // stops the install.
            if (!"A4:C1".equals(deviceMac.substring(0, 5))) {
                Log.e(getClass().getName(), "onClick() The MAC address of this mesh device does not start with valid sequence => cannot install " + device);
                String errorMsg = getResources().getString(R.string.mesh_mac_address_invalid, deviceMac);
                new AlertDialog.Builder(this)
                        .setMessage(errorMsg).setPositiveButton(android.R.string.ok, null)
                        .show();
                return;
            } else if (device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("I-")) {
                // R-/I- remote control
                Device switchFound = MeshUtils.getFromPairedSwitch(mHelper, device);
                // An R-/I- remote with no paired switch opens the wizard on its intro screen with
                // the switch model name; this uses startActivity, so its result never reaches
                // onActivityResult and this list stays open.
                if (switchFound == null) {
                    String switchModel = OtaUtils.getSwitchModelName(device);
                    intent = new Intent(this, DeviceWizardActivity.class);
                    intent.putExtra(Constants.EXTRA_PAIRED_SWITCH_MODEL_NAME, switchModel);
                    intent.putExtra("device", device);
                    intent.putExtra("display_device_intro_screen", true);
                    startActivity(intent);
                    return;
                } else {
                    // With a paired switch, the switch is passed along and the wizard is told to
                    // return to that switch's group afterwards.
                    intent.putExtra(Constants.EXTRA_SWITCH_DEVICE, switchFound);
                    intent.putExtra(Constants.EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP, true);
                }
            }
        }
		// Reached by every case that did not return above; request code 1 makes a successful
		// wizard close this list.
		startActivityForResult(intent, 1);
	}

    @Override
    public boolean onLongClick(View v) {
        // Long press only shows details in debug builds; returning false otherwise leaves the long
        // press unhandled.
        if (BuildConfig.DEBUG_MODE) {
            DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            Device device = holder.device;

            String msg = device.hardwareAddress + "\nhw: " + OtaUtils.getHardwareVersionAdvertised(device) +
                    " fw: " + OtaUtils.getFirmwareVersionAdvertised(device);

            if (device.isMeshOrZigbee()) {
                // The 16-bit mesh id is split into two big-endian bytes, e.g. 0x0102 becomes 0x01
                // then 0x02, before being formatted.
                byte[] meshActualQueal = ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, device.meshId);
                msg += "\nmesh network:" + device.friendlyName;
                msg += "\nmesh address:" + ByteUtils.getBytesArrayAsString(meshActualQueal);
                if (device.isZigbeeMesh()) {
                    msg += " \nprovision state: " + DeviceConstants.ZigbeeProvisionState.getZigbeeProvisionState(device.getZigbeeProvisionState());
                }
            }

            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();

            // Returning true consumes the long press.
            return true;
        }

        return false;
    }

	/*
	 * ********************** Receivers / Observer ************************************
	 */
	/** Removes a listed device once it is no longer advertised or linked */
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The broadcast carries the updated device under "DEVICE"; it is matched against
			// listed items with equals.
			final Device device = intent.getParcelableExtra("DEVICE");
			if (mAdapter != null) {
				for (Device itr : mAdapter.getItems()) {
					if (itr.equals(device)) {
						if (device.isBluefiDevice()) {
                            //Remove BLE device if device is not advertised
                            DeviceController controller = DeviceManager.getInstance().getController(device, false);
                            // A Bluefi entry stays while its controller still reports a BLE
                            // advertisement; other entries stay while they are linked by either
                            // the local scan or the gateware scan.
                            if (((BluefiController)controller).isBLEAdvertised() == false) {
								mAdapter.remove(itr);
								checkEmptyAdapter();
                            }
						} else if (!device.getLinkedByScan() && !device.getIsLinkedByGatewareScan()) {
							mAdapter.remove(itr);
							checkEmptyAdapter();
						}
						// Stops at the first match, so the loop does not continue over the list it
						// may just have changed.
						break;
					}
				}
			}
		}
	};

    /**
     * Keeps the empty panel in step with the adapter while registered: any insertion hides it, and
     * a removal that leaves zero items shows it. Both are posted with runOnUiThread so the view
     * change runs on the UI thread whichever thread changed the adapter.
     */
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setVisibility (View.GONE);
                }
            });
        }
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            if (mAdapter.getItemCount() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    private void loadExistingGatewareDevice () {
		// Devices the gateware scanner already knows are added on every resume, since clear
		// removed them.
		for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
			addGatewareDeviceInListAdapter(device);
		}
	}
	/**
	 * Installed devices are never listed here, nor ESP, DIO1, sensor or legacy bridge devices. A
	 * device without a controller, or with a mesh or Telink Bluefi controller, is skipped; any
	 * other controller is cast to the gateware interface, and when the device has a bridge other
	 * than one named "LightifyBridge", that bridge must already be installed. The early returns
	 * skip the final empty-panel check.
	 */
	private void addGatewareDeviceInListAdapter(Device device) {
		// installed devices are not listed, nor ESP, DIO1, sensor and legacy bridge devices
		if (!device.isWifiESPDevice() &&
			!device.isDIO1Device() &&
			!device.isSensor() &&
            !OtaUtils.isLegacyBridgeDevice(device) &&
            !DevicesDbHelper.isDeviceExist(databaseHelper, device)) {
            DeviceController controller = DeviceManager.getInstance().getController(device, false);
            if (controller==null) {
                Log.e(getClass().getName(), "addGatewareDeviceInListAdapter() deviceController not found for device " + device.modelName);
                return;
            } else if (controller instanceof MeshController) {
                return;
            } else if (controller instanceof TelinkBluefiController) {
                // don't display legacy mesh pairable devices as bulbs found
                return;
            } else {
                Device deviceBridge = ((GatewareControllerInterface) controller).getMasterBridgeDevice();
                if (deviceBridge != null && !deviceBridge.modelName.equals("LightifyBridge")) {
                    // only display the device if its bridge is already installed
                    if (!DevicesDbHelper.isDeviceExist(databaseHelper, deviceBridge)) {
                        return;
                    }
                }
                mAdapter.add(device);
            }
        }
        checkEmptyAdapter();
	}

    private void loadDIO1ProductPlaceholder () {
        // One connected DIO1 bridge is enough, so the loop stops at the first bridge whose
        // gateware controller is connected, and exactly one mock DIO1 device is added whatever the
        // number of bridges.
        boolean atLeastOneDIO1Need2BeDisplayed = false;
		for (Device itr : DeviceManager.getInstance().getBridgeWifiDIO1Set()) {
			DIO1Controller dIO1Controller = (DIO1Controller) DeviceManager.getInstance().getController(itr, true);
            if (dIO1Controller.getGatewareController()!=null && dIO1Controller.getGatewareController().isConnected()) {
                atLeastOneDIO1Need2BeDisplayed = true;
                break;
            }
		}
		if (atLeastOneDIO1Need2BeDisplayed) {
			mAdapter.add(DeviceDescriptor.getDeviceDescriptor(DIO1_Mock_Device.MODEL_NAME).getNewDevice());
			checkEmptyAdapter();
		}
	}

	/**
	 * check if the adapter is empty. If so, display the information layout and buttons
	 */
	void checkEmptyAdapter() {

        // Only ever shows the panel; hiding it is left to the observer when items are inserted.
        if (mAdapter.getItemCount() == 0) {
			mEmptyView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }

	@Override
	public void startWifiESPDiscoveryProcess() {
		// Request code 2 lets a successful discovery close this list through onActivityResult.
		Intent intent = new Intent(getApplicationContext(), WifiDiscoveryActivity.class);
		startActivityForResult(intent, 2);
	}


}
