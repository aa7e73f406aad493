/*
 * Manages which BLE devices are paired with a switch through the "switch_group_1" characteristic,
 * which holds a list of hardware addresses. A read stores that list and calls requery, which
 * rebuilds the adapter from the "devices" table and then adds placeholder "unknown" rows for
 * stored addresses that match no known device. Ticking or unticking a row changes the address list
 * and writes it straight back. Scan results fill in hardware addresses for rows already listed,
 * and a DATA_CHANGED broadcast or a swipe refresh triggers requery.
 */
package com.melmelio.smart.control.switches;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.DeviceScannerActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.GroupAdapter;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;

public class PairingFragment extends SwitchSettingsFragment implements SwipeRefreshLayout.OnRefreshListener, DeviceScanner.OnScanListener, View.OnClickListener, GroupAdapter.OnDeviceItemClickListener
{
    public static int LAYOUT_ID = R.layout.fragment_pairing;

    /**
     * Static, so getDevicesCount can report on the last read; both values are reset each time a
     * new instance runs onCreate.
     */
    private static boolean mIsReadDevices;
    private static ArrayList<String> mSwitchAddresses;
    private GroupAdapter mAdapter;
    private SwipeRefreshLayout mRefreshLayout;
    private DeviceScanner mScanner;
    /**
     * mUnknownRemovedAddress keeps unknown addresses the user has unticked, so they stay listed,
     * unticked, even though they are no longer in mSwitchAddresses.
     */
    private ArrayList<String> mKnownUuids, mUnknownRemovedAddress;
    private RecyclerView mRecyclerView;
    /**
     * mUnknown doubles as the model name of placeholder rows, and requery uses it to tell those
     * rows apart.
     */
    private String mUnknown, mUnknownDevice;
    private View mEmptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSwitchAddresses = new ArrayList<>();
        mIsReadDevices = false;
        mKnownUuids = new ArrayList<>();
        mUnknownRemovedAddress = new ArrayList<>();
        mScanner = DeviceScanner.getInstance();

        mAdapter = new GroupAdapter(getActivity(), this);

        mUnknown = getString(R.string.unknown);
        mUnknownDevice = getString(R.string.unknown_device);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mEmptyView = view.findViewById(android.R.id.empty);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRefreshLayout.setOnRefreshListener(this);

