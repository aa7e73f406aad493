/*
 * Lists scanned devices in a RecyclerView and tracks at most one highlighted row by its index into
 * the item list. Each row gets an icon, a friendly name and, if the layout has a model name view,
 * a commercial name from OtaUtils. The selected row is painted with the selectable color, and
 * other rows get the background color read from the inflated layout. add ignores duplicates.
 * remove, clear and setSelected keep the selected index in step with the list, so the highlight
 * stays on the same device.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.ArrayList;

public class DeviceScannerAdapter extends RecyclerView.Adapter<DeviceScannerAdapter.DeviceViewHolder> {
    private static final int ITEM_LAYOUT_ID = R.layout.list_item_device_scanner;

    /**
     * Background color copied from the most recently inflated row and restored on rows that are
     * not selected.
     */
    private int mDefaultBackgroundColor;

    private ArrayList<Device> mItems;
    private LayoutInflater mInflater;
    private View.OnClickListener mClickListener;
    private View.OnLongClickListener mLongClickListener;
    private Context mContext;
    /**
     * Layout override taken from the constructor's varargs; -1 means the default ITEM_LAYOUT_ID is
     * inflated.
     */
    private Integer mLayout = -1;
    /**
     * Index into mItems of the highlighted row, or -1 when nothing is selected.
     */
    private int mSelectedPosition = -1;
    private IOnSelected mIOnSelected;

    public void registerOnSelectedEvent(IOnSelected listener){
        mIOnSelected = listener;
    }

    /**
     * All rows are redrawn so the previous highlight is cleared before the listener hears the new
     * position.
     */
    public void setSelected(int position){
        mSelectedPosition = position;
        notifyDataSetChanged();
        if (mIOnSelected != null){
            mIOnSelected.onSelected(position);
        }

    }

    public void clearSelection(){
        mSelectedPosition = -1;
        notifyDataSetChanged();

    }

    public boolean isSelected(){
        return mSelectedPosition != -1;
    }

    public interface IOnSelected{
        void onSelected(int position);
    }


    /**
     * Keeps the selection on the same device: removing the selected row clears it, and removing an
     * earlier row shifts it down by one. Example: with row 3 selected, removing position 1 leaves
     * row 2 selected, while removing position 5 leaves row 3 selected.
     */
    public void remove(Device device) {
        int position = mItems.indexOf(device);
        if (position != -1) {
            mItems.remove(device);
            if (position == mSelectedPosition) {
                mSelectedPosition = -1;
            } else if (position < mSelectedPosition) {
                mSelectedPosition--;
            }
            notifyItemRemoved(position);
        }
    }

    /**
     * Duplicates are detected with Device.equals, so a device reported again by a later scan is
     * not listed twice; a new device always goes at the end.
     */
    public void add(Device device) {
        if (!mItems.contains(device)) {
            mItems.add(device);
            notifyItemInserted(mItems.size() - 1);
        }
    }

    public void clear() {
        mItems.clear();
        mSelectedPosition = -1;
        notifyDataSetChanged();
    }

    public Device getItem(int location) {
        return mItems.get(location);
    }

    public ArrayList<Device> getItems() {
        if (mItems == null) {
            mItems = new ArrayList<>();
        }
        return mItems;
    }

    /**
     * Only the first extra layout argument is used; passing none keeps the default row layout.
     */
    public DeviceScannerAdapter(Context context, View.OnClickListener clickListener, View.OnLongClickListener longClickListener, Integer... layout) {
        mContext = context;
        mItems = new ArrayList<>();
        mInflater = LayoutInflater.from(context);

        mClickListener = clickListener;
        mLongClickListener = longClickListener;

        if (layout.length != 0)
            mLayout = layout[0];
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (mLayout != -1)
            view = mInflater.inflate(mLayout, parent, false);
        else
            view = mInflater.inflate(ITEM_LAYOUT_ID, parent, false);

        // The cast requires the row background to be a plain color or absent; when it is absent,
        // transparent is used instead.
        ColorDrawable viewBackground = (ColorDrawable) view.getBackground();
        if (viewBackground != null) {
            mDefaultBackgroundColor = ((ColorDrawable) view.getBackground()).getColor();
        } else {
            mDefaultBackgroundColor = ContextCompat.getColor(mContext, android.R.color.transparent);
        }
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        Device item = getItem(position);
        holder.device = item;
        // The same listener instances are set on every row; holder.device records which device
        // that row shows.
        holder.itemView.setOnClickListener(mClickListener);

        if (mLongClickListener != null) {
            holder.itemView.setOnLongClickListener(mLongClickListener);
        }

        holder.icon.setImageResource(OtaUtils.getIcon(item));
        String friendlyName = OtaUtils.getFriendlyName(item);

        String commercialName = OtaUtils.getCommercialName(item);

        holder.friendlyNameTextView.setText(friendlyName);
        // The model name view may be missing from a custom layout, so it is filled only when
        // found.
        if (holder.modelNameTextView != null) {
            holder.modelNameTextView.setText(commercialName);
        }

        // The color is set on every bind because a reused holder may still carry an earlier
        // highlight.
        if (mSelectedPosition == position)
            holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selectable));
        else
            holder.itemView.setBackgroundColor(mDefaultBackgroundColor);

    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView friendlyNameTextView;
        private TextView modelNameTextView;

        public Device device;

        DeviceViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.icon);
            friendlyNameTextView = view.findViewById(R.id.friendly_name);
            modelNameTextView = view.findViewById(R.id.model_name);
        }
    }
}
