/*
 * Lists the switch-type devices stored in the "devices" table (RCU models plus SMS-M and SCH-D),
 * grouped under room header rows, and keeps those rows current from BLE scans and broadcasts.
 * requery rebuilds the adapter from the database on every resume and whenever a global
 * DATA_CHANGED broadcast names the "devices" table. onScan matches each scanned device to a row by
 * uuid, writes a changed firmware version back to the database and refreshes the row's battery
 * level. The adapter is created in onActivityCreated, so it already exists when onResume calls
 * requery and registers the scan listener.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.sensor.SensorControlActivity;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;
import com.melmelio.smart.control.util.OtaUtils;

public class SwitchesFragment extends Fragment implements DeviceScanner.OnScanListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public static final int LAYOUT_ID = R.layout.fragment_switches;

	/**
	 * Holds a mix of String room headers and DeviceItem rows; null until onActivityCreated runs.
	 */
	private Adapter mAdapter;
	/**
	 * Shared helper obtained with the application context; it is closed in onDestroy.
	 */
	private DatabaseHelper mHelper;
	private DeviceScanner mScanner;
	/**
	 * Taken from the host activity, so the host must be an AwoxActivity or the cast in
	 * onViewCreated throws; it is shown on resume and reset on pause.
	 */
	private SnackbarCallbackManager mSnackbarManager;
	private ListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true);

		mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
		mScanner = DeviceScanner.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(LAYOUT_ID, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mListView = view.findViewById(android.R.id.list);
		mListView.setEmptyView(view.findViewById(android.R.id.empty));
		mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mAdapter = new Adapter(getActivity());
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setAdapter(mAdapter);

		// The global receiver is paired with the unregister call in onDestroyView, so it stays
		// registered while the view exists, even when the fragment is paused.
		IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
		getActivity().registerReceiver(mReceiver, filter);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The local receiver and the scan listener are active only between onResume and onPause,
		// and onPause undoes both.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal,
				new IntentFilter(MainApplication.class.getName()));
		mScanner.registerOnScanListener(this);

		requery();

		mSnackbarManager.show();

		// Disables the child views that currently sit at device-row positions; positions without a
		// child view are skipped.
		if (mAdapter != null && mListView != null)
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (mListView.getChildAt(i) != null && mListView.getItemAtPosition(i) != null
						&& mListView.getItemAtPosition(i) instanceof DeviceItem)
					mListView.getChildAt(i).setEnabled(false);
			}
	}

	@Override
	public void onPause() {
		// Unregisters the local receiver that onResume registered, before the superclass pause
		// runs.
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
		super.onPause();

		mScanner.unregisterOnScanListener(this);

		mSnackbarManager.reset();
	}

	@Override
	public void onStop() {
		super.onStop();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i) instanceof DeviceItem) {
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Matches the registration in onActivityCreated; registering the receiver again without
		// this call would leak it.
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		mHelper.close();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_help_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add:
				Intent intent = new Intent(getActivity(), SwitchesScannerActivity.class);
				// The activity is started from the host activity with request code 2, so the
				// result is delivered to the activity's onActivityResult and not to this fragment.
				getActivity().startActivityForResult(intent, 2);
				return true;
			case R.id.help:
				showHelp();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onScanStarted(DeviceScanner scanner) {
	}

	@Override
	public void onScan(DeviceScanner scanner, Device device) {
		// Linear search over the adapter; the loop breaks at the first row whose uuid matches, so
		// each scan updates at most one row.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Object adapterItem = mAdapter.getItem(i);

			if (adapterItem instanceof DeviceItem) {
				DeviceItem deviceItem = (DeviceItem) adapterItem;

				String uuid = device.uuid;
				// These two models advertise their own hardware address in the manufacturer data.
				// If that address differs from the address the scan reported, the uuid is rebuilt
				// from the advertised address. If no address is advertised, the reported address
				// is used, the comparison is equal and the uuid stays unchanged.
				if (device.modelName.equals("SMS-M") || device.modelName.equals("SCH-D")) {
					AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) -1);
					if (packet != null) {
						String hwAddress = ManufacturerSpecificData.getHardwareAddress(packet.data, null);
						if (hwAddress == null)
							hwAddress = device.hardwareAddress;
						if (!hwAddress.equals(device.hardwareAddress))
							uuid = HardwareUtils.getUuid(hwAddress);
					}
				}

				if (deviceItem.device.uuid.equals(uuid)) {
					AdvertisingPacket packet = AdvertisingPacket.from(device.scanRecord, (byte) -1);
					if (packet != null) {
						String[] columns = new String[]{"version"};
						// Reads only the stored firmware version for this uuid, so it can be
						// compared with the advertised one.
						SelectionBuilder builder = new SelectionBuilder()
								.where("uuid LIKE ?", uuid);

						Cursor cursor = mHelper.query("devices", columns, builder.getSelection(),
								builder.getSelectionArgs(), null);
						if (cursor.moveToFirst()) {
							String dbVersion = cursor.getString(cursor.getColumnIndex("version"));
							// The stored version is passed as the fallback. The database is
							// written only when the parsed version differs from it, which avoids
							// an update on every scan.
							String version = ManufacturerSpecificData.getFirmwareVersion(packet.data,
									OtaUtils.isPlugLegacy(device.modelName), dbVersion);
							if (!TextUtils.equals(dbVersion, version)) {
								ContentValues values = new ContentValues();
								values.put("version", version);
								mHelper.update("devices", values, builder.getSelection(),
										builder.getSelectionArgs());
							}
						}
						// The cursor is closed whether or not a row was found.
						cursor.close();
					}
					// The row now holds the scanned Device instance, so the settings screens
					// opened later receive the latest scan data.
					deviceItem.device = device;
					deviceItem.device.setLinkedByScan(true);
					if (packet != null) {
						if(!deviceItem.device.isZigbeeMesh()) { // Battery level is not read for ZigBee Mesh devices
							// -1 marks a level that was not advertised, and values above 100 are
							// discarded. For example, 75 is stored, while -1 or 150 leave the
							// previous level in place.
							int batteryLevel = ManufacturerSpecificData.getBatteryLevel(packet.data, -1);
							if (batteryLevel != -1 && batteryLevel <= 100)
								deviceItem.device.setBatteryLevel(batteryLevel);
						}
					}
					// Redraws the list so that the battery icon reflects the new level.
					mAdapter.notifyDataSetChanged();
					break;
				}
			}
		}
	}

	@Override
	public void onScanFinished(DeviceScanner scanner) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header rows report isEnabled false, so only DeviceItem positions reach this handler and
		// the cast holds.
		DeviceItem item = (DeviceItem) mAdapter.getItem(position);
		// Clicks are routed in this order. A valid RCU opens the same screen as a long click. An
		// invalid RCU opens its controller group's settings when one is found, and otherwise does
		// nothing. A valid EGLO sensor opens sensor control, and any other valid device opens
		// switch settings. Every remaining invalid device shows the out-of-range toast.
		if (item != null && OtaUtils.isRCUDevice(item.device)) {
			if (!item.device.isValid()){
				GroupItem groupItem = GroupUtils.getControllerGroup(getContext(), item.device);
				if(groupItem != null && groupItem.uuid != null) {
					Intent intent = new Intent(getActivity(), GroupSettingsActivity.class);
					intent.putExtra("group_item", groupItem);
					startActivity(intent);
				}
			} else
				onItemLongClick(parent, view, position, id);

		}
		else if (item != null && OtaUtils.isEGLOSensorMesh(item.device) && item.device.isValid()){
			Intent intent = new Intent(getActivity(), SensorControlActivity.class);
			intent.putExtra("device", item.device);
			startActivity(intent);
		} else if (item != null && item.device.isValid()) {
			Intent intent = new Intent(getActivity(), SwitchSettingsActivity.class);
			intent.putExtra("device", item.device);
			startActivity(intent);
		} else {
			Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The item extra is added only for a non-null item. Returning true consumes the event, so
		// no normal click follows a long press.
		DeviceItem item = (DeviceItem) mAdapter.getItem(position);
		Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
		if (item != null)
			intent.putExtra("item", item);
		startActivity(intent);

		return true;
	}

	private void showHelp() {
		View view = View.inflate(getActivity(), R.layout.dialog_controller_help, null);
		new AlertDialog.Builder(getActivity()).setTitle(R.string.help).setView(view).show();
	}

	private void requery() {
		// Clears the adapter and rebuilds it from the database.
		mAdapter.clear();

		String[] columns = new String[]{"uuid", "friendlyName",
				"modelName", "displayName", "room",
				"image", "hardwareVersion"};

		// The rows are sorted by room and then by display name, ignoring case, so that each room's
		// devices are contiguous below a single header.
		Cursor cursor = mHelper.query("devices", columns, null, null,
				"room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC");
		while (cursor.moveToNext()) {
			String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
			DeviceDescriptor deviceDesc = DeviceDescriptor.getDeviceDescriptor(modelName);
			// Rows of any other model are skipped, so this list shows only RCU-descriptor devices
			// and the two named sensor models.
			if ((deviceDesc != null && deviceDesc.isRCU()) || modelName.equals("SMS-M")
					|| modelName.equals("SCH-D")) {
				Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
						cursor.getString(cursor.getColumnIndex("friendlyName")), modelName);

				String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
				// The stored hardware version replaces the Device default only when it is
				// non-empty.
				if(!TextUtils.isEmpty(hardwareVersion))
					device.hardwareVersion = hardwareVersion;

				DeviceItem deviceItem = new DeviceItem(device);
				deviceItem.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
				deviceItem.room = cursor.getString(cursor.getColumnIndex("room"));
				deviceItem.image = cursor.getString(cursor.getColumnIndex("image"));

				// A room header is added only the first time that room string appears. For rooms
				// Hall, Hall, Kitchen the list becomes [Hall, d1, d2, Kitchen, d3].
				if (mAdapter.getPosition(deviceItem.room) == -1)
					mAdapter.add(deviceItem.room);
				mAdapter.add(deviceItem);
			}
		}
		cursor.close();
	}

	/**
	 * Serves two row kinds: DeviceItem rows and header rows for any other object (the room
	 * strings). The resource id 0 is unused because getView inflates its own layouts.
	 */
	private static class Adapter extends ArrayAdapter<Object> {

		private LayoutInflater mInflater;

		public Adapter(Context context) {
			super(context, 0);

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position) instanceof DeviceItem;
		}

		/**
		 * getViewTypeCount is not overridden, so a recycled view may be of either kind. The tag's
		 * holder type decides whether the view can be reused or a new layout must be inflated.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);

			if (item instanceof DeviceItem) {
				SwitchViewHolder holder = null;
				if (convertView != null && convertView.getTag() instanceof SwitchViewHolder)
					holder = (SwitchViewHolder) convertView.getTag();
				if (holder == null) {
					convertView = mInflater.inflate(R.layout.list_item_switch, parent, false);
					holder = new SwitchViewHolder(convertView);
					convertView.setTag(holder);
				}

				DeviceItem deviceItem = (DeviceItem) item;

				// A user-chosen image URI takes precedence over the model's default cover.
				if (deviceItem.image != null)
					holder.icon.setImageURI(Uri.parse(deviceItem.image));
				else
					holder.icon.setImageResource(OtaUtils.getCover(deviceItem.device));

				holder.displayName.setText(deviceItem.displayName);
				holder.modelName.setText(OtaUtils.getCommercialName(deviceItem.device));

				convertView.setAlpha(1.0F);

				if (deviceItem.device.isBatteryOnDevice()) {
					int batteryLevel = deviceItem.device.getBatteryLevel();
					holder.battery.setVisibility(View.VISIBLE);
					// Maps the percentage to four drawable levels: below 50 gives level 0, 50 to
					// 79 gives 1, 80 to 89 gives 2, and 90 or more gives 3. For example, 85 gives
					// level 2.
					if (batteryLevel < 50) // Empty or low battery
						holder.battery.getDrawable().setLevel(0);
					else if (batteryLevel < 80)
						holder.battery.getDrawable().setLevel(1);
					else if (batteryLevel < 90)
						holder.battery.getDrawable().setLevel(2);
					else
						holder.battery.getDrawable().setLevel(3);
				} else
					holder.battery.setVisibility(View.GONE);

			} else {
				HeaderViewHolder holder = null;
				if (convertView != null && convertView.getTag() instanceof HeaderViewHolder)
					holder = (HeaderViewHolder) convertView.getTag();
				if (holder == null) {
					convertView = mInflater.inflate(R.layout.list_item_header, parent, false);
					holder = new HeaderViewHolder(convertView);
					convertView.setTag(holder);
				}

				// Header rows show the room string; a null room leaves the title as it is.
				if (item != null)
					holder.title.setText(item.toString());
			}

			return convertView;
		}

		private static class HeaderViewHolder {

			public TextView title;

			HeaderViewHolder(View itemView) {
				title = itemView.findViewById(android.R.id.title);
			}

		}

		private static class SwitchViewHolder {
			ImageView icon;
			ImageView battery;
			TextView displayName;
			TextView modelName;

			/**
			 * The display name is bound to the view with id password, and the commercial model
			 * name to the view with id friendly_name.
			 */
			SwitchViewHolder(View itemView) {
				icon = itemView.findViewById(R.id.icon);
				displayName = itemView.findViewById(R.id.password);
				modelName = itemView.findViewById(R.id.friendly_name);
				battery = itemView.findViewById(R.id.battery);
			}

		}

	}

	/**
	 * Requeries only when the broadcast's TABLE_NAME extra is "devices"; changes to other tables
	 * are ignored.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("TABLE_NAME")
					.equals("devices"))
				requery();

		}

	};

	/**
	 * Listens on the MainApplication class name action. For the first row whose device equals the
	 * broadcast device, and only when that device is not valid, the row gets a clone of the
	 * broadcast device. The old scan record is kept when the broadcast device has none; a valid
	 * device leaves the row untouched.
	 */
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Device device = intent.getParcelableExtra("DEVICE");
			if (mAdapter != null)
				for (int i = 0; i < mAdapter.getCount(); i++) {
					Object adapterItem = mAdapter.getItem(i);
					if (adapterItem instanceof DeviceItem) {
						DeviceItem deviceItem = (DeviceItem) adapterItem;
						if (deviceItem.device.equals(device)) {
							if (!device.isValid()) {
								if (device.scanRecord == null)
									device.scanRecord = deviceItem.device.scanRecord;
								deviceItem.device = device.clone();
								mAdapter.notifyDataSetChanged();
							}
							break;
						}
					}
				}
		}

	};

}
