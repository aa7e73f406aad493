/*
 * Shows and edits the switch-on/switch-off schedule rules of a single plug, and keeps them in step
 * with the device. When a device connects, the fragment writes the current time to it and reads
 * "plug_schedule". The reply is cached per device uuid in mMapRules, and the same list object is
 * handed to PlugRuleAdapter. Every edit in the list (time, name, active switch, repeat days, add,
 * delete, undo) changes that list in place and then calls startInactivityTimer. That call
 * debounces a single write of the whole list back to "plug_schedule", and onPause flushes any
 * write still pending. The add button is hidden while five or more rules are shown. For a group
 * item, only a placeholder view is shown and no rules are loaded.
 */
package com.melmelio.smart.control.plugs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.TimePickerDialog;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Expects getControllers() to hold at least one controller whenever the item is not a group,
 * because index 0 is used as the plug being scheduled.
 */
public class CalendarLegacyFragment extends DeviceControlFragment {

    /**
     * Public and not final, so any code can swap the layout inflated in onCreateView.
     */
    public static int LAYOUT_ID = R.layout.fragment_calendar;

    /**
     * Debounce delay in milliseconds between the last edit and the write of the schedule to the
     * device.
     */
    private static final int SAVE_DELAY = 500;

    /**
     * Switch-on time given to a rule created by onAdd, 07:00.
     */
    private final byte DEFAULT_ON_HOUR = 7, DEFAULT_ON_MIN = 0;

    /**
     * Switch-off time given to a rule created by onAdd, 23:00.
     */
    private final byte DEFAULT_OFF_HOUR = 23, DEFAULT_OFF_MIN = 0;

    private TextView mEmpty;

    private ExpandableListView mListView;

    private View mAddButton, mEmptyView, mDeviceView;

    private TextView mGroupView;

    private PlugRuleAdapter mRuleAdapter;

    /**
     * Schedule lists keyed by device uuid, filled by onRead and by onAdd. Each entry is the same
     * list object the adapter edits, so mSaveRunnable sees every edit without copying.
     */
    private Map<String, ArrayList<AutoActivationRule>> mMapRules = new HashMap<String, ArrayList<AutoActivationRule>>();

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. It carries both the debounced save and the delayed scroll from
     * expandGroupSmoothly.
     */
    private final Handler mHandler = new Handler();

    /**
     * True from startInactivityTimer until mSaveRunnable runs; onPause reads it to decide whether
     * a flush is owed.
     */
    private boolean mSavePending;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Uses the platform list and empty ids, so the empty view set below replaces the list
        // while the adapter reports no groups.
        mListView = (ExpandableListView) view.findViewById(android.R.id.list);
        mEmptyView = view.findViewById(android.R.id.empty);
        mEmpty = (TextView) view.findViewById(R.id.no_schedules);
        mDeviceView = view.findViewById(R.id.device_view);
        mGroupView = (TextView) view.findViewById(R.id.group_view);
        mAddButton = view.findViewById(R.id.fab_add_rule);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is built here rather than in onViewCreated because it needs getActivity()
        // for its inflater and dialogs.
        mRuleAdapter = new PlugRuleAdapter(getActivity(), mListView);
        mListView.setAdapter(mRuleAdapter);

