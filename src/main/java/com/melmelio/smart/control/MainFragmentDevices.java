/*
 * Shows the user's saved devices from the local devices table as a grid grouped under room
 * headers. It keeps each card in step with live broadcasts and the DeviceManager controller map,
 * and drives a global on/off button. onStart reloads devicesFromDb and checks which bridges and
 * internet access are needed. onResume registers the receivers and the adapter observer, rebuilds
 * the rows through requery, and schedules the unpaired-mesh check; onPause undoes all of this and
 * cancels the L4H timer. onScan decides, for each scanned device, whether to open the setup wizard
 * or queue an unpaired-mesh dialog. Per-device power state lives in mPreferences under the device
 * uuid and is shared by the local receiver, refresh and onClick.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.home_control_migration.HomeControlMigrationDatesUtils;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.util.OtaUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainFragmentDevices extends HomeFragment implements View.OnClickListener
{
	public static final String TAG = "MainFragmentDevices";
	public static final int LAYOUT_ID = R.layout.fragment_devices;

	/**
	 * Millisecond wall-clock timestamps shared as statics. onResume sets the scan start time and
	 * zeroes the other two. The two log methods overwrite their timestamp each time they are
	 * called, so the caller decides which discovery counts as the first.
	 */
	public static long SCAN_START_TIME;
	public static long FIRST_BLE_MESH_DISCOVERY_TIME;
	public static long FIRST_ZIGBEE_DISCOVERY_TIME;

	private DeviceControlHelper mControlHelper;

	private View mEmptyView;
	private RecyclerView mRecyclerView;

	private DevicesFragmentAdapter mAdapter;

	private FloatingActionButton globalOnOffButton;
	private ProgressBar mProgressBar;

	/**
	 * Reloaded from the database on every onStart. onScan uses it to tell new devices from known
	 * ones, and onAttach uses it to look up pending OTA entries.
	 */
	private List<Device> devicesFromDb = new ArrayList<>();
	/**
	 * Devices queued by onScan for an unpaired-mesh dialog. Each call to checkBrokenDevice shows a
	 * dialog for at most one of them and removes it from the list.
	 */
	private List<Device> mBrokenDevices = new ArrayList<>();
	/**
	 * Carries only the delayed checkBrokenDevice call. onPause removes every pending callback on
	 * it, so the check never fires after the fragment has paused.
	 */
	private Handler mHandler = new Handler();
	/**
	 * True while a wizard launched by startWizard is open. It is cleared in onActivityResult for
	 * request code 5.
	 */
	private boolean mLockWizard;

	private SnackbarCallbackManager mSnackbarManager;

	/**
	 * Created lazily in requery and cancelled and nulled in onPause. A cancelled java.util.Timer
	 * cannot schedule again, so the next requery must build a new one.
	 */
	Timer l4hConnexionCheckTaskTimer;
	TimerTask l4hConnexionChecktask;

	/**
	 * Set by requery when any stored row is a gateware device. Nothing in this class sets it back
	 * to false.
	 */
	boolean checkL4HProvision = false;

	/**
	 * Built in onViewCreated. updateGlobalPowerButton uses them as the button's background tint:
	 * onColor for state 1, offColor for any other state.
	 */
	ColorStateList onColor;
	ColorStateList offColor;

	//Debug functions for discovery time analysis:
	public void resetDiscoveryTimeDebug()
	{
		// Marks the scan start. The log methods measure their discovery durations from this value.
		SCAN_START_TIME = System.currentTimeMillis();
		FIRST_BLE_MESH_DISCOVERY_TIME = 0;
		FIRST_ZIGBEE_DISCOVERY_TIME = 0;

	}
	public void logFirstBLEMeshDiscovery(Device device)
	{
		FIRST_BLE_MESH_DISCOVERY_TIME = System.currentTimeMillis();
		// The elapsed milliseconds go to DateUtils.format with the pattern s.SSS. For example, a
		// start at 1000 and a discovery at 3345 gives 2345 ms. The toast needs the fragment to be
		// attached, because it uses getActivity().
		long discoveryDuration = FIRST_BLE_MESH_DISCOVERY_TIME-SCAN_START_TIME;
		String duration = DateUtils.format("s.SSS", discoveryDuration);

		String mess = "First BLEMesh discovered: "+device+" duration = "+duration + " secs RSSI = "+device.getRssi();
		Log.i(getClass().getName(), mess);
		Toast.makeText(getActivity(),mess,Toast.LENGTH_LONG).show();
	}
	public void logFirstZigbeeDiscovery(Device device)
	{
		FIRST_ZIGBEE_DISCOVERY_TIME = System.currentTimeMillis();
		// Same measurement as the BLE mesh case, taken from the same scan start.
		long discoveryDuration = FIRST_ZIGBEE_DISCOVERY_TIME-SCAN_START_TIME;
		String duration = DateUtils.format("s.SSS", discoveryDuration);
		String mess = "DEBUG DISCOVERY : duration for First ZIGBEE Discovery "+duration +" secs";
		Log.w(getClass().getName(), mess);

		Toast.makeText(getActivity(),mess,Toast.LENGTH_LONG).show();
	}


	/**
	 * Rows are laid out as a room header string followed by that room's DeviceItems, as built by
	 * requery. After notifying the changed row, this walks back to the nearest non-DeviceItem row,
	 * which is the room header, and notifies it as well. For rows [Kitchen, lamp, bulb] and index
	 * 2, it notifies 2, skips 1 and notifies 0. refresh runs only when a header is found, because
	 * mObserver does not react to single-item changes.
	 */
	public void updateOnlyTheItemGiven(int indexFoundInDevicesList)
	{
		mAdapter.notifyItemChanged(indexFoundInDevicesList);
		//notifys if the group has been updated too:
		boolean foundGroup = false;
		for(int pos = indexFoundInDevicesList-1;pos>=0&&!foundGroup;pos--)
		{
			if(!(mAdapter.getItem(pos) instanceof DeviceItem))
			{
				mAdapter.notifyItemChanged(pos);
				refresh();
				foundGroup=true;
			}
		}

	}

	/**
	 * Local broadcasts whose action is the MainApplication class name. Each carries a "DEVICE"
	 * parcelable and, optionally, a "POWER_STATE" int. The receiver is registered in onResume and
	 * unregistered in onPause.
	 */
	private BroadcastReceiver mReceiverLocal = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
				Device device = intent.getParcelableExtra("DEVICE");
				if(mAdapter == null)
				{
					return;
				}

				// Relies on DeviceItem equality matching by device, so a device without a row
				// gives -1. The power state below is still stored even in that case.
				int indexFoundInDevicesList = mAdapter.getItems().indexOf(new DeviceItem(device));

				final boolean eventContainsNewData = intent.hasExtra("POWER_STATE");
				if(eventContainsNewData)
				{
					final int newPowerValue = intent.getIntExtra("POWER_STATE",1);
					// -1 marks an absent entry, so the first reported value is always written.
					// Repeated identical values skip the write.
					final int oldPowerValue = mPreferences.getInt(device.uuid,-1);
					if(newPowerValue != oldPowerValue)
					{
						mPreferences.edit().putInt(device.uuid,newPowerValue).apply();
					}
				}

				// Both bounds are checked before the cast. A row found by DeviceItem equality is a
				// DeviceItem.
				if(indexFoundInDevicesList>-1&& indexFoundInDevicesList < mAdapter.getItemCount())
				{
					DeviceItem item = (DeviceItem)mAdapter.getItem(indexFoundInDevicesList);
					// keep the data the event does not carry from the current item
					if(device.scanRecord == null)
					{
						device.scanRecord = item.device.scanRecord;
					}
					// A device reporting the generic SimpleBLEPeripheral name keeps the model name
					// the row already had. refreshWithDeviceManager applies the same rule.
					if("SimpleBLEPeripheral".equals(device.friendlyName))
					{
						device.modelName = item.device.modelName;
					}
					// A meshId of 0 counts as unknown, so a known mesh id is never replaced by 0.
					if(device.meshId == 0 && item.device.meshId != 0)
					{
						device.setMeshId(item.device.meshId);
					}
					// The row receives a clone, not the broadcast instance, before only its row
					// and its room header are redrawn.
					item.device = device.clone();
					updateOnlyTheItemGiven(indexFoundInDevicesList);
				}

		}
		};

	/**
	 * Reacts only to whole-list changes, such as notifyDataSetChanged from the helper listener,
	 * onClick, or adapter updates. Each one recomputes the global button through refresh.
	 */
	private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver()
	{
		@Override
		public void onChanged()
		{
			super.onChanged();
			refresh();
		}
	};

	/**
	 * Set by the first device click that opens the control screen, so further taps are ignored.
	 * onResume clears it when the user returns.
	 */
	private boolean itemClickLocked = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Any connect or disconnect rebinds the whole list. Through mObserver, that also
		// recomputes the global button.
		mControlHelper = new DeviceControlHelper(new SimpleDeviceListener()
		{
			@Override
			public void onConnected(DeviceController deviceController)
			{
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDisconnected(DeviceController deviceController, int... status)
			{
				mAdapter.notifyDataSetChanged();
			}
		});

		// Created here, before any view exists, so the receivers and lifecycle methods can use it.
		// onActivityCreated attaches it to the RecyclerView later.
		mAdapter = new DevicesFragmentAdapter(getActivity(),this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(LAYOUT_ID, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		onColor = ColorStateList.valueOf(getResources().getColor(R.color.flavor_main_color));
		offColor = ColorStateList.valueOf(Color.WHITE);
		globalOnOffButton = (FloatingActionButton) view.findViewById(R.id.global_on_off_button);
		mProgressBar = (ProgressBar) view.findViewById(R.id.global_on_off_progress_bar);

		mRecyclerView = (RecyclerView) view.findViewById(R.id.list_devices);
		((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

		mEmptyView = view.findViewById(android.R.id.empty);

		// The host activity must be an AwoxActivity, or this cast throws. Its snackbar manager is
		// shared and anchored to this fragment's coordinator layout.
		mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;

		CoordinatorLayout coordinatorLayout = (CoordinatorLayout)view.findViewById(R.id.coordinatorLayout);

		mSnackbarManager.setParent(coordinatorLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		globalOnOffButton.setOnClickListener(this);

		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
		{
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
			{
				// Each card gets half a margin on every side, so two neighbouring cards end up one
				// full margin apart.
				int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half);
				outRect.set(margin, margin, margin, margin);
			}
		});

		mRecyclerView.setHasFixedSize(true);

		final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count));
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
		{
			@Override
			public int getSpanSize(int position)
			{
				// Room header strings span the whole row, and each device card takes one column.
				// With columns_count 2, a header takes 2 spans and the devices sit two per line
				// beneath it.
				return (mAdapter.getItem(position) instanceof String) ? layoutManager.getSpanCount() : 1;
			}
		});
		mRecyclerView.setLayoutManager(layoutManager);

		mRecyclerView.setAdapter(mAdapter);

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Timing is reset and item clicks are unlocked on every return to the screen.
		resetDiscoveryTimeDebug();

		itemClickLocked = false;

		LocalBroadcastManager.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).registerReceiver
				(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));


		// The observer is registered before requery posts its rebuild, so the rebuilt list reaches
		// refresh.
		mAdapter.registerAdapterDataObserver(mObserver);
		requery();
		final IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
		// Activity-level receiver for database change notices. requery runs only for the devices
		// table.
		getActivity().registerReceiver(mReceiver, filter);

		mSnackbarManager.show();

		// Replays gateware devices already converted by the scanner through onScan, as if they had
		// just been scanned.
		checkOnGatewareLightAdded();

		DeviceManager.getInstance().setWifiDeviceSetupRunning(false);

		// Gives onScan 10000 ms to fill mBrokenDevices before at most one dialog is shown. onPause
		// cancels it if the screen leaves earlier.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				checkBrokenDevice();
			}
		}, 10000);

		// Zigbee status reads stay enabled only between onResume and onPause.
		DeviceManager.getInstance().setZigbeeReadStatusEnabled(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		devicesFromDb.clear();
		// The list is replaced, not merged, so devices deleted from the database stop counting as
		// known in onScan.
		devicesFromDb = DevicesDbHelper.getDevices(mHelper, true);
		boolean needInternetAccess = false;

		DeviceManager.getInstance().setBridgeWifiBLEOwned(false); // set again below if a Bluefi bridge is found
		DeviceManager.getInstance().clearBridgeWifiDIO1Set(); // clear the set

		// The list of DIO1 bridges, the Bluefi bridge flag and the internet and Bluetooth checks
		// are rebuilt only when mStarted is true. The two resets above happen on every start.
		if(mStarted)
		{
			for (Device device : devicesFromDb)
			{
				if (device.isDIOWifiBridge())
				{
					DeviceManager.getInstance().getBridgeWifiDIO1Set().add(device);
				}
				if (device.isBluefiDevice())
				{
					// Once needInternetAccess is true it stays true. Non-sensor Bluefi devices
					// contribute their descriptor's doNeedInternetAccess flag, and any non-switch
					// WIFI device forces it on.
					if(!needInternetAccess && !(device.getDeviceDescriptor() instanceof Sensor))
					{
						needInternetAccess = device.getDeviceDescriptor().doNeedInternetAccess;
					}
					if(device.getDeviceDescriptor().isBluefiBridge())
					{
						DeviceManager.getInstance().setBridgeWifiBLEOwned(true);
					}
				}
				else
				{
					if(!OtaUtils.isSwitch(device) && device.getConnectionType().equals(EConnectionType.WIFI))
					{
						needInternetAccess = true;
					}

				}
			}

			mSnackbarManager.checkBluetoothServiceAndPermissions();
			mSnackbarManager.checkInternetAccess(needInternetAccess, null);
		}
	}

	@Override
	public void onAttach(final Context context)
	{
		super.onAttach(context);

		//Show a pending OTA dialog when location and Bluetooth are available:
		new Handler().post(new Runnable() {
			@Override
			public void run() {
		int permissionCheck = 0;

		BluetoothAdapter mBluetoothAdapter = BluetoothManagerCompat.getAdapter(getActivity());

		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// checkSelfPermission returns 0 when the permission is granted and a negative value when
		// it is denied. Below API 23 permissions are granted at install, so the sum stays 0.
		if (Build.VERSION.SDK_INT >= 23){
			permissionCheck += context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		if (permissionCheck == 0 &&
				(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				&& mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			SharedPreferences sharedOTAPref = context.getSharedPreferences("OTA_PREF", Context.MODE_PRIVATE);
			for (Device device : devicesFromDb) {
				if (sharedOTAPref.contains(device.uuid)) {
					//Show OTA Dialog.
					PebbleOTADialog dialog = new PebbleOTADialog(getActivity(), device.uuid);
					dialog.init();
					return;
				}
			}
		}
		}});

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onPause()
	{
		// Undoes everything onResume registered, in the same pairs.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
		super.onPause();

		mHandler.removeCallbacksAndMessages(null);

		mAdapter.unregisterAdapterDataObserver(mObserver);

		getActivity().unregisterReceiver(mReceiver);

		DeviceManager.getInstance().setZigbeeReadStatusEnabled(false);

		// Both the timer and its task are cancelled and nulled, so requery creates a fresh Timer
		// next time.
		if(l4hConnexionCheckTaskTimer!=null)
		{
			l4hConnexionCheckTaskTimer.cancel();
			l4hConnexionCheckTaskTimer = null;
		}
		if(l4hConnexionChecktask!=null)
		{
			l4hConnexionChecktask.cancel();
			l4hConnexionChecktask = null;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_devices, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.add:
			{
				// The add menu item opens the manual scanner screen.
				startActivity(new Intent(getActivity(), DeviceScannerActivity.class));

				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScanStarted(DeviceScanner scanner)
	{
		super.onScanStarted(scanner);
	}

	@Override
	public void onScan(DeviceScanner scanner, final Device device)
	{
		super.onScan(scanner, device);

		// Devices whose descriptor requires Home Control never open a wizard or dialog from this
		// screen.
		if(device.getDeviceDescriptor() != null)
		{
			if(device.getDeviceDescriptor().isRequiresHomeControl()) // devices requiring Home Control are not added here
			{
				return;
			}
		}

		// Only devices not in the user's database are handled, and only while the fragment is
		// resumed. Known devices fall through to the unpaired-mesh branch at the end.
		if (!devicesFromDb.contains(device) && isResumed())
		{
			final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			final SharedPreferences meshSharedPreferences = getActivity().getSharedPreferences("com.melmelio.core.model.Mesh", 0);
			final String meshName = meshSharedPreferences.getString("mesh_name", "");
			// The setup wizard preference defaults to on. Gateware devices skip this branch, even
			// with the preference on, and reach the branches below.
			if (defaultSharedPreferences.getBoolean("pref_setup_wizard", true) && !OtaUtils.isGatewareDevice(device))
			{
				final Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
				intent.putExtra("device", device);
				intent.putExtra("display_device_intro_screen", true);
				intent.putExtra("is_auto_discovery_assistant", true);

				if(device.isMeshOrZigbee() && !device.isRCU())
				{

					String switchModelName = OtaUtils.getSwitchModelName(device);
					// A mesh or Zigbee device on an unknown mesh network that has a switch model
					// name starts the wizard with that model passed along.
					if (!(MeshUtils.isKnownMeshNetwork(getContext(), device.friendlyName)) && switchModelName != null)
					{
						intent.putExtra(Constants.EXTRA_PAIRED_SWITCH_MODEL_NAME, switchModelName);
						startWizard(intent, defaultSharedPreferences, device.uuid);
					}
					else
					{
						// Names starting with R- or I- are treated as switches. A switch never
						// paired before opens the switches scanner instead of the wizard. A known
						// switch passes its paired device so the new device is added back to that
						// switch's group.
						if(device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("I-"))//if a switch
						{
							Device pairedDevice = MeshUtils.getFromPairedSwitch(mHelper,device);
							if(pairedDevice == null)// the switch was never paired before
							{
								Intent switchesSettingsIntent = new Intent(getActivity(),SwitchesScannerActivity.class);
								startActivity(switchesSettingsIntent);
								return;
							}
							else
							{
								intent.putExtra(Constants.EXTRA_SWITCH_DEVICE, pairedDevice);
								intent.putExtra(Constants.EXTRA_ADD_DEVICE_BACK_TO_SWITCH_GROUP,true);
							}

						}

						startWizard(intent, defaultSharedPreferences, device.uuid);
					}
				}
				else if(!OtaUtils.isMeshDevice(device))
				{
					startWizard(intent, defaultSharedPreferences, device.uuid);
				}

			}
			else if (!defaultSharedPreferences.getBoolean("pref_setup_wizard", true)|| OtaUtils.isLegacyBridgeDevice(device) || device.isWifiDevice())
			{
				// A mesh device carrying the home mesh name is queued for the unpaired-mesh
				// dialog. An empty stored mesh name disables this path.
				if(OtaUtils.isMeshDevice(device) && !TextUtils.isEmpty(meshName)){
					if(device.friendlyName == null){
						Log.e(getClass().getSimpleName(),"device friendly name is null :"+device.toString());
						return;
					}

					if (device.friendlyName.equals(meshName))
					{
						if (!mBrokenDevices.contains(device))
						{
							mBrokenDevices.add(device);
						}
					}
				}
				else if(device.isBluefiDevice() && !TextUtils.isEmpty(device.getBleAddress()))
				{
					final Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
					intent.putExtra("device", device);
					intent.putExtra("display_device_intro_screen", true);
					intent.putExtra("is_auto_discovery_assistant", true);
					startWizard(intent, defaultSharedPreferences, device.uuid);
				}
			}
			else // scanned a gateware device
			{
				GatewareControllerInterface gatewareController = null;
				DeviceController controller = device.getController();
				if(controller instanceof MeshController)
				{
					gatewareController = ((MeshController) controller).getGatewareController();
				}
				else // device controller here
				{
					// A null controller casts to null and leaves gatewareController null. Any
					// other type that does not implement GatewareControllerInterface throws
					// ClassCastException.
					gatewareController = (GatewareControllerInterface) controller;
				}

				Device masterBridgeDevice = null;
				if(gatewareController != null)
				{
					masterBridgeDevice = gatewareController.getMasterBridgeDevice();
				}
				// The wizard opens when there is no master bridge, or when the master bridge is
				// already in the database.
				if(masterBridgeDevice == null || DevicesDbHelper.isDeviceExist(mHelper, masterBridgeDevice)) // a gateware device paired to an unknown master bridge is not handled
				{
					final Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
					intent.putExtra("device", device);
					intent.putExtra("display_device_intro_screen", true);
					intent.putExtra("is_auto_discovery_assistant", true);
					startWizard(intent, defaultSharedPreferences, device.uuid);
				}
			}
		}
		else if(devicesFromDb.contains(device) && OtaUtils.isMeshDevice(device))//Show the dialog even if the device is in the list
		{
			if(Device.isMeshDeviceUnpaired(device.friendlyName))
			{
				final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

				// Uses the same uuid flag in the default preferences that startWizard uses. A
				// device that has already opened the wizard will not queue this dialog, and the
				// reverse also holds.
				boolean shouldShowDialogOnce = defaultSharedPreferences.getBoolean(device.uuid,true);
				if(shouldShowDialogOnce)
				{
					defaultSharedPreferences.edit().putBoolean(device.uuid,false).apply();
					if (!mBrokenDevices.contains(device))
					{
						mBrokenDevices.add(device);
					}
				}
			}
		}
	}

	/**
	 * Two gates apply: no wizard may already be open, and the device's uuid flag, which defaults
	 * to true, must still be set. The flag is cleared before launching, so each uuid starts the
	 * wizard at most once for as long as the preferences keep the entry. Request code 5 is the
	 * code onActivityResult matches to release the lock.
	 */
	private synchronized void startWizard(Intent intent,final SharedPreferences defaultSharedPreferences, String deviceUUID) {
		if(!isWizardLocked() && defaultSharedPreferences.getBoolean(deviceUUID,true))
		{
			lockWizard();
			defaultSharedPreferences.edit().putBoolean(deviceUUID,false).apply();
			startActivityForResult(intent, 5);
		}

	}


	/**
	 * Shows at most one UnpairedMeshDialog per call. The break after remove() is also needed
	 * because removing from the list inside a for-each and then continuing would throw
	 * ConcurrentModificationException.
	 */
	private void checkBrokenDevice()
	{
		SharedPreferences meshSharedPreferences = getActivity().getSharedPreferences("com.melmelio.core.model.Mesh", 0);
		String meshName = meshSharedPreferences.getString("mesh_name", "");
		for (Device device : mBrokenDevices)
		{
			// Entries without a hardware address, or not present in DeviceManager's device map,
			// are skipped but stay queued.
			if(device.hardwareAddress == null){
				Log.e(getClass().getSimpleName(),"hardware address is null for device "+device);
				continue;
			}
			boolean deviceExist = DevicesDbHelper.isDeviceExist(mHelper, device);

			//Device as found in the device manager.
			Device deviceInScannerMap = (Device) DeviceManager.getInstance().getDevices().get(device.hardwareAddress);

			if(deviceInScannerMap == null){
				Log.e(getClass().getSimpleName(),"device not found for hardware address "+device.hardwareAddress);
				continue;
			}

			// First case: a stored device whose name marks it as unpaired, and whose live entry
			// still has that name, is titled with its display name from the adapter. Second case:
			// a device that is not stored and carries the home mesh name is titled with its
			// OtaUtils friendly name.
			if (Device.isMeshDeviceUnpaired(device.friendlyName) && deviceExist
					&& device.friendlyName.equals(deviceInScannerMap.friendlyName))
			{
				DeviceItem deviceItem = mAdapter.getDeviceItemOfDevice(device);
				UnpairedMeshDialog dialog = new UnpairedMeshDialog(getActivity(), device, deviceItem.displayName);
				dialog.init();
				mBrokenDevices.remove(device);
				break;
			} else if (device.friendlyName.equals(meshName) && !deviceExist)
			{
				UnpairedMeshDialog dialog = new UnpairedMeshDialog(getActivity(), device, OtaUtils.getFriendlyName(device));
				dialog.init();
				mBrokenDevices.remove(device);
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the wizard's request code releases the lock. Any result, including a cancel,
		// unlocks it.
		if(requestCode == 5) releaseLockedWizard();
	}

	/**
	 * A group of several devices is ignored if any member lacks the power_state property. A
	 * single-device group always proceeds. The control screen opens if at least one member is
	 * valid; otherwise an out-of-range toast is shown.
	 */
	public void onItemClick(GroupItem item)
	{
		// a group containing a device without power state cannot be controlled
		boolean oneDeviceDoesntSupportPowerState = false;
		for (DeviceItem deviceItem : item.deviceItems)
		{
			if(!oneDeviceDoesntSupportPowerState && !deviceItem.device.getProperties().contains("power_state"))
				oneDeviceDoesntSupportPowerState = true;

			deviceItem.device.isValid();
		}

		if(oneDeviceDoesntSupportPowerState&&item.deviceItems.size()>1)
		{
			return;
		}

		boolean anyGroupDeviceIsvalid = false;
		for (DeviceItem deviceItem : item.deviceItems)
		{
			if (deviceItem.device.isValid())
			{
				anyGroupDeviceIsvalid = true;
				break;
			}
		}

		boolean hideDiscoMode = !item.isDiscoModeCompatible;
		if(anyGroupDeviceIsvalid) {
			getControlHelper().clearAllPendingDisconnect();

			final Intent i = new Intent(getActivity(), DeviceControlActivity.class);
			// Groups pass themselves, their mesh id and the disco flag. A one-device group passes
			// its only DeviceItem, as a device click would.
			if(item.deviceItems.size() > 1)
			{
				i.putExtra("item", item);
				i.putExtra("mesh_address", item.groupMeshId);
				i.putExtra("hide_disco_mode", hideDiscoMode);
			}
			else
			{
				i.putExtra("item", item.deviceItems.get(0));
			}

			startActivity(i);
		}
		else
		{
			Toast.makeText(getActivity(),R.string.popup_out_of_range,Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * A device opens the control screen when it is controllable or cloud-visible. Bluefi devices
	 * whose descriptor is mesh are not controllable until their BluefiController has a mesh device
	 * controller. The cast assumes Bluefi devices always carry a BluefiController.
	 */
	public void onItemClick(final DeviceItem deviceItem)
	{
		boolean controllable = deviceItem.device.isControllable();
		//BluefiController's isControllable() returns true even if not connected, thats why we add condition to it, here
		if(deviceItem.device.isBluefiDevice())
		{
			BluefiController bluefiController = (BluefiController)deviceItem.device.getController();
			if(bluefiController!=null && deviceItem.device.getDeviceDescriptor().isMeshDevice
					&& bluefiController.getMeshDeviceController() == null)
			{
				// mesh devices should have a mesh device controller
				controllable = false;
			}
		}


		if(controllable||deviceItem.device.isCloudVisible()){
			if(!itemClickLocked)
			{
				itemClickLocked = true;
			}
			else
			{
				return;
			}


		final Intent i = new Intent(getActivity(), DeviceControlActivity.class);
		i.putExtra("item", deviceItem);


			// hide_disco_mode carries the negation of the item's isDiscoModeCompatible flag, so an
			// incompatible firmware hides the mode.
			boolean allDeviceCompatible = !deviceItem.isDiscoModeCompatible;

			DeviceControllerWrapper wrapper = getControlHelper().getWrapper(deviceItem.device);
				if(wrapper != null)
				{
					wrapper.clearPendingDisconnect();
				}

		i.putExtra("hide_disco_mode", allDeviceCompatible);

		startActivity(i);
		}
		else{
			Toast.makeText(getActivity(),R.string.popup_out_of_range,Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens the settings screen for any device, whether or not it is reachable. Returning true
	 * consumes the long press so no click follows.
	 */
	public boolean onItemLongClick(DeviceItem item)
	{
		DeviceControllerWrapper wrapper = getControlHelper().getWrapper(item.device);
		if(wrapper != null)
		{
			wrapper.clearPendingDisconnect();
		}
		Intent i = new Intent(getActivity(), DeviceSettingsActivity.class);
		i.putExtra("item", item);
		startActivity(i);

		return true;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String tableName = intent.getStringExtra("TABLE_NAME");
			// Senders must include TABLE_NAME, because a missing extra would make this call throw.
			// Changes to other tables are ignored.
			if(tableName.equals("devices"))
			{
				requery();
			}
		}
	};

	private void requery()
	{
		// Posting to the current thread's looper runs the rebuild after the current callback
		// returns, and the whole rebuild runs in one pass on that thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mAdapter.clear();

				final String[] columns = new String[]{
						"uuid", "friendlyName", "modelName", "displayName", "room", "image",
						"macAddress", "address", "hardwareVersion", "version"};
						// Rows come sorted by room and then by display name, ignoring case, so
						// each room's header is added just before its first device. For example,
						// rows (Bedroom, A), (Kitchen, B), (Kitchen, C) become [Bedroom, A,
						// Kitchen, B, C].
						final String order = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";

				Cursor cursor = mHelper.query("devices",
						columns,
						null, null,
						order);
				// Counts every row, including those hidden below. Only an empty table resets the
				// first installation date.
				int cpt = 0;
				while(cursor.moveToNext())
				{
					cpt++;

					final String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
					DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
					Device device;
					// A model whose descriptor is Bluefi becomes a BluefiDevice. An unknown model,
					// which has a null descriptor, becomes a plain Device.
					if(deviceDescriptor != null && deviceDescriptor.isBluefiDevice)
					{
						device = new BluefiDevice(cursor.getString(cursor.getColumnIndex("uuid")),
								cursor.getString(cursor.getColumnIndex("friendlyName")),
								modelName);
					}
					else
					{
						device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
								cursor.getString(cursor.getColumnIndex("friendlyName")),
								modelName);
					}
					device.setInUserDatabase(true);

					if(DeviceUtils.isGatewareDevice(device))
					{
						//launch the L4H provision check below
						checkL4HProvision = true;
					}

					String deviceFromDbHardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
					if(!TextUtils.isEmpty(deviceFromDbHardwareVersion))
					{
						device.hardwareVersion = deviceFromDbHardwareVersion;
					}

					// Switches, legacy bridges, sensors and pure bridges are counted but get no
					// card.
					if(!OtaUtils.isSwitch(device) && !OtaUtils.isLegacyBridgeDevice(device) && !device.isSensor() && !DeviceUtils.isPureBridgeDevice(device))
					{
						final DeviceItem deviceItem = new DeviceItem(device);
						deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
						deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
						deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));
						String version = cursor.getString(cursor.getColumnIndex("version"));
						// Firmware-based disco compatibility is checked only for mesh lights when
						// onStart found a Bluefi bridge. Every other device counts as compatible.
						if(DeviceManager.getInstance().isBridgeWifiBLEOwned() && OtaUtils.isMeshDevice(deviceItem.device) && deviceItem.device.isLight())
						{
							deviceItem.isDiscoModeCompatible = DeviceUtils.isDiscoModeCompatible(version);
						}
						else
						{
							deviceItem.isDiscoModeCompatible = true;
						}

						device.firmwareVersion = version;
						// The live DeviceManager instance with the same uuid also gets the stored
						// firmware version.
						Device deviceToControl = DeviceManager.getInstance().getDeviceByUUID(device.getUUID());
						if(deviceToControl != null)
						{
							deviceToControl.firmwareVersion = version;
						}


						String mac = cursor.getString(cursor.getColumnIndex("macAddress"));
						if (mac != null)
						{
							deviceItem.device.setHardwareAddress(mac);
						}

						if (!mAdapter.contains(deviceItem.room))
						{
							mAdapter.add(deviceItem.room);
						}
						mAdapter.add(deviceItem);

						// The meshId is set on the same Device object the new item holds, so the
						// row sees it even though the item was already added.
						if(device.isMesh())
						{
							device.meshId = (short)MeshUtils.getMeshId(getContext(),
									cursor.getString(cursor.getColumnIndex("uuid")),
									cursor.getString(cursor.getColumnIndex("macAddress")),
									cursor.getString(cursor.getColumnIndex("address")));
						}
					}
				}
				cursor.close();
				if(cpt == 0)
				{
					HomeControlMigrationDatesUtils datesUtils = new HomeControlMigrationDatesUtils(getContext());
					datesUtils.resetFirstDeviceInstallationDate();
				}

				// Uses the row count after filtering, so a database holding only hidden device
				// types still shows the empty view.
				if(mAdapter.getItemCount() == 0)
				{
					mRecyclerView.setVisibility(View.GONE);
					mEmptyView.setVisibility(View.VISIBLE);
				}
				else
				{
					mEmptyView.setVisibility(View.GONE);
					mRecyclerView.setVisibility(View.VISIBLE);
				}

				// Swaps each item's device for a clone of the live device that DeviceManager
				// holds.
				refreshWithDeviceManager();


				if(checkL4HProvision)
				{
					// A new checker task is built on every requery while the check has not yet
					// run. Delay 0 starts it at once on the timer's own thread, right after the
					// gateware scan starts.
					DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
					if(!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision())
					{
							if(l4hConnexionCheckTaskTimer == null)
							{
								l4hConnexionCheckTaskTimer = new Timer();
							}
							l4hConnexionChecktask = new L4HConnectionChecker(MainApplication.getCloudType(), l4hConnexionCheckTaskTimer);
							DeviceScanner.getInstance().startGatewareScan();
							l4hConnexionCheckTaskTimer.schedule(l4hConnexionChecktask, 0L);

					}
				}

			}

	});
	}

	/**
	 * The button is shown if any listed device, valid or not, has power_state and at least one
	 * device is valid. The global state is 1 if any valid device's stored state is 1; a missing
	 * entry counts as 1. For example, valid lights stored 0 and 1 give on, and both stored 0 gives
	 * off.
	 */
	private void refresh()
	{
		int cpt = 0;
		boolean isAPowerStateProperty = false;
		int lastValidDeviceSelectedPowerState = 0;//by default light is consider off

		for(int i = 0; i < mAdapter.getItemCount(); i++)
		{
			Object item = mAdapter.getItem(i);

			if (item instanceof DeviceItem)
			{
				DeviceItem deviceItem = (DeviceItem) item;

				if(!isAPowerStateProperty && deviceItem.device.getProperties().contains("power_state"))
				{
					isAPowerStateProperty = true;
				}
				if (deviceItem.device.isValid())
				{
					cpt++;
					if (mPreferences.getInt(deviceItem.device.uuid, 1) == 1)
					{
						lastValidDeviceSelectedPowerState = 1;
					}
				}
			}
		}

		if (cpt > 0)
		{
			if(isAPowerStateProperty)
			{
				globalOnOffButton.setVisibility(View.VISIBLE);
			}
			else
			{
				globalOnOffButton.setVisibility(View.GONE);
			}
			// INVISIBLE keeps the progress bar's layout space while devices exist. GONE releases
			// it when none are valid.
			mProgressBar.setVisibility(View.INVISIBLE);
			updateGlobalPowerButton(lastValidDeviceSelectedPowerState);
		}
		else
		{
			globalOnOffButton.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		}


	}

	private void updateGlobalPowerButton(int powerStateId){
		// The drawable level stores the global state. onClick reads it back to choose the next
		// state.
		globalOnOffButton.getDrawable().setLevel(powerStateId);

		if(powerStateId == 1)
		{
			globalOnOffButton.setBackgroundTintList(onColor);
		}
		else
		{

			globalOnOffButton.setBackgroundTintList(offColor);
		}
	}

	@Override
	public void onClick(View v)
	{

		// Toggles the state: level 1 sends 0, and any other level sends 1.
		int powerState = (globalOnOffButton.getDrawable().getLevel()==1)?0:1;

		List<Device> addedDeviceAddresses = new ArrayList<>();
		boolean meshAdded=false, zigbeeMeshAdded = false;
		BluefiDevice bluefiDevice = null;

		for (Object item : mAdapter.getItems())
		{
			if (item instanceof DeviceItem)
			{
				DeviceItem deviceItem = (DeviceItem) item;
				// Each valid device's stored state becomes the target before any write, so the
				// refresh triggered later shows the new state.
				if (deviceItem.device.isValid())
				{
					mPreferences.edit().putInt(deviceItem.device.uuid, powerState).apply();
					if(deviceItem.device.isBluefiBridgeDevice() && DeviceManager.getInstance().isMeshEnabled())
					{
						bluefiDevice = (BluefiDevice) deviceItem.device;
						addedDeviceAddresses.add(deviceItem.device);
						meshAdded = true;
					}
					else {
						// With mesh enabled, only the first mesh device is kept, because one
						// device is enough for a group write. With mesh disabled, every mesh
						// device is kept and written one by one.
						if (OtaUtils.isMeshDevice(deviceItem.device) && (!meshAdded || !DeviceManager.getInstance().isMeshEnabled())) {
							addedDeviceAddresses.add(deviceItem.device);
							meshAdded = true;
						} else if (deviceItem.device.isZigbeeMesh()) {
							if (deviceItem.device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
								if (!zigbeeMeshAdded) {
									addedDeviceAddresses.add(deviceItem.device);
									zigbeeMeshAdded = true;
								}
								continue; // we just want to add one to the meshed network to write group message
							} else {
								addedDeviceAddresses.add(deviceItem.device); // if one device is not meshable, add one of the zigbee
							}
						}
						else if(!deviceItem.device.isMeshOrZigbee())
						{
							addedDeviceAddresses.add(deviceItem.device);
						}
					}

				}
			}
		}

		// a Bluefi bridge writes the power state to the whole mesh
		if(bluefiDevice != null)
		{
			// Once a Bluefi bridge is selected, the per-device mesh writes below are skipped.
			mControlHelper.writeWithMeshId(bluefiDevice, -1, "power_state", powerState);
		}
		else
		{
			for (Device device : addedDeviceAddresses)
			{
				if(device.isMesh())
				{

					if(DeviceManager.getInstance().isMeshEnabled())
					{
						// With mesh enabled, at most one mesh device reaches this point. It is
						// written with mesh id -1.
						mControlHelper.writeWithMeshId(device, -1, "power_state", powerState);
					}
					else
					{
						mControlHelper.write(device, "power_state", powerState);
					}
				}
			}
		}

		// A meshable Zigbee network, when activated, gets one write with mesh id -1. Non-meshable
		// Zigbee devices get a direct write each.
		for (Device device : addedDeviceAddresses)
		{
			if(device.isZigbeeMesh())
			{
				if(device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated())
				{
					mControlHelper.writeWithMeshId(device, -1, "power_state", powerState);
				}
				else
				{
					mControlHelper.write(device, "power_state", powerState);
				}
			}
		}

		// Devices that are neither mesh nor Zigbee, such as WiFi devices, are written one by one.
		// For example, with mesh enabled, three mesh lights and one WiFi plug lead to one mesh
		// write and one direct write.
		for (Device device : addedDeviceAddresses)
		{
			if(!device.isMeshOrZigbee())
			{
				mControlHelper.write(device, "power_state", powerState);
			}
		}

		// The full change notice reaches mObserver, which recomputes the button from the
		// preferences written above.
		mAdapter.notifyDataSetChanged();
	}

	private void checkOnGatewareLightAdded()
	{
		// Each converted gateware device goes through the same onScan decisions as a live scan
		// result.
		List<Device> gatewareDeviceList = mScanner.getGatewareDevicesConverted();
		if(gatewareDeviceList != null && !gatewareDeviceList.isEmpty())
		{
			for (Device gatewareLight : gatewareDeviceList)
			{
				onScan(mScanner, gatewareLight);
			}
		}
	}

	public void lockWizard()
	{
		mLockWizard = true;
	}
	public boolean isWizardLocked(){
		return mLockWizard;
	}
	private void releaseLockedWizard()
	{
		mLockWizard = false;
	}

	public DeviceControlHelper getControlHelper() {
		return mControlHelper;
	}

	public RecyclerView getRecyclerView() {
		return mRecyclerView;
	}

	private void refreshWithDeviceManager(){

		// A snapshot of the controller map's keys, so the map is not iterated while
		// addToControllerMap changes it below.
		List<Device> deviceFromDeviceManager = new ArrayList<>(DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet());

		ArrayList<Object> items = mAdapter.getItems();
		for(Object item : items){
			if(item instanceof DeviceItem) {
				DeviceItem deviceItem = (DeviceItem)item;

				boolean found = false;
				for (Device device : deviceFromDeviceManager) {
					// A matching live device is marked as stored, keeps the model name when it
					// reports the generic SimpleBLEPeripheral name, and is cloned into the row.
					if (deviceItem.device.equals(device)) {
						device.setInUserDatabase(true);// we set InUserDatabase here for the deviceItem BOOL <=> DeviceManager
						if("SimpleBLEPeripheral".equals(device.friendlyName))
						{
							device.modelName = deviceItem.device.modelName;
						}
						deviceItem.device = device.clone();
						found = true;
						break;
					}
				}

				// A stored device missing from the controller map is added to it as a clone under
				// the home mesh network name, so the controller side knows it too.
				if(!found){
					Log.w(getClass().getName() ,"refreshWithDeviceManager() DEVICE NOT FOUND IN DEVICEMANAGER ! => adding : "+deviceItem.device);
					deviceItem.device.setInUserDatabase(true);

					Device deviceInDb = deviceItem.device.clone();
					deviceInDb.setInUserDatabase(true);

					String homeMeshNetworkName = DeviceScanner.getInstance().getHomeMeshNetworkName();

					DeviceManager.getInstance().addToControllerMap(deviceInDb,homeMeshNetworkName);
				}
			}
		}
		// Hands the adapter its own list back, after the items' devices were replaced in place.
		mAdapter.setItems(items);
	}
}
