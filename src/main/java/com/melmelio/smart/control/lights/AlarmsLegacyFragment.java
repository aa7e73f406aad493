/*
 * Shows and edits two device timers, one that switches the light on and one that switches it off,
 * on every controller of the current item. Reads are requested on connect, and their answers come
 * back through onRead, which updates the labels and clear buttons. While a timer is pending,
 * onRead schedules a re-read on mHandler once the delay runs out. Clicks either clear a timer by
 * writing 0 or open a time picker, which writes a new delay and, when supported, a fade duration.
 * Every write is followed by a read, so the UI is only ever refreshed from values the device
 * reports back.
 */
package com.melmelio.smart.control.lights;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DateUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class AlarmsLegacyFragment extends DeviceControlFragment implements View.OnClickListener {

    /**
     * Created with the fragment, so the re-read callbacks it posts run on the thread that
     * constructed it; onDestroyView empties it.
     */
    private final Handler mHandler = new Handler();

    private LinearLayout mDeviceView;
    private TextView mGroupView;
    private TextView mTimerOffTextView;
    private TextView mTimerOnTextView;
    private ImageButton mTimerOffClear;
    private ImageButton mTimerOnClear;
    private View mTimerOffDelay;
    private View mTimerOnDelay;
    /**
     * Fade durations from the last onRead, in milliseconds; the picker divides them by 1000 to
     * show minutes and seconds. They stay 0 until the device answers.
     */
    private int mTimerOnFadeDuration;
    private int mTimerOffFadeDuration;
    /**
     * True when any controller's device lists either fade property; it decides whether the picker
     * shows the fade seek bar.
     */
    private boolean mSupportTimerDuration;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_alarms, container, false);

        // This runs in onCreateView, so it depends on the controllers known at that moment; a
        // controller added later does not change it.
        mSupportTimerDuration = support("timer_on_fade_duration")
                || support("timer_off_fade_duration");
        mDeviceView = (LinearLayout) v.findViewById(R.id.device_view);
        mGroupView = (TextView) v.findViewById(R.id.group_view);
        mTimerOffTextView = (TextView) v.findViewById(R.id.timer_off_text_view);
        mTimerOnTextView = (TextView) v.findViewById(R.id.timer_on_text_view);
        mTimerOffClear = (ImageButton) v.findViewById(R.id.timer_off_clear);
        mTimerOnClear = (ImageButton) v.findViewById(R.id.timer_on_clear);
        mTimerOffDelay = v.findViewById(R.id.timer_off_delay);
        mTimerOnDelay = v.findViewById(R.id.timer_on_delay);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getItem() instanceof GroupItem) {
            mDeviceView.setVisibility(View.GONE);
            mGroupView.setVisibility(View.VISIBLE);
        } else {
            mGroupView.setVisibility(View.GONE);
            mDeviceView.setVisibility(View.VISIBLE);
        }

        // A page made after the link came up reads the device now, as PaletteFragment does.
        for (DeviceController controller : getControllers()) {
            if (controller.isConnected()) {
                onConnected(controller);
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Listeners are attached here, once the view hierarchy exists and its saved state has been
        // applied.
        mTimerOffClear.setOnClickListener(this);
        mTimerOnClear.setOnClickListener(this);
        mTimerOffDelay.setOnClickListener(this);
        mTimerOnDelay.setOnClickListener(this);

        // Both clear buttons start disabled and are only enabled by onRead when a positive delay
        // arrives.
        mTimerOffClear.setEnabled(false);
        mTimerOnClear.setEnabled(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops pending re-read runnables so none fire against a destroyed view.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);

        // The fade durations are read as well as the delays, so the picker can be pre-set to them
        // later.
        controller.read("timer_on_delay");
        controller.read("timer_off_delay");
        controller.read("timer_on_fade_duration");
        controller.read("timer_off_fade_duration");
    }

    @Override
    public void onRead(DeviceController controller, String property,
            final Object... values) {
        // values[0] must be a boxed Integer for every property handled below, or the cast throws
        // ClassCastException.
        super.onRead(controller, property, values);

        if ("timer_on_fade_duration".equals(property)) {
            mTimerOnFadeDuration = (int) values[0];
        } else if ("timer_off_fade_duration".equals(property)) {
            mTimerOffFadeDuration = (int) values[0];
        } else if ("timer_on_delay".equals(property)) {
            // The delay is added to the current time to show the trigger time: for example, a
            // 90-minute delay read at 21:40 shows 23:10.
            final int delay = (int) values[0];
            if (delay > 0) {
                mTimerOnTextView.setText(DateUtils.format("HH:mm", System
                        .currentTimeMillis() + delay));
                mTimerOnClear.setEnabled(true);
                // When the delay has run out, the timer is read again; an answer of 0 then
                // switches the label to disabled. Each positive answer posts a new callback.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("timer_on_delay");
                    }
                }, delay);
            } else {
                mTimerOnTextView.setText(R.string.disabled);
                mTimerOnClear.setEnabled(false);
                // This class does not handle the power_state answer itself; it reaches onRead in
                // the base class.
                read("power_state");
            }
        } else if ("timer_off_delay".equals(property)) {
            final int delay = (int) values[0];
            if (delay > 0) {
                mTimerOffTextView.setText(DateUtils.format("HH:mm", System
                        .currentTimeMillis() + delay));
                mTimerOffClear.setEnabled(true);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        read("timer_off_delay");
                    }
                }, delay);
            } else {
                mTimerOffTextView.setText(R.string.disabled);
                mTimerOffClear.setEnabled(false);
                read("power_state");
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clearing writes 0 and then reads back, so the disabled label comes from the device's
        // answer and not from the click.
        if (v == mTimerOffClear) {
            write("timer_off_delay", 0);
            read("timer_off_delay");
        } else if (v == mTimerOnClear) {
            write("timer_on_delay", 0);
            read("timer_on_delay");
        } else if (v == mTimerOffDelay) {
            // Pre-fills the picker from the shown "HH:mm" text. If the label has no colon, as with
            // the disabled text, hour and minute stay -1 and are passed to the dialog as they are.
            String hourOff = mTimerOffTextView.getText().toString();
            int separator = hourOff.indexOf(":");
            int hour = -1;
            if (separator != -1) {
                hour = Integer.parseInt(hourOff.substring(0, separator));
            }
            int minute = -1;
            if (separator != -1) {
                minute = Integer.parseInt(hourOff.substring(separator + 1));
            }
            TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog dialog,
                                int hourOfDay, int minute) {
                            // DateUtils turns the picked clock time into the delay value sent to
                            // every controller.
                            int delay = (int) DateUtils.delay(hourOfDay, minute);
                            write("timer_off_delay", delay);
                            // Sends one analytics event per controller, with a category taken from
                            // that controller's device. The label is zero-padded in the US locale,
                            // so 7:05 becomes "07:05".
                            for (DeviceController controller : getControllers()) {
                                Tracker t = ((SmartControlApplication) getActivity().getApplication()).getTracker();
                                String category = SmartControlApplication.getCategory(controller.getDevice());
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory(category)
                                        .setAction("Alarm off")
                                        .setLabel(String.format(Locale.US, "%02d:%02d", hourOfDay, minute))
                                        .build());
                            }
                            // The seek bar is only visible when mSupportTimerDuration was true, so
                            // devices without fade support never get a fade write.
                            if (dialog.getSeekBar().getVisibility() == View.VISIBLE) {
                                int progress = dialog.getSeekBar().getProgress();
                                // The progress is mapped onto a 0 to 600000 millisecond range,
                                // which is the same ten-minute span that the label shows in
                                // seconds.
                                write("timer_off_fade_duration",
                                        MathUtils.progressToValue(progress, 0, 10 * 60 * 1000));
                            }
                            // Reading both values back refreshes the label and the stored fade
                            // duration used the next time the picker opens.
                            read("timer_off_delay");
                            read("timer_off_fade_duration");
                        }
                    }, hour, minute);
            if (mSupportTimerDuration) {
                final TextView textView = dialog.getTextView();
                dialog.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        // The label uses a 0 to 600 second scale and splits it into minutes and
                        // seconds: 150 s shows as 2 and 30.
                        int value = MathUtils.progressToValue(progress, 0, 10 * 60);
                        String text = getString(R.string.turn_off_duration);
                        textView.setText(String.format(Locale.getDefault(), text, (int) (value / 60),
                                (int) (value % 60)));
                    }
                });
                // Puts the seek bar at the last fade read from the device and writes the initial
                // label directly, since setProgress may not trigger the listener when the position
                // does not change.
                int progress = MathUtils.valueToProgress(mTimerOffFadeDuration, 0, 10 * 60 * 1000);
                dialog.getSeekBar().setProgress(progress);
                String text = getString(R.string.turn_off_duration);
                // For example, a stored 90000 ms becomes 90 s, which is shown as 1 minute and 30
                // seconds.
                textView.setText(String.format(Locale.getDefault(), text, (int) ((mTimerOffFadeDuration / 1000) / 60),
                        (int) ((mTimerOffFadeDuration / 1000) % 60)));
            } else {
                // Without fade support, both the text and the seek bar are hidden, which also
                // disables the fade write in onTimeSet.
                dialog.getTextView().setVisibility(View.GONE);
                dialog.getSeekBar().setVisibility(View.GONE);
            }
            dialog.show();
        } else if (v == mTimerOnDelay) {
            // Mirrors the switch-off branch above for the switch-on timer, using the timer_on
            // properties, the "Alarm on" event and the turn_on_duration text.
            String hourOff = mTimerOnTextView.getText().toString();
            int separator = hourOff.indexOf(":");
            int hour = -1;
            if (separator != -1) {
                hour = Integer.parseInt(hourOff.substring(0, separator));
            }
            int minute = -1;
            if (separator != -1) {
                minute = Integer.parseInt(hourOff.substring(separator + 1));
            }
            TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePickerDialog dialog,
                                int hourOfDay, int minute) {
                            int delay = (int) DateUtils.delay(hourOfDay, minute);
                            write("timer_on_delay", delay);
                            for (DeviceController controller : getControllers()) {
                                Tracker t = ((SmartControlApplication) getActivity().getApplication()).getTracker();
                                String category = SmartControlApplication.getCategory(controller.getDevice());
                                t.send(new HitBuilders.EventBuilder()
                                        .setCategory(category)
                                        .setAction("Alarm on")
                                        .setLabel(String.format(Locale.US, "%02d:%02d", hourOfDay, minute))
                                        .build());
                            }
                            // As in the switch-off branch, the fade is written only when the seek
                            // bar is shown.
                            if (dialog.getSeekBar().getVisibility() == View.VISIBLE) {
                                int progress = dialog.getSeekBar().getProgress();
                                write("timer_on_fade_duration",
                                        MathUtils.progressToValue(progress, 0, 10 * 60 * 1000));
                            }
                            read("timer_on_delay");
                            read("timer_on_fade_duration");
                        }
                    }, hour, minute);
            if (mSupportTimerDuration) {
                final TextView textView = dialog.getTextView();
                dialog.getSeekBar().setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                            int progress, boolean fromUser) {
                        int value = MathUtils.progressToValue(progress, 0, 10 * 60);
                        String text = getString(R.string.turn_on_duration);
                        textView.setText(String.format(Locale.getDefault(), text, (int) (value / 60),
                                (int) (value % 60)));
                    }
                });
                // Pre-sets the seek bar and label from the last switch-on fade read from the
                // device.
                int progress = MathUtils.valueToProgress(mTimerOnFadeDuration, 0, 10 * 60 * 1000);
                dialog.getSeekBar().setProgress(progress);
                String text = getString(R.string.turn_on_duration);
                textView.setText(String.format(Locale.getDefault(), text, (int) ((mTimerOnFadeDuration / 1000) / 60),
                        (int) ((mTimerOnFadeDuration / 1000) % 60)));
            } else {
                dialog.getTextView().setVisibility(View.GONE);
                dialog.getSeekBar().setVisibility(View.GONE);
            }
            dialog.show();
        }
    }

    /**
     * Sends the same write to each controller of the current item, so a group gets the same value
     * on every member.
     */
    private void write(String property, Object... values) {
        for (DeviceController controller : getControllers()) {
            controller.write(property, values);
        }
    }

    /**
     * Asks each controller to read; the answers arrive separately through onRead.
     */
    private void read(String property) {
        for (DeviceController controller : getControllers()) {
            controller.read(property);
        }
    }

    /**
     * Returns true as soon as one controller's device lists the property, and false when there are
     * no controllers.
     */
    private boolean support(String property) {
        for (DeviceController controller : getControllers()) {
            if (controller.getDevice().getProperties().contains(property)) {
                return true;
            }
        }
        return false;
    }
}
