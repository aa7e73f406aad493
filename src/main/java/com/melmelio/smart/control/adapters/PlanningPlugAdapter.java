/*
 * A RecyclerView adapter that lists the planning rows of a device, a presence simulator row and a
 * calendar or program row, each with a name, a detail line and an enable switch. Items are held in
 * one list: a null entry is a placeholder row recognised by its position, and a loaded entry is a
 * PresenceSimulator or a MeshScheduleSet. Row clicks and switch toggles go to the host fragment,
 * which is cast to OnScheduleClickListener, while calendar rows open the dialog given through
 * setCalendarDialogFragment on the activity's fragment manager. Set that dialog and the colour,
 * white and light flags before rows are bound and clicked.
 */
package com.melmelio.smart.control.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Schedule;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.CalendarDialogFragment;
import com.melmelio.smart.control.lights.PlanningPlugFragment;

import java.util.ArrayList;
import java.util.Timer;

public class PlanningPlugAdapter extends RecyclerView.Adapter {
    /**
     * Passed to the default light presence simulator along with mFixedWhite.
     */
    private boolean mIsColor;
    /**
     * Chooses the light default or the plug default when a placeholder presence row is clicked.
     */
    private boolean isLightSupported;
    private int mFixedWhite;
    private Fragment mFragment;
    /**
     * Mixes null placeholders with schedule objects, so each bind checks for null before checking
     * the type.
     */
    private ArrayList<Object> mItems = new ArrayList<>();
    private Timer mTimer;
    /**
     * Must be set before a calendar row is clicked, because both click handlers call show on it.
     */
    CalendarDialogFragment calendarDialogFragment;

    public void setCalendarDialogFragment(CalendarDialogFragment calendarDialogFragment) {
        this.calendarDialogFragment = calendarDialogFragment;
    }

    FragmentActivity mActivity;

    public PlanningPlugAdapter(Fragment fragment, FragmentActivity context) {
        mFragment = fragment;
        mItems = new ArrayList<>();
        mActivity = context;
    }

    public void setColorSupported(boolean isColor) {
        mIsColor = isColor;
    }

    public void setFixedWhite(int fixedWhite) {
        mFixedWhite = fixedWhite;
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
     * The index must already exist, since remove runs before add. Every row is then rebound.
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

    public Object getItem(int index) {
        return mItems.get(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.list_item_planning, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Positions match mItems one to one, so the placeholder index constants from
        // PlanningPlugFragment compare directly with i.
        Object item = mItems.get(i);
        ViewHolder holder = (ViewHolder) viewHolder;

        if (item == null) {
            // A null item means the schedule is not loaded yet. The row still opens a default
            // simulator when clicked.
            if (i == PlanningPlugFragment.PRESENCE_SIMULATOR_ROW_INDEX) {
                holder.name.setText(R.string.presence_simulator);
                holder.enable.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnScheduleClickListener lightControlFragment = (OnScheduleClickListener) mFragment;
                        if (isLightSupported) {
                            lightControlFragment.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
                        } else {
                            lightControlFragment.onScheduleClick(PresenceSimulator.getDefaultPresenceSimulatorForPlug());
                        }
                    }
                });
            } else if (i == PlanningPlugFragment.PROGRAM_ROW_INDEX) {
                holder.name.setText(R.string.calendar);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
                holder.enable.setVisibility(View.GONE);
            }
            // The listener is cleared first so that the forced unchecked state of a recycled
            // holder does not report a toggle to the fragment.
            holder.enable.setOnCheckedChangeListener(null);
            holder.enable.setChecked(false);
            holder.enable.setEnabled(false);
            holder.detail.setVisibility(View.GONE);
        } else {
            holder.detail.setVisibility(View.VISIBLE);
            if (item instanceof PresenceSimulator) {
                holder.name.setText(R.string.presence_simulator);
                holder.enable.setVisibility(View.VISIBLE);
                // The detail text counts the on ranges in the simulator's boolean schedule, not
                // its single slots.
                int activeScheduleCount = getRangesFromSchedule(((PresenceSimulator) item).schedule);
                holder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, activeScheduleCount, activeScheduleCount));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        OnScheduleClickListener lightControlFragment = (OnScheduleClickListener) mFragment;
                        lightControlFragment.onScheduleClick(item);
                    }
                });
            } else if (item instanceof MeshScheduleSet) {
                holder.name.setText(R.string.program);
                int activeScheduleCount = ((MeshScheduleSet) item).activeProgramCount();
                holder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.active_program_count, activeScheduleCount, activeScheduleCount));
                holder.enable.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
            }
            // The switch is re-enabled here because a placeholder binding may have left this
            // recycled holder disabled.
            holder.enable.setEnabled(true);
            // Detaching before setChecked stops the previous item's listener from firing when the
            // state is set from code.
            holder.enable.setOnCheckedChangeListener(null);
            // Items that are not a Schedule start unchecked.
            holder.enable.setChecked(item instanceof Schedule ? ((Schedule) item).enabled : false);
            holder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (item instanceof Schedule) {
                        ((Schedule) item).enabled = isChecked;
                    } else {
                        ((ScheduleTimer) item).enabled = isChecked;
                        // Switching a timer off resets remainingTime to its full timeout, so it
                        // restarts from the beginning when enabled again.
                        if (!isChecked) {
                            ((ScheduleTimer) item).remainingTime = ((ScheduleTimer) item).timeout;
                        }
                    }
                    // The item's enabled flag is changed in place before the fragment is told, so
                    // the fragment sees the new value.
                    OnScheduleClickListener planningFragment = (OnScheduleClickListener) mFragment;
                    planningFragment.onScheduleToggle(item);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Counts on ranges in a circular slot array, so a range may wrap from the end to the start.
     * The array must not be empty because schedule[0] is read. For example, [F,T,T,F] has one
     * rising edge at i=0 (slot 0 off, slot 1 on), and its end is found at j=2 (slot 2 on, slot 3
     * off), which gives 1.
     */
    private int getRangesFromSchedule(boolean[] schedule) {
        int nbOfRanges = 0;
        for (int i = 0; i < schedule.length; i++) {
            // Count only rising edges
            if (!schedule[i] && schedule[(i + 1) % schedule.length]) {
                // rising edge found. May be a range be we must check for its end
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i + j) % schedule.length] // bit to
                            && !schedule[(i + j + 1) % schedule.length]) // bit to + 1
                    {
                        // end range found
                        nbOfRanges++;
                        break; // stop loop since range end found
                    }
                }
            }
        }
        // A special case where the whole schedule is on and contains no rising edges
        if (nbOfRanges == 0 && schedule[0]) {
            nbOfRanges++;
        }
        return nbOfRanges;
    }

    /**
     * The fragment passed to the constructor must implement this, because the click and toggle
     * handlers cast it without checking.
     */
    public interface OnScheduleClickListener {
        void onScheduleClick(Object schedule);
        void onScheduleToggle(Object schedule);
    }

    /**
     * Caches the three views looked up from list_item_planning so each bind does not search for
     * them again.
     */
    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView detail;
        SwitchCompat enable;

        ViewHolder(final View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.text_name);
            detail = (TextView) view.findViewById(R.id.text_detail);
            enable = (SwitchCompat) view.findViewById(R.id.enable);
        }
    }

    public boolean isLightSupported() {
        return isLightSupported;
    }

    public void setLightSupported(boolean lightSupported) {
        isLightSupported = lightSupported;
    }
}
