/*
 * Feeds a RecyclerView with schedule rows for a plug mesh screen, mixing null placeholders and
 * model objects in one list. A null at the fragment's presence-simulator or program row index is
 * drawn as an empty entry, while PresenceSimulator and MeshScheduleSet items show a count in their
 * detail text. Row taps and switch flips are forwarded to the owning fragment, which is cast to
 * OnScheduleClickListener. Taps on calendar entries open the dialog given to
 * setCalendarDialogFragment, so that setter must run before such a row is tapped. Each mutator
 * calls notifyDataSetChanged, which rebinds every row.
 */
package com.melmelio.smart.control.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.MeshScheduleSet;
import com.melmelio.core.model.PresenceSimulator;
import com.melmelio.core.model.Schedule;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.CalendarDialogFragment;
import com.melmelio.smart.control.lights.SchedulePlugMeshFragment;

import java.util.ArrayList;
import java.util.Timer;

public class SchedulesPlugMeshAdapter extends RecyclerView.Adapter {

    /**
     * Rows in display order; null entries are placeholders that onBindViewHolder recognises only
     * by their position.
     */
    private ArrayList<Object> mItems = new ArrayList<>();
    private Fragment mFragment;
    FragmentActivity mActivity;
    CalendarDialogFragment calendarDialogFragment;
    private Timer mTimer;
    private boolean mIsColor;
    private int mFixedWhite;

    public void setCalendarDialogFragment(CalendarDialogFragment calendarDialogFragment) {
        this.calendarDialogFragment = calendarDialogFragment;
    }

    /**
     * Must be implemented by the fragment passed to the constructor, since the bind code casts it
     * without a check.
     */
    public interface OnScheduleClickListener {
        void onScheduleClick(Object object);

        void onScheduleToggle(Object object);
    }

    public SchedulesPlugMeshAdapter(Fragment fragment, FragmentActivity fragmentA) {
        mFragment = fragment;
        mItems = new ArrayList<>();
        mActivity = fragmentA;
    }

    /**
     * This flag and mFixedWhite are only passed to PresenceSimulator.getDefaultPresenceSimulator
     * when the empty presence-simulator row is tapped.
     */
    public void setColorSupported(boolean isColorSupported) {
        mIsColor = isColorSupported;
    }

    public void setFixedWhite(int fixedWhite) {
        mFixedWhite = fixedWhite;
    }

    public void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    public void add(Object object) {
        mItems.add(object);
        notifyDataSetChanged();
    }

    /**
     * Removes and then reinserts at the same position, so index must lie within 0..size-1; a bad
     * index makes the list throw before anything changes.
     */
    public void replace(int index, Object object) {
        mItems.remove(index);
        mItems.add(index, object);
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
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(R.layout.list_item_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Object item = mItems.get(position);

        final ViewHolder viewHolder = (ViewHolder) holder;

        // Holders are recycled, so each branch below resets the visibility, text, listener and
        // checked state it relies on instead of assuming a fresh view.
        if (item == null) {
            // A null at any other index gets only the shared switch and detail reset after this
            // if.
            if (position == SchedulePlugMeshFragment.PRESENCE_SIMULATOR_ROW_INDEX) { //Presence simulator row
                viewHolder.name.setText(R.string.presence_simulator);
                viewHolder.enable.setVisibility(View.VISIBLE);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(PresenceSimulator.getDefaultPresenceSimulator(mIsColor, mFixedWhite));
                    }
                });
            } else if (position == SchedulePlugMeshFragment.PROGRAM_ROW_INDEX) { //Calendar row
                viewHolder.name.setText(R.string.calendar);

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(getClass().getName(), "Open fragment with calendar list");
                        calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
                viewHolder.enable.setVisibility(View.GONE);
            }
            // The listener is cleared before setChecked so that a listener left by a recycled
            // model row does not fire and write false into that other model; the switch is then
            // disabled so the user cannot flip it.
            viewHolder.enable.setOnCheckedChangeListener(null);
            viewHolder.enable.setChecked(false);
            viewHolder.enable.setEnabled(false);
            viewHolder.detail.setVisibility(View.GONE);
        } else {
            // Placeholder rows hide the detail and possibly the switch, so both are made visible
            // again here.
            viewHolder.detail.setVisibility(View.VISIBLE);
            viewHolder.enable.setVisibility(View.VISIBLE);
            if (item instanceof PresenceSimulator) {
                viewHolder.name.setText(R.string.presence_simulator);
                int ranges = getRangesFromSchedule(((PresenceSimulator) item).schedule);
                // The range count both picks the plural form and fills the format argument.
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.presence_simulator_detail, ranges, ranges));

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((OnScheduleClickListener) mFragment).onScheduleClick(item);
                    }
                });
            } else if (item instanceof MeshScheduleSet) {
                viewHolder.name.setText(R.string.program);
                int activeCount = ((MeshScheduleSet) item).activeProgramCount();
                viewHolder.detail.setText(mFragment.getResources().getQuantityString(R.plurals.active_program_count, activeCount, activeCount));

                // Program rows show no switch, so it is hidden again after the shared VISIBLE
                // reset above.
                viewHolder.enable.setVisibility(View.GONE);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i(getClass().getName(), "Open fragment with calendar list");
                        calendarDialogFragment.show(mActivity.getSupportFragmentManager(), null);
                    }
                });
            }

            viewHolder.enable.setEnabled(true);
            // Same order as in the placeholder branch: detach first, set the saved state, then
            // attach the new listener, so binding never triggers onScheduleToggle.
            viewHolder.enable.setOnCheckedChangeListener(null);
            // Items that are neither Schedule nor Timer start unchecked whatever their saved state.
            viewHolder.enable.setChecked(item instanceof Schedule ? ((Schedule) item).enabled
                    : item instanceof com.melmelio.core.model.Timer && ((com.melmelio.core.model.Timer) item).enabled);
            viewHolder.enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Schedule items just store the new flag; any other item is treated as a
                    // Timer, and turning it off refills remainingTime from time. The fragment is
                    // told only after the model has changed.
                    if (item instanceof Schedule) {
                        ((Schedule) item).enabled = b;
                    } else {
                        ((com.melmelio.core.model.Timer) item).enabled = b;
                        if (!b) {
                            ((com.melmelio.core.model.Timer) item).remainingTime = ((com.melmelio.core.model.Timer) item).time;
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

    private class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView detail;
        SwitchCompat enable;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.text_name);
            detail = (TextView) view.findViewById(R.id.text_detail);
            enable = (SwitchCompat) view.findViewById(R.id.enable);
        }
    }

    /**
     * Counts circular runs of true slots: each false-to-true start is matched by scanning forward
     * to the first true-to-false end. Example [F,T,T,F,T]: i=0 finds an end at index 2, i=3 finds
     * one at index 4 (its successor wraps to index 0, false), giving 2. [T,F,T] gives 1 because
     * that run wraps around.
     */
    private int getRangesFromSchedule(boolean[] schedule) {
        int ranges = 0;
        for (int i = 0; i < schedule.length; i++) {
            if (!schedule[i] && schedule[(i + 1) % schedule.length]) {
                for (int j = 1; j < schedule.length; j++) {
                    if (schedule[(i + j) % schedule.length] && !schedule[(i + j + 1) % schedule.length]) {
                        ranges++;
                        break;
                    }
                }
            }
        }
        // With no false-to-true edge, a true first slot means every slot is true, which counts as
        // one range; all false gives 0. The array must hold at least one slot, since schedule[0]
        // is read.
        if (ranges == 0 && schedule[0]) {
            ranges++;
        }
        return ranges;
    }

}
