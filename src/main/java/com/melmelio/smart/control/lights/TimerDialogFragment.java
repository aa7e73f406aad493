/*
 * Full-screen dialog for editing a device timer through an enable switch, a power-state switch and
 * a picker from 1 to 60. The timer being edited lives in static fields set by instantiate, so
 * instantiate must run before the dialog is shown, and a later call replaces the state of any
 * dialog still open. Switch and picker listeners write edits into mTimer. Save writes it, or the
 * ScheduleTimer carrying its edits, to one controller, and the controller's onWrite callback then
 * hands the result to the parent fragment, which must implement OnTimerChangeListener, and closes
 * the dialog. Reads of "timer" refresh the controls.
 */
package com.melmelio.smart.control.lights;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Timer;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.SmartControlApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.reflect.Field;

public class TimerDialogFragment extends DialogFragment {

    private SwitchCompat mEnable;
    private SwitchCompat mPowerState;
    private NumberPicker mTimePicker;
    private Toolbar mToolbar;
    /**
     * Static and shared by every instance; it holds the edits whichever instantiate was used.
     */
    private static Timer mTimer;
    /**
     * The schedule generation of the timer, when the dialog was opened with one: the edits made
     * on mTimer are copied into it before it is written.
     */
    private static ScheduleTimer mScheduleTimer;
    /**
     * Chosen in onActivityCreated; the listener registered on it there is removed from it in
     * onDestroy.
     */
    private DeviceController mDeviceController;
    private DeviceController mReferenceController;

    /**
     * Both methods have empty defaults, so the parent implements only the variant for the timer
     * type it edits; onWrite picks the overload from the runtime type of the written value.
     */
    public interface OnTimerChangeListener {

        default void onTimerChange(Timer timer) {}

        default void onTimerChange(ScheduleTimer timer) {}

    }

    public static TimerDialogFragment instantiate(final Timer timer) {
        final Bundle args = new Bundle();
        mTimer = timer.clone();
        mScheduleTimer = null;
        final TimerDialogFragment dialog = new TimerDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The Timer is built from the schedule fields; getTimerToWrite later copies the edits back the
     * other way.
     */
    public static TimerDialogFragment instantiate(final ScheduleTimer timer) {
        final Bundle args = new Bundle();
        mScheduleTimer = timer.deepClone();
        mTimer = new Timer(timer.enabled, timer.turnOn, timer.timeout, timer.remainingTime);
        final TimerDialogFragment dialog = new TimerDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The controller to edit instead of the parent fragment's first one.
     */
    public void setReferenceController(DeviceController controller) {
        mReferenceController = controller;
    }

    /**
     * The timer to write: the ScheduleTimer with the edits copied in, or the legacy Timer.
     */
    private Object getTimerToWrite() {
        if (mScheduleTimer == null) {
            return mTimer;
        }
        mScheduleTimer.enabled = mTimer.enabled;
        mScheduleTimer.turnOn = mTimer.powerOn;
        mScheduleTimer.timeout = mTimer.time;
        mScheduleTimer.remainingTime = mTimer.time;
        return mScheduleTimer;
    }

    /**
     * Lets onRead accept either form from the device: a ScheduleTimer is reduced to its four
     * shared fields, anything else is cast to Timer, and null stays null.
     */
    private static Timer toTimer(Object value) {
        if (value instanceof ScheduleTimer) {
            ScheduleTimer timer = (ScheduleTimer) value;
            return new Timer(timer.enabled, timer.turnOn, timer.timeout, timer.remainingTime);
        }
        return (Timer) value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_fragment_timer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mEnable = (SwitchCompat) view.findViewById(R.id.alarm_switch);
        mPowerState = (SwitchCompat) view.findViewById(R.id.power_state_switch);
        mTimePicker = (NumberPicker) view.findViewById(R.id.time_picker);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, outValue, true);
        // Only the reference controller, or else the first controller, is edited and listened to.
        mDeviceController = mReferenceController != null ? mReferenceController : ((DeviceControlFragment) getParentFragment()).getControllers().get(0);
        mDeviceController.registerDeviceListener(mListener);
        mToolbar.setTitle(R.string.timer);
        mToolbar.inflateMenu(R.menu.dialog_fragment_schedule);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_save:
                        // Save does not close the dialog; it stays open until the controller
                        // reports the write through onWrite. The analytics event is sent only when
                        // the timer being saved is enabled.
                        mDeviceController.write("timer", getTimerToWrite());
                        if (mTimer.enabled) {
                            Tracker t = ((SmartControlApplication) getActivity().getApplication()).getTracker();
                            String category = "General";
                            String s = "Timer on";
                            t.send(new HitBuilders.EventBuilder().setCategory(category)
                                    .setAction(s).build());
                        }
                        break;
                    default:
                }
                return true;
            }
        });
        mToolbar.setNavigationIcon(R.drawable.ic_close);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // mTimer is static, so it is null only if no instantiate ran in this process, and a
        // default timer is used then.
        if (mTimer == null) {
            mTimer = Timer.getDefaultTimer();
        }

        mEnable.setChecked(mTimer.enabled);
        mPowerState.setChecked(mTimer.powerOn);
        // The picker counts the timer's time in steps of 60, from 1 to 60; a time of 600 shows 10,
        // and integer division drops any remainder, so 630 also shows 10.
        mTimePicker.setMinValue(1);
        mTimePicker.setMaxValue(60);
        mTimePicker.setValue(mTimer.time / 60);
        // Recolor the picker's selection divider through reflection
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                    pf.set(mTimePicker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }

        // Each control edits mTimer directly; nothing reaches the device until Save.
        mEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mTimer.enabled = b;
            }
        });
        mPowerState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mTimer.powerOn = b;
            }
        });
        mTimePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {
                // Converts back to the timer's unit, so 15 becomes 900.
                mTimer.time = numberPicker.getValue() * 60;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Matching the parent in both directions makes the dialog full screen; this is done in
            // onStart because the dialog's window exists only once the dialog has been created.
            final int width = ViewGroup.LayoutParams.MATCH_PARENT;
            final int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDeviceController.unregisterDeviceListener(mListener);
    }

    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(final DeviceController controller) {
            // Each time the controller connects, the device's timer is requested so the controls
            // show its current state.
            controller.read("timer");
        }

        @Override
        public void onWrite(DeviceController controller, String property, Object... values) {
            // The dialog closes after every timer write this controller reports, including writes
            // it did not start, and the parent gets the value in the type that was written.
            if (property.equals("timer")) {
                final OnTimerChangeListener listener = (OnTimerChangeListener) getParentFragment();
                if (values[0] instanceof ScheduleTimer) {
                    listener.onTimerChange((ScheduleTimer) values[0]);
                } else {
                    listener.onTimerChange((Timer) values[0]);
                }
                dismiss();
            }
        }

        @Override
        public void onRead(DeviceController controller, String property, Object... values) {
            if (property.equals("timer")) {
                // Only mTimer is replaced; a ScheduleTimer from instantiate keeps its other fields
                // and takes these values when saved. setValue does not fire the picker's listener,
                // and the switch listeners store the same values again, so the refresh writes
                // nothing to the device.
                final Timer timer = toTimer(values[0]);
                if (timer != null) {
                    mTimer = timer;
                    mEnable.setChecked(mTimer.enabled);
                    mPowerState.setChecked(mTimer.powerOn);
                    mTimePicker.setValue(mTimer.time / 60);
                }
            }
        }
    };
}
