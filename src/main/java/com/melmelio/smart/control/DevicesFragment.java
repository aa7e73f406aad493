/*
 * Shows the stored devices as a grid of cards under room headers, and lets the user switch one
 * device, a whole room or everything on and off. The list is rebuilt from the devices table on
 * resume and whenever a data-changed broadcast names that table. It is then patched with live
 * devices from DeviceManager and with local state broadcasts, so validity, mesh id and scan record
 * follow the radio. Power state is kept per device uuid in mPreferences and drives the card icons
 * and the floating button. Scan callbacks may open the install wizard once per uuid, behind a lock
 * that onActivityResult releases, or queue mesh devices that checkBrokenDevice later reports
 * through UnpairedMeshDialog.
 */
package com.melmelio.smart.control;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DevicesHelper;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.util.DeviceUtils;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Extends HomeFragment, from which mHelper, mPreferences, mScanner and mStarted are inherited. It
 * handles the floating button's clicks itself through onClick.
 */
public class DevicesFragment extends HomeFragment implements View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.fragment_devices;

    private FloatingActionButton mFab;
    private ProgressBar mProgressBar;
    private RecyclerView mRecyclerView;
    private View mEmptyView;
    private Adapter mAdapter;
    /**
     * Stored devices, reloaded in onStart. onScan uses them to tell whether a scanned device is
     * already installed, and onAttach's posted check looks through them for a pending OTA uuid.
     * The field is reassigned rather than refilled, so the clear before the reload only empties
     * the old list.
     */
    private List<Device> mDevices = new ArrayList<>();
    /**
     * Mesh devices queued by onScan for the delayed checkBrokenDevice pass. Each is added at most
     * once and removed when its dialog is shown.
     */
    private List<Device> mBrokenDevices = new ArrayList<>();
    /**
     * Carries only the delayed broken-device check, so onPause can cancel it with
     * removeCallbacksAndMessages(null).
     */
    private Handler mHandler = new Handler();
    private SnackbarCallbackManager mSnackbarManager;
    /**
     * True from startWizard until onActivityResult sees request code 5, so only one wizard is
     * opened even when several new devices are scanned in a row.
     */
    private boolean mLockWizard;

    /**
     * Recomputes the floating button after notifyDataSetChanged. RecyclerView reports
     * notifyItemChanged through onItemRangeChanged instead, which is why updateOnlyTheItemGiven
     * calls refresh itself. The observer is registered only between onResume and onPause.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            refresh();
        }
    };

    private DeviceControlHelper mControlHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // A connection or disconnection redraws every card, so spinners and fading follow the link
        // state. The same notifyDataSetChanged reaches mObserver and refreshes the floating
        // button.
        mControlHelper = new DeviceControlHelper(new SimpleDeviceListener() {

            @Override
            public void onConnected(DeviceController controller) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDisconnected(DeviceController controller, int ... status) {
                mAdapter.notifyDataSetChanged();
            }
        });
        // Created in onCreate rather than onCreateView, so the item list survives view recreation.
        // It is attached to the RecyclerView in onActivityCreated.
        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // Change animations are turned off right after this lookup, so notifyItemChanged redraws a
        // card in place without a cross-fade.
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);

        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mEmptyView = view.findViewById(android.R.id.empty);
        // The host activity must be the type that exposes mSnackbarManager, or the cast fails.
        // Snackbars are then parented to this fragment's coordinator layout.
        mSnackbarManager = ((AwoxActivity)getActivity()).mSnackbarManager;

        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(coordinatorLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFab.setOnClickListener(this);

        // Half a card margin on every side of every item, so two neighbouring cards end up a full
        // margin apart.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int padding = getResources().getDimensionPixelSize(R.dimen.card_margin_half);
                outRect.set(padding, padding, padding, padding);
            }
        });
        mRecyclerView.setHasFixedSize(true);

        // The column count comes from resources. Room headers (String items) span the full row and
        // each device card takes one span. E.g. with 2 columns, [Hall, Lamp, Kitchen, Bulb, Strip]
        // lays out as a header row, one card, a header row, then a row of two cards.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                return (mAdapter.getItem(position) instanceof String) ? layoutManager.getSpanCount() : 1;
            }
        });
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Local broadcasts whose action is the MainApplication class name carry device state or
        // power-state updates for mReceiverLocal. This receiver is the first thing onPause
        // unregisters.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(MainApplication.class.getName()));

        final Tracker tracker = ((SmartControlApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName("Devices screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Registered before requery, so the rebuild's notifyDataSetChanged calls also refresh the
        // floating button.
        mAdapter.registerAdapterDataObserver(mObserver);
        requery();

        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // A system-wide receiver for the data-changed action. mReceiver requeries only when the
        // changed table is devices.
        getActivity().registerReceiver(mReceiver, intentFilter);

        mSnackbarManager.show();

        // Converted Gateware devices already held by mScanner go through onScan, so they follow
        // the same wizard logic as live scan results.
        checkOnGatewareLightAdded();

        // Ten seconds after resuming, checkBrokenDevice looks at the mesh devices queued by
        // onScan. onPause removes this callback if the screen is left first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBrokenDevice();
            }
        }, 10000);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Update prepairings devices
        mDevices.clear();
        // Reloaded on every start, so devices installed meanwhile count as known in onScan.
        mDevices = DevicesHelper.getDevices(mHelper, true);

        // The snackbar checks run only once the inherited mStarted flag is set.
        if (mStarted) {
            boolean bluetoothNotNeeded = true;
            boolean wifiNeeded = false;

            // Adapters needed by the stored devices, switches excluded
            for (Device device : mDevices) {
                if (DeviceUtils.isSwitch(device)) {
                    continue;
                }
                // A WIFI device asks for internet access. BLE and B devices clear
                // bluetoothNotNeeded.
                if (device.getConnectionType().equals(EConnectionType.WIFI)) {
                    wifiNeeded = true;
                } else if (device.getConnectionType().equals(EConnectionType.BLE)) {
                    bluetoothNotNeeded = false;
                } else if (device.getConnectionType().equals(EConnectionType.B)) {
                    bluetoothNotNeeded = false;
                }
            }

            // Without any light, only Bluetooth is requested
            if (mDevices.isEmpty() || !DeviceUtils.containsLight(mDevices)) {
                // E.g. with no stored devices the loop sets nothing, and checkInternetAccess is
                // then asked with wifiNeeded false.
                wifiNeeded = false;
                bluetoothNotNeeded = false;
            }

            // Bluetooth and location are checked together, as MainFragmentDevices does.
            mSnackbarManager.checkBluetoothServiceAndPermissions();
            mSnackbarManager.checkInternetAccess(wifiNeeded, null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Context applicationContext = context;

        Handler handler = new Handler();
        // Posted, so the check runs after attach returns, using mDevices as it stands when the
        // message runs. It opens at most one OTA dialog.
        handler.post(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bluetoothAdapter = BluetoothManagerCompat.getAdapter(getActivity());
                LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);

                // Stays 0 below Android M, where there are no runtime permissions. 0 equals
                // PackageManager.PERMISSION_GRANTED, so older versions pass this test.
                int permissionAccessFineLocation = 0;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    permissionAccessFineLocation = applicationContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                // All four must hold: fine location granted, the GPS provider enabled, a Bluetooth
                // adapter present and that adapter enabled.
                if (permissionAccessFineLocation == PackageManager.PERMISSION_GRANTED &&
                        locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
                        bluetoothAdapter != null &&
                        bluetoothAdapter.isEnabled())
                {
                    // A uuid stored as a key in OTA_PREF marks a device with an OTA dialog to
                    // show. The first matching device in mDevices wins, and the return ends the
                    // search.
                    SharedPreferences sharedPreferences = applicationContext.getSharedPreferences(
                            "OTA_PREF", Context.MODE_PRIVATE);

                    for (Device device : mDevices) {
                        if (sharedPreferences.contains(device.uuid)) {
                            PebbleOTADialog dialogBuilder = new PebbleOTADialog(getActivity(), device.uuid);
                            dialogBuilder.init();
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only forwards to the superclass; no request code is handled here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        // Teardown mirrors onResume: both receivers, the observer and the snackbar go, the delayed
        // broken-device check is cancelled and the control helper disconnects.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);

        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
        mControlHelper.disconnect();
        mAdapter.unregisterAdapterDataObserver(mObserver);
        // unregister
        getActivity().unregisterReceiver(mReceiver);
        mSnackbarManager.hide();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Counts DeviceItem entries only, so room headers are left out. E.g. [Hall, Lamp, Kitchen,
        // Bulb, Strip] sends a value of 3.
        int count = 0;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            Object object = mAdapter.getItem(i);
            if (!(object instanceof DeviceItem)) {
                continue;
            }
            count++;
        }
        final Tracker tracker = ((SmartControlApplication)getActivity().getApplication()).getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("General")
                .setAction("Devices count").setValue(count).build());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_devices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The add action opens DeviceScannerActivity. Any other item goes to the superclass, whose
        // result is returned.
        switch (item.getItemId()) {
            case R.id.add:
                Intent intent = new Intent(getActivity(), DeviceScannerActivity.class);
                startActivity(intent);
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
        super.onScanStarted(scanner);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        super.onScan(scanner, device);
        // Known means present in mDevices as loaded in onStart, compared with Device.equals.
        final boolean knownDevice = mDevices.contains(device);

        // Unknown devices are acted on only while the scanner is running and this fragment is
        // resumed. Replays from checkOnGatewareLightAdded therefore also need an active scan.
        if (!knownDevice && scanner.isScanning() && isResumed()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences sharedPrefMesh = getActivity().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);

            // Empty when no mesh has been named, which turns off the mesh-name branch below.
            String meshName = sharedPrefMesh.getString("mesh_name", "");

            // The setup wizard preference defaults to on.
            final boolean wizard = sharedPreferences.getBoolean("pref_setup_wizard", true);
            // First branch: with the wizard on, any device that is not a Gateware device goes to
            // the wizard.
            if (wizard &&
                    (!DeviceUtils.isGatewareDevice(device))) {
                Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
                intent.putExtra("device", device);
                intent.putExtra(Constants.EXTRA_DISPLAY_DEVICE_INTRO_SCREEN, true);
                // Some mesh devices also pass a controller model to the wizard: those whose
                // friendly name is not a known mesh network and starts with R-, S- or P-. R- gives
                // RCUm, S- gives SCH-D and P- gives SMS-M. Every other device starts the wizard
                // without one.
                if (DeviceUtils.isMeshDevice(device)) {
                    if (!MeshUtils.isKnownMeshNetwork(getContext(), device.friendlyName)
                            && (device.friendlyName.startsWith("R-")
                            || device.friendlyName.startsWith("S-")
                            || device.friendlyName.startsWith("P-"))) {
                        // The trailing null is never reached, because the enclosing test already
                        // requires one of the three prefixes.
                        final String controllerModel =  device.friendlyName.startsWith("R-")
                                ? "RCUm"
                                : device.friendlyName.startsWith("S-")
                                ? "SCH-D"
                                : device.friendlyName.startsWith("P-")
                                ? "SMS-M"
                                : null;

                        intent.putExtra(Constants.EXTRA_CONTROLLER_MODEL_NAME, controllerModel);

                        startWizard(intent, sharedPreferences, device.uuid);
                    } else {
                        startWizard(intent, sharedPreferences, device.uuid);
                    }
                }
                else if (!DeviceUtils.isMeshDevice(device)) {
                    startWizard(intent, sharedPreferences, device.uuid);
                }
            } else if (wizard &&
                    (!DeviceUtils.isBridgeDevice(device))) {
                // Second branch, reached with the wizard on only for Gateware devices that are not
                // bridges; the cast expects DeviceManager to hand back a GatewareController for
                // them. The wizard starts when there is no master bridge or the bridge is already
                // stored. Otherwise nothing happens.
                GatewareController gatewareController = (GatewareController) DeviceManager.getInstance().getController(device, false);
                Device bridge = gatewareController.getMasterBridgeDevice();
                if (bridge == null || DevicesHelper.isDeviceExist(mHelper, bridge)) {
                    Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
                    intent.putExtra("device", device);
                    intent.putExtra(Constants.EXTRA_DISPLAY_DEVICE_INTRO_SCREEN, true);
                    startWizard(intent, sharedPreferences, device.uuid);
                }
            } else if (DeviceUtils.isMeshDevice(device)
                    && !TextUtils.isEmpty(meshName)
                    && device.friendlyName.equals(meshName)) {
                // Third branch, reached when the wizard is off or for Gateware bridges: a mesh
                // device advertising the current mesh name is queued once per uuid. The flag is
                // the same default-preferences key that startWizard clears, so a device handled by
                // either path is never queued or offered again.
                if (sharedPreferences.getBoolean(device.uuid, true)) {
                    sharedPreferences.edit().putBoolean(device.uuid, false).apply();
                    if (!mBrokenDevices.contains(device)) {
                        mBrokenDevices.add(device);
                    }
                }
            }
        } else if (knownDevice && DeviceUtils.isMeshDevice(device)
                && device.friendlyName.equals("unpaired")) {
            // Known mesh devices still advertising as unpaired are queued the same way, also once
            // per uuid.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPreferences.getBoolean(device.uuid, true)) {
                sharedPreferences.edit().putBoolean(device.uuid, false).apply();
                if (!mBrokenDevices.contains(device)) {
                    mBrokenDevices.add(device);
                }
            }
        }
    }

    /**
     * Synchronized and guarded by the lock flag, so a second scan result can't open another wizard
     * while one is pending. A uuid is offered only once: its flag defaults to true and is set
     * false here, before the activity starts. Request code 5 is what onActivityResult watches to
     * release the lock.
     */
    private synchronized void startWizard(Intent intent, SharedPreferences sharedPreferences, String uuid) {
        if (!isWizardLocked() && sharedPreferences.getBoolean(uuid, true)) {
            lockWizard();
            sharedPreferences.edit().putBoolean(uuid, false).apply();
            startActivityForResult(intent, 5);
        }
    }

    private void checkBrokenDevice() {
        SharedPreferences sharedPrefMesh = getActivity().getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);

        String meshName = sharedPrefMesh.getString("mesh_name", "");

        // Shows at most one dialog per call. The break after each remove also leaves the loop
        // before the list it iterates is walked any further.
        for (Device device : mBrokenDevices) {
            // Membership is checked in the database at this moment, not taken from mDevices.
            final boolean knownDevice = DevicesHelper.isDeviceExist(mHelper, device);
            // The live copy is looked up by hardware address in DeviceManager's device map. If it
            // is missing, only a log entry goes to Crashlytics and logcat.
            Device deviceScanned = (Device) DeviceManager.getInstance().getDevices().get(device.hardwareAddress);
            if (deviceScanned == null) {
                Crashlytics.log(Log.ERROR, getClass().getSimpleName(), "checkBrokenDevice() : device not found for hardware address : device.hardwareAddress = " + device.hardwareAddress);
                Log.e(getClass().getSimpleName(), "device not found for hardware address " + device.hardwareAddress);
            }
            else if (device.friendlyName.equals("unpaired") && knownDevice
                    && device.friendlyName.equals(deviceScanned.friendlyName)) {
                // Installed device whose queued and live copies both still advertise unpaired. The
                // dialog is titled with the card's display name.
                DeviceItem deviceItem = mAdapter.getDeviceItemOfDevice(device);
                UnpairedMeshDialog dialogBuilder = new UnpairedMeshDialog(getActivity(), device, deviceItem.displayName);
                dialogBuilder.init();
                mBrokenDevices.remove(device);
                break;
            }
            else if (device.friendlyName.equals(meshName) && !knownDevice) {
                // Device advertising the current mesh name but not installed. The dialog uses the
                // name from DeviceUtils.getFriendlyName.
                UnpairedMeshDialog dialogBuilder = new UnpairedMeshDialog(getActivity(), device,
                        DeviceUtils.getFriendlyName(device));
                dialogBuilder.init();
                mBrokenDevices.remove(device);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the wizard's request code releases the lock; every result still reaches the
        // superclass first.
        if (requestCode == 5) {
            releaseLockedWizard();
        }
    }

    @Override
    public void onClick(View v) {
        // The floating button toggles everything. Its drawable level is 1 when refresh found any
        // valid device stored as on, and then every device is switched off; otherwise every device
        // is switched on. E.g. three valid lamps stored as 0, 1, 0 give level 1, so powerState
        // becomes 0.
        Drawable drawable = mFab.getDrawable();
        final int powerState = (drawable.getLevel() == 1) ? 0 : 1;

        List<Device> devices = new ArrayList<>();
        boolean isItemAddedForMesh = false;
        // The stored state of every valid device is updated first, so the cards redraw from it at
        // the notifyDataSetChanged below.
        for (Object item : mAdapter.getItems()) {
            if (item instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) item;
                if (deviceItem.device.isValid()) {
                    mPreferences.edit().putInt(deviceItem.device.uuid, powerState).apply();
                    // With mesh enabled, only the first valid mesh device is added and the other
                    // mesh devices are left out. With mesh disabled, every mesh device is added.
                    // Non-mesh devices are added in both cases.
                    if (DeviceUtils.isMeshDevice(deviceItem.device) && (!isItemAddedForMesh
                            || !DeviceManager.getInstance().isMeshEnabled())) {
                        devices.add(deviceItem.device);
                        isItemAddedForMesh = true;
                    } else if (!DeviceUtils.isMeshDevice(deviceItem.device)){
                        devices.add(deviceItem.device);
                    }
                }
            }
        }
        for (Device device : devices) {
            // While mesh is enabled, every listed device, non-mesh ones included, is written
            // through writeWithMeshId with the fixed mesh id -1. Otherwise each is written on its
            // own.
            if (DeviceManager.getInstance().isMeshEnabled()) {
                mControlHelper.writeWithMeshId(device, (short) -1, "power_state", powerState);
            } else {
                mControlHelper.write(device, "power_state", powerState);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Opens control for the room if any member is valid, passing the room's mesh group id with the
     * item. A room with only invalid devices shows the out-of-range toast instead.
     */
    public void onItemClick(GroupItem groupItem) {
        boolean hasValidDevice = false;
        for (DeviceItem deviceItem : groupItem.deviceItems) {
            if (deviceItem.device.isValid()) {
                hasValidDevice = true;
                break;
            }
        }
        if (hasValidDevice) {
            Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
            intent.putExtra("item", groupItem);
            intent.putExtra("mesh_address", groupItem.groupMeshId);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only valid devices open the control screen; others show the out-of-range toast.
     */
    public void onItemClick(DeviceItem deviceItem) {
        if (deviceItem.device.isValid()) {
            Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
            intent.putExtra("item", deviceItem);
            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A long press opens settings even for invalid devices, and returns true so the event counts
     * as consumed.
     */
    public boolean onItemLongClick(DeviceItem deviceItem) {
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        intent.putExtra("item", deviceItem);
        startActivity(intent);
        return true;
    }

    /**
     *  Updates the device items on device state and power state broadcasts
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The parcelled device's uuid is the key for its stored power state.
            final Device device = intent.getParcelableExtra("DEVICE");

            if (mAdapter != null) {
                if (intent.hasExtra("POWER_STATE")) {
                    // The power state defaults to 1. The card and its room header are redrawn only
                    // when the value differs from the stored one, so repeated broadcasts change
                    // nothing.
                    int powerState = intent.getIntExtra("POWER_STATE", 1);

                    if (powerState != mPreferences.getInt(device.uuid, 1)) {
                        mPreferences.edit().putInt(device.uuid, powerState).apply();
                        // indexOf relies on DeviceItem equality with a fresh wrapper around the
                        // broadcast device.
                        int pos = mAdapter.getItems().indexOf(new DeviceItem(device));
                        updateOnlyTheItemGiven(pos);
                    }
                } else {
                    // A Gateware device's card is found by position and gets a clone of the new
                    // Device only when validity changed.
                    if (DeviceUtils.isGatewareDevice(device)) {
                        int position = mAdapter.getItems().indexOf(new DeviceItem(device));
                        if (position > -1 && position < mAdapter.getItemCount()) {
                            DeviceItem deviceItem = (DeviceItem) mAdapter.getItem(position);
                            if (deviceItem.device.isValid() != device.isValid()) {
                                deviceItem.device = device.clone();
                                updateOnlyTheItemGiven(position);
                            }
                        }
                    } else {
                        // For other devices, the first card whose device equals the broadcast one
                        // is handled. The loop stops there whether or not the card changed.
                        for (int i = 0; i < mAdapter.getItemCount(); i++) {

                            Object item = mAdapter.getItem(i);

                            if (item instanceof DeviceItem && ((DeviceItem) item).device.equals(device)) {

                                // do not refresh mesh not installed
                                if (!device.friendlyName.equals("unpaired") &&
                                        ((((DeviceItem) item).device.isValid() != device.isValid()) ||
                                                ((DeviceItem) item).device.meshId != device.meshId)) {
                                    // Broadcasts without a scan record keep the card's old one, so
                                    // the battery icon survives. SimpleBLEPeripheral devices keep
                                    // the card's model name.
                                    if (device.scanRecord == null) {
                                        device.scanRecord = ((DeviceItem) item).device.scanRecord;
                                    }
                                    if (device.friendlyName.equals("SimpleBLEPeripheral")) {
                                        device.modelName = ((DeviceItem) item).device.modelName;
                                    }
                                    ((DeviceItem) item).device = device.clone();
                                    updateOnlyTheItemGiven(i);
                                }

                                break;
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * It is requested when DB has been changed
     */
    private void requery() {
        // Posted to the current thread's looper, so the rebuild runs after the calling callback
        // has returned.
        new Handler().post(new Runnable() {

            @Override
            public void run() {

                // After the clear, items are re-added one by one, and each add notifies only its
                // own position and header.
                mAdapter.clear();
                String[] projection = new String[]{"uuid",
                        "friendlyName",
                        "modelName",
                        "displayName",
                        "room",
                        "image",
                        "macAddress",
                        "address",
                        "hardwareVersion",
                };
                // Sorted by room, then by name, ignoring case, so a room's cards follow each other
                // and the contains check below adds its header once, right before its first card.
                // E.g. rows (Hall, Lamp), (Kitchen, Bulb), (Kitchen, Strip) give [Hall, Lamp,
                // Kitchen, Bulb, Strip].
                Cursor cursor = mHelper.query("devices",
                        projection,
                        null,
                        null,
                        "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC");

                while (cursor.moveToNext()) {
                    Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("friendlyName")),
                            cursor.getString(cursor.getColumnIndex("modelName")));

                    // An empty hardware version leaves the Device's own value in place.
                    String hardVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
                    if (!TextUtils.isEmpty(hardVersion)) {
                        device.hardwareVersion = hardVersion;
                    }

                    // Switches and bridge devices get no card.
                    if (DeviceUtils.isSwitch(device) || DeviceUtils.isBridgeDevice(device)) {
                        continue;
                    }
                    DeviceItem deviceItem = new DeviceItem(device);
                    deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
                    deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
                    deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));

                    // Upper-cased before being stored as hardwareAddress. A null column leaves the
                    // field unset.
                    String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
                    if (macAddress != null) {
                        deviceItem.device.hardwareAddress = macAddress.toUpperCase();
                    }
                    if (!mAdapter.contains(deviceItem.room)) {
                        mAdapter.add(deviceItem.room);
                    }
                    mAdapter.add(deviceItem);
                    // The mesh id is set after the card is added, but the card holds this same
                    // Device object, so it sees the id.
                    if (DeviceUtils.isMeshDevice(device)) {
                        device.meshId = (short) MeshUtils.getMeshId(getContext(),
                                cursor.getString(cursor.getColumnIndex("uuid")),
                                cursor.getString(cursor.getColumnIndex("macAddress")),
                                cursor.getString(cursor.getColumnIndex("address"))
                        );
                    }
                }

                cursor.close();

                // An empty result shows the empty view in place of the list.
                if (mAdapter.getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }

                // Live devices then replace the stored copies wherever DeviceManager already knows
                // them.
                refreshWithDeviceManager();
            }
        });
    }

    /**
     * Recomputes the floating button from the cards. It is gone when no device is valid, replaced
     * by a spinner when every valid device is still connecting, and set to level 1 if any valid
     * device is stored as on. E.g. two valid devices with one connecting show the button; with
     * both connecting, only the progress bar shows.
     */
    private void refresh() {
        int connectedDeviceCount = 0;
        int connectingDeviceCount = 0;
        int powerState = 0;
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            Object object = mAdapter.getItem(i);
            if (!(object instanceof DeviceItem)) {
                continue;
            }

            DeviceItem item = (DeviceItem) object;
            if (item.device.isValid()) {
                connectedDeviceCount++;

                if (mControlHelper != null) {

                    if (mControlHelper.isConnecting(item.device)) {
                        connectingDeviceCount++;
                    }
                }

                // The stored state defaults to 1, so a device never switched from this screen
                // counts as on.
                if (mPreferences.getInt(item.device.uuid, 1) == 1) {
                    powerState = 1;
                }
            }
        }

        if (connectedDeviceCount > 0) {
            if (connectingDeviceCount==connectedDeviceCount) {
                mFab.setVisibility(View.INVISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mFab.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            mFab.getDrawable().setLevel(powerState);
        } else {
            mFab.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces each card's Device with a clone of the matching device in DeviceManager's
     * scanned-device map, so validity and scan data follow the live scan. Cards with no match keep
     * the stored Device. The same list object is set back, which notifies a full redraw.
     */
    private void refreshWithDeviceManager() {
        ArrayList<Object> tObjectList = mAdapter.getItems();

        for (Object object : tObjectList) {

            if (object instanceof DeviceItem) {
                DeviceItem item = (DeviceItem) object;
                Set<Device> devices = DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet();

                for (Device device : devices) {

                    if (item.device.equals(device)) {

                        // A live SimpleBLEPeripheral is given the card's model name before it is
                        // cloned.
                        if (device.friendlyName.equals("SimpleBLEPeripheral")) {
                            device.modelName = ((DeviceItem) object).device.modelName;
                        }
                        item.device = device.clone();

                        break;
                    }
                }
            }
        }
        mAdapter.setItems(tObjectList);
    }

    /**
     * Redraws one card and the nearest non-device item above it, which is that card's room header,
     * so the header's counts and spinner stay in step. refresh then updates the floating button,
     * which notifyItemChanged alone doesn't reach through mObserver. E.g. in [Hall, Lamp, Kitchen,
     * Bulb, Strip], pos 4 redraws Strip and Kitchen at 2. With no header above pos, refresh isn't
     * called.
     */
    private void updateOnlyTheItemGiven(int pos) {
        mAdapter.notifyItemChanged(pos);

        for (int j = pos - 1; j >= 0; j--) {
            if (!(mAdapter.getItem(j) instanceof DeviceItem)) {
                mAdapter.notifyItemChanged(j);
                refresh();
                break;
            }
        }
    }

    /**
     * Feeds mScanner's converted Gateware devices through onScan, so they take the same wizard and
     * broken-device paths as live results. A null or empty list does nothing.
     */
    private void checkOnGatewareLightAdded() {
        List<Device> result = mScanner.getGatewareDevicesConverted();
        if (result != null && !result.isEmpty()) {
            for (Device device : result) {
                onScan(mScanner, device);
            }
        }
    }

    /* ONLY ONE WIZARD*/
    public void lockWizard() {
        mLockWizard = true;
    }

    /**
     * Read by startWizard before it opens anything.
     */
    public boolean isWizardLocked() {
        return mLockWizard;
    }

    /**
     * Called only from onActivityResult for request code 5.
     */
    private void releaseLockedWizard() {
        mLockWizard = false;
    }

    /**
     * Requeries the list when the devices table has changed
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Requeries only when the broadcast names the devices table.
            final String tableName = intent.getStringExtra("TABLE_NAME");
            if (tableName.equals("devices")) {
                requery();
            }
        }
    };

    /**
     * Holds one flat mixed list: String entries are room headers and DeviceItem entries are cards,
     * with requery placing each header before its room's cards. The list object itself is handed
     * out by getItems and taken back by setItems.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<Object> mItems;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<Object>();
        }

        /**
         * Each add notifies only the new position and the header above it, not the whole list.
         */
        public void add(String room) {
            mItems.add(room);
            DevicesFragment.this.updateOnlyTheItemGiven(mItems.size() - 1);
        }

        public void add(DeviceItem item) {
            mItems.add(item);
            DevicesFragment.this.updateOnlyTheItemGiven(mItems.size() - 1);
        }

        /**
         * A full redraw, which also reaches mObserver.
         */
        public void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public boolean contains(Object object) {
            return mItems.contains(object);
        }

        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Returns the first card whose device equals the given one, or null when none does.
         */
        DeviceItem getDeviceItemOfDevice(Device device) {
            DeviceItem deviceItemToReturn = null;
            for (Object object : mItems) {
                if (!(object instanceof DeviceItem)) {
                    continue;
                }
                DeviceItem item = (DeviceItem) object;
                if (item.device.equals(device)) {
                    deviceItemToReturn = item;
                    break;
                }
            }
            return deviceItemToReturn;
        }

        /**
         * Headers and cards get their own view types. Any other object gives 0, for which
         * onCreateViewHolder builds no holder.
         */
        @Override
        public int getItemViewType(int position) {
            Object object = getItem(position);
            return (object instanceof String) ? R.id.view_type_header : (object instanceof DeviceItem) ? R.id.view_type_device : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder = null;

            if (viewType == R.id.view_type_header) {
                View view = mInflater.inflate(R.layout.card_room, viewGroup, false);
                holder = new RoomViewHolder(view);
            } else if (viewType == R.id.view_type_device) {
                View view = mInflater.inflate(R.layout.card_device, viewGroup, false);
                holder = new DeviceViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object object = getItem(position);

            if (object instanceof String) {
                onBindViewHolder((RoomViewHolder) holder, (String) object);
            } else if (object instanceof DeviceItem) {
                onBindViewHolder((DeviceViewHolder) holder, (DeviceItem) object);
            }
        }

        /**
         * Builds the room's GroupItem on every bind by scanning all cards whose room equals this
         * header, so it reflects the current list. The group mesh id comes from
         * RoomUtils.getRoomAddress.
         */
        void onBindViewHolder(RoomViewHolder holder, String room) {
            final GroupItem item = new GroupItem(null, room, null, RoomUtils.getRoomAddress(getActivity(), room), 0);

            for (int j = 0; j < mItems.size(); j++) {
                Object object = mItems.get(j);

                if (object instanceof DeviceItem) {
                    DeviceItem deviceItem = (DeviceItem) object;

                    if (room.equals(deviceItem.room)) {
                        item.deviceItems.add(deviceItem);
                    }
                }
            }

            holder.title.setText(room);

            // Counting mirrors refresh. A room with no valid device fades to 0.3 alpha and loses
            // its buttons and chevron. A room whose valid devices are all connecting shows only a
            // spinner.
            int connectedDeviceCount = 0;
            int connectingDeviceCount = 0;

            for (DeviceItem deviceItem : item.deviceItems) {
                if (deviceItem.device.isValid()) {
                    connectedDeviceCount++;
                    if (mControlHelper.isConnecting(deviceItem.device)) {
                        connectingDeviceCount++;
                    }
                }
            }

            if (connectedDeviceCount > 0) {
                holder.itemView.setAlpha(1.0f);
                if (connectingDeviceCount==connectedDeviceCount) {
                    holder.on.setVisibility(View.INVISIBLE);
                    holder.off.setVisibility(View.INVISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.on.setVisibility(View.VISIBLE);
                    holder.off.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right, 0);
            } else {
                holder.itemView.setAlpha(0.3f);
                holder.on.setVisibility(View.GONE);
                holder.off.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            holder.title.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });

            // Turns the room on and stores 1 for every valid member. With mesh enabled, only the
            // first valid mesh device is written, addressed with the room's group address; with
            // mesh off, every device is written on its own. E.g. three valid mesh bulbs with mesh
            // on send one write.
            holder.on.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    List<Device> devices = new ArrayList<Device>();
                    boolean isItemAddedForMesh = false;
                    short meshGroupAddress = 0;
                    for (DeviceItem deviceItem : item.deviceItems) {
                        if (deviceItem.device.isValid()) {
                            mPreferences.edit().putInt(deviceItem.device.uuid, 1).apply();
                            if (DeviceUtils.isMeshDevice(deviceItem.device) && (!isItemAddedForMesh
                                        || !DeviceManager.getInstance().isMeshEnabled())) {
                                devices.add(deviceItem.device);
                                isItemAddedForMesh = true;
                                meshGroupAddress = (short) RoomUtils.getRoomAddress(getActivity(), item.displayName);
                            } else if (!DeviceUtils.isMeshDevice(deviceItem.device)){
                                devices.add(deviceItem.device);
                            }
                        }
                    }
                    for (Device device : devices) {
                        if (DeviceManager.getInstance().isMeshEnabled()) {
                            mControlHelper.writeWithMeshId(device, meshGroupAddress, "power_state", 1);
                        } else {
                            mControlHelper.write(device, "power_state", 1);
                        }
                    }
                    notifyDataSetChanged();
                }
            });

            // The same steps as the on button, with power state 0.
            holder.off.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    List<Device> devices = new ArrayList<Device>();
                    boolean isItemAddedForMesh = false;
                    short meshGroupAddress = 0;

                    for (DeviceItem deviceItem : item.deviceItems) {
                        if (deviceItem.device.isValid()) {
                            mPreferences.edit().putInt(deviceItem.device.uuid, 0).apply();
                            if (DeviceUtils.isMeshDevice(deviceItem.device) && (!isItemAddedForMesh
                                    || !DeviceManager.getInstance().isMeshEnabled())) {
                                devices.add(deviceItem.device);
                                isItemAddedForMesh = true;
                                meshGroupAddress = (short) RoomUtils.getRoomAddress(getActivity(), item.displayName);
                            } else if (!DeviceUtils.isMeshDevice(deviceItem.device)){
                                devices.add(deviceItem.device);
                            }
                        }
                    }
                    for (Device device : devices) {
                        if (DeviceManager.getInstance().isMeshEnabled()) {
                            mControlHelper.writeWithMeshId(device, meshGroupAddress, "power_state", 0);
                        } else {
                            mControlHelper.write(device, "power_state", 0);
                        }
                    }
                    // Full redraw, so the cards pick up the stored states and mObserver refreshes
                    // the floating button.
                    notifyDataSetChanged();
                }
            });
        }

        /**
         * Listeners are replaced on every bind. The power toggle reads the holder's adapter
         * position at click time, not the position it was bound at.
         */
        @SuppressLint("RecyclerView")
        void onBindViewHolder(DeviceViewHolder holder, final DeviceItem item) {

            int batteryLevel;
            // The battery icon starts hidden and is shown only for a level from 0 to 100.
            holder.battery.setVisibility(View.GONE);
            holder.displayName.setText(item.displayName);
            if (item.image != null) {
                holder.image.setImageURI(Uri.parse(item.image));
            } else {
                holder.image.setImageResource(DeviceUtils.getCover(item.device));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    return onItemLongClick(item);
                }
            });

            holder.powerState.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Flips whatever the icon shows now, stores the result, writes it to the
                    // device, then redraws the card and its room header.
                    int powerState;
                    Drawable drawable = holder.powerState.getDrawable();
                    int currentDrawableLevel = drawable.getLevel();

                    if (currentDrawableLevel > 0) {
                        drawable.setLevel(0);
                        powerState = 0;
                    } else {
                        drawable.setLevel(1);
                        powerState = 1;
                    }

                    //Save the current state of the switch for the next opening
                    mPreferences.edit().putInt(item.device.uuid, powerState).apply();
                    mControlHelper.write(item.device, "power_state", powerState);
                    updateOnlyTheItemGiven(DevicesFragment.this.mRecyclerView.getChildAdapterPosition(holder.itemView));
                }
            });

            if (item.device.scanRecord != null) {
                // Non-mesh devices read the battery level from manufacturer data in the
                // advertising packet. Mesh devices are forced to -1, which keeps the icon hidden.
                // Below 50 shows step 0, 50–79 step 1, 80–89 step 2 and 90–100 step 3; e.g. 85
                // shows step 2.
                AdvertisingPacket advertisingPacket = AdvertisingPacket.from(item.device.scanRecord, (byte) -1);
                if (advertisingPacket != null) {
                    batteryLevel = DeviceUtils.isMeshDevice(item.device) ? -1 : ManufacturerSpecificData.getBatteryLevel(advertisingPacket.data, -1); // Mesh : -1
                    if (batteryLevel >= 0 && batteryLevel <= 100) {
                        holder.battery.setVisibility(View.VISIBLE);
                        if (batteryLevel < 50) {
                            holder.battery.getDrawable().setLevel(0);
                        } else if (batteryLevel < 80) {
                            holder.battery.getDrawable().setLevel(1);
                        } else if (batteryLevel < 90) {
                            holder.battery.getDrawable().setLevel(2);
                        } else {
                            holder.battery.getDrawable().setLevel(3);
                        }
                    }
                }
            }

            // The icon level follows the stored state, which defaults to on, so the toggle above
            // reads the right value on the next click.
            Drawable drawable = holder.powerState.getDrawable();
            int powerState = mPreferences.getInt(item.device.uuid, 1);
            if (powerState == 1) {
                drawable.setLevel(1);
            } else {
                drawable.setLevel(0);
            }

            // Invalid devices fade and lose the toggle. A valid device that is connecting shows a
            // spinner in place of the toggle.
            if (item.device.isValid()) {
                holder.itemView.setAlpha(1.0f);
                if (mControlHelper.isConnecting(item.device)) {
                    holder.powerState.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.powerState.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            } else {
                holder.itemView.setAlpha(0.3f);
                holder.powerState.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        ArrayList<Object> getItems() {
            return mItems;
        }

        /**
         * Takes the list as given and redraws everything, which also refreshes the floating button
         * through mObserver.
         */
        void setItems(ArrayList<Object> items) {
            mItems = items;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the room card's title, on and off buttons and spinner.
     */
    private class RoomViewHolder extends RecyclerView.ViewHolder {

        private Button title;
        private Button on;
        private Button off;
        private ProgressBar progressBar;

        RoomViewHolder(View view) {
            super(view);

            title = (Button) view.findViewById(R.id.title);
            on = (Button) view.findViewById(R.id.on);
            off = (Button) view.findViewById(R.id.off);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }
    }

    /**
     * Caches the device card's battery icon, image, name, power toggle and spinner.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView battery;
        private ImageView image;
        private TextView displayName;
        private ImageButton powerState;
        private ProgressBar progressBar;

        DeviceViewHolder(View view) {
            super(view);

            battery = (ImageView) view.findViewById(R.id.battery);
            image = (ImageView) view.findViewById(R.id.image);
            displayName = (TextView) view.findViewById(R.id.display_name);
            powerState = (ImageButton) view.findViewById(R.id.power_state);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        }
    }
}
