/*
 * Lists MeshSchedule entries as rows with a start time, a stop time, the repeated weekdays and an
 * enable switch. The fragment fills the list through add, replace and clear, each of which
 * triggers a full rebind. It must implement OnScheduleClickListener, because row taps and user
 * switch changes reach it through a cast. onBindViewHolder writes the times and the text from
 * weekRepeat, then wires the row and switch listeners. A per-holder isSwitchTouched flag separates
 * a user's flip of the switch from setChecked calls made while binding.
 */
package com.melmelio.smart.control.adapters;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.MeshSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class MeshSchedulesAdapter extends RecyclerView.Adapter {
    private Fragment mFragment;
    private ArrayList<Object> mItems = new ArrayList<>();

    /**
     * Layout inflated for every row; because it is a public static field, a new value applies to
     * rows created afterwards in every instance.
     */
    public static int LAYOUT_ID = R.layout.list_item_schedule_mesh;

    public MeshSchedulesAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    private Timer mTimer;

    /**
     * Does nothing while mTimer is null.
     */
    public void cancelTimer() {
        if (mTimer != null)
            mTimer.cancel();
    }

    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removes and then reinserts at pos, so the size is unchanged; pos must be an existing index
     * or remove throws.
     */
    public void replace(int pos, Object item) {
        mItems.remove(pos);
        mItems.add(pos, item);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * onScheduleClick receives the tapped item; onScheduleToggle receives the item after its
     * enabled field has been set from the switch.
     */
    public interface OnScheduleClickListener {
        public void onScheduleClick(Object object);

        public void onScheduleToggle(Object object);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(LAYOUT_ID, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = mItems.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        // Reset before setChecked below, because a recycled holder still carries the previous
        // bind's change listener; with the flag false, that listener ignores the programmatic
        // change.
        viewHolder.isSwitchTouched = false;
        viewHolder.detail.setVisibility(View.VISIBLE);
        // A null item skips the texts and switch state but still gets both listeners below.
        MeshSchedule schedule = (MeshSchedule) item;
        if (schedule != null) {
            // A time is shown only when it exists and its on flag is set, as an unpadded hour and
            // a two-digit minute, so hour 7 and minute 5 give 7:05; otherwise the never label
            // appears.
            if (schedule.startTime != null && schedule.startOn) {
                String startHourString = String.format(Locale.getDefault(), "%d", schedule.startTime.hourOfDay);
                String startMinuteString = String.format(Locale.getDefault(), "%02d", schedule.startTime.minute);
                viewHolder.startTimeText.setText(startHourString + ":" + startMinuteString);
                schedule.startOn = true;
            } else {
                viewHolder.startTimeText.setText(mFragment.getString(R.string.dawn_simulator_never));
            }
            if (schedule.stopTime != null && schedule.stopOn) {
                String startHourString = String.format(Locale.getDefault(), "%d", schedule.stopTime.hourOfDay);
                String startMinuteString = String.format(Locale.getDefault(), "%02d", schedule.stopTime.minute);
                viewHolder.stopTimeText.setText(startHourString + ":" + startMinuteString);
                schedule.stopOn = true;
            } else {
                viewHolder.stopTimeText.setText(mFragment.getString(R.string.dawn_simulator_never));
            }
            viewHolder.detail.setText(weekRepeat(schedule));
            viewHolder.enable.setChecked(schedule.enabled);
        }
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                listener.onScheduleClick(item);
            }
        });

        viewHolder.enable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                viewHolder.isSwitchTouched = true;
                // Returning false leaves the touch to the switch, which toggles normally; the flag
                // only marks that the next change comes from the user.
                return false;
            }
        });
        viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // only react to changes made by the user
                if (viewHolder.isSwitchTouched) {
                    // Cleared before reporting, so a later programmatic setChecked on this holder
                    // is not taken as a user toggle.
                    viewHolder.isSwitchTouched = false;
                    if (item instanceof MeshSchedule) {
                        ((MeshSchedule) item).enabled = isChecked;

                    }
                    OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                    listener.onScheduleToggle(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Lists indices 1 onward and then index 0, each as the name from DateUtils.weekDay followed by
     * a comma and space. With only indices 1 and 0 set, the result is the name for 1, a comma,
     * then the name for 0. No set day gives the no-repetition string and seven set days give the
     * everyday string. In the remaining case the trailing separator is cut off.
     */
    String weekRepeat(MeshSchedule item) {
        String wd = "";
        int count = 0;
        for (int i = 1; i < item.daysOfWeek.length; i++) {
            if (item.daysOfWeek[i]) {
                wd += DateUtils.weekDay(mFragment.getContext(), i) + ", ";
                count++;
            }
        }
        // day 0 is listed last
        if (item.daysOfWeek[0]) {
            wd += DateUtils.weekDay(mFragment.getContext(), 0) + ", ";
            count++;
        }

        if (wd.isEmpty()) {
            wd = mFragment.getString(R.string.no_repetition);
        } else if (count == 7) {
            wd = mFragment.getString(R.string.everyday);
        } else if (wd.length() > 2) {
            wd = wd.substring(0, wd.length() - 2);
        }

        return wd;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView startTimeText, stopTimeText;
        TextView detail;
        SwitchCompat enable;
        Boolean isSwitchTouched = false;

        ViewHolder(View itemView) {
            super(itemView);
            startTimeText = (TextView) itemView.findViewById(R.id.turn_on_time);
            stopTimeText = (TextView) itemView.findViewById(R.id.turn_off_time);
            detail = (TextView) itemView.findViewById(R.id.text_detail);
            enable = (SwitchCompat) itemView.findViewById(R.id.enable);
        }
    }
}
