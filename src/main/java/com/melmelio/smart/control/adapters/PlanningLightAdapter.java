/*
 * Binds lighting schedules (timer, nightlight, dawn simulator, presence simulator, program) to
 * list rows that show a name, a summary and an enable switch. A null entry is a placeholder for a
 * schedule type not yet set up. Tapping it hands a freshly built default instance to the hosting
 * fragment, which must implement OnScheduleClickListener. Rows for configured items write switch
 * changes back into the item and report them through onScheduleToggle. An enabled ScheduleTimer
 * row starts a java.util.Timer that counts its remaining time down minute by minute on the UI
 * thread, and cancelTimer stops it.
 */
package com.melmelio.smart.control.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PlanningLightAdapter extends RecyclerView.Adapter {
    /**
     * Every row uses this one layout, and there is a single view type.
     */
    public static int LAYOUT_ID = R.layout.list_item_planning;

    /**
     * Bind compares a null entry's position with these constants, so placeholders must be added in
     * this order to get the right label and default.
     */
    public static int POSITION_TIMER = 0;
    public static int POSITION_NIGHTLIGHT = 1;
    public static int POSITION_DAWN_SIMULATOR = 2;
    public static int POSITION_PRESENCE_SIMULATOR = 3;
    public static int POSITION_PROGRAM = 4;

    /**
     * Cast to OnScheduleClickListener on every click and toggle, so a fragment that does not
     * implement it causes a ClassCastException there; it also supplies strings, resources and the
     * activity for UI-thread posting.
     */
    private Fragment mFragment;
    /**
     * Null entries are placeholders; non-null entries are the schedule objects themselves, mutated
     * in place by the switch and the countdown.
     */
    private ArrayList<Object> mItems;
    /**
     * One countdown is shared by all rows; binding an enabled timer row cancels the previous one
     * and creates a new Timer, since a cancelled Timer cannot schedule again.
     */
    private Timer mTimer;
    private boolean mIsColor;
    private int mFixedWhite;

    /**
     * Callback contract for the host fragment: click opens a schedule, toggle reports a changed
     * enabled flag.
     */
    public interface OnScheduleClickListener {
        void onScheduleClick(Object schedule);
        void onScheduleToggle(Object schedule);
    }

    public PlanningLightAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    /**
     * Only read when a placeholder is tapped, so it affects defaults built after the call,
     * together with the fixed white value.
     */
    public void setColorSupported(boolean color) {
        mIsColor = color;
    }

    public void setFixedWhite(int fixedWhite) {
        mFixedWhite = fixedWhite;
    }

    /**
     * The reference is kept after cancelling, which is harmless because Timer.cancel may be called
     * repeatedly.
     */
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
     * Removing and then inserting at the same index keeps the item's position; an index outside
     * the list throws.
     */
    public void replace(int index, Object item) {
        mItems.remove(index);
        mItems.add(index, item);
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(LAYOUT_ID, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final Object item = mItems.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        final boolean enableDateField;

        // Placeholder row: label and click target come only from the position, and the switch
        // stays off and disabled.
        if (item == null){ //Case of default item
            if (position == POSITION_TIMER) {
                viewHolder.name.setText(R.string.timer);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(ScheduleTimer.getDefaultProgram());
                    }
                });
            } else if (position == POSITION_NIGHTLIGHT) {
                viewHolder.name.setText(R.string.nightlight);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(Nightlight.getDefaultNightlight(mIsColor, mFixedWhite));
                    }
                });
            } else if (position == POSITION_DAWN_SIMULATOR) {
                viewHolder.name.setText(R.string.dawn_simulator);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(DawnSimulator.getDefaultDawnSimulator(mIsColor, mFixedWhite));
                    }
                });
            } else if (position == POSITION_PRESENCE_SIMULATOR) {
                viewHolder.name.setText(R.string.presence_simulator);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
                    }
                });
            } else if (position == POSITION_PROGRAM) {
                viewHolder.name.setText(R.string.program);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(Program.getDefaultProgram(mIsColor, mFixedWhite));
                    }
                });
            }
            // The listener is detached before unchecking so a recycled row does not report a
            // toggle for the item it showed before.
            viewHolder.enableSwitch.setOnCheckedChangeListener(null);
            viewHolder.enableSwitch.setChecked(false);
            viewHolder.enableSwitch.setEnabled(false);
            viewHolder.detail.setVisibility(View.GONE);
        } else {
            viewHolder.detail.setVisibility(View.VISIBLE);
            // Any unrecognised type falls back to the program label.
            viewHolder.name.setText(item instanceof ScheduleTimer ? R.string.timer :
                    item instanceof Nightlight ? R.string.nightlight :
                            item instanceof DawnSimulator ? R.string.dawn_simulator :
                                    item instanceof PresenceSimulator ? R.string.presence_simulator:
                                            item instanceof Program ? R.string.program: R.string.program
            );

            //Check if item has a date to show
            if (item instanceof ScheduleTimer) {
                enableDateField = true;

                final ScheduleTimer timerItem = (ScheduleTimer) item;
                // Remaining time is in seconds, as the millisecond delays below show.
                int timer = timerItem.remainingTime;

                // Minutes are rounded up: 150 s gives 150 / 60 + 1 = 3, while 120 s gives exactly
                // 2.
                viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining, mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off),
                        (timer % 60 != 0) ? timer / 60 + 1 : (timer / 60)));

                if (timerItem.enabled) {
                    // Stops any countdown left from an earlier bind before starting this one.
                    cancelTimer();

                    mTimer = new Timer();
                    // The first tick waits only for the leftover seconds so later ticks land on
                    // whole minutes: with 150 s it fires after 30 s (down to 120), then every 60 s
                    // (60, then 0).
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on a background thread, so the item and views are
                            // changed on the UI thread.
                            mFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On the first tick the partial minute is removed; after that
                                    // each tick subtracts a full minute.
                                    if (timerItem.remainingTime % 60 != 0) {
                                        timerItem.remainingTime -= timerItem.remainingTime % 60;
                                    } else {
                                        timerItem.remainingTime -= 60;
                                    }
                                    // At zero the switch is unchecked while its listener is
                                    // attached, so the listener also resets the time and calls
                                    // onScheduleToggle; the remaining time is then restored to the
                                    // timeout for the next run.
                                    if (timerItem.remainingTime == 0) {
                                        timerItem.enabled = false;
                                        viewHolder.enableSwitch.setChecked(false);
                                        timerItem.remainingTime = timerItem.timeout;
                                        cancelTimer();
                                    }
                                    int minutes = (timerItem.remainingTime % 60 == 0) ? (timerItem.remainingTime / 60) : (timerItem.remainingTime / 60) + 1;
                                    // Guards the shown minute count against going below zero.
                                    minutes = Math.max(minutes, 0);
                                    viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining, mFragment.getString(timerItem.turnOn ? R.string.turn_on : R.string.turn_off), minutes));
                                }
                            });
                        }
                    }, (timer % 60 == 0) ? 60000 : (timer % 60) * 1000, 60000);
                } else {
                    // A disabled timer row stops the shared countdown.
                    cancelTimer();
                }
            } else if (item instanceof Nightlight) {
                enableDateField = true;

                // Hours are printed unpadded and minutes padded to two digits, for example 7:05.
                viewHolder.detail.setText(mFragment.getString(R.string.nightlight_detail,
                        String.format(Locale.getDefault(), "%d", ((Nightlight) item).startTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Nightlight) item).startTime.minute),
                        String.format(Locale.getDefault(), "%d", ((Nightlight) item).endTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Nightlight) item).endTime.minute)));
            } else if (item instanceof DawnSimulator) {
                enableDateField = true;
                final DawnSimulator dawnSimulator = (DawnSimulator) item;
                // With endOn only the start time is shown; otherwise the start–end pair is shown
                // in the nightlight format.
                if (dawnSimulator.endOn) {
                    viewHolder.detail.setText(mFragment.getString(R.string.dawn_simulator_detail,
                            String.format(Locale.getDefault(), "%d", dawnSimulator.startTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", dawnSimulator.startTime.minute)));
                } else {
                    viewHolder.detail.setText(mFragment.getString(R.string.nightlight_detail,
                            String.format(Locale.getDefault(), "%d", dawnSimulator.startTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", dawnSimulator.startTime.minute),
                            String.format(Locale.getDefault(), "%d", dawnSimulator.endTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", dawnSimulator.endTime.minute)));
                }
            } else if (item instanceof PresenceSimulator){
                // The summary is pluralised by the number of active ranges.
                int ranges = getRangesFromSchedule(((PresenceSimulator) item).schedule);
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, ranges, ranges));

                // A presence schedule with no active ranges is forced off and its switch disabled,
                // so it cannot be enabled until ranges exist.
                enableDateField = ranges != 0;
                if (!enableDateField) {
                    ((Schedule) item).enabled = false;
                    viewHolder.enableSwitch.setOnCheckedChangeListener(null);
                    viewHolder.enableSwitch.setChecked(false);
                }
            } else if (item instanceof  Program) {
                enableDateField = true;
                viewHolder.detail.setText(mFragment.getString(R.string.program_detail,
                        String.format(Locale.getDefault(), "%d", ((Program) item).startTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Program) item).startTime.minute)));
            } else {
                enableDateField = true;
                viewHolder.detail.setVisibility(View.GONE);
            }

            // Configured rows pass the item itself, not a default, so the fragment edits the
            // existing schedule.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnScheduleClickListener) mFragment).onScheduleClick(item);
                }
            });

            if (enableDateField) {
                viewHolder.enableSwitch.setEnabled(true);
            } else {
                viewHolder.enableSwitch.setEnabled(false);
            }

            // Detaching first keeps setChecked from firing onScheduleToggle during binding.
            viewHolder.enableSwitch.setOnCheckedChangeListener(null);
            // An item that is not a Schedule is assumed to be a ScheduleTimer.
            viewHolder.enableSwitch.setChecked((item instanceof Schedule ? ((Schedule) item).enabled : ((ScheduleTimer)item).enabled));
            viewHolder.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // Turning a timer off resets its remaining time to the full timeout; every
                    // change, on or off, is reported to the fragment.
                    if (item instanceof Schedule) {
                        ((Schedule) item).enabled = isChecked;
                    } else {
                        ((ScheduleTimer) item).enabled = isChecked;
                        if (!isChecked) {
                            ((ScheduleTimer) item).remainingTime = ((ScheduleTimer) item).timeout;
                        }
                    }

                    ((OnScheduleClickListener) mFragment).onScheduleToggle(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Counts runs of true slots in the array, treating it as circular. Each false-to-true edge
     * starts a run, and the inner loop confirms that run has an end. For [F,T,T,F,T,F] the result
     * is 2. For [T,F,T] the run wraps past the end and counts once. The array must be non-empty
     * because schedule[0] is read.
     */
    private int getRangesFromSchedule(boolean[] schedule) {
        int ranges = 0;

        for (int i = 0; i < schedule.length; i++) {
            if (!schedule[i] && schedule[(i + 1) % schedule.length]) {
                // Scans forward from the run's first true slot until a true is followed by a
                // false, which closes the run.
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length]) {
                        ranges++;
                        break;
                    }
                }
            }
        }

        // An all-true array has no false-to-true edge, so it is counted as one range; all-false
        // stays at 0.
        if (ranges == 0 && schedule[0]) ranges++;

        return ranges;
    }

    /**
     * Looks up the row's views once so binding can reuse them when rows are recycled.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView detail;
        SwitchCompat enableSwitch;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.text_name);
            detail = (TextView) view.findViewById(R.id.text_detail);
            enableSwitch = (SwitchCompat) view.findViewById(R.id.enable);
        }
    }
}
