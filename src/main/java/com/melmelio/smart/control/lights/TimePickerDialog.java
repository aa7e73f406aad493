/*
 * Alert dialog holding a 24-hour TimePicker together with a text view, seek bar, check box row and
 * deactivation text from one layout, which reports the picked time to an OnTimeSetListener when OK
 * is pressed. The extra views are only looked up here; callers configure them through the getters
 * after construction. Both buttons route to onClick.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melmelio.smart.control.R;

import java.util.Calendar;

public class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private TimePicker mTimePicker;
    private SeekBar mSeekBar;
    private TextView mTextView;
    private RelativeLayout mLayoutCheckBox;
    private CheckBox mCheckBox;
    private OnTimeSetListener mListener;
    private TextView timePickerDeactivationText;

    /**
     * An hourOfDay or minute of -1 means the current time for that field; for example (-1, 30) at
     * 14:05 starts the picker at 14:30.
     */
    public TimePickerDialog(final Context context, final OnTimeSetListener listener, final int hourOfDay, final int minute) {
        super(context);
        final Calendar c = Calendar.getInstance();

        final View v = View.inflate(context, R.layout.dialog_time_picker_lights, null);
        mTimePicker = (TimePicker) v.findViewById(R.id.time_picker);
        mTextView = (TextView) v.findViewById(R.id.text_view);
        mSeekBar = (SeekBar) v.findViewById(R.id.seek_bar);
        mLayoutCheckBox = (RelativeLayout) v.findViewById(R.id.layout_check_box);
        mCheckBox = (CheckBox) v.findViewById(R.id.check_box);
        timePickerDeactivationText = (TextView) v.findViewById(R.id.time_picker_deactivation_text);
        mListener = listener;
        mTimePicker.setIs24HourView(true);
        // API 23 added setHour and setMinute; older releases use the setCurrent variants, which
        // take an Integer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setHour(hourOfDay == -1 ? c.get(Calendar.HOUR_OF_DAY) : hourOfDay);
        } else {
            mTimePicker.setCurrentHour(hourOfDay == -1 ? c.get(Calendar.HOUR_OF_DAY) : hourOfDay);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTimePicker.setMinute(minute == -1 ? c.get(Calendar.MINUTE) : minute);
        } else {
            mTimePicker.setCurrentMinute(minute == -1 ? c.get(Calendar.MINUTE) : minute);
        }
        setView(v);
        setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), this);
        setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Focus is cleared from each input first so that a value still being typed into the picker
        // is committed before it is read.
        mTimePicker.clearFocus();
        mTextView.clearFocus();
        mSeekBar.clearFocus();
        mCheckBox.clearFocus();
        // Cancel, or a missing listener, only clears focus; the alert dialog's buttons close it
        // either way.
        if (which == BUTTON_POSITIVE && mListener != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mListener.onTimeSet(this, mTimePicker.getHour(), mTimePicker.getMinute());
            } else {
                mListener.onTimeSet(this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            }
        }
    }

    public TimePicker getTimePicker() {
        return mTimePicker;
    }

    public TextView getTextView() {
        return mTextView;
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    public RelativeLayout getLayoutCheckBox() {
        return mLayoutCheckBox;
    }

    public CheckBox getCheckBox() {
        return mCheckBox;
    }

    public TextView getTimePickerDeactivationTextView() {
        return timePickerDeactivationText;
    }

    /**
     * Receives the dialog itself, so one listener can tell several dialogs apart, and the hour in
     * 0 to 23 form.
     */
    public interface OnTimeSetListener {

        void onTimeSet(TimePickerDialog view, int hourOfDay, int minute);

    }

}
