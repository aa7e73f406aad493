/*
 * Connects the dialog fragment's view fields to views in an inflated layout and detaches them
 * again. The constructor resolves each id in the source view and stores the view on the target.
 * unbind nulls the same thirteen fields and works only once, because it clears its target
 * reference first and throws on a later call.
 */
package com.melmelio.smart.control.plugs;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SchedulePlugDialogFragment_ViewBinding implements Unbinder {
    private SchedulePlugDialogFragment target;

    /**
     * Looks up each id in the given view and stores the result on the target; a missing view, or
     * one of the wrong type, makes findRequiredViewAsType throw with the quoted field name in its
     * message.
     */
    public SchedulePlugDialogFragment_ViewBinding(SchedulePlugDialogFragment target, View source) {
        this.target = target;

        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        target.mEnable = Utils.findRequiredViewAsType(source, R.id.alarm_switch, "field 'mEnable'", SwitchCompat.class);
        target.mTextStartTime = Utils.findRequiredViewAsType(source, R.id.text_start_time, "field 'mTextStartTime'", TextView.class);
        target.mStartTime = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'mStartTime'", TextView.class);
        target.mTextEndTime = Utils.findRequiredViewAsType(source, R.id.text_end_time, "field 'mTextEndTime'", TextView.class);
        target.mEndTime = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'mEndTime'", TextView.class);
        target.mDay1 = Utils.findRequiredViewAsType(source, R.id.day_1, "field 'mDay1'", TextView.class);
        target.mDay2 = Utils.findRequiredViewAsType(source, R.id.day_2, "field 'mDay2'", TextView.class);
        target.mDay3 = Utils.findRequiredViewAsType(source, R.id.day_3, "field 'mDay3'", TextView.class);
        target.mDay4 = Utils.findRequiredViewAsType(source, R.id.day_4, "field 'mDay4'", TextView.class);
        target.mDay5 = Utils.findRequiredViewAsType(source, R.id.day_5, "field 'mDay5'", TextView.class);
        target.mDay6 = Utils.findRequiredViewAsType(source, R.id.day_6, "field 'mDay6'", TextView.class);
        target.mDay7 = Utils.findRequiredViewAsType(source, R.id.day_7, "field 'mDay7'", TextView.class);
    }

    @Override
    public void unbind() {
        // Clearing target first makes any second call fail with the exception below.
        SchedulePlugDialogFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulls the same fields the constructor set, so the target no longer holds the views.
        target.mToolbar = null;
        target.mEnable = null;
        target.mTextStartTime = null;
        target.mStartTime = null;
        target.mTextEndTime = null;
        target.mEndTime = null;
        target.mDay1 = null;
        target.mDay2 = null;
        target.mDay3 = null;
        target.mDay4 = null;
        target.mDay5 = null;
        target.mDay6 = null;
        target.mDay7 = null;
    }
}
