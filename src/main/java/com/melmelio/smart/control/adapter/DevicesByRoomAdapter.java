/*
 * Shows devices as a RecyclerView list grouped under room-name headers, below one fixed header
 * view at adapter position 0, and keeps a checked flag per row. setItems sorts devices by room and
 * name and puts a String header before each room's first device in mItems; adapter positions are
 * mItems indexes plus one. Row clicks go through setItemChecked, which pushes a room header's
 * state down to its selectable devices or recomputes the header from its devices, and reports
 * device changes to the fragment when one was given. The constructors choose the mode: room lists
 * hide checkboxes and headers, group-limit lists disable devices in 7 or more groups, and fragment
 * mode tracks scanned unknown devices that get unchecked.
 */
package com.melmelio.smart.control.adapter;

import android.content.Context;
import android.net.Uri;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DevicesByRoomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Implemented by the fragment passed to the two-argument constructor; setItemChecked and
     * setDevicesChecked cast mFragment to this type, so that fragment must implement it or the
     * cast throws ClassCastException.
     */
    public interface OnDeviceItemClickListener {
        void onDeviceItemClick(DeviceItem deviceItem, boolean checked);
    }

    /**
     * Mixed list: String entries are room headers, DeviceItem entries are devices, and a header
     * precedes the devices of its room. Index i here is adapter position i + 1.
     */
    private ArrayList<Object> mItems;
    /**
     * The checked flag for mItems index i is stored under key i - 1, so index 0 uses key -1;
     * setItemChecked, isItemChecked, setDevicesChecked and setRoomChecked all use this same
     * offset. Missing keys read as false.
     */
    private SparseBooleanArray mCheckedPositions;
    private Context mContext;
    /**
     * When true, room headers are never added and checkboxes are hidden.
     */
    private boolean mIsRoom;
    /**
     * With this set, isDeviceSelectable limits selection by group count; devices already in
     * mGroupItem stay selectable regardless.
     */
    private boolean mCheckMaxGroups;
    private GroupItem mGroupItem;
    /**
     * Set only by the fragment constructor: device rows then follow the scanned-device rules, and
     * addresses of unknown devices unchecked there are appended to mUnknownRemovedAddress, which
     * must then be non-null.
     */
    private boolean mCheckDevicesScanned;
    private ArrayList<String> mUnknownRemovedAddress;
    private LayoutInflater mInflater;
    private Fragment mFragment;
    /**
     * Wrapped by HeaderViewHolder at position 0; must be set before the list creates that holder,
     * as RecyclerView.ViewHolder rejects a null view.
     */
    private View mHeaderView;

    public DevicesByRoomAdapter(Context context) {
        this(context, false, false, null);
    }

    /**
     * Fragment mode: no room mode or group limit, but device changes are reported to the fragment
     * and scanned-device rules apply.
     */
    public DevicesByRoomAdapter(Context context, Fragment fragment) {
        this(context, false, false, null);
        mFragment = fragment;
        mCheckDevicesScanned = true;
        mUnknownRemovedAddress = new ArrayList<>();
    }

    public DevicesByRoomAdapter(Context context, boolean isRoom, boolean checkMaxGroups, GroupItem groupItem) {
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

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyDataSetChanged();
    }

    public void setUnknownRemovedAddress(ArrayList<String> unknownRemovedAddress) {
        mUnknownRemovedAddress = unknownRemovedAddress;
        notifyDataSetChanged();
    }

    /**
     * Room adapters skip headers, so their mItems holds only DeviceItems.
     */
    private void add(String item) {
        if (!mIsRoom) {
            mItems.add(item);
        }
    }

    private void add(DeviceItem item) {
        mItems.add(item);
    }

    /**
     * Only the item list is emptied; mCheckedPositions keeps its entries.
     */
    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public boolean contains(Object item) {
        return mItems.contains(item);
    }

    // Position 0 is the header view, so items are shifted by one
    public Object getItem(int position) {
        return position == 0 ? null : mItems.get(position - 1);
    }

    /**
     * Linear scan over device entries by uuid; returns null when none matches and the first match
     * when several share a uuid.
     */
    public DeviceItem getItem(String uuid) {
        DeviceItem deviceItem = null;

        for (DeviceItem item : getDeviceItems()) {
            if (item.device.uuid.equals(uuid)) {
                deviceItem = item;
                break;
            }
        }

        return deviceItem;
    }

    /**
     * Returns the mItems index, not the adapter position, and -1 when absent. Uses equals, so a
     * room name resolves to its first header.
     */
    public int getPosition(Object item) {
        return mItems.indexOf(item);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);

        // Any other entry type yields 0, which onCreateViewHolder does not handle and answers with
        // a null holder.
        return position < 1 ? R.id.view_type_header : item instanceof String ? R.id.view_type_room_header : item instanceof DeviceItem ? R.id.view_type_device : 0;
    }

    @Override
    public int getItemCount() {
        // One extra slot for the header view, so an empty list still shows it.
        return mItems.size() + 1;
    }

    public ArrayList<DeviceItem> getDeviceItems() {
        ArrayList<DeviceItem> deviceItems = new ArrayList<>();

        for (Object item : mItems) {
            if (item instanceof DeviceItem) {
                deviceItems.add((DeviceItem) item);
            }
        }

        return deviceItems;
    }

    /**
     * Sorts the caller's list in place, by room then display name, both case-insensitively.
     * Because rooms end up contiguous, a header is added only before a room's first device.
     * Example: (Kitchen, Lamp), (Bed, Fan), (Kitchen, Bulb) gives mItems Bed, Fan, Kitchen, Bulb,
     * Lamp, shown at adapter positions 1 to 5.
     */
    public void setItems(ArrayList<DeviceItem> items) {
        clear();

        Collections.sort(items, new Comparator<DeviceItem>() {
            @Override
            public int compare(DeviceItem lhs, DeviceItem rhs) {
                int ret = lhs.room.compareToIgnoreCase(rhs.room);

                if (ret == 0) {
                    ret = lhs.displayName.compareToIgnoreCase(rhs.displayName);
                }

                return ret;
            }
        });

        for (DeviceItem item : items) {
            if (!contains(item.room)) {
                add(item.room);
            }

            add(item);
        }

        notifyDataSetChanged();
    }

    /**
     * Appends without sorting or duplicate checks: one header from the first item's room, then
     * every item, whatever its own room. An empty list changes nothing.
     */
    public void addItems(ArrayList<DeviceItem> items) {
        if (items.size() != 0) {
            add(items.get(0).room);

            for (DeviceItem item : items) {
                add(item);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * position is an mItems index (binders pass adapter position minus one), so getItem(position +
     * 1) reads mItems at that index. The flag is stored before any cascade so setRoomChecked
     * already sees the new device state.
     */
    public void setItemChecked(int position, boolean value) {
        mCheckedPositions.put(position - 1, value);

        Object item = getItem(position + 1);

        // A room header pushes its value to the devices below it; a device instead recomputes its
        // room header.
        if (item instanceof String) {
            setDevicesChecked((String) item, value);
        }
        else if (item instanceof DeviceItem) {
            if (mFragment != null) {
                ((DevicesByRoomAdapter.OnDeviceItemClickListener) mFragment).onDeviceItemClick((DeviceItem) item, value);
            }

            // Example: Bed at index 0, Fan at 1, Lamp at 2 with Lamp checked; checking Fan stores
            // key 0, then setRoomChecked finds both devices checked and stores true under key -1
            // for the header.
            setRoomChecked(((DeviceItem) item).room);
        }

        updateItem(item);
    }

    /**
     * Checks every selectable device after the room header, skipping unselectable devices; the
     * next room header ends the run. Positions come from indexOf, so equal items resolve
     * to their first occurrence.
     */
    private void setDevicesChecked(String room, boolean value) {
        int roomPosition = getPosition(room);

        for (Object item : mItems) {
            int itemPosition = getPosition(item);

            if (itemPosition > roomPosition) {
                if (item instanceof DeviceItem && isDeviceSelectable((DeviceItem) item)) {
                    mCheckedPositions.put(getPosition(item) - 1, value);

                    updateItem(item);

                    if (mFragment != null) {
                        ((DevicesByRoomAdapter.OnDeviceItemClickListener) mFragment).onDeviceItemClick((DeviceItem) item, value);
                    }
                }
                else if (item instanceof String) {
                    break;
                }
            }
        }
    }

    /**
     * Sets the header's flag to true only when every selectable device up to the next header is
     * checked; unselectable devices are ignored, and a room with no selectable devices ends up
     * checked.
     */
    private void setRoomChecked(String room) {
        int roomPosition = getPosition(room);
        boolean found = true;

        for (Object item : mItems) {
            int itemPosition = getPosition(item);

            if (itemPosition > roomPosition) {
                if (item instanceof DeviceItem && isDeviceSelectable((DeviceItem) item)) {
                    // isItemChecked subtracts one itself, so it gets the raw index.
                    if (!isItemChecked(getPosition(item))) {
                        found = false;
                        break;
                    }
                }
                else if (item instanceof String) {
                    break;
                }
            }
        }

        mCheckedPositions.put(roomPosition - 1, found);

        updateItem(room);
    }

    public boolean isItemChecked(int position) {
        return mCheckedPositions.get(position - 1);
    }

    public boolean isRoomAdapter() {
        return mIsRoom;
    }

    private boolean isDeviceSelectable(DeviceItem deviceItem) {
        // Without the group limit every device is selectable; with it, a device counted by
        // GroupUtils in fewer than 7 groups, or already in mGroupItem, is.
        return !mCheckMaxGroups || GroupUtils.getGroupsCount(mContext, deviceItem) < 7 || mGroupItem != null && mGroupItem.deviceItems.contains(deviceItem);
    }

    /**
     * Converts the mItems index back to an adapter position by adding one for the header view.
     */
    public void updateItem(Object item) {
        notifyItemChanged(getPosition(item) + 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;

        if (viewType == R.id.view_type_header) {
            holder = new HeaderViewHolder(mHeaderView);
        }
        else if (viewType == R.id.view_type_room_header) {
            view = mInflater.inflate(R.layout.list_item_room_header, parent, false);
            holder = new RoomHeaderViewHolder(view);
        }
        else if (viewType == R.id.view_type_device) {
            view = mInflater.inflate(R.layout.list_item_device, parent, false);
            holder = new DeviceViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header view is supplied whole and needs no binding.
        if (position == 0) {
            return;
        }

        Object item = getItem(position);

        if (item instanceof String) {
            // Binders get the mItems index, the key convention used by isItemChecked and
            // setItemChecked.
            onBindViewHolder((RoomHeaderViewHolder) holder, (String) item, position - 1);
        }
        else if (item instanceof DeviceItem) {
            onBindViewHolder((DeviceViewHolder) holder, (DeviceItem) item, position - 1);
        }
    }

    private void onBindViewHolder(final RoomHeaderViewHolder holder, final String roomItem, final int position) {
        final String roomName = roomItem;

        holder.textView.setText(roomName);
        // The checkbox only mirrors state; clicks on the row toggle it and go through
        // setItemChecked.
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(isItemChecked(position));

        if (!mIsRoom) {
            holder.checkBox.setVisibility(View.VISIBLE);

            // An unchecked header whose name equals the unknown_device string is dimmed and gets
            // no click listener, so it cannot be checked again from here.
            holder.itemView.setAlpha(roomName.equals(mContext.getString(R.string.unknown_device)) && !isItemChecked(position) ? 0.3F : 1.0F);
            holder.linearLayout.setOnClickListener(roomName.equals(mContext.getString(R.string.unknown_device)) && !isItemChecked(position) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newValue = !isItemChecked(position);

                    holder.checkBox.setChecked(newValue);
                    setItemChecked(position, newValue);
                }
            });
        }
        else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    private void onBindViewHolder(final DeviceViewHolder holder, final DeviceItem deviceItem, final int position) {
        final DeviceItem item = deviceItem;

        // Devices whose model name equals the unknown string get a help icon; others use their
        // image URI when present, else the cover from DeviceUtils.
        if (item.device.modelName.equals(mContext.getString(R.string.unknown))) {
            holder.imageView.setImageResource(R.drawable.ic_menu_help);
        }
        else {
            if (item.image != null) {
                holder.imageView.setImageURI(Uri.parse(item.image));
            }
            else {
                holder.imageView.setImageResource(DeviceUtils.getCover(item.device));
            }
        }

        holder.displayName.setText(item.displayName);
        holder.checkBox.setClickable(false);
        holder.checkBox.setChecked(isItemChecked(position));

        if (mCheckDevicesScanned) {
            // Dimmed when the device is invalid, or when it is unknown and unchecked, since &&
            // binds tighter than ||.
            holder.itemView.setAlpha(!item.device.isValid() || item.device.modelName.equals(mContext.getString(R.string.unknown)) && !isItemChecked(position) ? 0.3F : 1.0F);
            // In this mode the listener is on the whole row, not linearLayout; an unchecked
            // unknown device gets none.
            holder.itemView.setOnClickListener(item.device.modelName.equals(mContext.getString(R.string.unknown)) && !isItemChecked(position) ? null : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean newValue = !isItemChecked(position);

                    holder.checkBox.setChecked(newValue);

                    // Unchecking an unknown device records its address and disables the row at
                    // once; later binds see it unknown and unchecked and keep it disabled, so
                    // tapping its row cannot recheck it.
                    if (!newValue && item.device.modelName.equals(mContext.getString(R.string.unknown))) {
                        mUnknownRemovedAddress.add(item.device.hardwareAddress);
                        holder.itemView.setOnClickListener(null);
                        holder.itemView.setAlpha(0.3F);
                    }

                    setItemChecked(position, newValue);
                }
            });
        }
        else if (!mIsRoom) {
            if (isDeviceSelectable(item)) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.maxGroups.setVisibility(View.GONE);

                holder.itemView.setAlpha(1.0F);
                holder.linearLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean newValue = !isItemChecked(position);

                        holder.checkBox.setChecked(newValue);
                        setItemChecked(position, newValue);
                    }
                });
            }
            else {
                // Devices over the group limit show the maxGroups text instead of a checkbox and
                // cannot be clicked.
                holder.maxGroups.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);

                holder.itemView.setAlpha(0.3F);
                holder.linearLayout.setOnClickListener(null);
            }
        }
        else {
            // Room adapters show devices without any selection control.
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds views looked up once from list_item_room_header; linearLayout is the click target.
     */
    private class RoomHeaderViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        TextView textView;
        CheckBox checkBox;

        RoomHeaderViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.line);
            textView = (TextView) itemView.findViewById(R.id.display_name);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
        }
    }

    /**
     * Cached lookups from list_item_device; maxGroups is shown in place of checkBox for devices
     * that isDeviceSelectable rejects.
     */
    private class DeviceViewHolder extends RecyclerView.ViewHolder {
        LinearLayout linearLayout;
        ImageView imageView;
        TextView displayName;
        TextView maxGroups;
        CheckBox checkBox;

        DeviceViewHolder(View itemView) {
            super(itemView);
            linearLayout = (LinearLayout) itemView.findViewById(R.id.line);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            displayName = (TextView) itemView.findViewById(R.id.text_view);
            maxGroups = (TextView) itemView.findViewById(R.id.max_groups);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_box);
        }
    }
}
