/*
 * Feeds the devices screen a mixed list in which String entries are room headers and DeviceItem
 * entries are device cards; getItemViewType picks the card layout by the entry's class. Room cards
 * gather every DeviceItem whose room matches the header and decide whether group on/off is
 * offered. Their buttons send group power commands through setGroupPowerState. Device cards show
 * power, battery, cloud and overload state and toggle power on tap. Power states are saved in the
 * fragment's preferences keyed by device uuid, written through the fragment's control helper, and
 * read back whenever a card is bound.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DevicesFragmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = DevicesFragmentAdapter.class.getName();

    /**
     * Public and non-final, so callers can swap the card layouts before rows are created.
     */
    public static int LAYOUT_CARD_DEVICE = R.layout.card_device;
    public static int LAYOUT_CARD_ROOM = R.layout.card_room;

    MainFragmentDevices devicesFragment;

    /**
     * Holds String room names and DeviceItem entries in display order; a room's devices are found
     * by scanning all entries, not by their position after the header.
     */
    private ArrayList<Object> mItems;
    private LayoutInflater mInflater;


    public DevicesFragmentAdapter(Context context, MainFragmentDevices devicesFragment) {

        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
        this.devicesFragment = devicesFragment;
    }

    /**
     * The new entry is always last, and the fragment is told which position to refresh instead of
     * the adapter notifying itself.
     */
    public void add(String roomName) {
        mItems.add(roomName);
        devicesFragment.updateOnlyTheItemGiven(mItems.size()-1);
    }

    public void add(DeviceItem deviceItem) {
        mItems.add(deviceItem);
        devicesFragment.updateOnlyTheItemGiven(mItems.size()-1);
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object item) {
        return mItems.contains(item);
    }

    public Object getItem(int location) {
        return mItems.get(location);
    }

    /**
     * Linear search comparing with Device.equals; returns null when no card shows the device.
     */
    DeviceItem getDeviceItemOfDevice(Device device) {
        for (Object item : mItems) {
            if (!(item instanceof DeviceItem))
                continue;

            DeviceItem deviceItem = (DeviceItem) item;
            if (deviceItem.device.equals(device)) {
                return deviceItem;
            }
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        // These ids serve as the view type keys that onCreateViewHolder matches.
        if (item instanceof String)
            return R.id.view_type_header;
        else if (item instanceof DeviceItem)
            return R.id.view_type_device;

        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.id.view_type_header) {
            View view = mInflater.inflate(LAYOUT_CARD_ROOM, parent, false);
            return new RoomViewHolder(view);
        } else if (viewType == R.id.view_type_device) {
            View view = mInflater.inflate(LAYOUT_CARD_DEVICE, parent, false);

            return new DeviceViewHolder(view);
        }
        return null;
    }

    /**
     * Dispatches by the entry's class to the matching typed overload below.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object item = getItem(position);

        if (item instanceof String)
            onBindViewHolder((RoomViewHolder) holder, (String) item);
        else if (item instanceof DeviceItem)
            onBindViewHolder((DeviceViewHolder) holder, (DeviceItem) item);
    }

    /**
     * The room's GroupItem is rebuilt on every bind from the current list, so devices added or
     * removed since the last bind are picked up.
     */
    void onBindViewHolder(final RoomViewHolder holder, String roomName) {
        holder.setIsRecyclable(false);

        // The group address is looked up by room name through the fragment's activity.
        final GroupItem item = new GroupItem(null, roomName, null, RoomUtils.getRoomAddress(devicesFragment.getActivity(), roomName), 0);

        boolean containseeKoodeeSecret = false;
        boolean noSecretOrBluefiGateway = false;
        int count = 0;

        // A single pass over all entries collects this room's devices. It notes whether any has or
        // any lacks a power_state property, counts the valid ones, and clears disco compatibility
        // as soon as one device is not compatible.
        for (int i = 0; i < mItems.size(); i++) {
            Object item1 = mItems.get(i);
            if (item1 instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) item1;
                if (roomName.equals(deviceItem.room)) {

                    item.deviceItems.add(deviceItem);
                    if (!containseeKoodeeSecret && deviceItem.device.getProperties().contains("power_state")) {
                        containseeKoodeeSecret = true;
                    }

                    if (!noSecretOrBluefiGateway && !deviceItem.device.getProperties().contains("power_state")) {
                        noSecretOrBluefiGateway = true;
                    }

                    if (deviceItem.device.isValid()) {
                        count++;
                    }

                    if (item.isDiscoModeCompatible && !deviceItem.isDiscoModeCompatible) {
                        item.isDiscoModeCompatible = false;
                    }
                }
            }
        }

        holder.room_name.setText(roomName + "   \u27a4");
        holder.room_name.setVisibility(View.VISIBLE);
        holder.progressBar.setVisibility(View.GONE);
        // A room with more than one device, at least one lacking power_state, gets a disabled name
        // button; a one-device room stays enabled either way.
        if (noSecretOrBluefiGateway && item.deviceItems.size() > 1) {
            holder.room_name.setEnabled(false);
        } else {
            holder.room_name.setEnabled(true);
        }

        // count holds valid devices only. With none, the card is dimmed to 0.3 alpha and group
        // on/off is hidden; otherwise on/off shows only if some device has power_state.
        if (count > 0) {
            holder.itemView.setAlpha(1.0f);
            if (containseeKoodeeSecret) {
                holder.on_off_layout.setVisibility(View.VISIBLE);
            }else{
                holder.on_off_layout.setVisibility(View.GONE);
            }
        } else {
            holder.itemView.setAlpha(0.3f);
            holder.on_off_layout.setVisibility(View.GONE);
        }

        holder.room_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                devicesFragment.onItemClick(item);
            }
        });

        // These listeners capture the GroupItem built in this bind, so a tap acts on the device
        // set gathered here.
        holder.on.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGroupPowerState(item, 1);
            }
        });

        holder.off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setGroupPowerState(item, 0);
            }
        });
    }

    /**
     * Fills a device card from its DeviceItem and the fragment's stored power state, then decides
     * whether the power button, spinner, cloud icon and overload icon are visible.
     */
    void onBindViewHolder(final DeviceViewHolder holder, final DeviceItem item) {
        holder.setIsRecyclable(false);

        // The battery icon starts hidden and is shown only when a level in range is read below.
        holder.battery.setVisibility(View.GONE);

        holder.displayName.setText(item.displayName);
        // A stored image string is parsed as a URI; without one, the device's cover resource is
        // used.
        if (item.image != null) {
            holder.image.setImageURI(Uri.parse(item.image));
        } else {
            holder.image.setImageResource(OtaUtils.getCover(item.device));
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                devicesFragment.onItemClick(item);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return devicesFragment.onItemLongClick(item);
            }
        });

        if (item.device.getProperties().contains("power_state")) {
            holder.powerLayout.setVisibility(View.VISIBLE);
        } else {
            holder.powerLayout.setVisibility(View.GONE);
        }
        // The drawable level encodes the shown state: above 0 means on, so a tap flips it and
        // picks the matching background.
        holder.powerState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawable drawable = holder.powerState.getDrawable();
                int powerState;
                if (drawable.getLevel() > 0) {
                    drawable.setLevel(0);
                    powerState = 0;
                    view.setBackgroundResource(R.drawable.circle_shape_off);
                } else {
                    drawable.setLevel(1);
                    powerState = 1;
                    view.setBackgroundResource(R.drawable.circle_shape_on);
                }
                // The new state is saved under the device uuid, which is the value the bind code
                // below reads back when the card is refreshed.
                devicesFragment.mPreferences.edit().putInt(item.device.uuid, powerState).apply();
                devicesFragment.getControlHelper().write(item.device, "power_state", powerState);
                // After 500 ms the card is rebound on the UI thread. The task cancels its own
                // timer so that thread ends after this single run, and the refresh is skipped once
                // the fragment has no activity.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        Activity activity = devicesFragment.getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The position is looked up when the task runs because the card
                                // may have moved meanwhile; for a detached view it is
                                // RecyclerView.NO_POSITION, which is -1.
                                int itemPosition = devicesFragment.getRecyclerView().getChildAdapterPosition(holder.itemView);
                                devicesFragment.updateOnlyTheItemGiven(itemPosition);
                            }
                        });
                    }
                }, 500);
            }
        });

        boolean isOneEvent = false;
        if (item.device.isBatteryOnDevice()) {
            if (item.device.scanRecord != null) {
                // Extracts the manufacturer specific data record, AD type 0xFF, from the raw scan
                // record.
                AdvertisingPacket advertisingPacket = AdvertisingPacket.from(item.device.scanRecord, (byte) 0xFF);
                if (advertisingPacket != null) {
                    // -1 is returned when no level is found, and the range check then keeps the
                    // icon hidden.
                    int batteryLevel = ManufacturerSpecificData.getBatteryLevel(advertisingPacket.data, -1);
                    if (batteryLevel >= 0 && batteryLevel <= 100) {
                        holder.battery.setVisibility(View.VISIBLE);
                        // Level buckets: under 50 gives 0, 50 to 79 gives 1, 80 to 89 gives 2, and
                        // 90 to 100 gives 3; for example, a level of 85 shows drawable level 2.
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
        }

        Drawable drawable = holder.powerState.getDrawable();
        // A device with no stored state defaults to 1, so it is drawn as on.
        if (devicesFragment.mPreferences.getInt(item.device.uuid, 1) == 1) {
            drawable.setLevel(1);
            holder.powerState.setBackgroundResource(R.drawable.circle_shape_on);
        } else {
            drawable.setLevel(0);
            holder.powerState.setBackgroundResource(R.drawable.circle_shape_off);
        }

        boolean isControllable = item.device.isControllable();

        // For Bluefi devices, an energy overload value of 1 sets isOneEvent to show the overload
        // icon. A mesh device whose controller has no mesh device controller is treated as not
        // controllable.
        if (item.device.isBluefiDevice()) {
            BluefiController controller = (BluefiController) item.device.getController();
            if (controller != null && controller.getGatewareController().getEnergyOverload() == 1) {
                isOneEvent = true;
            }

            if (controller != null && item.device.getDeviceDescriptor().isMeshDevice && controller.getMeshDeviceController() == null) {
                isControllable = false;
            }
        }
        boolean isCloudVisible = item.device.isCloudVisible();

        // Cards that are neither controllable nor cloud visible are dimmed and lose the power
        // button. While a connection is in progress, the spinner replaces the button and the cloud
        // icon is hidden.
        if (!isControllable && !isCloudVisible) {
            holder.itemView.setAlpha(0.3f);
            holder.powerState.setVisibility(View.GONE);
            holder.progressBar.setVisibility(View.GONE);
        } else {
            holder.itemView.setAlpha(1.0f);
            if (devicesFragment.getControlHelper().isConnecting(item.device)) {
                holder.powerState.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                isCloudVisible = false;
            } else {
                holder.powerState.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            }
        }

        if (isCloudVisible) {
            holder.cloud.setVisibility(View.VISIBLE);
        } else {
            holder.cloud.setVisibility(View.GONE);
        }

        if (isOneEvent) {
            holder.energyOverload.setVisibility(View.VISIBLE);
        } else {
            holder.energyOverload.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    ArrayList<Object> getItems() {
        return mItems;
    }

    void setItems(ArrayList<Object> items) {
        mItems = items;
        notifyDataSetChanged();
    }


    private class RoomViewHolder extends RecyclerView.ViewHolder {
        FrameLayout on_off_layout;
        Button room_name;
        Button on;
        Button off;

        ProgressBar progressBar;

        RoomViewHolder(View view) {
            super(view);
            on_off_layout = view.findViewById(R.id.on_off_layout);
            room_name = view.findViewById(R.id.room_name);
            on = view.findViewById(R.id.on);
            off = view.findViewById(R.id.off);

            progressBar = view.findViewById(R.id.progress_bar);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        public ImageView battery;
        public ImageView image;
        public TextView displayName;
        public FrameLayout powerLayout;
        public ImageButton powerState;
        public ProgressBar progressBar;

        public ImageView cloud;
        public ImageView energyOverload;
        public TextView debug_device_infos;

        DeviceViewHolder(View view) {
            super(view);

            battery = view.findViewById(R.id.battery);
            image = view.findViewById(R.id.image);
            displayName = view.findViewById(R.id.display_name);
            powerLayout = view.findViewById(R.id.power_layout);
            powerState = view.findViewById(R.id.power_state_card);
            progressBar = view.findViewById(R.id.progress_bar_card);

            cloud = view.findViewById(R.id.cloud);
            energyOverload = view.findViewById(R.id.energy_overload);
            debug_device_infos = view.findViewById(R.id.debug_device_infos);

        }
    }

    /**
     * Sends one power state to every valid device of a room and saves it per device first. A
     * Bluefi mesh gateway, where the last one seen wins, or the first listed mesh device takes the
     * room address as mesh id. The first meshable Zigbee device, when Zigbee mesh is on, carries
     * the group mesh id. Other devices are listed for direct writes. When both kinds of mesh id
     * are set, the later assignment in list order is the one used.
     */
    private void setGroupPowerState(GroupItem item, int powerState) {
        BluefiDevice bluefiGateway = null;
        int bluefiGatewayMeshId = 0;
        boolean isMeshFound = false;
        boolean isZigbeeMeshFound = false;
        List<Device> list = new ArrayList<>();
        for (DeviceItem deviceItem : item.deviceItems) {
            if (deviceItem.device.isValid()) {
                devicesFragment.getPreferences().edit().putInt(deviceItem.device.uuid, powerState).apply();
                int meshAddress;

                if (deviceItem.device.isBluefiDevice() && OtaUtils.isMeshDevice(deviceItem.device) && DeviceManager.getInstance().isMeshEnabled()) {
                    bluefiGateway = (BluefiDevice) deviceItem.device;
                    meshAddress = RoomUtils.getRoomAddress(devicesFragment.getActivity(), item.displayName);
                } else if (OtaUtils.isMeshDevice(deviceItem.device) && (!isMeshFound || !DeviceManager.getInstance().isMeshEnabled())) {
                    list.add(deviceItem.device);
                    meshAddress = RoomUtils.getRoomAddress(devicesFragment.getActivity(), item.displayName);
                } else {
                    if (deviceItem.device.isZigbeeMesh()) {
                        if (deviceItem.device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
                            // only the first meshable Zigbee device is kept, it carries the group mesh id
                            if (!isZigbeeMeshFound) {
                                list.add(deviceItem.device);
                                bluefiGatewayMeshId = item.groupMeshId;
                                isZigbeeMeshFound = true;
                            }
                        } else {
                            list.add(deviceItem.device);
                        }
                    } else if (!deviceItem.device.isMeshOrZigbee()) {
                        list.add(deviceItem.device);
                    }
                    // Skips the mesh id assignment below, which only the two mesh branches above
                    // reach.
                    continue;
                }
                // The short cast keeps the low 16 bits with sign extension: a room address of 300
                // stays 300, while 40000 becomes -25536.
                bluefiGatewayMeshId = (short) meshAddress;
                isMeshFound = true;
            }
        }
        // With a gateway, one mesh write goes through it. Listed Zigbee mesh devices also get mesh
        // writes when Zigbee mesh is activated, listed non-mesh devices get direct writes, and
        // listed mesh devices get no separate write.
        if (bluefiGateway != null) {
            devicesFragment.getControlHelper().writeWithMeshId(bluefiGateway, bluefiGatewayMeshId, "power_state", powerState);
            for (Device device : list) {
                if (device.isZigbeeMesh() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
                    devicesFragment.getControlHelper().writeWithMeshId(device, bluefiGatewayMeshId, "power_state", powerState);
                } else if (!OtaUtils.isMeshDevice(device)) {
                    devicesFragment.getControlHelper().write(device, "power_state", powerState);
                }
            }
        } else {
            // Without a gateway, each listed device gets a mesh write when its mesh kind is
            // enabled and a direct write otherwise.
            for (int i = 0; i < list.size(); i++) {
                Device device = list.get(i);
                if (OtaUtils.isMeshDevice(device) && DeviceManager.getInstance().isMeshEnabled()) {
                    devicesFragment.getControlHelper().writeWithMeshId(device, bluefiGatewayMeshId, "power_state", powerState);
                } else if (device.isZigbeeMeshable() && DeviceManager.getInstance().isZigbeeMeshActivated()) {
                    devicesFragment.getControlHelper().writeWithMeshId(device, bluefiGatewayMeshId, "power_state", powerState);
                } else {
                    devicesFragment.getControlHelper().write(device, "power_state", powerState);
                }
            }
        }
        // Rebinds every card so each device's power icon shows the state just saved in
        // preferences.
        notifyDataSetChanged();
    }

}
