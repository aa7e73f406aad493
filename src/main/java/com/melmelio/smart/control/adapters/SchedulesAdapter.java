/*
 * Shows one row per schedule entry, each with a name, a detail line and an enable switch. An item
 * may be a core Timer, Nightlight, DawnSimulator, PresenceSimulator, Program or null. A null at
 * positions 0 to 4 is an empty slot whose tap creates a default item of the matching kind from the
 * values given to setColorSupported and setFixedWhite. For an enabled Timer, binding starts one
 * java.util.Timer that counts remainingTime down every minute on the UI thread; mTimerItem and
 * mNextTick let a rebind keep the current tick schedule. Taps and switch changes go to the
 * fragment through OnScheduleClickListener.
 */
package com.melmelio.smart.control.adapters;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.DawnSimulator;
import com.melmelio.core.model.Nightlight;
import com.melmelio.core.model.PresenceSimulator;
import com.melmelio.core.model.Program;
import com.melmelio.core.model.Schedule;
import com.melmelio.smart.control.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SchedulesAdapter extends RecyclerView.Adapter {

    private Fragment mFragment;
    /**
     * Read together with mFixedWhite when an empty slot is tapped, not when it is bound, so the
     * latest setter values are used by the default factories.
     */
    private boolean mIsColor;
    private int mFixedWhite;
    private ArrayList<Object> mItems = new ArrayList<>();

    public SchedulesAdapter(Fragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<>();
    }

    public void setColorSupported(boolean supported) {
        mIsColor = supported;
    }

    public void setFixedWhite(int value) {
        mFixedWhite = value;
    }

    /**
     * At most one countdown runs for the whole adapter, because each bind of an enabled Timer
     * cancels the previous one before starting a new one.
     */
    private Timer mTimer;
    // The timer item being counted down and the time its next tick is due.
    private Object mTimerItem;
    /**
     * Written on the timer thread at each tick and read on the UI thread during binding, hence
     * volatile.
     */
    private volatile long mNextTick;
    public void cancelTimer() {
        if (mTimer != null)
            mTimer.cancel();
    }

    public void add(Object item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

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

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.list_item_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = mItems.get(position);
        final ViewHolder viewHolder = (ViewHolder) holder;
        // empty slots offer creating a default schedule of the type at that position
        if (item == null) {
            // Positions 0 to 4 map in order to timer, nightlight, dawn simulator, presence
            // simulator and program.
            if (position == 0) {
                viewHolder.name.setText(R.string.timer);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                        listener.onScheduleClick(com.melmelio.core.model.Timer.getDefaultTimer());
                    }
                });
            }
            else if (position == 1) {
                viewHolder.name.setText(R.string.nightlight);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                        listener.onScheduleClick(Nightlight.getDefaultNightlight(mIsColor, mFixedWhite));
                    }
                });
            }
            else if (position == 2) {
                viewHolder.name.setText(R.string.dawn_simulator);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                        listener.onScheduleClick(DawnSimulator.getDefaultDawnSimulator(mIsColor, mFixedWhite));
                    }
                });
            }
            else if (position == 3) {
                viewHolder.name.setText(R.string.presence_simulator);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                        listener.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
                    }
                });
            }
            else if (position == 4) {
                viewHolder.name.setText(R.string.program);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                        listener.onScheduleClick(Program.getDefaultProgram(mIsColor, mFixedWhite));
                    }
                });
            }
            // The old listener is removed before setChecked, so clearing a recycled switch does
            // not report a toggle for the item it showed before; the switch is then disabled
            // because an empty slot has nothing to enable.
            viewHolder.enable.setOnCheckedChangeListener(null);
            viewHolder.enable.setChecked(false);
            viewHolder.enable.setEnabled(false);
            viewHolder.detail.setVisibility(View.GONE);
        }
        else {
            // Made visible again because a recycled row may have been an empty slot with its
            // detail hidden.
            viewHolder.detail.setVisibility(View.VISIBLE);
            // Any type not listed falls back to the program label.
            viewHolder.name.setText(item instanceof com.melmelio.core.model.Timer ? R.string.timer
                    : item instanceof Nightlight ? R.string.nightlight
                    : item instanceof DawnSimulator ? R.string.dawn_simulator
                    : item instanceof PresenceSimulator ? R.string.presence_simulator
                    : item instanceof Program ? R.string.program : R.string.program);
            if (item instanceof com.melmelio.core.model.Timer) {
                final int totalMins = ((com.melmelio.core.model.Timer) item).remainingTime;
                // The value is shown in whole units of 60, rounded up: 150 is 2 with remainder 30,
                // so 3 is shown, while 120 shows exactly 2.
                int remainMins = totalMins % 60 == 0 ? totalMins  /  60 :
                        totalMins / 60 + 1;
                viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining,
                        mFragment.getString(((com.melmelio.core.model.Timer) item).powerOn ? R.string.turn_on : R.string.turn_off),
                        remainMins));
                if (((com.melmelio.core.model.Timer) item).enabled) {
                    // The first tick is timed to the remainder past a multiple of 60, at 1000 ms
                    // per unit. For 150 the delay is 30 × 1000 = 30000 ms, after which the value
                    // sits at 120; an exact multiple waits a full 60000 ms.
                    long delay = totalMins % 60 == 0 ? 60000 : (totalMins % 60) * 1000;
                    // If the same item is bound again while a tick is still pending, the remaining
                    // wait is reused, so a full refresh from add or replace does not push the next
                    // decrement back.
                    long untilTick = mNextTick - System.currentTimeMillis();
                    if (item == mTimerItem && untilTick > 0)
                        delay = untilTick;
                    cancelTimer();
                    mTimerItem = item;
                    mNextTick = System.currentTimeMillis() + delay;
                    mTimer = new Timer();
                    // first tick aligns the countdown to a whole minute, then ticks every minute
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Set on the timer thread before posting, so a bind that runs before
                            // the posted work already sees the new due time.
                            mNextTick = System.currentTimeMillis() + 60000;
                            // The TimerTask runs on a background thread, so every change to the
                            // item and the views is posted to the UI thread.
                            mFragment.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Trims the remainder first so the value lands on a multiple
                                    // of 60, then takes 60 per tick: 150 becomes 120, then 60,
                                    // then 0.
                                    if(((com.melmelio.core.model.Timer) item).remainingTime % 60 != 0) {
                                        ((com.melmelio.core.model.Timer) item).remainingTime -= ((com.melmelio.core.model.Timer) item).remainingTime % 60;
                                    } else {
                                        ((com.melmelio.core.model.Timer) item).remainingTime -= 60;
                                    }
                                    // At zero the timer is switched off, remainingTime is reset to
                                    // the full time and the countdown stops. If the switch was on
                                    // and still carries this bind's listener, setChecked(false)
                                    // also reports the toggle to the fragment.
                                    if (((com.melmelio.core.model.Timer) item).remainingTime == 0) {
                                        ((com.melmelio.core.model.Timer) item).enabled = false;
                                        viewHolder.enable.setChecked(false);
                                        ((com.melmelio.core.model.Timer) item).remainingTime = ((com.melmelio.core.model.Timer) item).time;
                                        cancelTimer();
                                        mTimerItem = null;
                                    }
                                    viewHolder.detail.setText(mFragment.getString(R.string.timer_remaining,
                                            mFragment.getString(((com.melmelio.core.model.Timer) item).powerOn ? R.string.turn_on : R.string.turn_off),
                                            ((com.melmelio.core.model.Timer) item).remainingTime % 60 == 0 ? ((com.melmelio.core.model.Timer) item).remainingTime  /  60 :
                                                    ((com.melmelio.core.model.Timer) item).remainingTime / 60 + 1));
                                }
                            });
                        }
                    }, delay, 60000);
                }
                else {
                    // A disabled Timer stops any running countdown, including one started for a
                    // different Timer item.
                    cancelTimer();
                    mTimerItem = null;
                }
            }
            else if (item instanceof Nightlight) {
                viewHolder.detail.setText(mFragment.getString(R.string.nightlight_detail,
                        String.format(Locale.getDefault(), "%d", ((Nightlight) item).startTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Nightlight) item).startTime.minute),
                        String.format(Locale.getDefault(), "%d", ((Nightlight) item).endTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Nightlight) item).endTime.minute)));
            }
            else if (item instanceof DawnSimulator) {
                // With endOn set, only the start time is shown; otherwise the start and end pair
                // uses the nightlight wording.
                if (((DawnSimulator) item).endOn) {
                    viewHolder.detail.setText(mFragment.getString(R.string.dawn_simulator_detail,
                            String.format(Locale.getDefault(), "%d", ((DawnSimulator) item).startTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", ((DawnSimulator) item).startTime.minute)));
                }
                else {
                    viewHolder.detail.setText(mFragment.getString(R.string.nightlight_detail,
                            String.format(Locale.getDefault(), "%d", ((DawnSimulator) item).startTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", ((DawnSimulator) item).startTime.minute),
                            String.format(Locale.getDefault(), "%d", ((DawnSimulator) item).endTime.hourOfDay),
                            String.format(Locale.getDefault(), "%02d", ((DawnSimulator) item).endTime.minute)));
                }
            }
            else if (item instanceof PresenceSimulator) {
                // The plural form is chosen by the number of active ranges, which is also the
                // count inserted into the text.
                int ranges = getRangesFromSchedule(((PresenceSimulator) item).schedule);
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, ranges, ranges));
            }
            else if (item instanceof Program) {
                viewHolder.detail.setText(mFragment.getString(R.string.program_detail,
                        String.format(Locale.getDefault(), "%d", ((Program) item).startTime.hourOfDay),
                        String.format(Locale.getDefault(), "%02d", ((Program) item).startTime.minute)));
            }
            else {
                viewHolder.detail.setVisibility(View.GONE);
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                    listener.onScheduleClick(item);
                }
            });
            viewHolder.enable.setEnabled(true);
            // As in the empty-slot case, the listener is detached so that restoring the stored
            // state on a recycled switch does not fire the previous item's listener.
            viewHolder.enable.setOnCheckedChangeListener(null);
            // Items that are not a Schedule are treated as core Timers here, so any other type
            // fails the cast.
            viewHolder.enable.setChecked(item instanceof Schedule ? ((Schedule) item).enabled : ((com.melmelio.core.model.Timer) item).enabled);
            viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (item instanceof Schedule) {
                        ((Schedule) item).enabled = isChecked;
                    }
                    else {
                        ((com.melmelio.core.model.Timer) item).enabled = isChecked;
                        // Turning a Timer off restores remainingTime to its full time, so the next
                        // enable counts down from the start.
                        if (!isChecked)
                            ((com.melmelio.core.model.Timer) item).remainingTime = ((com.melmelio.core.model.Timer) item).time;
                    }
                    OnScheduleClickListener listener = (OnScheduleClickListener) mFragment;
                    listener.onScheduleToggle(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    // counts the contiguous active ranges in a circular schedule
    private int getRangesFromSchedule(boolean[] schedule) {
        int ranges = 0;
        for (int i = 0; i < schedule.length; i++) {
            // Each off slot followed by an on slot starts a range. The inner loop looks ahead,
            // wrapping around, for an on slot followed by an off one and counts the range once
            // found. For [F,T,T,F,T] the starts at 0 and 3 find ends at 2 and at 4 (followed by
            // 0), giving 2. For [T,F,T] the range wrapping from 2 to 0 counts as 1.
            if (!schedule[i] && schedule[(i + 1) % schedule.length])
            {
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length])
                    {
                        ranges++;
                        break;
                    }
                }
            }
        }
        // With no off-to-on edge the schedule is either all off, giving 0, or all on, counted as
        // one range; schedule[0] is read, so the array must not be empty.
        if (ranges == 0 && schedule[0])
            ranges++;
        return ranges;
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView detail;
        SwitchCompat enable;

        ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.text_name);
            detail = (TextView) itemView.findViewById(R.id.text_detail);
            enable = (SwitchCompat) itemView.findViewById(R.id.enable);
        }
    }

    /**
     * The fragment is cast to this interface on each tap and toggle; toggle calls come after the
     * item's enabled field has been updated.
     */
    public interface OnScheduleClickListener {
        public void onScheduleClick(Object object);
        public void onScheduleToggle(Object object);
    }
}
