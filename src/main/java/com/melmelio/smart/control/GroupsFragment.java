/*
 * Shows the saved light groups as a grid of cards, rebuilding the list from the groups,
 * devices_groups and devices tables on every resume and whenever a DATA_CHANGED broadcast names
 * one of the two group tables. requery loads each group with its filtered member devices, then
 * refreshWithDeviceManager swaps in live device objects from the device manager's scanned-device
 * map. The adapter calls back into onItemClick and onItemLongClick to open the control or settings
 * screen. A local broadcast keyed on MainApplication's class name updates stored power state or
 * member validity in place. The DeviceControlHelper created in onCreate is shared with the adapter
 * and disconnected in onPause.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;
import java.util.UUID;

public class GroupsFragment extends HomeFragment {
	/**
	 * Checked against the adapter's item count before the add action; at 32 groups a dialog is
	 * shown instead of the settings screen.
	 */
	private static final int MAX_GROUPS = 32;

	private GroupsFragmentAdapter mAdapter;

	private RecyclerView mRecyclerView;

	private View mEmptyView;

	private SnackbarCallbackManager mSnackbarManager;

	private DeviceControlHelper mControlHelper;

	private boolean itemClickLocked = false; //prevents opening the control screen more than once, reset in onResume

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		// Both callbacks rebind every card, so the adapter's connecting spinner and counts follow
		// the controller state.
		mControlHelper = new DeviceControlHelper(new SimpleDeviceListener() {
			@Override
			public void onConnected(DeviceController controller) {
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void onDisconnected(DeviceController controller, int... status) {
				mAdapter.notifyDataSetChanged();
			}

		});

		// Built in onCreate, before any view exists; the adapter keeps this fragment for click
		// callbacks, getControlHelper and stored power states.
		mAdapter = new GroupsFragmentAdapter(getActivity(), this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_groups, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mRecyclerView = (RecyclerView) view.findViewById(android.R.id.list);
		mEmptyView = view.findViewById(android.R.id.empty);

		// The cast requires the hosting activity to be an AwoxActivity.
		mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// Each card gets this margin on all four sides, so the gap between two neighbours
				// is twice the value.
				int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half);
				outRect.set(margin, margin, margin, margin);
			}
		});
		mRecyclerView.setHasFixedSize(true);
		// The column count comes from an integer resource.
		mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.columns_count)));
		mRecyclerView.setAdapter(mAdapter);

		IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
		// Registered on the activity and paired with the unregister in onDestroyView, so it stays
		// active while the fragment is paused.
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Returning from the control screen resumes this fragment, which unlocks card clicks
		// again.
		itemClickLocked = false;

		// The local receiver is only active between onResume and onPause.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));

		mSnackbarManager.show();

		// Reloading on every resume picks up edits made in the group settings screen.
		requery();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);

		super.onPause();

		// Drops the helper's device connections whenever the fragment leaves the foreground.
		mControlHelper.disconnect();

		mSnackbarManager.reset();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.fragment_groups, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add:
				if (mAdapter.getItemCount() >= MAX_GROUPS) {
					new AlertDialog.Builder(getContext()).setMessage(getString(R.string.popup_max_groups)).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
				} else {
					// The new group gets a random UUID, a default name and a free group id; it is
					// not stored here, only passed to the settings screen as "group_item".
					String uuid = UUID.randomUUID().toString();
					GroupItem itemNew = new GroupItem(uuid, "SmartGROUP", null, GroupUtils.getFreeGroupId(getContext()), 0);
					Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
					intent.putExtra("group_item", itemNew);
					startActivity(intent);
				}
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScanStarted(DeviceScanner scanner) {
		super.onScanStarted(scanner);
	}

	@Override
	public void onScan(DeviceScanner scanner, Device device) {
		super.onScan(scanner, device);
	}

	/**
	 * Empty groups, or groups whose only member is a switch, go to settings. Otherwise at least
	 * one valid non-switch member is needed to open the control screen; with none, an out-of-range
	 * toast is shown. Example: three members with two valid lights, one of them not disco
	 * compatible, opens control with hide_disco_mode true.
	 */
	public void onItemClick(GroupItem item) {
		if ((item.deviceItems.size() == 0)  || ((item.deviceItems.size() == 1) && (DeviceUtils.isSwitch(item.deviceItems.get(0).device)))) {
			Log.i(getClass().getName(), "Empty group or group with an RCU only => edit group settings...");
			openGroupSettings(item);
			return;
		}

		int nCountValid = 0;
		boolean isPowerPropertyMixed = false , isStandardMixed = false;
		for (DeviceItem deviceItem : item.deviceItems) {
			if (deviceItem.device.isValid()) {
				nCountValid++;
			}
			if(!isPowerPropertyMixed && deviceItem.device.getProperties().contains("power_state")){
				isPowerPropertyMixed = true;
			}
			if(!isStandardMixed && !deviceItem.device.getProperties().contains("power_state")){
				isStandardMixed = true;
			}
		}

		// Set when any valid non-switch member is not disco compatible; invalid members and
		// switches are ignored.
		boolean hideDiscoMode = false;
		if (nCountValid > 0) {
			int nDeviceCount = 0;
			for (DeviceItem deviceItem : item.deviceItems) {
				if (deviceItem.device.isValid() && !OtaUtils.isSwitch(deviceItem.device)) {
					nDeviceCount++;

					if (!deviceItem.isDiscoModeCompatible)
						hideDiscoMode = true;
				}
			}

			if (nDeviceCount > 0) {
				if(!itemClickLocked) {
					itemClickLocked = true;
					Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
					// A single-member group passes that member's DeviceItem, so the control screen
					// drives the device directly and gets no mesh address or disco flag.
					if (item.deviceItems.size() > 1) {
						intent.putExtra("item", item);
						intent.putExtra("mesh_address",item.groupMeshId);
						intent.putExtra("hide_disco_mode", hideDiscoMode);
					} else {
						intent.putExtra("item", item.deviceItems.get(0));
					}
					startActivity(intent);
					//itemClickLocked set to false in onResume
				}
			} else{
				Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
		}
	}

	private void openGroupSettings(GroupItem item) {
		Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
		intent.putExtra("group_item", item);
		startActivity(intent);
	}

	/**
	 * Returning false leaves the long press unconsumed when the group has no uuid.
	 */
	public boolean onItemLongClick(GroupItem item) {
		if (item.uuid != null) {
			openGroupSettings(item);
			return true;
		}

		return false;
	}

	/**
	 * Issues one groups query, then one devices_groups query per group and one devices query per
	 * member, so N groups of M members cost 1 + N + N·M queries. Each cursor is closed after its
	 * loop. Only after the list is built are the empty view toggled and live devices merged in.
	 */
	private void requery() {
		mAdapter.clear();

		{
			String[] columns = new String[]{"uuid", "displayName", "image", "address"};
			// Groups are listed by display name, ignoring case.
			Cursor deviceCursor = mHelper.query("groups", columns, null, null, "displayName COLLATE NOCASE ASC");
			while (deviceCursor.moveToNext()) {
				String groupUuid = deviceCursor.getString(deviceCursor.getColumnIndex("uuid"));
				String groupName = deviceCursor.getString(deviceCursor.getColumnIndex("displayName"));
				String groupImageUri = deviceCursor.getString(deviceCursor.getColumnIndex("image"));
				String groupAddress = deviceCursor.getString(deviceCursor.getColumnIndex("address"));
				final int groupMeshId;
				// The address column holds the group mesh address as decimal text, e.g. "5"
				// becomes 5; a null column gives 0.
				if (groupAddress != null)
					groupMeshId = Integer.parseInt(groupAddress); //mesh_address for the group
				else
					groupMeshId = 0;

				GroupItem groupItem = new GroupItem(groupUuid, groupName, groupImageUri, groupMeshId, 0);

				{
					String[] columns2 = new String[]{"device_uuid"};
					// Two builders are made from the same clause, one for the selection text and
					// one for its argument; the uuid is used as a LIKE pattern.
					String selection = new SelectionBuilder().where("group_uuid LIKE ?", groupUuid).getSelection();
					String[] selectionArgs = new SelectionBuilder().where("group_uuid LIKE ?", groupUuid).getSelectionArgs();
					Cursor devicesGroupsCursor = mHelper.query("devices_groups", columns2, selection, selectionArgs, null);
					while (devicesGroupsCursor.moveToNext()) {
						String deviceUuid = devicesGroupsCursor.getString(devicesGroupsCursor.getColumnIndex("device_uuid"));

						{
							String[] columns3 = new String[]{"friendlyName", "modelName", "displayName", "macAddress", "version"};
							String selection3 = new SelectionBuilder().where("uuid LIKE ?", deviceUuid).getSelection();
							String[] selectionArgs3 = new SelectionBuilder().where("uuid LIKE ?", deviceUuid).getSelectionArgs();
							Cursor deviceCursor2 = mHelper.query("devices", columns3, selection3, selectionArgs3, null);
							// A member uuid with no devices row is dropped from the group.
							if (deviceCursor2.moveToFirst()) {
								Device device = new Device(deviceUuid, deviceCursor2.getString(deviceCursor2.getColumnIndex("friendlyName")), deviceCursor2.getString(deviceCursor2.getColumnIndex("modelName")));
								String macAddress = deviceCursor2.getString(deviceCursor2.getColumnIndex("macAddress"));
								if (macAddress != null) {
									device.setHardwareAddress(macAddress);
								}
								//keep RCUs, sensors, Schneider dimmers and non-switch devices, but no legacy bridges
								if ((OtaUtils.isRCUDevice(device) || device.isSensor() || device.modelName.equals("SCH-D") || !OtaUtils.isSwitch(device)) && !OtaUtils.isLegacyBridgeDevice(device)){
									DeviceItem deviceItem = new DeviceItem(device);
									deviceItem.displayName = deviceCursor2.getString(deviceCursor2.getColumnIndex("displayName"));
									String version = deviceCursor2.getString(deviceCursor2.getColumnIndex("version"));
									// The flag is forced true unless the Wi-Fi/BLE bridge is owned
									// and the device is a mesh light; only then does the stored
									// firmware version decide.
									if (!DeviceManager.getInstance().isBridgeWifiBLEOwned() || !OtaUtils.isMeshDevice(device) || !device.isLight()){
										deviceItem.isDiscoModeCompatible = true;
									} else {
										deviceItem.isDiscoModeCompatible = DeviceUtils.isDiscoModeCompatible(version);
									}
									groupItem.deviceItems.add(deviceItem);
								}
							}
							deviceCursor2.close();
						}
					}
					devicesGroupsCursor.close();
				}

				// Each add notifies the adapter, so the grid refreshes once per group during the
				// load.
				mAdapter.add(groupItem);
			}
			deviceCursor.close();
		}

		if (mAdapter.getItemCount() == 0) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}

		// Has to run after the list is built, since it rewrites the devices of the items just
		// added.
		refreshWithDeviceManager();
	}

	/**
	 * getItems returns the adapter's own list, so members are replaced in place and setItems hands
	 * back the same instance only to trigger a refresh. Each member is compared by equals against
	 * every scanned device, and the first match is used.
	 */
	private void refreshWithDeviceManager() {
		//first part => replace the devices read from the database with the ones known by DeviceManager
		ArrayList<GroupItem> newList = mAdapter.getItems();
		for (GroupItem newGroup : newList){
			for (DeviceItem newItem : newGroup.deviceItems){
				for(Device oneDevice : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()){
					if (newItem.device.equals(oneDevice)){
						// Stores a clone, not the map key itself.
						newItem.device = oneDevice.clone();
						break;
					}
				}
				//without a match, the device read from the database is kept
			}
		}
		//second part => replace items with the new list
		mAdapter.setItems(newList);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String tableName = intent.getStringExtra("TABLE_NAME");
			// Changes to any other table are ignored.
			if (tableName.equals("groups") || tableName.equals("devices_groups")) {
				requery();
			}
		}
	};

	/**
	 * Does nothing when the broadcast device has no devices row. With a POWER_STATE extra, it
	 * stores the state keyed by device uuid and refreshes only if it differs from the stored
	 * value. Otherwise, it finds the device in each group by DeviceItem equality and replaces that
	 * entry when validity or cloud visibility changed.
	 */
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Device createdDevice = intent.getParcelableExtra("DEVICE");

			String[] columns = new String[]{"displayName"};
			String[] args = new String[]{createdDevice.uuid};
			Cursor cursor = mHelper.query("devices", columns, "uuid LIKE ?", args, null);

			if (cursor.moveToFirst()) {
				if (intent.hasExtra("POWER_STATE")) {
					int powerState = intent.getIntExtra("POWER_STATE", 1);
					// A missing preference counts as 1 (on), the same default the adapter reads.
					if (powerState != mPreferences.getInt(createdDevice.uuid, 1)) {
						mPreferences.edit().putInt(createdDevice.uuid, powerState).apply();
						mAdapter.notifyDataSetChanged();
					}
				} else {
					String displayName = cursor.getString(cursor.getColumnIndex("displayName"));

					DeviceItem key = new DeviceItem(createdDevice.clone()); //compare using equal in ArrayList.indexOf()
					key.displayName = displayName;
					for (int i = 0; i < mAdapter.getItemCount(); i++) {
						GroupItem groupItem = mAdapter.getItem(i);
						int index = groupItem.deviceItems.indexOf(key);
						if (index != -1) {
							boolean isChanged = false;
							if (groupItem.deviceItems.get(index).device.isValid() != createdDevice.isValid()) {
								isChanged = true;
							}

							if (!isChanged && groupItem.deviceItems.get(index).device.isCloudVisible() != createdDevice.isCloudVisible()) {
								isChanged = true;
							}

							if (isChanged) {
								groupItem.deviceItems.remove(index);
								// Reinserting at the same index keeps member order, so the cover
								// choice and counts stay stable.
								groupItem.deviceItems.add(index, key);
								mAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			}
			cursor.close();
		}
	};

	/**
	 * Used by the adapter for connection state and power writes.
	 */
	public DeviceControlHelper getControlHelper() {
		return mControlHelper;
	}
}
