/*
 * Binds each GroupItem to a card showing a cover, the name, a count of reachable light-like
 * members, a cloud icon and a power button. The item list is filled by GroupsFragment through
 * clear, add and setItems. Binding reads connection state from the fragment's control helper and
 * stored power states from its preferences. Tapping the power button flips the card's drawable
 * level and stores the new value for every valid member. It then sends power_state writes, using
 * the group mesh address where a mesh transport can carry one write for many members.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupsFragmentAdapter extends RecyclerView.Adapter<GroupsFragmentAdapter.ViewHolder> {
	private LayoutInflater mInflater;
	/**
	 * Replaced by setItems; getItems exposes this same instance, so the fragment edits it
	 * directly.
	 */
	private ArrayList<GroupItem> mItems;
	GroupsFragment groupFragment; //groupFragment to call some method of groupFragment Parent

	class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView image;
		public TextView displayName;
		public TextView count;
		ImageButton powerState;
		ProgressBar progressBar;
		public ImageView cloud;

		ViewHolder(View itemView) {
			super(itemView);

			image = (ImageView) itemView.findViewById(R.id.image);
			displayName = (TextView) itemView.findViewById(R.id.display_name);
			count = (TextView) itemView.findViewById(R.id.count);
			powerState = (ImageButton) itemView.findViewById(R.id.power_state_card);
			progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar_card);
			cloud = (ImageView) itemView.findViewById(R.id.cloud);
		}
	}

	public GroupsFragmentAdapter(Context context, GroupsFragment fragment) {
		mInflater = LayoutInflater.from(context);
		mItems = new ArrayList<>();
		groupFragment = fragment;
	}

	public void add(GroupItem item) {
		mItems.add(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public GroupItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = mInflater.inflate(R.layout.card_group, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final GroupItem item = mItems.get(position);

		if(item.image == null) {
			// The first member that is an RCU, sensor or SCH-D model picks the cover, checked in
			// that order per member; otherwise the default group cover stays.
			int resId = R.drawable.cover_smart_group;

			//the first RCU, sensor or Schneider dimmer found gives the cover
			for (DeviceItem listItem : item.deviceItems) {
				if (OtaUtils.isRCUDevice(listItem.device)) {
					resId = OtaUtils.getCover(listItem.device);
					break;
				} else {
					if (listItem.device.isSensor()) {
						resId = R.drawable.cover_blem_pir_sensor;
						break;
					}
					else {
						if (listItem.device.modelName.equals("SCH-D")) {
							resId = R.drawable.cover_schneider_dimmer;
							break;
						}
					}
				}
			}
			holder.image.setImageResource(resId); //cover
		} else {
			// A stored image is used as a URI instead of any member-based cover.
			holder.image.setImageURI(Uri.parse(item.image));
		}

		holder.displayName.setText(item.displayName);

		// countValid counts only valid light-like members, while countValid_nonLightLike counts
		// RCUs, sensors and SCH-D members whether valid or not. Example: one RCU plus three
		// lights, two of them valid, shows "2 / 3".
		int countValid = 0;
		int countValid_nonLightLike = 0; //RCUs, sensors and Schneider dimmers
		int countConnecting = 0;
		boolean available_powerstate = false;
		for (DeviceItem deviceItem : item.deviceItems) {
			if(OtaUtils.isRCUDevice(deviceItem.device) || deviceItem.device.isSensor() || deviceItem.device.modelName.equals("SCH-D")) {
				countValid_nonLightLike++;
			} else {
				if (deviceItem.device.isValid()) {
					countValid++;
					if (groupFragment.getControlHelper().isConnecting(deviceItem.device))
						countConnecting++;

					//the group is disco compatible only if all its valid devices are
					if(item.isDiscoModeCompatible && !deviceItem.isDiscoModeCompatible)
						item.isDiscoModeCompatible = false;

				}
			}
			// The power button is kept only if at least one member exposes power_state.
			if(!available_powerstate && deviceItem.device.getProperties().contains("power_state"))
				available_powerstate = true;
		}

		{
			int countMax = item.deviceItems.size() - countValid_nonLightLike;
			holder.count.setText(String.format(Locale.US, "%d / %d", countValid, countMax));
		}

		Drawable powerStateDrawable = holder.powerState.getDrawable();
		// Starts true only for groups with no RCU, sensor or SCH-D member; any invalid or not
		// cloud-visible member then clears it.
		boolean cloudVisibility = countValid_nonLightLike <= 0; //if any nonLight => hideCloud
		boolean powerStateOn = false;
		for (DeviceItem deviceItem : item.deviceItems) {
			if(deviceItem.device.isValid()){
				// One valid member stored as on, or never stored (default 1), makes the whole
				// group show as on.
				if (groupFragment.mPreferences.getInt(deviceItem.device.uuid, 1) == 1)
					powerStateOn = true;
				if (!deviceItem.device.isCloudVisible())
					cloudVisibility = false;
			} else {
				cloudVisibility = false;
			}
		}

		if (powerStateOn) {
			// The drawable level doubles as the toggle state that the click handler reads back.
			powerStateDrawable.setLevel(1);
			holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
		} else {
			powerStateDrawable.setLevel(0);
			holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
		}

		if (countValid > 0) {
			if (cloudVisibility)
				holder.cloud.setVisibility(View.VISIBLE);
			else
				holder.cloud.setVisibility(View.GONE);

			holder.itemView.setAlpha(1f);

			// The spinner replaces the button only when every valid light-like member is
			// connecting; with 2 of 3 connecting, the button stays.
			if (countConnecting == countValid) {
				holder.powerState.setVisibility(View.GONE);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.powerState.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.GONE);
			}
		} else {
			// Groups with no valid light-like member are dimmed and show no controls.
			holder.itemView.setAlpha(0.3f);
			holder.powerState.setVisibility(View.GONE);
			holder.progressBar.setVisibility(View.GONE);
			holder.cloud.setVisibility(View.GONE);
		}

		// Runs last, so it hides the button even when the branch above showed it.
		if (!available_powerstate){ //no device of the group has a power_state
			holder.powerState.setVisibility(View.GONE);
		}

		// Listeners are set again on every bind so they capture the item now at this position.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				groupFragment.onItemClick(item);
			}
		});

		holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				return groupFragment.onItemLongClick(item);
			}
		});

		holder.powerState.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int value;
				Drawable powerStateDrawable = holder.powerState.getDrawable();
                // A level above 0 means on, so the tap switches off, and vice versa.
                if (powerStateDrawable.getLevel() > 0) {
                    powerStateDrawable.setLevel(0);
					holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
					value = 0;
                } else {
                    powerStateDrawable.setLevel(1);
					holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
					value = 1;
                }

				// First pass chooses which devices get a write and records the mesh address to
				// use; second pass sends.
				List<Device> devices = new ArrayList<>();
				BluefiDevice bluefiDeviceItem = null;
				int groupMeshId = 0;
				boolean added_BleMesh = false, added_ZigbeeBridge = false;
				for (DeviceItem deviceItem : item.deviceItems) {
					if (deviceItem.device.isValid()) {
						// Stored for every valid member before sending, so the rebind at the end
						// shows the new state.
						groupFragment.mPreferences.edit().putInt(deviceItem.device.uuid, value).apply();

						// A Bluefi bridge with mesh enabled becomes the carrier for the group
						// write; a device that claims to be one but is not a BluefiDevice is
						// logged and skipped.
						if (deviceItem.device.isBluefiBridgeDevice() && DeviceManager.getInstance().isMeshEnabled()) {
							if (!(deviceItem.device instanceof BluefiDevice)) {
								Log.e(getClass().getName(), "powerState.setOnClickListener() device is not a BluefiDevice : " + deviceItem.device);
								continue;
							}

							bluefiDeviceItem = ((BluefiDevice) deviceItem.device);
							devices.add(deviceItem.device);
							groupMeshId = item.groupMeshId;
							added_BleMesh = true;
						} else {
							// When mesh is disabled, every BLE mesh member is added; when enabled,
							// only the first is added.
							if (OtaUtils.isMeshDevice(deviceItem.device) && !(added_BleMesh && DeviceManager.getInstance().isMeshEnabled())) { //with mesh enabled, one mesh device is enough to use the group mesh_address
								devices.add(deviceItem.device);
								groupMeshId = item.groupMeshId;
								added_BleMesh = true;
							} else {
								if (deviceItem.device.isZigbeeMesh()) {
									// Only the first meshable Zigbee member is added when Zigbee
									// mesh is activated; otherwise every Zigbee mesh member is
									// added for its own write.
									if (deviceItem.device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
										if (!added_ZigbeeBridge) {
											devices.add(deviceItem.device); //one Zigbee meshable device is enough to write to the group
											groupMeshId = item.groupMeshId;
											added_ZigbeeBridge = true;
										}
									} else {
										devices.add(deviceItem.device);
									}
								} else {//not mesh (neither BLE-Mesh nor Zigbee) -> simple add
									if (!deviceItem.device.isMeshOrZigbee())
										devices.add(deviceItem.device);
								}
							}
						}
					}
				}

				// With a Bluefi bridge, one mesh-addressed write goes through it. Listed meshable
				// Zigbee devices also get mesh-addressed writes, and other non-BLE-mesh devices
				// get direct writes; BLE mesh devices are skipped.
				if (bluefiDeviceItem != null) {
					groupFragment.getControlHelper().writeWithMeshId(bluefiDeviceItem, groupMeshId, "power_state", value);
					for (Device device : devices) {
						if (device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
							groupFragment.getControlHelper().writeWithMeshId(device, groupMeshId, "power_state", value);
						} else {
							if (!OtaUtils.isMeshDevice(device))
								groupFragment.getControlHelper().write(device, "power_state", value);
						}
					}
				} else {
					// Without a bridge, BLE mesh devices with BLE mesh activated and meshable
					// Zigbee devices with Zigbee mesh activated get mesh-addressed writes; all
					// others get direct writes.
					for (Device device : devices) {
						if (OtaUtils.isMeshDevice(device)  && DeviceManager.getInstance().isBLEMeshActivated()) {
							groupFragment.getControlHelper().writeWithMeshId(device, groupMeshId, "power_state", value);
						} else {
							if (device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
								groupFragment.getControlHelper().writeWithMeshId(device, groupMeshId, "power_state", value);
							} else {
								groupFragment.getControlHelper().write(device, "power_state", value);
							}
						}
					}
				}

				// Rebinding recomputes every card from the preferences just written.
				notifyDataSetChanged();
            }
        });
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	ArrayList<GroupItem> getItems() {
		return mItems;
	}

	/**
	 * The caller's list becomes the adapter's list, with no copy.
	 */
	void setItems(ArrayList<GroupItem> items) {
	    mItems = items;
		notifyDataSetChanged();
	}
}
