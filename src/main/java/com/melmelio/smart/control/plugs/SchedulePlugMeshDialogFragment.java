/*
 * Shows a full-screen dialog for editing one mesh plug schedule, held in a static MeshSchedule
 * that every listener and every instance edits in place. Once the parent DeviceControlFragment
 * exists, onActivityCreated takes the parent's first controller and registers mListener. It then
 * fills the enable switch, the start and end times and the seven day toggles from the schedule,
 * and wires click listeners that change it. Save writes the schedule to the controller; the
 * onWrite callback hands values[0] to the parent as an OnSchedulerChangeListener and closes the
 * dialog, while onRead refreshes the views from a schedule read back.
 */
package com.melmelio.smart.control.plugs;

import android.app.Dialog;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.MeshSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.common.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SchedulePlugMeshDialogFragment extends DialogFragment implements OnSchedulerChangeListener {

    /**
     * Static and non-final, so a new value assigned before onCreateView changes which layout every
     * later instance inflates.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_schedule_plug_mesh;
    /**
     * Controller callbacks, registered in onActivityCreated and unregistered in onDestroy; both
     * handlers touch the views bound in onViewCreated.
     */
    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(DeviceController controller) {
        }

        @Override
        public void onWrite(DeviceController controller, final String property, final Object... values) {
            // The parent fragment must implement OnSchedulerChangeListener or this cast throws
            // ClassCastException, and values[0] is taken to be the MeshSchedule that was written.
            OnSchedulerChangeListener listener = (OnSchedulerChangeListener) getParentFragment();
            listener.onScheduleChange((MeshSchedule) values[0]);
            // The save branch does not dismiss, so the dialog stays open after Save until the
            // controller reports the write here.
            dismiss();
        }

        @Override
        public void onRead(DeviceController controller, final String property, final Object... values) {
            Log.i(getClass().getName(), "onRead() values[0] = " + values[0]);

            // Only a MeshSchedule result is applied; reads of any other kind only produce the log
            // line.
            if (values[0] instanceof MeshSchedule) {
                MeshSchedule schedule = (MeshSchedule) values[0];
                if (schedule != null) {
                    // Replacing the static schedule means later edits and the next Save work on
                    // the object read from the device.
                    mSchedule = schedule;

                    // Schedule enabled
                    mEnable.setChecked(mSchedule.enabled);
                    // A slot whose on-flag is false shows the never text whatever hour it stores,
                    // e.g. startOn false with startTime 07:30 displays never.
                    String startTime = getString(R.string.dawn_simulator_never);
                    if (mSchedule.startOn) {
                        startTime = showHour(mSchedule.startTime);
                    }
                    mStartTime.setText(startTime);
                    String stopTime = getString(R.string.dawn_simulator_never);
                    if (mSchedule.stopOn) {
                        stopTime = showHour(mSchedule.stopTime);
                    }
                    mEndTime.setText(stopTime);

                    // Days
                    mDay1.setActivated(mSchedule.daysOfWeek[1]);
                    mDay2.setActivated(mSchedule.daysOfWeek[2]);
                    mDay3.setActivated(mSchedule.daysOfWeek[3]);
                    mDay4.setActivated(mSchedule.daysOfWeek[4]);
                    mDay5.setActivated(mSchedule.daysOfWeek[5]);
                    mDay6.setActivated(mSchedule.daysOfWeek[6]);
                    mDay7.setActivated(mSchedule.daysOfWeek[0]);
                }
            }
        }

    };
    private SwitchCompat mEnable;
    private TextView mStartTime;
    private TextView mEndTime;
    private RelativeLayout mLayoutStartTime;
    private RelativeLayout mLayoutEndTime;
    private TextView mTextStartTime;
    private TextView mTextEndTime;
    private TextView mDay1;
    private TextView mDay2;
    private TextView mDay3;
    private TextView mDay4;
    private TextView mDay5;
    private TextView mDay6;
    private TextView mDay7;
    private Toolbar mToolbar;

    private static String mType;

    /**
     * Static, so one schedule is shared by every instance and outlives dismissal; instantiate and
     * updateSchedule store clones, while onScheduleChange and onRead store the given object
     * itself.
     */
    private static MeshSchedule mSchedule;

    private int mLastScenePage = -1;

    /**
     * First controller of the parent DeviceControlFragment, set in onActivityCreated and used by
     * Save and onDestroy.
     */
    private DeviceController mDeviceController;

    /**
     * Creates the dialog for a copy of the given schedule
     */
    static public SchedulePlugMeshDialogFragment instantiate(MeshSchedule schedule) {
        Bundle args = new Bundle();
        // The clone goes into the static field rather than the Bundle, so the arguments stay empty
        // and edits apply to the clone.
        mSchedule = schedule.deepClone();

        SchedulePlugMeshDialogFragment fragment = new SchedulePlugMeshDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Leaves the static schedule untouched, so the dialog edits whatever the last instantiate,
     * updateSchedule, onScheduleChange or read stored; if none did, onActivityCreated dismisses
     * it.
     */
    static public SchedulePlugMeshDialogFragment instantiate() {
        Bundle args = new Bundle();

        SchedulePlugMeshDialogFragment fragment = new SchedulePlugMeshDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform title bar is dropped because the toolbar in the layout supplies the title,
        // close icon and save menu.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are only bound here; filling them needs the parent's controller and the schedule,
        // which onActivityCreated handles.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mEnable = (SwitchCompat) view.findViewById(R.id.alarm_switch);
        mLayoutStartTime = (RelativeLayout) view.findViewById(R.id.layout_start_time);
        mTextStartTime = (TextView) view.findViewById(R.id.text_start_time);
        mStartTime = (TextView) view.findViewById(R.id.start_time);
        mLayoutEndTime = (RelativeLayout) view.findViewById(R.id.layout_end_time);
        mTextEndTime = (TextView) view.findViewById(R.id.text_end_time);
        mEndTime = (TextView) view.findViewById(R.id.end_time);
        mDay1 = (TextView) view.findViewById(R.id.day_1);
        mDay2 = (TextView) view.findViewById(R.id.day_2);
        mDay3 = (TextView) view.findViewById(R.id.day_3);
        mDay4 = (TextView) view.findViewById(R.id.day_4);
        mDay5 = (TextView) view.findViewById(R.id.day_5);
        mDay6 = (TextView) view.findViewById(R.id.day_6);
        mDay7 = (TextView) view.findViewById(R.id.day_7);
    }

    /**
     * This setups the DialogFragment views once the activity is created.
     * Setting up the views at this point is appropriate since the context is now available
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The parent must be a DeviceControlFragment with at least one controller, and index 0 is
        // the device written to. The listener is registered before the schedule check, so
        // onDestroy's unregister has a counterpart even when the dialog closes at once.
        mDeviceController = (DeviceController) ((DeviceControlFragment)getParentFragment()).getControllers().get(0);

        // Device listener
        mDeviceController.registerDeviceListener(mListener);

        // A dialog restored after the process was killed has lost the static schedule, so it closes.
        if (mSchedule == null) {
            dismiss();
            return;
        }

        mToolbar.setTitle(R.string.program);
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            // This method will be invoked when a menu item is clicked if the item itself did
            // not already handle the event.
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Handle menu item click events
                switch (item.getItemId()) {
                    case R.id.menu_save:
                        // Sends the shared schedule under the property key plug_mesh_schedule;
                        // closing is left to mListener.onWrite.
                        mDeviceController.write("plug_mesh_schedule", mSchedule);

                        // Tracker
                        String action = "Nightlight on";

                        // An analytics event goes out only when the saved schedule is enabled, and
                        // the activity's application must be SmartControlApplication or the cast
                        // fails.
                        if (mSchedule.enabled && !TextUtils.isEmpty(action)) {
                            Tracker t = ((SmartControlApplication) getActivity().getApplication()).getTracker();
                            t.send(new HitBuilders.EventBuilder().setCategory("General").setAction(action).build());
                        }
                        break;
                    default:
                        break;
                }
                // Returning true marks every item as handled, including ids other than menu_save.
                return true;
            }
        });
        // Closing discards nothing: edits already made to the static schedule stay there for the
        // next instance opened without a schedule.
        mToolbar.setNavigationIcon(R.drawable.ic_close);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mTextStartTime.setText(R.string.nightlight_start_time);
        mTextEndTime.setText(R.string.nightlight_end_time);

        // Any setChecked that changes the switch state, including the call below and those in
        // onRead, runs this listener, which then stores the value it came from.
        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSchedule.enabled = b;
            }
        });
        mEnable.setChecked(mSchedule.enabled);
        String startTime = getString(R.string.dawn_simulator_never);
        if (mSchedule.startOn) {
            startTime = showHour(mSchedule.startTime);
        }
        mStartTime.setText(startTime);

        String stopTime = getString(R.string.dawn_simulator_never);
        if (mSchedule.stopOn) {
            stopTime = showHour(mSchedule.stopTime);
        }
        mEndTime.setText(stopTime);

        // Days
        mDay1.setText(DateUtils.weekDay(getContext(), 1).substring(0, 1));
        mDay1.setActivated(mSchedule.daysOfWeek[1]);

        mDay2.setText(DateUtils.weekDay(getContext(), 2).substring(0, 1));
        mDay2.setActivated(mSchedule.daysOfWeek[2]);

        mDay3.setText(DateUtils.weekDay(getContext(), 3).substring(0, 1));
        mDay3.setActivated(mSchedule.daysOfWeek[3]);

        mDay4.setText(DateUtils.weekDay(getContext(), 4).substring(0, 1));
        mDay4.setActivated(mSchedule.daysOfWeek[4]);

        mDay5.setText(DateUtils.weekDay(getContext(), 5).substring(0, 1));
        mDay5.setActivated(mSchedule.daysOfWeek[5]);

        mDay6.setText(DateUtils.weekDay(getContext(), 6).substring(0, 1));
        mDay6.setActivated(mSchedule.daysOfWeek[6]);

        // The seventh view is labelled with weekday 0 and bound to daysOfWeek[0], so its label
        // matches the flag it toggles. Each label is the first character of the day name, so an
        // empty name would make substring throw.
        mDay7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
        mDay7.setActivated(mSchedule.daysOfWeek[0]);

        // Set up time buttons listeners
        mStartTime.setOnClickListener(new HourClickListener(true));

        // Each HourClickListener copies the slot's hour and minute when it is built, so the picker
        // opens at the time loaded here, not at one later replaced by onRead.
        mEndTime.setOnClickListener(new HourClickListener(false));

        // Set up days buttons listeners
        mDay1.setOnClickListener(new DayClickListener(1));
        // Each argument is the daysOfWeek index its view shows, with mDay7 getting 0.
        mDay2.setOnClickListener(new DayClickListener(2));
        mDay3.setOnClickListener(new DayClickListener(3));
        mDay4.setOnClickListener(new DayClickListener(4));
        mDay5.setOnClickListener(new DayClickListener(5));
        mDay6.setOnClickListener(new DayClickListener(6));
        mDay7.setOnClickListener(new DayClickListener(0));
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // The window is resized after super.onStart, once the dialog window exists; getDialog
        // returns null when the fragment is not shown as a dialog.
        if (dialog != null && dialog.getWindow() != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onActivityCreated so the controller stops calling into a
        // destroyed fragment.
        mDeviceController.unregisterDeviceListener(mListener);
    }

    /**
     * Formats zero-padded 24-hour HH:mm, e.g. hourOfDay 7 and minute 5 give 07:05, and 13 and 45
     * give 13:45; a null time gives the unknown string. Values are padded but not range-checked.
     */
    String showHour(Hour time) {
        int hour;
        int minute;
        String hourText;
        String minuteText;

        String toReturn = getString(R.string.unknown);
        if (time != null) {
            hour = time.hourOfDay;
            minute = time.minute;

            if (hour < 10) {
                hourText = "0" + hour;
            } else {
                hourText = "" + hour;
            }

            if (minute < 10) {
                minuteText = "0" + minute;
            } else {
                minuteText = "" + minute;
            }
            toReturn = hourText + ":" + minuteText;
        }
        return toReturn;
    }

    /**
     * Writes straight into the given schedule's day array, where index 0 is the day shown last.
     */
    void setRepeat(MeshSchedule schedule, int dayOfWeek, boolean value) {
        schedule.daysOfWeek[dayOfWeek] = value;
    }

    @Override
    public void onScheduleChange(MeshSchedule newSchedule) {
        // Stores the given object itself, not a clone, so edits made here also change the caller's
        // schedule.
        mSchedule = newSchedule;
    }

    /**
     * Replaces the edited schedule with a copy of the provided one
     *
     * @param schedule Scheduler
     */
    public void updateSchedule(MeshSchedule schedule) {
        mSchedule = schedule.deepClone();
    }

    /**
     * Opens a time picker for the start slot when start is true, otherwise for the stop slot, and
     * writes the chosen time and on-flag into the static schedule.
     */
    private class HourClickListener implements View.OnClickListener {

        private boolean start;
        /**
         * Time the picker opens at: 00:00 when the slot has no time, updated after each confirmed
         * choice so the next opening shows it.
         */
        private int hour, min = 0;

        private HourClickListener(boolean start) {
            this.start = start;
            if (start) {
                if (mSchedule.startTime != null) {
                    hour = mSchedule.startTime.hourOfDay;
                    min = mSchedule.startTime.minute;
                }
            } else {
                if (mSchedule.stopTime != null) {
                    hour = mSchedule.stopTime.hourOfDay;
                    min = mSchedule.stopTime.minute;
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Uses the picker class from the lights package, not the TimePickerDialog in this
            // package, and its checkbox decides whether the slot is active.
            final com.melmelio.smart.control.lights.TimePickerDialog dialog = new com.melmelio.smart.control.lights.TimePickerDialog(getActivity(), new com.melmelio.smart.control.lights.TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(com.melmelio.smart.control.lights.TimePickerDialog dialog, int hourOfDay, int minute) {
                    // -1: delete button clicked
                    if (hourOfDay != -1 && minute != -1) {
                        if (start) {
                            String time = getString(R.string.dawn_simulator_never);
                            // A checked box turns the slot off: the on-flag becomes false, the
                            // time resets to 00:00 and the label shows never. E.g. box unchecked
                            // and 21:15 picked gives startOn true and shows 21:15.
                            mSchedule.startOn = !dialog.getCheckBox().isChecked();
                            if (!mSchedule.startOn) {
                                mSchedule.startTime = new Hour(0, 0);
                            } else {
                                // An existing Hour is updated in place rather than replaced, so
                                // any other holder of that object sees the new time.
                                if (mSchedule.startTime == null) {
                                    mSchedule.startTime = new Hour(hourOfDay, minute);
                                    time = showHour(mSchedule.startTime);
                                } else {
                                    mSchedule.startTime.hourOfDay = hourOfDay;
                                    mSchedule.startTime.minute = minute;
                                    time = showHour(mSchedule.startTime);
                                }
                            }
                            mStartTime.setText(time);
                            // Kept even when the box was checked, so reopening shows the picked
                            // time although the schedule stores 00:00.
                            hour = hourOfDay;
                            min = minute;
                        } else {
                            String time = getString(R.string.dawn_simulator_never);
                            mSchedule.stopOn = !dialog.getCheckBox().isChecked();
                            if (!mSchedule.stopOn) {
                                mSchedule.stopTime = new Hour(0, 0);
                            } else {
                                if (mSchedule.stopTime == null) {
                                    mSchedule.stopTime = new Hour(hourOfDay, minute);
                                    time = showHour(mSchedule.stopTime);
                                } else {
                                    mSchedule.stopTime.hourOfDay = hourOfDay;
                                    mSchedule.stopTime.minute = minute;
                                    time = showHour(mSchedule.stopTime);
                                }
                            }
                            mEndTime.setText(time);
                            hour = hourOfDay;
                            min = minute;
                        }
                    }
                }
            }, hour, min);

            // Hides the seek bar and text so only the time picker and the checkbox row remain
            // visible.
            dialog.getSeekBar().setVisibility(View.GONE);
            dialog.getTextView().setVisibility(View.GONE);
            dialog.getLayoutCheckBox().setVisibility(View.VISIBLE);
            dialog.getCheckBox().setChecked(false);
            // The picker opens with the box unchecked. The on-flag is taken from the box only when
            // a time is set, so cancel leaves it as it was.
            if (start) {
                dialog.getTimePickerDeactivationTextView().setText(getString(R.string.do_not_switch_on));
            } else {
                dialog.getTimePickerDeactivationTextView().setText(getString(R.string.dawn_simulator_end_checkbox));
            }

            // While the box is checked the picker is dimmed to 30% opacity, marking that its time
            // will not be used.
            dialog.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dialog.getTimePicker().setAlpha(isChecked ? 0.3f : 1);
                }
            });
            dialog.show();
        }
    }

    private class DayClickListener implements View.OnClickListener {
        private int dayIndex;

        private DayClickListener(int day) {
            dayIndex = day;
        }

        @Override
        public void onClick(View view) {
            // The new flag is the inverse of the clicked view's state, read before the branch
            // below toggles that view; e.g. tapping an inactive mDay7 sets daysOfWeek[0] true and
            // activates mDay7.
            setRepeat(mSchedule, dayIndex, !view.isActivated());
            if (dayIndex == 1) {
                mDay1.setActivated(!mDay1.isActivated());
            } else if (dayIndex == 2) {
                mDay2.setActivated(!mDay2.isActivated());
            } else if (dayIndex == 3) {
                mDay3.setActivated(!mDay3.isActivated());
            } else if (dayIndex == 4) {
                mDay4.setActivated(!mDay4.isActivated());
            } else if (dayIndex == 5) {
                mDay5.setActivated(!mDay5.isActivated());
            } else if (dayIndex == 6) {
                mDay6.setActivated(!mDay6.isActivated());
            } else if (dayIndex == 0) {
                mDay7.setActivated(!mDay7.isActivated());
            }
        }
    }
}
