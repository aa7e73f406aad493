/*
 * Full-screen dialog for editing one plug schedule: on and off times, an enabled switch and the
 * set of repeat weekdays, which it then writes to every device controller of the parent fragment.
 * The schedule is held in a static field. It is set by instantiate(schedule), updateSchedule or
 * onScheduleChange, and any schedule the first controller reads replaces it. The click listeners
 * edit that object in place and mark it as changed. Saving writes it to each controller; the write
 * callback from the first controller passes it to the parent and closes the dialog. Leaving with
 * unsaved edits, by the toolbar arrow or the back key, asks for confirmation first.
 */
package com.melmelio.smart.control.plugs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.lights.TimePickerDialog;

import java.util.ArrayList;

public class SchedulePlugDialogFragment extends DialogFragment implements OnSchedulerChangeListener {
    /**
     * Layout inflated in onCreateView; it must contain every id bound below.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_schedule_plug_mesh;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.alarm_switch)
    SwitchCompat mEnable;

    @BindView(R.id.text_start_time)
    TextView mTextStartTime;
    @BindView(R.id.start_time)
    TextView mStartTime;
    @BindView(R.id.text_end_time)
    TextView mTextEndTime;
    @BindView(R.id.end_time)
    TextView mEndTime;
    @BindView(R.id.day_1)
    TextView mDay1;
    @BindView(R.id.day_2)
    TextView mDay2;
    @BindView(R.id.day_3)
    TextView mDay3;
    @BindView(R.id.day_4)
    TextView mDay4;
    @BindView(R.id.day_5)
    TextView mDay5;
    @BindView(R.id.day_6)
    TextView mDay6;
    @BindView(R.id.day_7)
    TextView mDay7;
    /**
     * First controller in the parent's list; its listener handles reads and the close after
     * saving, and its device properties choose between open/close and on/off wording.
     */
    private DeviceController mDeviceController;

    /**
     * Copy of the parent's controllers, filled in onActivityCreated; saving writes to each of
     * them.
     */
    ArrayList<DeviceController> deviceControllersList;

    /**
     * Static, so every instance of this dialog shares this one object and it outlives any
     * instance; all views and listeners read and edit it.
     */
    private static PlugSchedule mSchedule;