        final TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_description, mRefreshLayout, false);
        view.setText(R.string.pairing_description);
        mAdapter.setHeaderView(view);

        // The list stays hidden behind the empty view until the first requery finishes.
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView.setAdapter(mAdapter);

        mEmptyView.setOnClickListener(this);

        final IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered here and unregistered in onDestroyView, so the registration matches the
        // view's lifetime.
        getActivity().registerReceiver(mReceiver, intentFilter);

        readCharacteristic();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getActivity().unregisterReceiver(mReceiver);
        mRefreshLayout.clearAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Scan results are taken only while the fragment is resumed.
        mScanner.registerOnScanListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mScanner.unregisterOnScanListener(this);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            requery();
        }
    };

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);

        readCharacteristic();
    }

    @Override
    public void onRead(DeviceController deviceController, String characteristicId, Object... props) {
        super.onRead(deviceController, characteristicId, props);

        if ("switch_group_1".equals(characteristicId)) {
            mIsReadDevices = true;
            // Replaces the static list outright with the list delivered in props[0].
            mSwitchAddresses = (ArrayList<String>) props[0];

            requery();
        }
    }

    @Override
    public void onRefresh() {
        requery();

        // The database list is rebuilt at once, while the restarted scan may update rows later
        // through onScan.
        mScanner.restartBLEScan();
    }

    @Override
    public void onScanStarted(DeviceScanner deviceScanner) {

    }

    @Override
    public void onScan(DeviceScanner deviceScanner, Device device) {
        boolean needUpdate = false;
        final DeviceItem deviceItem = mAdapter.getItem(device.uuid);
        if (deviceItem != null && deviceItem.device != null) {
            // Copies the scanned address when the row has none or a different one, which lets
            // address-based pairing work for that row.
            if(deviceItem.device.hardwareAddress == null || !deviceItem.device.hardwareAddress.equals(device.hardwareAddress)) {
                deviceItem.device.setHardwareAddress(device.hardwareAddress);
                needUpdate = true;
            }
            if(!mAdapter.getItem(device.uuid).device.isValid()) {
                mAdapter.getItem(device.uuid).device.setLinkedByScan(true);
                needUpdate = true;
            }
            if (needUpdate) {
                // Replaces the row with a DeviceItem built from the scanned device.
                mAdapter.updateItem(new DeviceItem(device));
            }
        }
    }

    @Override
    public void onScanFinished(DeviceScanner deviceScanner) {

    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(getActivity(), DeviceScannerActivity.class);
        startActivity(intent);
    }

    private void readCharacteristic() {
        final DeviceController dc = mDeviceController;
        dc.read("switch_group_1");
    }

    private void writeCharacteristic() {
        mDeviceController.write("switch_group_1", mSwitchAddresses);
    }

    /**
     * Clears and rebuilds every row, first from the database and then from stored addresses, and
     * finally sets each row's tick.
     */
    private void requery() {
        mRefreshLayout.setRefreshing(true);
        mAdapter.clear();

        final String[] projection = new String[]{ "uuid", "friendlyName", "modelName", "displayName", "room",
                "image", "macAddress" };
        final ArrayList<DeviceItem> items = new ArrayList<>();
        mKnownUuids.clear();
        final DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        final Cursor results = helper.queryForAll("devices", projection, "room COLLATE NOCASE ASC, "
                + "displayName COLLATE NOCASE ASC");

        while (results.moveToNext()) {
            final Device device = new Device(results.getString(results.getColumnIndex("uuid"))
                    , results.getString(results.getColumnIndex("friendlyName")), results.getString(results.getColumnIndex("modelName")));
            String macAddress = results.getString(results.getColumnIndex("macAddress"));
            if(!TextUtils.isEmpty(macAddress)) {
                device.setHardwareAddress(macAddress);
            }

            // Switches themselves and non-BLE devices are left out.
            if (OtaUtils.isSwitch(device) || !OtaUtils.isBle(device)) {
                continue;
            }

            final DeviceItem item = new DeviceItem(device);
            item.displayName = results.getString(results.getColumnIndex("displayName"));
            item.room = results.getString(results.getColumnIndex("room"));
            item.image = results.getString(results.getColumnIndex("image"));

            items.add(item);

            // mKnownUuids is rebuilt on every requery, so it holds only uuids currently in the
            // database.
            mKnownUuids.add(results.getString(results.getColumnIndex("uuid")));
        }

        results.close();
        helper.close();

        mAdapter.setItems(items);

        final ArrayList<DeviceItem> unknownItems = new ArrayList<>();
        ArrayList<String> shownAddresses = new ArrayList<>();
        shownAddresses.addAll(mSwitchAddresses);
        shownAddresses.addAll(mUnknownRemovedAddress);

        mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);

        // For example, a stored address whose HardwareUtils uuid is not in the database becomes a
        // row showing the address as its name and mUnknownDevice as its room.
        for (String address : shownAddresses) {
            final String uuid = HardwareUtils.getUuid(address);

            if (!mKnownUuids.contains(uuid)) {
                Device device = new Device(uuid, "", mUnknown);
                device.setHardwareAddress(address);
                final DeviceItem item = new DeviceItem(device);
                item.displayName = address;
                item.room = mUnknownDevice;

                unknownItems.add(item);
            }
        }
        mAdapter.addItems(unknownItems);

        ArrayList<DeviceItem> devices = mAdapter.getDeviceItems();
        for (DeviceItem dev : devices) {
            // Any row whose modelName equals mUnknown is ticked unless it was unticked this
            // session; every other row is ticked when its address is in the switch list.
            if(dev.device.modelName.equals(mUnknown)) {
                mAdapter.setItemChecked(mAdapter.getPosition(dev), !mUnknownRemovedAddress.contains(dev.device.hardwareAddress));
            } else {
                mAdapter.setItemChecked(mAdapter.getPosition(dev), mSwitchAddresses.contains(dev.device.hardwareAddress));
            }
        }

        // The empty view is hidden after any requery, even one that found no devices.
        mEmptyView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * Returns -1 until the first "switch_group_1" read, so callers can tell "not read yet" from an
     * empty list.
     */
    public static int getDevicesCount() {
        return mIsReadDevices ? mSwitchAddresses.size() : -1;
    }

    @Override
    public void onDeviceItemClick(final DeviceItem deviceItem, final boolean value) {
        // Ignores rows without a hardware address, and clicks that request the state the list
        // already has, such as ticking an address that is already present.
        if (TextUtils.isEmpty(deviceItem.device.hardwareAddress) ||
                !((mSwitchAddresses.contains(deviceItem.device.hardwareAddress) && !value) || (!mSwitchAddresses.contains(deviceItem.device.hardwareAddress) && value))) {
            return;
        }

        // The change and the write run in a posted Runnable, after the current click callback
        // returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!value) {
                    mSwitchAddresses.remove(deviceItem.device.hardwareAddress);

                    if (deviceItem.device.modelName.equals(mUnknown)) {
                        // Remembering the unticked unknown address keeps its row listed after the
                        // next requery, since it no longer appears in mSwitchAddresses.
                        mUnknownRemovedAddress.add(deviceItem.device.hardwareAddress);

                        mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
                    }

                } else {
                    mSwitchAddresses.add(deviceItem.device.hardwareAddress);
                    // Re-ticking an address removes it from the removed list, so it appears once
                    // in the rows built by requery rather than twice.
                    mUnknownRemovedAddress.remove(deviceItem.device.hardwareAddress);
                    mAdapter.setUnknownRemovedAddress(mUnknownRemovedAddress);
                }

                // Writes the whole updated address list to the switch.
                writeCharacteristic();
            }
        });
    }
}
