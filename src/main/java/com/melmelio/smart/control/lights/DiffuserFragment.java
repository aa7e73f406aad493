/*
 * Drives a fan control page for one or more linked devices: an icon button that toggles the fan, a
 * seek bar for its speed, and two timers that switch it on at a chosen speed or off at a chosen
 * clock time. Values come in through onRead after onConnected, or the restore step, asks each
 * controller for fan_speed and both timer delays. Values go out through write, which sends to
 * every controller. The seek bar drives setAnimation, which keeps mLastSpeed and mFanIsOff in step
 * with the spinning icon, and a Handler reads each timer again when its delay runs out.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;

public class DiffuserFragment extends DeviceControlFragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Time in milliseconds for one full turn of the icon; setAnimation passes both, with the
     * speed, to MathUtils.percentageToValue.
     */
    private final static int ANIM_DURATION_SLOW = 4000;
    private final static int ANIM_DURATION_FAST = 1000;

    private ImageButton mImageButton;
    private TextView mTimerOnTextView;
    private TextView mTimerOffTextView;
    private SeekBar mSpeed;
    private RotateAnimation mAnimation;
    /**
     * Speed to come back to: setAnimation sets it on every progress change, but onClick restores
     * it after turning the fan off.
     */
    private int mLastSpeed = 0;
    /**
     * Starts true, so a click before any read turns the fan on.
     */
    private boolean mFanIsOff = true;
    private ImageButton mTimerOnClear;
    private ImageButton mTimerOffClear;
    private View mTimerOnDelay;
    private View mTimerOffDelay;
    /**
     * Start speed the device reported with the on timer, used to preset the dialog's seek bar.
     */
    private int mStartSpeed;
    /**
     * Runs the timer re-reads; onDestroyView drops its pending callbacks.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_diffuser, container, false);

        mImageButton = view.findViewById(R.id.image_button);
        mSpeed = view.findViewById(R.id.speed);
        mTimerOffTextView = view.findViewById(R.id.timer_off_text_view);
        mTimerOnTextView = view.findViewById(R.id.timer_on_text_view);
        mTimerOffClear = view.findViewById(R.id.timer_off_clear);
        mTimerOnClear = view.findViewById(R.id.timer_on_clear);
        mTimerOffDelay = view.findViewById(R.id.timer_off_delay);
        mTimerOnDelay = view.findViewById(R.id.timer_on_delay);

        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        mImageButton.setOnClickListener(this);
        mSpeed.setOnSeekBarChangeListener(this);
        mTimerOffClear.setOnClickListener(this);
        mTimerOnClear.setOnClickListener(this);
        mTimerOffDelay.setOnClickListener(this);
        mTimerOnDelay.setOnClickListener(this);

        // Disable the buttons for now, since "onRead" will refresh them.
        mTimerOnClear.setEnabled(false);
        mTimerOffClear.setEnabled(false);

        // A page made after the link came up reads the device now, as PaletteFragment does.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                onConnected(controller);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending timer re-read, so none runs against views of the destroyed layout.
        mHandler.removeCallbacksAndMessages(null);
        // The rotation belonged to the old icon, so the next positive speed starts a new one.
        mAnimation = null;
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        // Replies arrive in onRead, which fills the seek bar and the timer labels.
        controller.read("fan_speed");
        controller.read("fan_timer_on_delay");
        controller.read("fan_timer_off_delay");
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        super.onRead(controller, property, values);

        if ("fan_speed".equals(property)) {
            mLastSpeed = (int) values[0];
            // setProgress calls onProgressChanged with fromUser false, so the icon animation
            // follows without writing the value back.
            mSpeed.setProgress(mLastSpeed);
            mFanIsOff = mLastSpeed > 0 ? false : true;
        } else if ("fan_timer_on_delay".equals(property)) {
            int delay = (int) values[0];
            // Second value is the speed the fan takes when the on timer fires.
            mStartSpeed = (int) values[1];
            if (delay > 0) {
                // Label shows the clock time at which the timer ends, e.g. a delay of 5400000 ms
                // read at 10:00 shows 11:30.
                mTimerOnTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
                mTimerOnClear.setEnabled(true);
                // Reads the timer again once it should have fired; that reply then takes the else
                // branch and refreshes the label and speed.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DiffuserFragment.this.read("fan_timer_on_delay");
                    }
                }, delay);
            } else {
                mTimerOnTextView.setText(R.string.disabled);
                mTimerOnClear.setEnabled(false);
                // No timer is pending, so the speed is read again, since a fired timer may have
                // changed it.
                read("fan_speed");
            }
        } else if ("fan_timer_off_delay".equals(property)) {
            int delay = (int) values[0];
            if (delay > 0) {
                mTimerOffTextView.setText(DateUtils.format("HH:mm", System.currentTimeMillis() + delay));
                mTimerOffClear.setEnabled(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DiffuserFragment.this.read("fan_timer_off_delay");
                    }
                }, delay);
            } else {
                mTimerOffTextView.setText(R.string.disabled);
                mTimerOffClear.setEnabled(false);
                read("fan_speed");
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar == mSpeed) {
            setAnimation(progress);

            if (fromUser) {
                // Drags are written only when ViewUtils.canWriteProperty allows it for this seek
                // bar; onStopTrackingTouch writes the final position in any case.
                if (ViewUtils.canWriteProperty(seekBar)) {
                    write("fan_speed", progress);
                }
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        if (seekBar == mSpeed) {
            write("fan_speed", mSpeed.getProgress());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mImageButton) {
            int value;
            if (!mFanIsOff) {
                value = 0;
                // setProgress(0) reaches setAnimation, which sets mLastSpeed to 0. Saving and
                // restoring it keeps the old speed, e.g. 70, so the next click writes 70 again.
                int last = mLastSpeed;
                mSpeed.setProgress(0);
                mLastSpeed = last;
            } else {
                // With no earlier speed the fan starts at 50.
                value = mLastSpeed != 0 ? mLastSpeed : 50;
                mSpeed.setProgress(value);
            }
            write("fan_speed", value);
        } else if (v == mTimerOffClear) {
            // Clear the timer
            write("fan_timer_off_delay", 0);
            // Reading back refreshes the label and the clear button, and through onRead also reads
            // the speed again.
            read("fan_timer_off_delay");
        } else if (v == mTimerOnClear) {
            // Clear the timer
            write("fan_timer_on_delay", 0, 0);
            read("fan_timer_on_delay");
        } else if (v == mTimerOffDelay) {
            // The label is either an HH:mm time or the disabled string; with no colon, the dialog
            // gets -1 for both hour and minute.
            String str = mTimerOffTextView.getText().toString();
            int index = str.indexOf(":");
            int hour = index != -1 ? Integer.parseInt(str.substring(0, index)) : -1;
            int min = index != -1 ? Integer.parseInt(str.substring(index + 1)) : -1;
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                    // DateUtils.delay turns the chosen clock time into the delay the property
                    // takes, narrowed to int.
                    int delay = (int) DateUtils.delay(hour, minute);
                    write("fan_timer_off_delay", delay);
                    read("fan_timer_off_delay");
                }
            }, hour, min);
            // The off timer needs no speed, so the dialog's speed controls are hidden.
            dialog.getTextView().setVisibility(View.GONE);
            dialog.getSeekBar().setVisibility(View.GONE);
            dialog.show();
        } else if (v == mTimerOnDelay) {
            String str = mTimerOnTextView.getText().toString();
            int index = str.indexOf(":");
            int hour = index != -1 ? Integer.parseInt(str.substring(0, index)) : -1;
            int min = index != -1 ? Integer.parseInt(str.substring(index + 1)) : -1;
            TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePickerDialog dialog, int hour, int minute) {
                    int delay = (int) DateUtils.delay(hour, minute);
                    // Start speed comes from the dialog's seek bar, preset below.
                    int speed = dialog.getSeekBar().getProgress();
                    write("fan_timer_on_delay", delay, speed);
                    read("fan_timer_on_delay");
                }
            }, hour, min);
            // With no pending on timer the stored start speed is not used; the last speed, or 50
            // if it is zero, presets the dialog.
            if (index == -1) {
                mStartSpeed = mLastSpeed != 0 ? mLastSpeed : 50;
            }
            dialog.getSeekBar().setProgress(mStartSpeed);
            dialog.getTextView().setText(R.string.start_speed);
            dialog.show();
        }
    }

    /**
     * Sends the same property and values to each controller from getControllers, so every linked
     * device gets the change.
     */
    private void write(String property, Object... values) {
        for (DeviceController controller : getControllers()) {
            controller.write(property, values);
        }
    }

    /**
     * Asks each controller for the property; the results come back through onRead.
     */
    private void read(String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }

    private void setAnimation(int speed) {
        // Progress changes from the user, from onRead and from onClick all pass through here, so
        // the fan state follows the seek bar.
        mLastSpeed = speed;

        if (speed > 0) {
            mFanIsOff = false;
            // An existing rotation only gets a new duration, so the icon keeps spinning without a
            // restart.
            if (mAnimation != null) {
                mAnimation.setDuration(MathUtils.percentageToValue(speed, ANIM_DURATION_SLOW, ANIM_DURATION_FAST));
            } else {
                // Full turn about the icon's centre, repeated without end at a constant rate.
                mAnimation = new RotateAnimation(0, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                mAnimation.setInterpolator(new LinearInterpolator());
                mAnimation.setRepeatCount(Animation.INFINITE);
                mAnimation.setDuration(MathUtils.percentageToValue(speed, ANIM_DURATION_SLOW, ANIM_DURATION_FAST));
                mImageButton.startAnimation(mAnimation);
            }
        } else {
            mFanIsOff = true;
            // Speed 0 stops the rotation and drops it, so the next positive speed builds and
            // starts a new one.
            mImageButton.setAnimation(null);
            mAnimation = null;
        }

    }
}
