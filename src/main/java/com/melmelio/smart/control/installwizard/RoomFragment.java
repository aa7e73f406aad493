/*
 * Runs the room step of the device wizard: existing rooms from the "rooms" table fill one list,
 * and a fixed set of suggested names fills a second list for creating a new room. The selected row
 * writes "room" into the hosting DeviceWizardActivity's values, writes "roomUuid" only for an
 * existing room, and sets the activity's room type. Both adapters share mNewRoom, the room
 * EditText and the activity's Next button. Picking a suggestion makes the name editable, and later
 * edits are checked against existing names; picking an existing room locks the field. The adapters
 * are built in onActivityCreated, after onViewCreated has found the EditText, because their
 * constructor reads its key listener.
 */
package com.melmelio.smart.control.installwizard;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RoomFragment extends Fragment implements TextWatcher {

    /**
     * Set from the host activity in onCreate, so this fragment only works inside
     * DeviceWizardActivity; any other host fails the cast.
     */
    private DeviceWizardActivity mDeviceWizardActivity;

    private Adapter mRoomsAdapter;
    private Adapter mSuggestionsAdapter;
    private EditText mRoom;
    private RecyclerView mRecyclerViewRooms;
    private RecyclerView mRecyclerViewSuggestions;
    private Button mNext;

    /**
     * True while the selection is a suggestion (no uuid) rather than an existing room. It decides
     * whether typed names are checked for collisions and which adapter's stored row is applied on
     * bind.
     */
    private boolean mNewRoom = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_room, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRoom = view.findViewById(R.id.room);
        mRecyclerViewRooms = view.findViewById(R.id.rooms);
        mRecyclerViewSuggestions = view.findViewById(R.id.suggestions);
        // The Next button is part of the activity's layout, not this fragment's view, so it is
        // looked up on the activity.
        mNext = mDeviceWizardActivity.findViewById(R.id.next);

        mRoom.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Next or Done on the keyboard hands the typed name to the activity
                // before the keyboard is hidden.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.i("RoomFragment", "onEditorAction() IME_ACTION_NEXT room name = " + mRoom.getText().toString());
                    ((DeviceWizardActivity) getActivity()).updateCustomRoomName(mRoom.getText().toString()); // Call activity to update room name

                    // Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false leaves the event unconsumed, so the default editor action still
                // runs after this handler.
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRoomsAdapter = new Adapter(getActivity());
        mSuggestionsAdapter = new Adapter(getActivity());

        // Paired with the removal in onDestroyView.
        mRoom.addTextChangedListener(this);

        mRecyclerViewRooms.setHasFixedSize(true);
        mRecyclerViewRooms.setNestedScrollingEnabled(false);
        // A span count of 1 lays the grid out as a single column.
        mRecyclerViewRooms.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewRooms.setAdapter(mRoomsAdapter);

        mRecyclerViewSuggestions.setHasFixedSize(true);
        mRecyclerViewSuggestions.setNestedScrollingEnabled(false);
        mRecyclerViewSuggestions.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        mRecyclerViewSuggestions.setAdapter(mSuggestionsAdapter);

        requery();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mRoom.removeTextChangedListener(this);
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String room = mRoom.getText().toString();

        // Validation runs only while this fragment is the activity's current step and the field is
        // not empty. Empty text leaves Next and the error as they were.
        if ((mDeviceWizardActivity.getCurrentFragment() instanceof RoomFragment) && !room.isEmpty()) {

            // With an existing room selected any text is accepted. With a new room, a name
            // RoomUtils reports as not free disables Next and shows the error.
            if (mNewRoom && !RoomUtils.isFreeRoomName(getContext(), room)) {
                mNext.setEnabled(false);
                mRoom.setError(getString(R.string.room_available, room));
            } else {
                mNext.setEnabled(true);
                mRoom.setError(null);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        Log.i("RoomFragment", "afterTextChanged()");
    }

    private List<String> getRoomSuggestions() {
        List<String> list = new ArrayList<String>();

        String[] array = getResources().getStringArray(R.array.room_suggestions);
        list.addAll(Arrays.asList(array));

        return list;
    }

    /**
     * Rebuilds both lists from scratch and chooses the initial selection, which is applied only
     * when the chosen row is bound.
     */
    private void requery() {
        mRoomsAdapter.clear();
        mSuggestionsAdapter.clear();

        String[] projection = {
                "uuid",
                "displayName",
                "image",
                "address",
                "type",
        };

        HomeDbHelper homeDbHelper = new HomeDbHelper(getActivity());

        // COLLATE NOCASE sorts without regard to case, so "attic" comes before "Bedroom".
        String orderBy = "displayName COLLATE NOCASE ASC";
        Cursor c = homeDbHelper.query("rooms", projection, null, null, orderBy);

        while (c.moveToNext()) {
            String uuid = c.getString(c.getColumnIndex("uuid"));
            String displayName = c.getString(c.getColumnIndex("displayName"));
            String image = c.getString(c.getColumnIndex("image"));
            String address = c.getString(c.getColumnIndex("address"));
            // The address column is read as text and parsed; null becomes 0, and non-numeric text
            // would throw NumberFormatException.
            int adressInt = address != null ? Integer.parseInt(address) : 0;
            int type = c.getInt(c.getColumnIndex("type"));

            GroupItem groupItem = new GroupItem(uuid, displayName, image, adressInt, type);

            // Rows whose type is 0 are left out of the list.
            if (groupItem.type != 0)
                mRoomsAdapter.add(groupItem);
        }

        c.close();
        homeDbHelper.close();

        // Suggestions get types 1, 2, 3 and so on in array order. These match the cover images in
        // onBindViewHolder: 1 is living room and 13 is garage, and any higher number falls back to
        // cover_other.
        int drawableId = 1;
        // Suggestions are offered only while fewer than 32 rooms exist. At 32 or more the
        // suggestion list stays empty and the first room is preselected.
        if (mRoomsAdapter.getItemCount() < 32) {
            for (String displayName : getRoomSuggestions())
                mSuggestionsAdapter.add(new GroupItem(null, displayName, null, 0, drawableId++));
        }

        // If there are no rooms yet, select the first suggestion
        if (mRoomsAdapter.getItemCount() == 0) {
            // With no rooms, the wizard starts in new-room mode on the first suggestion.
            // setPosition only records the index; the add calls above have already scheduled the
            // bind that applies it.
            mNewRoom = true;
            mSuggestionsAdapter.setPosition(0);
        }
        else
            mRoomsAdapter.setPosition(0);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView textView;
        CheckBox checkBox;
        TextView textDevices;

        ViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image_view);
            textView = itemView.findViewById(R.id.text_view);
            checkBox = itemView.findViewById(R.id.check_box);
            textDevices = itemView.findViewById(R.id.text_devices);
        }
    }

    /**
     * One instance backs each list. mPosition is the preselected or last clicked row, and
     * oldItemView is the row view this adapter last highlighted.
     */
    private class Adapter extends RecyclerView.Adapter<ViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<GroupItem> mItems;
        private int mPosition;
        private View oldItemView;

        /**
         * We have to save the keyListener in order to restore it later.
         */
        private KeyListener mKeyListener;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
            mItems = new ArrayList<>();
            // -1 means no row is preselected, so no bind applies a selection.
            mPosition = -1;
            // Captured before any row can set the listener to null, so editing can be restored
            // later. mRoom must already be found in onViewCreated.
            mKeyListener = mRoom.getKeyListener();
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

        public void setPosition(int position) {
            mPosition = position;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View itemView = mInflater.inflate(R.layout.list_item_room, viewGroup, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Holders are kept out of the recycle pool, so a highlighted background is not carried
            // over to another item.
            holder.setIsRecyclable(false);

            final GroupItem item = mItems.get(position);

            // The stored row is applied only when its kind matches mNewRoom: suggestion rows (null
            // uuid) in new-room mode, existing rooms otherwise. For example, with no rooms the
            // suggestions adapter matches at position 0, while the rooms adapter never matches.
            if ((position == mPosition) && (item.uuid == null) == mNewRoom) {
                ((DeviceWizardActivity) getActivity()).setRoomType(item.type);
                if (item.uuid != null) {
                    ((DeviceWizardActivity) getActivity()).getValues().put("roomUuid", item.uuid);
                }
                else {
                    ((DeviceWizardActivity) getActivity()).getValues().remove("roomUuid");
                }
                ((DeviceWizardActivity) getActivity()).getValues().put("room", item.displayName);
                holder.itemView.setBackgroundColor(getResources().getColor(R.color.accent));
                oldItemView = holder.itemView;

                // In new-room mode the suggested name is copied into the field with the cursor at
                // the end, and typing is enabled. An existing room blocks typing by removing the
                // key listener.
                if (mNewRoom) {
                    mRoom.setText(item.displayName);
                    mRoom.setSelection(mRoom.getText().length());
                    mRoom.setKeyListener(mKeyListener);
                }
                else {
                    mRoom.setKeyListener(null);
                }
            }

            // Suggestions show an add icon, rooms with a stored image show that URI, and other
            // rooms get a cover chosen by type.
            if (item.uuid == null)
                holder.imageView.setImageResource(android.R.drawable.ic_menu_add);
            else if (item.image != null)
                holder.imageView.setImageURI(Uri.parse(item.image));
            else
                holder.imageView.setImageResource(item.type == 1 ? R.drawable.cover_living_room :
                        item.type == 2 ? R.drawable.cover_hall :
                                item.type == 3 ? R.drawable.cover_office :
                                        item.type == 4 ? R.drawable.cover_bedroom :
                                                item.type == 5 ? R.drawable.cover_kitchen :
                                                        item.type == 6 ? R.drawable.cover_dining_room :
                                                                item.type == 7 ? R.drawable.cover_bathroom :
                                                                        item.type == 8 ? R.drawable.cover_media_room :
                                                                                item.type == 9 ? R.drawable.cover_hallway :
                                                                                        item.type == 10 ? R.drawable.cover_staircase :
                                                                                                item.type == 11 ? R.drawable.cover_garden :
                                                                                                        item.type == 12 ? R.drawable.cover_swimming_pool :
                                                                                                                item.type == 13 ? R.drawable.cover_garage :
                                                                                                                        R.drawable.cover_other);
            holder.textView.setText(item.displayName);

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Set before the branch because the refresh of the other list rebinds its rows
                    // under the new mode. That list's stored row then no longer matches in
                    // onBindViewHolder and is not reapplied to the activity's values.
                    mNewRoom = (item.uuid == null);

                    ((DeviceWizardActivity) getActivity()).setRoomType(item.type);

                    if (mNewRoom) {
                        mRoomsAdapter.notifyDataSetChanged();
                        ((DeviceWizardActivity) getActivity()).getValues().remove("roomUuid");
                        mRoom.setEnabled(true);
                        mRoom.requestFocus();
                        mRoom.setText(item.displayName);
                        mRoom.setSelection(mRoom.getText().length());
                        mRoom.setKeyListener(mKeyListener);
                    }
                    else {
                        mSuggestionsAdapter.notifyDataSetChanged();
                        ((DeviceWizardActivity) getActivity()).getValues().put("roomUuid", item.uuid);
                        // An existing room needs no name check, so the field is locked, Next is
                        // enabled and any earlier error is cleared.
                        mRoom.setEnabled(false);
                        mRoom.setKeyListener(null);
                        mNext.setEnabled(true);
                        mRoom.setError(null);
                    }

                    ((DeviceWizardActivity) getActivity()).getValues().put("room", item.displayName);

                    // Removes this adapter's previous highlight before the clicked row is marked.
                    if (oldItemView != null)
                        oldItemView.setBackgroundColor(getResources().getColor(R.color.window_background));

                    if ((item.uuid == null) == mNewRoom)
                        holder.itemView.setBackgroundColor(getResources().getColor(R.color.accent));

                    oldItemView = holder.itemView;
                    // Stored so later rebinds of this list reapply the clicked row.
                    mPosition = holder.getAdapterPosition();
                    mNewRoom = (item.uuid == null);
                }
            });

            holder.checkBox.setVisibility(View.GONE);

            if (item.uuid == null)
                holder.textDevices.setVisibility(View.GONE);
            else {
                // Only existing rooms show a device count. n is passed twice: once to choose the
                // plural form and once as the format argument.
                int n = RoomUtils.getNumberOfDevicesInRoom(getActivity(), item, true);
                holder.textDevices.setText(getResources().getQuantityString(R.plurals.devices_count, n, n));
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
