/*
 * Shows each schedule as a list row with its start time, stop time, repeat days and an enable
 * switch, and hands row taps and switch flips to the hosting fragment through
 * OnScheduleClickListener. Items are kept as plain Objects. A row whose item is not a PlugSchedule
 * is left without listeners. Each row holder carries a touch flag that tells a flip made by the
 * user apart from the setChecked call made while binding, so only user flips reach the fragment.
 */
package com.melmelio.smart.control.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.plugs.CalendarFragment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

public class CalendarPlugAdapter extends RecyclerView.Adapter {

    public static int LAYOUT_ID = R.layout.list_item_calendar_plug;
    private ArrayList<Object> mItems;
    private Fragment mFragment;
    private Timer mTimer;

    public CalendarPlugAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Removing and then inserting at the same index keeps the list size and the other items'
     * positions unchanged; a position outside the list throws IndexOutOfBoundsException from the
     * remove.
     */
    public void replace(int position, Object item) {
        mItems.remove(position);
        mItems.add(position, item);
        notifyDataSetChanged();
    }

    public void clear() {
        mItems.clear();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        return new ViewHolder(inflater.inflate(LAYOUT_ID, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Object item = mItems.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.detail.setVisibility(View.VISIBLE);
        // Recycled holders may still carry listeners from an earlier schedule, so they are cleared
        // here to stop a non-schedule row from firing callbacks for a stale item.
        if (!(item instanceof PlugSchedule)) {
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.enable.setOnCheckedChangeListener(null);
            return;
        }
        final PlugSchedule schedule = (PlugSchedule)item;

        // The labels become open and close only when the fragment is a CalendarFragment whose item
        // is a DeviceItem with the movement_linear property; otherwise the layout's own labels
        // stay.
        if (mFragment instanceof CalendarFragment && ((CalendarFragment)mFragment).getItem() instanceof DeviceItem
                && ((DeviceItem)((CalendarFragment)mFragment).getItem()).device.getProperties().contains("movement_linear")) {
            viewHolder.turnOnText.setText(R.string.open);
            viewHolder.turnOffText.setText(R.string.close);
        }

        if (schedule != null) {
            if(schedule.startTime != null && schedule.startOn) {
                // The hour is unpadded and the minute is padded to two digits, so hour 7 and
                // minute 5 display as 7:05.
                String hourStart = String.format(Locale.getDefault(), "%d", schedule.startTime.hourOfDay);
                String minStart = String.format(Locale.getDefault(), "%02d", schedule.startTime.minute);
                viewHolder.startTimeText.setText(hourStart + ":" + minStart);

                schedule.startOn = true;
            }else {
                viewHolder.startTimeText.setText(mFragment.getString(R.string.never));
            }
            if(schedule.stopTime != null && schedule.stopOn) {
                String hourStop = String.format(Locale.getDefault(), "%d", schedule.stopTime.hourOfDay);
                String minStop = String.format(Locale.getDefault(), "%02d", schedule.stopTime.minute);
                viewHolder.stopTimeText.setText(hourStop + ":" + minStop);

                schedule.stopOn = true;
            }else {
                viewHolder.stopTimeText.setText(mFragment.getString(R.string.never));
            }

            viewHolder.detail.setText(weekRepeat(schedule));
            // The flag is cleared before setChecked so that the programmatic change fires the
            // checked listener without being treated as a user toggle.
            viewHolder.isSwitchTouched = false;
            viewHolder.enable.setChecked(schedule.enabled);
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            // The cast assumes the fragment passed to the constructor implements
            // OnScheduleClickListener; a tap throws ClassCastException if it does not.
            @Override
            public void onClick(final View v) {
                ((OnScheduleClickListener) mFragment).onScheduleClick(item);
            }
        });

        viewHolder.enable.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the switch still consume the touch and flip itself; the
                // flag only marks that the next check change comes from the user.
                viewHolder.isSwitchTouched = true;
                return false;
            }
        });


        viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is consumed on first use, so a single touch reports at most one toggle,
                // after the item's enabled field is updated to match.
                if (viewHolder.isSwitchTouched){
                    viewHolder.isSwitchTouched = false;
                    if (item instanceof PlugSchedule) {
                        ((PlugSchedule) item).enabled = isChecked;
                    }
                    ((OnScheduleClickListener) mFragment).onScheduleToggle(item, isChecked);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }


    /**
     * Lists the names of the days whose flags are set, with indices 1 upward first and index 0
     * appended last. For example, flags 0, 2 and 3 set give the names for 2, 3, 0. No flags set
     * give the no-repetition text, and seven flags set give the every-day text. Otherwise the
     * trailing comma and space are cut.
     */
    String weekRepeat(PlugSchedule sched){

        String calendarDays = "";
        int count = 0;
        for (int i = 1; i < sched.daysOfWeek.length; i++){
            if (sched.daysOfWeek[i]) {
                calendarDays += DateUtils.weekDay(mFragment.getContext(), i) + ", ";
                count++;
            }
        }
        if (sched.daysOfWeek[0]) {
            calendarDays += DateUtils.weekDay(mFragment.getContext(), 0) + ", ";
            count++;
        }
        if (calendarDays.isEmpty())
            calendarDays =  mFragment.getString(R.string.no_repetition);
        else if (count == 7) {
            calendarDays = mFragment.getString(R.string.everyday);
        } else if (calendarDays.length()>2)
            calendarDays = calendarDays.substring(0, calendarDays.length() - 2);
        return calendarDays;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {

        TextView turnOnText;
        TextView turnOffText;
        TextView startTimeText;
        TextView stopTimeText;
        TextView detail;
        SwitchCompat enable;
        /**
         * Per-row flag that is set by the touch listener and cleared by the check listener or on
         * rebind.
         */
        Boolean isSwitchTouched = false;

        ViewHolder(View itemView) {
            super(itemView);

            turnOnText = (TextView) itemView.findViewById(R.id.turn_on_text);
            turnOffText = (TextView) itemView.findViewById(R.id.turn_off_text);
            startTimeText = (TextView) itemView.findViewById(R.id.turn_on_time);
            stopTimeText = (TextView) itemView.findViewById(R.id.turn_off_time);
            detail = (TextView) itemView.findViewById(R.id.text_detail);
            enable = (SwitchCompat) itemView.findViewById(R.id.enable);
        }
    }

    /**
     * The hosting fragment receives the tapped item unchanged, and for toggles it also receives
     * the switch's new checked state.
     */
    public interface OnScheduleClickListener {
        void onScheduleClick(Object item);
        void onScheduleToggle(Object item, boolean enabled);
    }

}
