/*
 * Binds a list of Device objects to RecyclerView rows, each row showing an icon, a model name and
 * a friendly name, with at most one highlighted row. Items enter through add(), which skips
 * duplicates, and leave through remove() or clear(). Each call fires the matching RecyclerView
 * notification. Selection is stored as a row position, with -1 meaning none. setSelected redraws
 * every row and tells the registered IOnSelected. A first constructor vararg replaces the default
 * row layout.
 */
package com.melmelio.smart.control.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
	/**
	 * Holds the views of one row; device is reassigned to the bound item on every bind.
	 */
	public class DeviceViewHolder extends RecyclerView.ViewHolder {
		public Device device;
		private ImageView icon;
		private TextView text1;
		private TextView text2;

		DeviceViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.icon);
			text1 = (TextView) itemView.findViewById(R.id.model_name);
			text2 = (TextView) itemView.findViewById(R.id.display_name);

		}
	}

	public interface IOnSelected {
		void onSelected(int position);
	}

	private Context mContext;
	private ArrayList<Device> mItems;
	private LayoutInflater mInflater;
	private View.OnClickListener mClickListener;
	private View.OnLongClickListener mLongClickListener;
	private int mDefaultBackgroundColor;
	/**
	 * -1 means inflate list_item_device_scanner; otherwise this layout resource is used.
	 */
	private Integer mLayout = -1;
	/**
	 * A row index rather than a device; -1 means no row is highlighted.
	 */
	private int mSelectedPosition = -1;
	private IOnSelected mIOnSelected;

	public DeviceAdapter(Context context, View.OnClickListener onClickListener, View.OnLongClickListener onLongClickListener, Integer... layout) {
		mContext = context;
		mItems = new ArrayList<>();
		mInflater = LayoutInflater.from(context);
		mClickListener = onClickListener;
		mLongClickListener = onLongClickListener;

		// Only the first vararg is used; any further values are ignored.
		if (layout.length != 0)
			mLayout = layout[0];
	}

	public void registerOnSelectedEvent(IOnSelected listener) {
		mIOnSelected = listener;
	}

	/**
	 * The listener is told even when the position is unchanged, after the full redraw has been
	 * requested.
	 */
	public void setSelected(int position) {
		mSelectedPosition = position;
		notifyDataSetChanged();

		if (mIOnSelected != null)
			mIOnSelected.onSelected(position);
	}

	public void clearSelection() {
		mSelectedPosition = -1;
		notifyDataSetChanged();
	}

	public boolean isSelected() {
		return mSelectedPosition != -1;
	}

	public void remove(Device device) {
		// indexOf and remove both match by Device.equals; the index is taken before removal so the
		// right row is animated out.
		int position = mItems.indexOf(device);
		if (position != -1) {
			mItems.remove(device);
			notifyItemRemoved(position);
		}
	}

	public void add(Device device) {
		// Matches by Device.equals; new items go to the end, so the inserted index is size - 1,
		// e.g. 0 for the first item.
		if (!mItems.contains(device)) {
			mItems.add(device);
			notifyItemInserted(mItems.size() - 1);
		}
	}

	public void clear() {
		mItems.clear();
		notifyDataSetChanged();
	}

	public Device getItem(int position) {
		return mItems.get(position);
	}

	public ArrayList<Device> getItems() {
		// The constructor already sets mItems, so this returns the live list; editing it directly
		// fires no notification.
		if (mItems == null)
			mItems = new ArrayList<>();

		return mItems;
	}

	@Override
	public DeviceAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v;
		if (mLayout != -1)
			v = mInflater.inflate(mLayout, parent, false);
		else
			v = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
		// The background must be a ColorDrawable or null; any other drawable throws
		// ClassCastException. The color from the latest inflated row is used for every unselected
		// row.
		ColorDrawable drawable = (ColorDrawable) v.getBackground();
		if (drawable != null)
			mDefaultBackgroundColor = drawable.getColor();
		else
			mDefaultBackgroundColor = ContextCompat.getColor(mContext, android.R.color.transparent);

		return new DeviceViewHolder(v);
	}

	@Override
	public void onBindViewHolder(DeviceViewHolder holder, int position) {
		Device device;
		device = getItem(position);
		holder.device = device;
		holder.itemView.setOnClickListener(mClickListener);
		// The long-click listener is optional and is attached only when the constructor received
		// one.
		if (mLongClickListener != null)
			holder.itemView.setOnLongClickListener(mLongClickListener);
		holder.icon.setImageResource(DeviceUtils.getIcon(device));
		holder.text1.setText(DeviceUtils.getModelName(device));
		holder.text2.setText(DeviceUtils.getFriendlyName(device));

		// Views are recycled, so the else branch restores the default color; without it a reused
		// row would keep the highlight.
		if (mSelectedPosition == position)
			holder.itemView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.selectable));
		else
			holder.itemView.setBackgroundColor(mDefaultBackgroundColor);
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}
}
