/*
 * Wraps a 24-hour TimePicker in an AlertDialog with Delete, Cancel and OK buttons and reports the
 * outcome through OnTimeSetListener. The constructor presets the picker, using the current time
 * for any -1 argument; OK reports the picked hour and minute, Delete reports -1 for both and
 * Cancel reports nothing.
 */
package com.melmelio.smart.control.plugs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.TimePicker;

import com.melmelio.smart.control.R;

import java.util.Calendar;

class TimePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    private TimePicker mTimePicker;
    private OnTimeSetListener mListener;

    TimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute) {
        super(context);
        Calendar c = Calendar.getInstance();

        View v = View.inflate(context, R.layout.dialog_time_picker_plugs, null);
        mTimePicker = (TimePicker) v.findViewById(R.id.time_picker);

        mListener = listener;
        mTimePicker.setIs24HourView(true);

        // setHour and setMinute exist from API 23, and older levels use setCurrentHour and
        // setCurrentMinute. E.g. hourOfDay -1 and minute 5 at 14:20 preset 14:05.
        if (Build.VERSION.SDK_INT >= 23) {
            mTimePicker.setHour(hourOfDay == -1 ? c.get(Calendar.HOUR_OF_DAY) : hourOfDay);
            mTimePicker.setMinute(minute == -1 ? c.get(Calendar.MINUTE) : minute);
        } else {
            mTimePicker.setCurrentHour(hourOfDay == -1 ? c.get(Calendar.HOUR_OF_DAY) : hourOfDay);
            mTimePicker.setCurrentMinute(minute == -1 ? c.get(Calendar.MINUTE) : minute);
        }

        setView(v);
        // All three buttons route to onClick, which tells them apart by its which argument.
        setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.delete), this);
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), this);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus first lets a value still being edited in the picker's fields be applied
        // before it is read.
        mTimePicker.clearFocus();
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            if (mListener != null) {
                mListener.onTimeSet(this, -1, -1);
            }
        }
        else {
            // Cancel matches neither branch and sends no callback, while the dialog closes as
            // AlertDialog buttons do.
            if (which == DialogInterface.BUTTON_POSITIVE && mListener != null) {
                if (Build.VERSION.SDK_INT >= 23) {
                    mListener.onTimeSet(this, mTimePicker.getHour(), mTimePicker.getMinute());
                } else {
                    mListener.onTimeSet(this, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
                }
            }
        }
    }

    /**
     * Callback used to indicate the time chosen in the dialog
     * Takes three parameters:
     *
     * - The dialog associated with this listener
     * - The hour that was set (-1 when deleted)
     * - The minute that was set (-1 when deleted)
     */
    interface OnTimeSetListener {

        void onTimeSet(TimePickerDialog view, int hourOfDay, int minute);
    }
}