        mListView.setEmptyView(mEmptyView);
        mEmpty.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0, 0);
        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // onAdd returns the new rule count. Reaching 5 hides the button, so a user can add
                // at most up to five rules from here.
                if (mRuleAdapter.onAdd() < 5) {
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddButton.setActivated(true);
                } else {
                    mAddButton.setVisibility(View.GONE);
                }
            }
        });

        // A group item shows only the group placeholder and never touches mMapRules or the
        // adapter, so its list stays empty.
        if (getItem().isGroup()) {
            mDeviceView.setVisibility(View.GONE);
            mGroupView.setVisibility(View.VISIBLE);
            mGroupView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_empty_schedules, 0,
                    0);
        } else {
            mGroupView.setVisibility(View.GONE);
            mDeviceView.setVisibility(View.VISIBLE);

            // For a single device, the first controller is the plug whose schedule this page
            // shows.
            DeviceController controller = getControllers().get(0);

            int ruleCount = 0;
            if (getItem() instanceof DeviceItem) {
                DeviceController deviceController = getControllers().get(0);
                if (deviceController.getDevice().uuid.equals(controller.getDevice().uuid)) {
                    // A list exists here only if an earlier onRead or onAdd in this fragment
                    // instance stored it.
                    ArrayList<AutoActivationRule> list = mMapRules.get(controller.getDevice().uuid);
                    if (list != null) {
                        ruleCount = list.size();
                        // Hands over the cached list itself, so edits in the adapter land in
                        // mMapRules.
                        mRuleAdapter.setRules(list);
                    } else if (controller.isConnected()) {
                        // A page made after the link came up reads the device now.
                        onConnected(controller);
                    }
                }
            }

            // When nothing is loaded yet, ruleCount stays 0 and the add button is shown. onRead
            // sets the button again once the schedule arrives.
            if (ruleCount < 5) {
                mAddButton.setActivated(true);
                mAddButton.setVisibility(View.VISIBLE);
            } else {
                mAddButton.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onPause() {
        // A pending mSaveRunnable is run now, before the activity disconnects the device, so
        // edits made in the last SAVE_DELAY ms before leaving are still written.
        if (mSavePending) {
            // Removing the posted copy first ensures the write happens once, here, rather than
            // again after the delay.
            mHandler.removeCallbacks(mSaveRunnable);
            mSaveRunnable.run();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending mSaveRunnable has already run in onPause.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
        // Sends the phone's current time in epoch milliseconds before asking for the schedule.
        controller.write("time", System.currentTimeMillis());

        // The answer comes back asynchronously through onRead with the "plug_schedule" property.
        getRuleData(controller);
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);
        // Other properties are left to the superclass; only the schedule reply is handled here.
        if (property.equals("plug_schedule")) {
            ArrayList<AutoActivationRule> list = DeviceController.cast(values[0]);
            // Replaces any cached list for this uuid. The adapter then works on the new object, so
            // older edits to the previous list are no longer saved.
            mMapRules.put(controller.getDevice().uuid, list);

            // Only a single-device item binds the list to the adapter; a group keeps its
            // placeholder.
            if (getItem() instanceof DeviceItem) {
                int ruleCount = list.size();
                mRuleAdapter.setRules(list);

                // Same five-rule limit as the add button's own handler, applied to a freshly read
                // schedule.
                if (ruleCount < 5) {
                    mAddButton.setActivated(true);
                    mAddButton.setVisibility(View.VISIBLE);
                } else {
                    mAddButton.setVisibility(View.GONE);
                }
            }
        }

    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Restarts the countdown on every edit, so a burst of edits produces one write. For example,
     * edits at 0 ms and 300 ms lead to one write at 800 ms.
     */
    public void startInactivityTimer() {
        mHandler.removeCallbacks(mSaveRunnable);
        mSavePending = true;
        mHandler.postDelayed(mSaveRunnable, SAVE_DELAY);
    }

    // Writes the device's schedule once edits have stopped for SAVE_DELAY ms.
    private Runnable mSaveRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before writing, so onPause does not run the save a second time.
            mSavePending = false;

            // Writes only for a single device, using the same first controller whose uuid keyed
            // the list.
            if (getItem() instanceof DeviceItem) {
                DeviceController deviceController = getControllers().get(0);
                ArrayList<AutoActivationRule> list = mMapRules.get(deviceController.getDevice().uuid);
                // Nothing has been read or added for this device yet, so there is nothing to send.
                if (list != null) {
                    deviceController.write("plug_schedule", list);
                }
            }
        }
    };

    /**
     * Renders each rule as a group row holding its name, on/off times, active switch and repeat
     * summary. Each group has one child row holding day toggles, collapse and delete. At most one
     * group is kept expanded and marked checked in the list view. All edits mutate the rules in
     * mRules and end in startInactivityTimer.
     */
    private class PlugRuleAdapter extends BaseExpandableListAdapter {

        /**
         * Null until setRules or onAdd; getGroupCount then reports 0 so no row is requested.
         * Otherwise it is the same list object stored in mMapRules.
         */
        private ArrayList<AutoActivationRule> mRules;

        /**
         * Only the most recent deletion is kept, so a second delete before undo replaces the first
         * one.
         */
        private AutoActivationRule mDeletedRule;

        /**
         * -1 means there is nothing to undo.
         */
        private int mDeletedIndex = -1;

        private Activity mActivity;

        private ExpandableListView mListView;

        private LayoutInflater mInflater;

        /**
         * -1 means no group is expanded. It is updated on expand, collapse, delete and during
         * binding, so only one detail row stays open.
         */
        private int mLastExpandedPosition = -1;

        PlugRuleAdapter(Activity activity, ExpandableListView listView) {
            super();
            mActivity = activity;
            mListView = listView;
            mInflater = activity.getLayoutInflater();
        }

        /**
         * Keeps a reference to the caller's list without copying, then redraws.
         */
        void setRules(ArrayList<AutoActivationRule> alarms) {
            mRules = alarms;
            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            // Ids are derived from positions, so they change whenever a rule is inserted or
            // removed.
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // The single child of each group stands for the rule's detail row and is represented
            // by the rule's name.
            return mRules != null ? mRules.get(groupPosition).name : null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Encodes group and child into one id; for group 3, child 0 this gives 30. Since each
            // group has one child, ids never collide.
            return groupPosition * 10 + childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Every rule has exactly one detail row.
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mRules != null ? mRules.get(groupPosition) : null;
        }

        @Override
        public void onGroupExpanded(int groupPosition) {

            // Collapses and unchecks the previously open group so that only one rule is expanded
            // at a time.
            if (groupPosition != mLastExpandedPosition && mLastExpandedPosition >= 0) {
                mListView.collapseGroup(mLastExpandedPosition);
                mListView.setItemChecked(mLastExpandedPosition, false);
            }

            super.onGroupExpanded(groupPosition);
            // Marks the opened group as checked in the list view, and records it as the open one.
            mListView.setItemChecked(groupPosition, true);

            mLastExpandedPosition = groupPosition;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
            mListView.setItemChecked(groupPosition, false);
        }

        @Override
        public int getGroupCount() {
            return mRules != null ? mRules.size() : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(final int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {

            // The cast is safe here because rows are only requested while getGroupCount is above
            // 0, which requires mRules to be set.
            final AutoActivationRule group = (AutoActivationRule) getGroup(groupPosition);

            final GroupViewHolder holder;
            if (convertView == null) {
                // Inflates without a parent; the view holder is then stored as the tag for reuse
                // when the row is recycled.
                convertView = mInflater.inflate(R.layout.item_alarm_plug, null);

                holder = new GroupViewHolder();
                holder.alarmLabel = (TextView) convertView.findViewById(R.id.alarm_name_label);
                holder.powerOnControl = (TextView) convertView.findViewById(R.id.control_pwr_on);
                holder.powerOnValue = (TextView) convertView.findViewById(R.id.val_power_on);
                holder.powerOffControl = (TextView) convertView.findViewById(R.id.control_pwr_off);
                holder.powerOffValue = (TextView) convertView.findViewById(R.id.val_power_off);
                holder.alarmSwitch = (SwitchCompat) convertView.findViewById(R.id.alarm_switch);
                holder.repeterInfo = (TextView) convertView.findViewById(R.id.repeter);
                holder.repeterLine = (RelativeLayout) convertView.findViewById(R.id.repeter_line);

                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }

            // The holder is re-pointed to the rule now shown, so listeners attached earlier act on
            // this rule when they fire.
            holder.alarm = group;
            holder.groupPosition = groupPosition;
            holder.alarmLabel.setText(group.name);
            holder.alarmSwitch.setChecked(group.active);
            holder.repeterInfo.setText(weekRepeat(group));
            holder.powerOnValue.setVisibility(View.VISIBLE);

            // A missing switch-on time is shown as the "never" string rather than an empty clock.
            if (group.hourOn != null) {
                holder.powerOnValue.setText(showHour(group, true));
            } else {
                holder.powerOnValue.setText(R.string.never);
            }
            holder.powerOffValue.setVisibility(View.VISIBLE);
            if (group.hourOff != null) {
                holder.powerOffValue.setText(showHour(group, false));
            } else {
                holder.powerOffValue.setText(R.string.never);
            }
            holder.repeterLine.setVisibility(View.VISIBLE);

            // An expanded row hides its repeat summary, because the detail row shows the day
            // toggles instead. It also records the position so the one-open rule holds after a
            // redraw.
            if (isExpanded) {
                mLastExpandedPosition = groupPosition;
                holder.repeterLine.setVisibility(View.GONE);
            }

            // Listeners are attached again on every bind because a recycled view may have been
            // showing another rule.
            setGroupListeners(holder);

            return convertView;
        }

        @Override
        public View getChildView(final int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            // Uses the group's rule because the child row shows details of that same rule.
            final AutoActivationRule group = (AutoActivationRule) getGroup(groupPosition);

            GroupDetailsViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_alarm_detail, null);

                holder = new GroupDetailsViewHolder();
                holder.collapseButton = (TextView) convertView.findViewById(R.id.collapse);
                holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete);
                holder.day1 = (TextView) convertView.findViewById(R.id.day_1);
                holder.day2 = (TextView) convertView.findViewById(R.id.day_2);
                holder.day3 = (TextView) convertView.findViewById(R.id.day_3);
                holder.day4 = (TextView) convertView.findViewById(R.id.day_4);
                holder.day5 = (TextView) convertView.findViewById(R.id.day_5);
                holder.day6 = (TextView) convertView.findViewById(R.id.day_6);
                holder.day7 = (TextView) convertView.findViewById(R.id.day_7);
                convertView.setTag(holder);
            } else {
                holder = (GroupDetailsViewHolder) convertView.getTag();
            }

            holder.alarm = group;
            holder.groupPosition = groupPosition;

            // Each toggle shows the first character of the weekday name. day1 to day6 use indices
            // 1 to 6, and day7 uses index 0, so index 0 is shown last, matching weekRepeat.
            holder.day1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
            holder.day1.setActivated(isRepeat(group, 1));
            holder.day2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
            holder.day2.setActivated(isRepeat(group, 2));
            holder.day3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
            holder.day3.setActivated(isRepeat(group, 3));
            holder.day4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
            holder.day4.setActivated(isRepeat(group, 4));
            holder.day5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
            holder.day5.setActivated(isRepeat(group, 5));
            holder.day6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
            holder.day6.setActivated(isRepeat(group, 6));
            holder.day7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
            holder.day7.setActivated(isRepeat(group, 0));

            setGroupDetailsListeners(holder);

            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // The detail row is not selectable itself; its buttons handle their own clicks.
            return false;
        }

        /**
         * Expands the given group, closing the previous one, unless it is already open. In both
         * cases it then scrolls the list to it.
         */
        void expandGroupSmoothly(final int groupPosition) {
            if (mLastExpandedPosition != groupPosition) {
                if (mLastExpandedPosition >= 0) {
                    mListView.collapseGroup(mLastExpandedPosition);
                    mListView.setItemChecked(mLastExpandedPosition, false);
                }
                mListView.expandGroup(groupPosition);
                mListView.setItemChecked(groupPosition, true);
                mLastExpandedPosition = groupPosition;
            }
            // The scroll is posted 200 ms later on mHandler, and is dropped if onDestroy clears
            // the handler first.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mListView.smoothScrollToPosition(groupPosition);
                }
            }, 200);
        }

        /**
         * Puts the last deleted rule back at its old position and schedules a save. It returns the
         * new count, or 0 when there was nothing to undo, which the Snackbar handler treats as
         * below the limit.
         */
        int onUndo() {
            if (mDeletedIndex != -1) {
                // Reinserting at the stored index restores the order. For example, deleting B from
                // A,B,C leaves A,C, and undo gives back A,B,C.
                mRules.add(mDeletedIndex, mDeletedRule);
                notifyDataSetChanged();
                expandGroupSmoothly(mDeletedIndex);
                mDeletedIndex = -1;
                mDeletedRule = null;
                startInactivityTimer();
                return mRules.size();
            }
            return 0;
        }

        int onAdd() {
            // A new rule uses the "schedule" string as its name, switches on at 07:00 and off at
            // 23:00, has all seven repeat days false, and passes false as its last constructor
            // argument.
            AutoActivationRule rule = new AutoActivationRule(getActivity().getResources()
                    .getString(R.string.schedule),
                    new Hour(DEFAULT_ON_HOUR, DEFAULT_ON_MIN),
                    new Hour(DEFAULT_OFF_HOUR, DEFAULT_OFF_MIN),
                    new boolean[] {
                            false, false, false, false, false, false, false
                    },
                    false);

            // The first rule for a device that never returned a schedule starts a new list. The
            // list is stored in mMapRules under the device uuid so mSaveRunnable can find it.
            if (mRules == null) {
                mRules = new ArrayList<AutoActivationRule>();
                DeviceController devController = getControllers().get(0);
                mMapRules.put(devController.getDevice().uuid, mRules);
            }
            mRules.add(rule);
            notifyDataSetChanged();
            // Opens the new rule, which is always the last group.
            expandGroupSmoothly(mRules.size() - 1);
            startInactivityTimer();

            return mRules.size();
        }

        /**
         * Wires the group row's controls to holder.alarm. Each change updates the row text
         * directly and then schedules a save.
         */
        private void setGroupListeners(final GroupViewHolder holder) {

            View.OnClickListener powerOnClickListener = null;
            TimePickerDialog.OnTimeSetListener timeOnSetListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {

                    // A -1 hour or minute is taken as a request to clear the switch-on time, which
                    // is then shown as "never".
                    if (hourOfDay != -1 && minute != -1) {
                        // An existing Hour object is updated in place, so the rule keeps the same
                        // object.
                        if (holder.alarm.hourOn == null) {
                            holder.alarm.hourOn = new Hour(hourOfDay, minute);
                        } else {
                            holder.alarm.hourOn.hourOfDay = hourOfDay;
                            holder.alarm.hourOn.minute = minute;
                        }
                        holder.powerOnValue.setText(showHour(holder.alarm, true));
                        holder.powerOnValue.setVisibility(View.VISIBLE);

                        // Only when both times exist can they be compared for the on-before-off
                        // warning.
                        if (holder.alarm.hourOff != null) {
                            checkTimeAlarm(hourOfDay, minute, holder.alarm.hourOff.hourOfDay,
                                    holder.alarm.hourOff.minute, isRecursive(holder.alarm));
                        }
                    } else {
                        holder.alarm.hourOn = null;
                        holder.powerOnValue.setText(R.string.never);
                    }
                    // Runs on both the set and the cleared path, so either change is written to
                    // the device.
                    startInactivityTimer();
                }
            };
            powerOnClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // -1 values are passed to the picker when the rule has no switch-on time.
                    int hour = holder.alarm.hourOn == null ? -1 : holder.alarm.hourOn.hourOfDay;
                    int minute = holder.alarm.hourOn == null ? -1 : holder.alarm.hourOn.minute;
                    final TimePickerDialog dialog = new TimePickerDialog(mActivity,
                            timeOnSetListener,
                            hour, minute);
                    dialog.getTimePickerDeactivationTextView().setText(
                            getString(R.string.do_not_switch_on));
                    // Toggling the checkbox dims and disables the picker while it is checked.
                    dialog.getCheckBox().setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                        boolean isChecked) {
                                    dialog.getTimePicker().setAlpha(isChecked ? .3f : 1.f);
                                    dialog.getTimePicker().setEnabled(!isChecked);
                                    holder.alarm.hourOn = null;
                                }
                            });
                    dialog.show();
                }
            };
            // Mirrors the switch-on listener for hourOff, including the -1 clearing rule and the
            // ordering check with hourOn.
            TimePickerDialog.OnTimeSetListener timeOffSetListener = new TimePickerDialog.OnTimeSetListener() {

                @Override
                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute) {

                    if (hourOfDay != -1 && minute != -1) {
                        if (holder.alarm.hourOff == null) {
                            holder.alarm.hourOff = new Hour(hourOfDay, minute);
                        } else {
                            holder.alarm.hourOff.hourOfDay = hourOfDay;
                            holder.alarm.hourOff.minute = minute;
                        }
                        holder.powerOffValue.setText(showHour(holder.alarm, false));
                        holder.powerOffValue.setVisibility(View.VISIBLE);

                        if (holder.alarm.hourOn != null) {
                            checkTimeAlarm(holder.alarm.hourOn.hourOfDay, holder.alarm.hourOn.minute,
                                    hourOfDay, minute, isRecursive(holder.alarm));
                        }
                    } else {
                        holder.alarm.hourOff = null;
                        holder.powerOffValue.setText(R.string.never);
                    }
                    startInactivityTimer();
                }
            };
            final View.OnClickListener powerOffClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    int hour = holder.alarm.hourOff == null ? -1 : holder.alarm.hourOff.hourOfDay;
                    int minute = holder.alarm.hourOff == null ? -1 : holder.alarm.hourOff.minute;
                    final TimePickerDialog dialog = new TimePickerDialog(mActivity,
                            timeOffSetListener,
                            hour, minute);
                    dialog.getTimePickerDeactivationTextView().setText(
                            getString(R.string.do_not_switch_off));
                    dialog.getCheckBox().setOnCheckedChangeListener(
                            new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                        boolean isChecked) {
                                    dialog.getTimePicker().setAlpha(isChecked ? .3f : 1.f);
                                    dialog.getTimePicker().setEnabled(!isChecked);
                                    holder.alarm.hourOff = null;
                                }
                            });
                    dialog.show();
                }
            };

            // The caption and the time value open the same picker, for both switch-on and
            // switch-off.
            holder.powerOnControl.setOnClickListener(powerOnClickListener);
            holder.powerOnValue.setOnClickListener(powerOnClickListener);
            holder.powerOffControl.setOnClickListener(powerOffClickListener);
            holder.powerOffValue.setOnClickListener(powerOffClickListener);

            // Flipping the switch stores the rule's active flag and schedules a save.
            holder.alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    holder.alarm.active = isChecked;
                    startInactivityTimer();
                }
            });

            // Tapping the name opens a text dialog prefilled with the current label.
            holder.alarmLabel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    final View view = View.inflate(mActivity, R.layout.edit_alarm, null);
                    final EditText input = (EditText) view.findViewById(R.id.input);
                    input.setText(holder.alarmLabel.getText());
                    new AlertDialog.Builder(mActivity).setView(view)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                            // The new name is stored on the rule and shown on the
                                            // row at once, without waiting for a redraw.
                                            holder.alarm.name = input.getText().toString();
                                            holder.alarmLabel.setText(input.getText());
                                            InputMethodManager imm = (InputMethodManager)
                                                    mActivity
                                                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                                            // Hides the soft keyboard that editing the name
                                            // brought up.
                                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                            startInactivityTimer();
                                        }
                                    })
                            .show();

                }
            });
        }

        // Warns when the switch-on time would not come before the switch-off time.
        void checkTimeAlarm(int hourOn, int minuteOn, int hourOff, int minuteOff,
                boolean isRecursive) {
            // Each Calendar is taken from the current moment, so the seconds and milliseconds of
            // now are kept, and only the hour and minute are replaced.
            final Calendar now = Calendar.getInstance();

            final Calendar onTime = Calendar.getInstance();
            onTime.set(Calendar.HOUR_OF_DAY, hourOn);
            onTime.set(Calendar.MINUTE, minuteOn);

            final Calendar offTime = Calendar.getInstance();
            offTime.set(Calendar.HOUR_OF_DAY, hourOff);
            offTime.set(Calendar.MINUTE, minuteOff);

            // For a rule with no repeat day, a time already passed today moves to tomorrow. A
            // repeating rule keeps both times on today.
            if (!isRecursive) {
                if (onTime.getTimeInMillis() < now.getTimeInMillis()) {
                    onTime.add(Calendar.DAY_OF_YEAR, 1);
                }
                if (offTime.getTimeInMillis() < now.getTimeInMillis()) {
                    offTime.add(Calendar.DAY_OF_YEAR, 1);
                }
            }

            // Subtracting now from both sides is the same as comparing the two instants. For
            // example, at 10:00 a one-off rule with on at 09:00 and off at 23:00 moves on to
            // tomorrow 09:00, which is 23 h after 13 h, so the toast appears. The same times on a
            // repeating rule give -1 h against 13 h, so there is no toast. Equal times also warn.
            if (onTime.getTimeInMillis() - now.getTimeInMillis() >= offTime.getTimeInMillis()
                    - now.getTimeInMillis()) {
                Toast.makeText(getActivity(), R.string.timer_on_unused, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Wires the detail row's collapse, delete and day toggles to holder.alarm and
         * holder.groupPosition.
         */
        private void setGroupDetailsListeners(final GroupDetailsViewHolder holder) {
            holder.collapseButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mListView.collapseGroup(holder.groupPosition);
                    // Resetting to -1 means the next expand does not try to collapse this row
                    // again.
                    mLastExpandedPosition = -1;
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // When the last rule is deleted, its position is unchecked first, because that
                    // position no longer exists after the removal.
                    if (holder.groupPosition == mRules.size() - 1) {
                        mListView.setItemChecked(holder.groupPosition, false);
                    }
                    // Detaches this row's listeners before the rule is removed; they are attached
                    // again when the row is next bound.
                    removeGroupDetailsListeners(holder);
                    // Keeps the removed rule and its index so that onUndo can restore it.
                    mDeletedRule = mRules.remove(holder.groupPosition);
                    mDeletedIndex = holder.groupPosition;
                    mLastExpandedPosition = -1;

                    // The Snackbar's undo action restores the rule and applies the five-rule limit
                    // to the add button using the count onUndo returns.
                    Snackbar
                            .make(mListView, R.string.deleted, Snackbar.LENGTH_SHORT)
                            .setAction(R.string.undo, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    if (mRuleAdapter.onUndo() < 5) {
                                        mAddButton.setVisibility(View.VISIBLE);
                                        mAddButton.setActivated(true);
                                    } else {
                                        mAddButton.setVisibility(View.GONE);
                                    }
                                }
                            }).show();

                    // After a deletion, the add button is shown without checking the count.
                    mAddButton.setVisibility(View.VISIBLE);
                    mAddButton.setActivated(true);

                    notifyDataSetChanged();

                    // If the deleted rule was the last one, the new last rule is opened. For
                    // example, deleting index 2 of three leaves two, so index 1 expands. When the
                    // list becomes empty, -1 matches the reset mLastExpandedPosition, so nothing
                    // expands and only the delayed scroll is posted.
                    if (holder.groupPosition == mRules.size()) {
                        expandGroupSmoothly(mRules.size() - 1);
                    }
                    // The save is scheduled with the rule already removed; an undo schedules
                    // another save.
                    startInactivityTimer();
                }
            });

            // Each instance toggles one entry of daysOfWeek for the rule bound to this detail row.
            class DayClickListener implements View.OnClickListener {
                private int dayIndex;

                DayClickListener(int index) {
                    dayIndex = index;
                }

                @Override
                public void onClick(View v) {
                    // The view's activated state reflects the stored day, so inverting it flips
                    // that day.
                    setRepeat(holder.alarm, dayIndex, !v.isActivated());

                    // Changing the repeat days changes how checkTimeAlarm shifts past times, so
                    // the on/off ordering is checked again.
                    if (holder.alarm.hourOn != null && holder.alarm.hourOff != null) {
                        checkTimeAlarm(holder.alarm.hourOn.hourOfDay, holder.alarm.hourOn.minute,
                                holder.alarm.hourOff.hourOfDay, holder.alarm.hourOff.minute,
                                isRecursive(holder.alarm));
                    }

                    // Redraws so the day toggle and the group row's repeat summary both show the
                    // new day set.
                    notifyDataSetChanged();
                    startInactivityTimer();
                }
            }

            // day1 to day6 use indices 1 to 6, and day7 uses index 0, matching the labels set in
            // getChildView.
            holder.day1.setOnClickListener(new DayClickListener(1));
            holder.day2.setOnClickListener(new DayClickListener(2));
            holder.day3.setOnClickListener(new DayClickListener(3));
            holder.day4.setOnClickListener(new DayClickListener(4));
            holder.day5.setOnClickListener(new DayClickListener(5));
            holder.day6.setOnClickListener(new DayClickListener(6));
            holder.day7.setOnClickListener(new DayClickListener(0));
        }

        /**
         * Clears every click listener that setGroupDetailsListeners attached to this row.
         */
        private void removeGroupDetailsListeners(final GroupDetailsViewHolder holder) {
            holder.collapseButton.setOnClickListener(null);
            holder.deleteButton.setOnClickListener(null);
            holder.day1.setOnClickListener(null);
            holder.day2.setOnClickListener(null);
            holder.day3.setOnClickListener(null);
            holder.day4.setOnClickListener(null);
            holder.day5.setOnClickListener(null);
            holder.day6.setOnClickListener(null);
            holder.day7.setOnClickListener(null);
        }

        /**
         * Builds the repeat summary by listing days 1 upward first and day 0 last,
         * comma-separated. For example, days 1 and 0 selected give "weekDay(1), weekDay(0)".
         */
        String weekRepeat(AutoActivationRule alarm) {
            int dayRepeat = 0;
            String day = "";
            for (int i = 1; i < alarm.daysOfWeek.length; i++) {
                if (alarm.daysOfWeek[i]) {
                    day += DateUtils.weekDay(getContext(), i) + ", ";
                    dayRepeat++;
                }
            }
            if (alarm.daysOfWeek[0]) {
                day += DateUtils.weekDay(getContext(), 0) + ", ";
                dayRepeat++;
            }
            // No selected day shows the no-repetition string, and all seven show the everyday
            // string instead of a list.
            if (dayRepeat == 0) {
                day = getContext().getString(R.string.no_repetition);
            } else if (dayRepeat == 7) {
                day = getContext().getString(R.string.everyday);
            } else if (day.length() > 2) {
                day = day.substring(0, day.length() - 2);
            }
            return day;
        }

        /**
         * Formats the switch-on time when newOn is true, and the switch-off time otherwise. It
         * returns an empty string when that time is null.
         */
        String showHour(AutoActivationRule alarm, boolean newOn) {
            int h = -1, m = -1;
            String hour = "";

            if ((newOn && alarm.hourOn != null) || (!newOn && alarm.hourOff != null)) {
                h = newOn ? alarm.hourOn.hourOfDay : alarm.hourOff.hourOfDay;
                m = newOn ? alarm.hourOn.minute : alarm.hourOff.minute;
                // Pads hour and minute to two digits each; for example, 7 and 5 give "07:05".
                hour = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
            }
            return hour;
        }

        boolean isRepeat(AutoActivationRule alarm, int day) {
            return alarm.daysOfWeek[day];
        }

        /**
         * True when at least one repeat day is selected; checkTimeAlarm uses this to decide
         * whether to shift past times.
         */
        boolean isRecursive(AutoActivationRule alarm) {
            for (boolean day : alarm.daysOfWeek) {
                if (day) {
                    return true;
                }
            }

            return false;
        }

        void setRepeat(AutoActivationRule alarm, int day, boolean check) {
            alarm.daysOfWeek[day] = check;
        }
    }

    /**
     * View holder for a group row. It holds the rule and position bound at the last getGroupView
     * call, and its listeners read these when a click arrives.
     */
    private static class GroupViewHolder {
        AutoActivationRule alarm;

        int groupPosition;

        TextView alarmLabel;

        TextView powerOnControl;

        TextView powerOnValue;

        TextView powerOffControl;

        TextView powerOffValue;

        SwitchCompat alarmSwitch;

        TextView repeterInfo;

        RelativeLayout repeterLine;

    }

    /**
     * View holder for a detail row. It holds the rule and position bound at the last getChildView
     * call, for the collapse, delete and day listeners.
     */
    private static class GroupDetailsViewHolder {
        int groupPosition;

        TextView collapseButton;

        ImageButton deleteButton;

        /**
         * day1 to day6 show repeat indices 1 to 6, and day7 shows index 0.
         */
        TextView day1, day2, day3, day4, day5, day6, day7;

        AutoActivationRule alarm;
    }

    /**
     * Sends a read request only; the schedule itself arrives later in onRead.
     */
    private void getRuleData(DeviceController controller) {
        controller.read("plug_schedule");
    }

}
