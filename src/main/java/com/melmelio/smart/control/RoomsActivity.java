/*
 * Shows the rooms stored in the "rooms" table as a one-column list and opens GroupSettingsActivity
 * to edit a room or start a new one. requery rebuilds the adapter from the database, keeping only
 * rows with a non-zero type together with their devices from the "devices" table. It runs at
 * creation and on each DATA_CHANGED broadcast. While resumed, a local broadcast carrying a device
 * swaps in a fresh DeviceItem when that device's validity changed, so its rows redraw. The add
 * menu enforces MAX_ROOMS against the rooms currently listed.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.RoomUtils;

import java.util.ArrayList;
import java.util.UUID;

public class RoomsActivity extends ToolbarActivity {
	/**
	 * Compared with the adapter count, which holds only rooms of non-zero type, so rows of type 0
	 * do not use up the limit.
	 */
	public final static int MAX_ROOMS = 32;
	
	private View mEmptyView;
	private RecyclerView mRecyclerView;
	private Adapter mAdapter;
	
	/**
	 * Registered in onCreate and removed in onDestroy, so data changes refresh the list even while
	 * the screen is paused.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			requery();
		}
	};
	
	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The broadcast device's stored display name is looked up by uuid and copied into the
			// replacement item.
			Device device = intent.getParcelableExtra("DEVICE");
			
			// Query the table devices
			final Cursor cursor = mHelper.query("devices", new String[] { "displayName" }, "uuid LIKE ?", new String[] { device.uuid }, null);
			// A device missing from the devices table leaves the list untouched.
			if(cursor.moveToFirst()) {
				DeviceItem d = new DeviceItem(device.clone());
				d.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
				
				// Every room is scanned, so a device listed in several rooms is updated in each.
				for(int i = 0; i < mAdapter.getItemCount(); i++) {
					GroupItem g = mAdapter.getItem(i);
					int index = g.deviceItems.indexOf(d);
					// indexOf relies on DeviceItem's own equality; the item is replaced only when
					// its validity differs from the broadcast device, so an unchanged state causes
					// no redraw.
					if(index != -1 && g.deviceItems.get(index).device.isValid() != device.isValid()) {
						// Force the update
						g.deviceItems.remove(index);
						g.deviceItems.add(index, d);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
			cursor.close();
		}
	};
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mAdapter = new Adapter(this);
		
		mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
		mEmptyView = findViewById(android.R.id.empty);
		
		// The linear manager only supplies the orientation for the divider and is then replaced by
		// a one-column GridLayoutManager.
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
		mRecyclerView.addItemDecoration(dividerItemDecoration);
		mRecyclerView.setHasFixedSize(true);
		final RecyclerView.LayoutManager gridLayoutManager = new GridLayoutManager(this, 1);
		mRecyclerView.setLayoutManager(gridLayoutManager);
		mRecyclerView.setAdapter(mAdapter);
		
		// Pull-to-refresh is switched off; the list refreshes through the broadcasts instead.
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		swipeRefreshLayout.setEnabled(false);
		swipeRefreshLayout.setActivated(false);
		
		IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
		registerReceiver(mReceiver, intentFilter);
		
		requery();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_rooms);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Local device updates are received only between onResume and onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(MainApplication.class.getName()));
	}
	
	@Override
	protected void onPause() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.activity_rooms, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.add:
			// Once 32 rooms are listed, a non-cancelable dialog is shown instead of opening the
			// editor.
			if(mAdapter.getItemCount() >= MAX_ROOMS)
				new AlertDialog.Builder(this).setMessage(getString(R.string.popup_max_rooms)).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
			else {
				// The new room gets a random UUID, the default name, no image, a free group id
				// from GroupUtils and type 1; it is handed over with new_room set and nothing is
				// written here.
				String uuid = UUID.randomUUID().toString();
				GroupItem g = new GroupItem(uuid, getString(R.string.default_room), null, GroupUtils.getFreeGroupId(this), 1);
				Intent intent = new Intent(this, GroupSettingsActivity.class);
				intent.putExtra("group_item", g);
				intent.putExtra("new_room", true);
				startActivity(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public String[] onRegisterScanner() {
		return null;
	}
	
	public boolean onItemClick(final GroupItem groupItem) {
		// A room without a uuid is not opened and false is returned.
		if(groupItem.uuid != null) {
			Intent intent = new Intent(this, GroupSettingsActivity.class);
			intent.putExtra("group_item", groupItem);
			startActivity(intent);
			return true;
		}
		return false;
	}
	
	private void requery() {
		// Clearing first makes each call rebuild the list from scratch; rooms arrive sorted by
		// displayName ignoring case.
		mAdapter.clear();
		
		final Cursor cursor = mHelper.query("rooms", new String[] { "uuid", "displayName", "image", "address", "type" }, null, null, "displayName COLLATE NOCASE ASC");
		while(cursor.moveToNext()) {
			// The address column is read as text and parsed to an int, with null becoming 0.
			GroupItem groupItem = new GroupItem(cursor.getString(cursor.getColumnIndex("uuid")), cursor.getString(cursor.getColumnIndex("displayName")), cursor.getString(cursor.getColumnIndex("image")), 
					cursor.getString(cursor.getColumnIndex("address")) != null ? Integer.parseInt(cursor.getString(cursor.getColumnIndex("address"))) : 0, cursor.getInt(cursor.getColumnIndex("type")));
			
			// Rows of type 0 are skipped together with their devices.
			if(groupItem.type != 0) {
				// Query the table devices
				final Cursor devicesCursor = mHelper.query("devices", new String[] { "uuid", "friendlyName", "modelName", "roomUuid" }, "roomUuid LIKE ?", new String[] { groupItem.uuid }, null);
				// Devices are matched on roomUuid with LIKE, and each DeviceItem is built from
				// uuid, friendly name and model name only.
				while(devicesCursor.moveToNext())
					groupItem.deviceItems.add(new DeviceItem(new Device(devicesCursor.getString(devicesCursor.getColumnIndex("uuid")), devicesCursor.getString(devicesCursor.getColumnIndex("friendlyName")), devicesCursor.getString(devicesCursor.getColumnIndex("modelName")))));
				devicesCursor.close();
				
				mAdapter.add(groupItem);
			}
		}
		cursor.close();
		
		// The list and the empty view swap according to how many rooms were added.
		if(mAdapter.getItemCount() == 0) {
			mRecyclerView.setVisibility(View.GONE);
			mEmptyView.setVisibility(View.VISIBLE);
		} else {
			mEmptyView.setVisibility(View.GONE);
			mRecyclerView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Backed by a list of GroupItem; add and clear each notify a full data change, so requery
	 * triggers one refresh per room added.
	 */
	private class Adapter extends RecyclerView.Adapter<ViewHolder> {
		private ArrayList<GroupItem> mItems;
		
		private LayoutInflater mInflater;
		
		public Adapter(final Context context) {
			mInflater = LayoutInflater.from(context);
			mItems = new ArrayList<>();
		}
		
		public void add(final GroupItem item) {
			mItems.add(item);
			notifyDataSetChanged();
		}
		
		public void clear() {
			mItems.clear();
			notifyDataSetChanged();
		}
		
		public GroupItem getItem(final int i) {
			return mItems.get(i);
		}
		
		@Override
		public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			View view = mInflater.inflate(R.layout.list_item_room, parent, false);
			return new ViewHolder(view);
		}
		
		@Override
		public void onBindViewHolder(final ViewHolder holder, final int position) {
			final GroupItem item = mItems.get(position);
			
			// A stored image URI takes precedence; otherwise the cover comes from the room type
			// through RoomUtils.
			if(item.image != null)
				holder.imageView.setImageURI(Uri.parse(item.image));
			else {
				RoomUtils.ROOM_TYPE roomType = RoomUtils.ROOM_TYPE.getRoomTypeEnumByTypeId(item.type);
				holder.imageView.setImageResource(roomType.getCoverImageResId());
			}
			holder.textView.setText(item.displayName);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onItemClick(item);
				}
			});
			
			// The row layout's check box stays hidden on this screen.
			holder.checkBox.setVisibility(View.GONE);
			
			// Display the number of devices
			int countValidDevices = RoomUtils.getNumberOfDevicesInRoom(getApplicationContext(), item, true);
			// The count from RoomUtils chooses the plural form and fills its placeholder, so 1
			// gives the singular text and 3 the plural one.
			holder.textDevices.setText(getResources().getQuantityString(R.plurals.devices_count, countValidDevices, countValidDevices));
		}
		
		@Override
		public int getItemCount() {
			return mItems.size();
		}
	}
	
	/**
	 * Looks up the row's views once per inflated layout so binding only sets values.
	 */
	private class ViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;
		TextView textView, textDevices;
		CheckBox checkBox;
		
		ViewHolder(final View itemView) {
			super(itemView);
			imageView = (ImageView) itemView.findViewById(R.id.image_view);
			textView = (TextView) itemView.findViewById(R.id.text_view);
			checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
			textDevices = (TextView) itemView.findViewById(R.id.text_devices);
		}
	}
}
