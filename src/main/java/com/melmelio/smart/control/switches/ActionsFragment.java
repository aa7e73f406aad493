/*
 * Lets the user turn individual switch actions on or off against a byte array read from and
 * written back to the device's "switch_binding" characteristic. onActivityCreated fills the
 * adapter with fixed Items and requests a read, and a fresh read is also requested on each
 * onConnected. onRead copies the returned integers into mValue and redraws the list. Each Item
 * names one or more indexes in mValue, so a checkbox shows and edits those bytes, and any change
 * writes the whole array back at once.
 */
package com.melmelio.smart.control.switches;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionsFragment extends SwitchSettingsFragment
{
    /**
     * Created in onCreate, before onActivityCreated adds the items to it.
     */
    private Adapter mAdapter;
    private ListView mListView;
    /**
     * Stays null until the first "switch_binding" read arrives, and the checkboxes stay disabled
     * until then; every index listed in an Item must be below its length.
     */
    private byte[] mValue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new Adapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_actions, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListView = (ListView) view.findViewById(android.R.id.list);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each trailing number is an index into mValue, and an Item with two of them, such as 8
        // and 9, checks and writes both bytes together.
        mAdapter.add(new Item(R.drawable.ic_action_turn, R.string.action_turn, R.string.action_turn_summary, 6));
        mAdapter.add(new Item(R.drawable.ic_action_flip_flop, R.string.action_flip_flop, R.string.action_flip_flop_summary, 8, 9));
        mAdapter.add(new Item(R.drawable.ic_action_hold_vertical_movement, R.string.action_hold_vertical_movement, R.string.action_hold_vertical_movement_summary, 12));
        mAdapter.add(new Item(R.drawable.ic_action_hold_horizontal_movement, R.string.action_hold_horizontal_movement, R.string.action_hold_horizontal_movement_summary, 13));
        mAdapter.add(new Item(R.drawable.ic_action_hold_shake, R.string.action_hold_shake, R.string.action_hold_shake_summary, 10));

        final TextView view = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_description, mListView, false);
        view.setText(R.string.actions_description);
        // The description is added as a non-selectable header above the action rows.
        mListView.addHeaderView(view, null, false);

        mListView.setAdapter(mAdapter);

        readCharacteristic();
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);

        readCharacteristic();
    }

    @Override
    public void onRead(DeviceController deviceController, String characteristicId, Object... props) {
        super.onRead(deviceController, characteristicId, props);

        if ("switch_binding".equals(characteristicId)) {
            // The read delivers its values as a list of Integers in props[0], and each one is
            // narrowed to a byte.
            final ArrayList<Integer> tmp = (ArrayList<Integer>) props[0];
            mValue = new byte[tmp.size()];
            for (int i = 0; i < mValue.length; ++i) {
                mValue[i] = tmp.get(i).byteValue();
            }

            // Redraws the rows so their checkboxes pick up the new bytes and become enabled.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void readCharacteristic() {
        final DeviceController dc = mDeviceController;
        dc.read("switch_binding");
    }

    /**
     * Sends the whole array, not just the changed bytes, so mValue must already hold a complete
     * read.
     */
    private void writeCharacteristic() {
        ArrayList<Integer> ints = new ArrayList<>();
        for (byte b : mValue) {
            // Masking turns each signed byte back into 0..255, so a stored byte of -1 is written
            // as 255.
            ints.add(b & 0xFF);
        }
        mDeviceController.write("switch_binding", ints);
    }

    /**
     * One action row, made of its icon, title and summary resources plus the mValue indexes it
     * controls.
     */
    private static class Item {
        public int icon, title, summary;
        int[] ids;

        Item(int _icon, int _title, int _summary, int... _ids) {
            icon = _icon;
            title = _title;
            summary = _summary;
            ids = _ids;
        }

        /**
         * Two Items are equal when their index arrays match, whatever their icon or text.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof Item)) {
                return false;
            }

            return Arrays.equals(ids, ((Item) o).ids);
        }

        @Override
        public int hashCode() {
            // Hashes only ids, which keeps it consistent with equals, giving 17 * 31 plus the
            // array hash.
            int result = 17;
            result = 31 * result + Arrays.hashCode(ids);

            return result;
        }
    }

    private class Adapter extends ArrayAdapter<Item> {
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            super(context, 0);

            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the holder is cached in the view's tag to avoid looking up its
            // children again.
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_action, parent, false);

                holder = new ViewHolder(convertView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Item item = getItem(position);

            if (item != null) {
                holder.icon.setImageResource(item.icon);
                holder.title.setText(item.title);
                holder.summary.setText(item.summary);
                holder.checkBox.setEnabled(mValue != null);
                // The old listener is cleared first, or setChecked on a recycled row would fire it
                // and write the previous row's item to the device.
                holder.checkBox.setOnCheckedChangeListener(null);

                if (mValue != null) {
                    // The box is checked only when no listed byte equals 1; for ids 8 and 9
                    // holding 0 and 1, the result is unchecked.
                    boolean checked = true;
                    for (int id : item.ids) {
                        checked &= mValue[id] != 1;
                    }

                    holder.checkBox.setChecked(checked);
                } else {
                    holder.checkBox.setChecked(false);
                }

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        for (int id : item.ids) {
                            // Checking stores 0 and unchecking stores 1 in every listed byte, the
                            // inverse of the test above.
                            mValue[id] = isChecked ? (byte) 0 : (byte) 1;
                        }
                        writeCharacteristic();
                    }
                });
            }

            return convertView;
        }

        private class ViewHolder {
            CheckBox checkBox;
            public ImageView icon;
            public TextView title, summary;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                title = (TextView) view.findViewById(R.id.title);
                summary = (TextView) view.findViewById(R.id.summary);
                checkBox = (CheckBox) view.findViewById(R.id.check_box);
            }
        }
    }
}
