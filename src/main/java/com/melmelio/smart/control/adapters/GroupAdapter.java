/*
 * Backs a RecyclerView that lists devices grouped under room headers for checking, with one fixed
 * header view at adapter position 0. Items live in one flat list that mixes room name strings and
 * DeviceItem objects, so adapter position p maps to mItems index p - 1. setItems sorts devices by
 * room and then by name, so each room header is followed directly by its devices. Checked state is
 * kept in a SparseBooleanArray keyed by mItems index minus one. Checking a room cascades to its
 * selectable devices, and checking a device recomputes its room header. Binding dims and disables
 * rows according to the mode the constructor fixes: room lists hide checkboxes, scan mode tracks
 * the unknown devices the user removes, and max-groups mode blocks devices already in too many
 * groups.
 */
package com.melmelio.smart.control.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the fragment given to the fragment constructor; it is told about each device
     * whose checked state changes, including devices changed by a room cascade.
     */
    public interface OnDeviceItemClickListener {
        public void onDeviceItemClick(DeviceItem deviceItem, boolean checked);
    }

    /**
     * setHeaderView must have been called before position 0 is created, because a
     * RecyclerView.ViewHolder cannot wrap a null view.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    private class RoomHeaderViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;
        public TextView textView;
        public CheckBox checkBox;

        public RoomHeaderViewHolder(View view) {
            super(view);

            linearLayout = view.findViewById(R.id.line);
            textView = view.findViewById(R.id.password);
            checkBox = view.findViewById(R.id.check_box);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout linearLayout;
        public ImageView imageView;
        public TextView displayName;
        public TextView maxGroups;
        public CheckBox checkBox;

        public DeviceViewHolder(View view) {
            super(view);

            linearLayout = view.findViewById(R.id.line);
            imageView = view.findViewById(R.id.image_view);
            displayName = view.findViewById(R.id.text_view);
            maxGroups = view.findViewById(R.id.max_groups);
            checkBox = view.findViewById(R.id.check_box);
        }
    }

    /**
     * When true, room header strings are never added and device rows show no checkbox.
     */
    private boolean mIsRoom;
    /**
     * Turns on the group-count limit in isDeviceSelectable.
     */
    private boolean mCheckMaxGroups;
    /**
     * Set only by the fragment constructor; it switches device rows to scan behaviour, which dims
     * invalid and unknown devices.
     */
    private boolean mCheckDevicesScanned;
    private Context mContext;
    private LayoutInflater mInflater;
    private View mHeaderView;
    private ArrayList<Object> mItems;
    /**
     * Keyed by mItems index minus one, not by adapter position: the item at index i (adapter
     * position i + 1) is stored under i - 1, so the first item uses key -1. Every reader and
     * writer in this class applies the same offset.
     */
    private SparseBooleanArray mCheckedPositions;
    private Fragment mFragment;
    /**
     * Group being edited; devices already in it stay selectable even past the group limit.
     */
    private GroupItem mGroupItem;
    /**
     * Receives the hardware address of each unknown device unchecked in scan mode; it is null
     * unless set here or created by the fragment constructor.
     */
    private ArrayList<String> mUnknownRemovedAddress;

    public GroupAdapter(Context context, boolean isRoom, boolean checkMaxGroups, GroupItem groupItem) {
        mContext = context;
        mFragment = null;
        mInflater = LayoutInflater.from(context);
        mItems = new ArrayList<>();
        mCheckedPositions = new SparseBooleanArray();
        mIsRoom = isRoom;
        mCheckMaxGroups = checkMaxGroups;
        mCheckDevicesScanned = false;
        mGroupItem = groupItem;
        mUnknownRemovedAddress = null;
    }

    public GroupAdapter(Context context) {
        this(context, false, false, null);
    }

    /**
     * Scan-mode constructor. The fragment must implement OnDeviceItemClickListener, because check
     * changes cast it to that interface.
     */
    public GroupAdapter(Context context, Fragment fragment) {
        this(context, false, false, null);
        mFragment = fragment;
        mCheckDevicesScanned = true;
        mUnknownRemovedAddress = new ArrayList<>();
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void setUnknownRemovedAddress(ArrayList<String> unknownRemovedAddress) {
        mUnknownRemovedAddress = unknownRemovedAddress;
        notifyDataSetChanged();
    }

    /**
     * Room headers are skipped entirely in a room adapter, so mItems then holds only devices.
     */
    private void add(String room) {
        if (!mIsRoom) {
            mItems.add(room);
        }
    }

    private void add(DeviceItem deviceItem) {
        mItems.add(deviceItem);
    }

    public void clear() {
        mItems.clear();
        mCheckedPositions.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object object) {
        return mItems.contains(object);
    }

    /**
     * Takes an adapter position: 0 is the header and returns null, and any other position is
     * shifted down by one into mItems.
     */
    public Object getItem(int position) {
        return (position == 0) ? null : mItems.get(position - 1);
    }

    /**
     * Matches on device.uuid, scanning devices in list order and returning the first match, or
     * null.
     */
    public DeviceItem getItem(String address) {
        for (DeviceItem deviceItem : getDeviceItems()) {
            if (deviceItem.device.uuid.equals(address))
                return deviceItem;
        }

        return null;
    }

    /**
     * Returns the mItems index (adapter position minus one), or -1 if the object is absent.
     * indexOf uses equals, so equal items resolve to their first occurrence.
     */
    public int getPosition(Object object) {
        return mItems.indexOf(object);
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);

        // Position 0 is always the header. These type ids are the viewType values switched on in
        // onCreateViewHolder, and any other object yields 0, for which onCreateViewHolder returns
        // no holder.
        if (position < 1)
            return R.id.view_type_header;

        else if (object instanceof String)
            return R.id.view_type_room_header;

        else if (object instanceof DeviceItem)
            return R.id.view_type_device;

        else
            return 0;
    }

    @Override
    public int getItemCount() {
        // The extra one is for the header, so an empty list still shows the header.
        return 1 + mItems.size();
    }

    public ArrayList<DeviceItem> getDeviceItems() {
        ArrayList<DeviceItem> deviceItems = new ArrayList<>();

        for (Object object : mItems) {
            if (object instanceof DeviceItem)
                deviceItems.add((DeviceItem) object);
        }

        return deviceItems;
    }

    /**
     * Sorts the caller's list in place. For example, devices in rooms "Kitchen" and "attic" come
     * out as attic, its devices, then Kitchen, its devices. Equal rooms are adjacent after
     * sorting, so the contains check adds each header just before that room's first device.
     */
    public void setItems(final ArrayList<DeviceItem> deviceItems) {
        clear();
        Collections.sort(deviceItems, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {
                // Order by room
                int result = lhs.room.compareToIgnoreCase(rhs.room);
                if (result == 0)
                    result = lhs.displayName.compareToIgnoreCase(rhs.displayName);

                return result;
            }
        });

        for (DeviceItem deviceItem : deviceItems) {
            if (!contains(deviceItem.room))
                add(deviceItem.room);
            add(deviceItem);
        }

        notifyDataSetChanged();
    }

    /**
     * Appends without sorting or duplicate checks, and every device in the batch is listed under
     * the first device's room header. An empty list changes nothing.
     */
    public void addItems(ArrayList<DeviceItem> deviceItems) {
        if (deviceItems.size() != 0) {
            add(deviceItems.get(0).room);
            for (DeviceItem deviceItem : deviceItems)
                add(deviceItem);

            notifyDataSetChanged();
        }
    }

    /**
     * Takes an mItems index, not an adapter position: position - 1 is the checked key, and
     * position + 1 is the adapter position passed to getItem, which returns the item at that
     * index. A room cascades to its devices; a device notifies the fragment and then recomputes
     * its room header.
     */
    public void setItemChecked(int position, boolean checked) {
        mCheckedPositions.put(position - 1, checked);

        Object object = getItem(position + 1);

        // Check all devices of this room
        if (object instanceof String) {
            setDevicesChecked((String) object, checked);
        }
        // Check the parent room
        else if (object instanceof DeviceItem) {
            if (mFragment != null)
                ((OnDeviceItemClickListener) mFragment).onDeviceItemClick((DeviceItem) object, checked);
            setRoomChecked(((DeviceItem) object).room);
        }

        // Redraws the toggled row itself; the helpers redraw cascaded rows.
        updateItem(object);
    }

    /**
     * Walks the devices directly after the room header and stops at the next non-device item.
     * Devices that fail isDeviceSelectable keep their state and get no callback.
     */
    private void setDevicesChecked(String room, boolean checked) {
        int position = getPosition(room);

        for (Object object : mItems) {
            // Is it the same room?
            if (getPosition(object) <= position)
                continue;

            // Is it a DeviceItem?
            if (!(object instanceof DeviceItem))
                break;

            // Is it supported?
            DeviceItem deviceItem = (DeviceItem) object;
            if (!isDeviceSelectable(deviceItem))
                continue;

            mCheckedPositions.put(getPosition(object) - 1, checked);
            updateItem(object);
            if (mFragment != null)
                ((OnDeviceItemClickListener) mFragment).onDeviceItemClick(deviceItem, checked);
        }
    }

    /**
     * A room counts as checked only when every selectable device under it is checked. Example:
     * with the header at index 2, selectable devices at 3 and 4, and only 3 checked, the loop
     * breaks at 4 and the header is stored unchecked under key 1. Unselectable devices are
     * ignored, so a room holding none of them is stored as checked.
     */
    private void setRoomChecked(String room) {
        int position = getPosition(room);
        boolean checked = true;

        for (Object object : mItems) {
            // Is it the same room?
            if (getPosition(object) <= position)
                continue;

            // Exit at the first unselected device
            if (object instanceof DeviceItem) {
                if (isDeviceSelectable((DeviceItem) object) && !isItemChecked(getPosition(object))) {
                    checked = false;
                    break;
                }
            }
            // Or at the new room
            else if (object instanceof String) {
                break;
            }
        }

        mCheckedPositions.put(position - 1, checked);
        updateItem(room);
    }

    /**
     * Takes an mItems index; unset keys read as false.
     */
    public boolean isItemChecked(int position) {
        return mCheckedPositions.get(position - 1);
    }

    public boolean isRoomAdapter() {
        return mIsRoom;
    }

    /**
     * Always true without the max-groups check. Otherwise a device needs fewer than 7 groups or
     * must already belong to mGroupItem; for example, a device in 7 groups is blocked unless
     * mGroupItem contains it.
     */
    private boolean isDeviceSelectable(DeviceItem deviceItem) {
        return !mCheckMaxGroups ||
                (GroupUtils.getGroupsCount(mContext, deviceItem) < 7) || (mGroupItem != null && mGroupItem.deviceItems.contains(deviceItem));
    }

    /**
     * Converts the mItems index back to an adapter position. An absent object gives -1 + 1 = 0,
     * which redraws the header.
     */
    public void updateItem(Object object) {
        notifyItemChanged(getPosition(object) + 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int idResource) {
        // The header holder reuses the one supplied view instead of inflating a new one.
        if (idResource == R.id.view_type_header) {
            return new HeaderViewHolder(mHeaderView);

        } else if (idResource == R.id.view_type_room_header) {
            final View view = mInflater.inflate(R.layout.list_item_room_header, parent, false);
            return new RoomHeaderViewHolder(view);

        } else if (idResource == R.id.view_type_device) {
            final View view = mInflater.inflate(R.layout.list_item_device, parent, false);
            return new DeviceViewHolder(view);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header's owner fills it in, so nothing is bound here. The inner binders receive the
        // mItems index.
        if (position == 0)
            return;

        Object object = getItem(position);
        if (object instanceof String) {
            RoomHeaderViewHolder headerViewHolder = (RoomHeaderViewHolder) holder;
            onBindViewHolder(headerViewHolder, (String) object, position - 1);

        } else if (object instanceof DeviceItem) {
            DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
            onBindViewHolder(deviceViewHolder, (DeviceItem) object, position - 1);
        }
    }

    private void onBindViewHolder(RoomHeaderViewHolder holder, String room, int position) {
        holder.textView.setText(room);
        // The checkbox only mirrors state; taps go through the row, so every toggle passes through
        // setItemChecked.
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(isItemChecked(position));

        if (!mIsRoom) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // An unchecked header titled with the unknown-device string is dimmed and gets no
            // listener, so tapping cannot check it; a checked one stays tappable.
            holder.itemView.setAlpha(room.equals(mContext.getString(R.string.unknown_device)) && !isItemChecked(position) ? 0.3f : 1f);
            holder.linearLayout.setOnClickListener(room.equals(mContext.getString(R.string.unknown_device)) && !isItemChecked(position) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !isItemChecked(position);
                    holder.checkBox.setChecked(checked);
                    setItemChecked(position, checked);
                }
            });

        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    private void onBindViewHolder(DeviceViewHolder holder, final DeviceItem deviceItem, final int position) {
        // Icon choice: an unknown model gets the help icon, otherwise the stored image URI is used
        // if present, else the cover from OtaUtils.
        if (deviceItem.device.modelName.equals(mContext.getString(R.string.unknown)))
            holder.imageView.setImageResource(R.drawable.ic_menu_help);
        else if (deviceItem.image != null)
            holder.imageView.setImageURI(Uri.parse(deviceItem.image));
        else
            holder.imageView.setImageResource(OtaUtils.getCover(deviceItem.device));

        holder.displayName.setText(deviceItem.displayName);
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(isItemChecked(position));

        // Scan mode: invalid devices are dimmed but stay tappable, while unknown-model devices are
        // dimmed and untappable unless checked.
        if (mCheckDevicesScanned) {
            holder.itemView.setAlpha(
                    !deviceItem.device.isValid() ||
                            (deviceItem.device.modelName.equals(mContext.getString(R.string.unknown)) &&  !isItemChecked(position)) ? 0.3f : 1f);
            holder.itemView.setOnClickListener((!deviceItem.device.modelName.equals(mContext.getString(R.string.unknown)) || isItemChecked(position)) ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = !isItemChecked(position);
                    holder.checkBox.setChecked(checked);
                    // Unchecking an unknown device records its hardware address and disables the
                    // row at once, so the row cannot be checked again.
                    if (!checked) {
                        if (deviceItem.device.modelName.equals(mContext.getString(R.string.unknown))) {
                            mUnknownRemovedAddress.add(deviceItem.device.hardwareAddress);
                            holder.itemView.setOnClickListener(null);
                            holder.itemView.setAlpha(0.3f);
                        }
                    }
                    setItemChecked(position, checked);
                }
            } : null);

        } else if (!mIsRoom) {
            // Max-groups mode: blocked devices show the max-groups label instead of the checkbox
            // and get no click listener.
            if (isDeviceSelectable(deviceItem)) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.maxGroups.setVisibility(View.GONE);
                holder.itemView.setAlpha(1f);
                holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean checked = !isItemChecked(position);
                        holder.checkBox.setChecked(checked);
                        setItemChecked(position, checked);
                    }
                });

            } else {
                holder.maxGroups.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
                holder.itemView.setAlpha(0.3f);
                holder.linearLayout.setOnClickListener(null);
            }

        } else {
            // Room adapter: devices are listed without a checkbox and get no click listener.
            holder.checkBox.setVisibility(View.GONE);
        }
    }
}