    /**
     * Stores a deep clone so edits made here do not reach the caller's schedule before saving; the
     * bundle stays empty because the schedule is passed through the static field.
     */
    public static SchedulePlugDialogFragment instantiate(PlugSchedule schedule) {
        Bundle bundle = new Bundle();
        mSchedule = schedule.deepClone();

        SchedulePlugDialogFragment fragment = new SchedulePlugDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Leaves the static schedule unchanged, so an earlier instantiate(schedule) or updateSchedule
     * must already have set it before onActivityCreated reads it.
     */
    public static SchedulePlugDialogFragment instantiate() {
        Bundle bundle = new Bundle();

        SchedulePlugDialogFragment fragment = new SchedulePlugDialogFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the app theme without a title; onStart then stretches the window to full screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);

        // Binds the annotated fields to this view; they are used from onActivityCreated on.
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The parent fragment must be a DeviceControlFragment with at least one controller,
        // otherwise the cast or get(0) throws.
        deviceControllersList = new ArrayList<DeviceController>();
        for (DeviceController deviceController: ((DeviceControlFragment)getParentFragment()).getControllers()){
            deviceControllersList.add(deviceController);
        }

        mDeviceController = deviceControllersList.get(0);
        // Registered only on the first controller and removed again in onDestroy.
        mDeviceController.registerDeviceListener(mListener);

        mToolbar.setTitle(R.string.program);

        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every controller gets the same schedule object; the dialog is not closed here
                // but in onWrite, once the first controller reports its write. Every menu item
                // click is reported as handled.
                if (item.getItemId() == R.id.menu_save) {
                    for (DeviceController deviceController : deviceControllersList){
                        deviceController.write("plug_mesh_schedule", mSchedule);
                    }

                }
                return true;
            }
        });


        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unsaved edits the user must confirm before the dialog closes; cancelling
                // keeps it open with the edits intact.
                if (mSchedule.hasChangeToSave())
                    new AlertDialog.Builder(getContext())
                            .setMessage(getString(R.string.ignore_change))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                            .show();
                else
                    dismiss();
            }
        });

        // Devices with the movement_linear property get open/close labels; all others get turn
        // on/turn off.
        if (mDeviceController.getDevice().getProperties().contains("movement_linear")){
            mTextStartTime.setText(R.string.open);
            mTextEndTime.setText(R.string.close);
        } else {
            mTextStartTime.setText(R.string.turn_on);
            mTextEndTime.setText(R.string.turn_off);
        }

        mEnable.setChecked(mSchedule.enabled);
        // Reads the switch state after the click has already toggled it.
        mEnable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSchedule.setHasChangeToSave(true);
                mSchedule.enabled = mEnable.isChecked();
            }
        });

        // A disabled time shows the never text instead of its stored value.
        String startCaption = getString(R.string.never);
        if (mSchedule.startOn)
            startCaption = showHour(mSchedule.startTime);
        mStartTime.setText(startCaption);

        String endCaption = getString(R.string.never);
        if (mSchedule.stopOn)
            endCaption = showHour(mSchedule.stopTime);
        mEndTime.setText(endCaption);

        // mDay1 to mDay6 use daysOfWeek indexes 1 to 6 and mDay7 uses index 0; each label is the
        // first character of the weekday name for the same index.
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
        mDay7.setText(DateUtils.weekDay(getContext(), 0).substring(0, 1));
        mDay7.setActivated(mSchedule.daysOfWeek[0]);

        // Each listener captures the current start or stop time when it is created here, so the
        // picker opens on that time.
        mStartTime.setOnClickListener(new HourClickListener(true));
        mEndTime.setOnClickListener(new HourClickListener(false));
        mDay1.setOnClickListener(new DayClickListener(1));
        mDay2.setOnClickListener(new DayClickListener(2));
        mDay3.setOnClickListener(new DayClickListener(3));
        mDay4.setOnClickListener(new DayClickListener(4));
        mDay5.setOnClickListener(new DayClickListener(5));
        mDay6.setOnClickListener(new DayClickListener(6));
        // Index 0 matches the mDay7 mapping above.
        mDay7.setOnClickListener(new DayClickListener(0));
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Fills the screen; this is done in onStart because the dialog window exists by then.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener added to the same first controller in onActivityCreated.
        mDeviceController.unregisterDeviceListener(mListener);
    }

    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onRead(DeviceController controller, String key, Object... values) {
            // Reads of any key arrive here, but only a PlugSchedule value replaces the schedule;
            // it is stored as is, without a clone, and the views are refreshed the same way as in
            // onActivityCreated.
            if (values[0] instanceof PlugSchedule) {
                PlugSchedule schedule = (PlugSchedule) values[0];
                if (schedule != null) {
                    mSchedule = schedule;
                    mEnable.setChecked(mSchedule.enabled);

                    String startCaption = getString(R.string.never);
                    if (mSchedule.startOn)
                        startCaption = showHour(mSchedule.startTime);
                    mStartTime.setText(startCaption);

                    String endCaption = getString(R.string.never);
                    if (mSchedule.stopOn)
                        endCaption = showHour(mSchedule.stopTime);
                    mEndTime.setText(endCaption);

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

        @Override
        public void onConnected(DeviceController controller) {

        }

        @Override
        public void onWrite(DeviceController controller, String key, Object... values) {
            // The parent must implement OnSchedulerChangeListener and values[0] must be a
            // PlugSchedule, or these casts throw.
            OnSchedulerChangeListener listener = (OnSchedulerChangeListener) getParentFragment();
            listener.onScheduleChange((PlugSchedule) values[0]);

            dismiss();
        }
    };

    /**
     * Formats as HH:MM with zero padding, e.g. hourOfDay 7 and minute 5 give 07:05, while 14 and
     * 30 give 14:30; a null hour gives the unknown text.
     */
    String showHour(Hour hour) {
        String hourStr = getString(R.string.unknown);
        if (hour != null) {
            int h = hour.hourOfDay;
            int m = hour.minute;

            hourStr = (h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m;
        }

        return hourStr;
    }

    /**
     * dayOfWeek must be in 0 to 6, as the day listeners pass it.
     */
    void setRepeat(PlugSchedule schedule, int dayOfWeek, boolean isRepeat) {
        schedule.daysOfWeek[dayOfWeek] = isRepeat;
    }

    /**
     * Opens the time picker for the start time (start true) or the stop time and writes the result
     * back into the schedule.
     */
    private class HourClickListener implements View.OnClickListener {
        /**
         * Time the picker opens with; stays 0:00 when the matching schedule time is null, and is
         * updated after each confirmed pick.
         */
        private int hour, min;
        private boolean start;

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
        public void onClick(View v) {
            TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hourOfDay, int minute) {
                    // A -1 hour or minute from the picker means no time was chosen, so nothing
                    // changes.
                    if (hourOfDay == -1 || minute == -1)
                        return;

                    mSchedule.setHasChangeToSave(true);
                    // A checked box means do not switch, which turns that time off.
                    if (start)
                        mSchedule.startOn = !dialog.getCheckBox().isChecked();
                    else
                        mSchedule.stopOn = !dialog.getCheckBox().isChecked();
                    // Turning off resets the stored time to 0:00 and shows the never text; a first
                    // time creates a new Hour, otherwise the existing Hour inside the schedule is
                    // changed in place.
                    if (start) {
                        String hourText = getString(R.string.never);
                        if (!mSchedule.startOn)
                            mSchedule.startTime = new Hour(0, 0);
                        else if (mSchedule.startTime == null) {
                            mSchedule.startTime = new Hour(hourOfDay, minute);
                            hourText = showHour(mSchedule.startTime);
                        } else {
                            mSchedule.startTime.hourOfDay = hourOfDay;
                            mSchedule.startTime.minute = minute;
                            hourText = showHour(mSchedule.startTime);
                        }
                        mStartTime.setText(hourText);

                        // Remembered even when the time was turned off, so the next opening shows
                        // the picked time.
                        hour = hourOfDay;
                        min = minute;
                    } else {
                        String hourText = getString(R.string.never);
                        if (!mSchedule.stopOn)
                            mSchedule.stopTime = new Hour(0, 0);
                        else if (mSchedule.stopTime == null) {
                            mSchedule.stopTime = new Hour(hourOfDay, minute);
                            hourText = showHour(mSchedule.stopTime);
                        } else {
                            mSchedule.stopTime.hourOfDay = hourOfDay;
                            mSchedule.stopTime.minute = minute;
                            hourText = showHour(mSchedule.stopTime);
                        }
                        mEndTime.setText(hourText);

                        hour = hourOfDay;
                        min = minute;
                    }
                }
            }, hour, min);
            // Only the time picker and the do-not box stay visible.
            tpd.getSeekBar().setVisibility(View.GONE);
            tpd.getTextView().setVisibility(View.GONE);
            tpd.getLayoutCheckBox().setVisibility(View.VISIBLE);
            // The box always starts unchecked, so confirming without ticking it turns the time on
            // even if it was off.
            tpd.getCheckBox().setChecked(false);
            boolean isLinear = mDeviceController.getDevice().getProperties().contains("movement_linear");
            if (start){
                tpd.getTimePickerDeactivationTextView().setText(getString(isLinear ? R.string.do_not_open : R.string.do_not_switch_on));
            } else {
                tpd.getTimePickerDeactivationTextView().setText(getString(isLinear ? R.string.do_not_close : R.string.do_not_switch_off));
            }
            tpd.getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mSchedule.setHasChangeToSave(true);
                    // Dims the picker while the "do not" box is checked. The on/off flag is set
                    // from the box only when the time is confirmed.
                    tpd.getTimePicker().setAlpha(isChecked ? 0.3f : 1.0f);
                }
            });
            tpd.show();
        }
    }

    /**
     * Toggles one weekday in the schedule and flips its matching view.
     */
    private class DayClickListener implements View.OnClickListener {
        private int dayIndex;

        private DayClickListener(int dayIndex) {
            this.dayIndex = dayIndex;
        }

        @Override
        public void onClick(View v) {
            mSchedule.setHasChangeToSave(true);
            // Reads the view state before it is flipped below, so the stored value is the new
            // state; e.g. an inactive mDay3 stores daysOfWeek[3] = true and then becomes active.
            setRepeat(mSchedule, this.dayIndex, !v.isActivated());

            if (dayIndex == 1)
                mDay1.setActivated(!mDay1.isActivated());
            else if (dayIndex == 2)
                mDay2.setActivated(!mDay2.isActivated());
            else if (dayIndex == 3)
                mDay3.setActivated(!mDay3.isActivated());
            else if (dayIndex == 4)
                mDay4.setActivated(!mDay4.isActivated());
            else if (dayIndex == 5)
                mDay5.setActivated(!mDay5.isActivated());
            else if (dayIndex == 6)
                mDay6.setActivated(!mDay6.isActivated());
            else if (dayIndex == 0)
                mDay7.setActivated(!mDay7.isActivated());
        }
    }

    /**
     * Takes the schedule as given, without a clone, so later edits here also change the caller's
     * object.
     */
    @Override
    public void onScheduleChange(PlugSchedule schedule) {
        mSchedule = schedule;
    }

    /**
     * Replaces the schedule with a deep clone, as instantiate(schedule) does, without refreshing
     * views already shown.
     */
    public void updateSchedule(PlugSchedule schedule) {
        mSchedule = schedule.deepClone();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The back key follows the same confirmation rule as the toolbar arrow.
        return new Dialog(getActivity(), getTheme()) {

            @Override
            public void onBackPressed() {
                if (mSchedule.hasChangeToSave())
                    new AlertDialog.Builder(SchedulePlugDialogFragment.this.getContext())
                            .setMessage(getString(R.string.ignore_change))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                            .show();
                else
                    dismiss();
            }
        };
    }
}
