/*
 * Connects ScheduleDialogFragment's view fields to the views of its inflated layout and later
 * releases them. The constructor resolves each id under source and casts the view to the field's
 * declared type. unbind() nulls the same fields in the same order, after which this binding object
 * cannot be used again.
 */
package com.melmelio.smart.control.lights;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;

public class ScheduleDialogFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind(); a null value marks the binding as used up.
   */
  private ScheduleDialogFragment target;

  /**
   * Must run on the UI thread after the layout that holds all these ids has been inflated; each
   * lookup throws if its id is missing.
   */
  @UiThread
  public ScheduleDialogFragment_ViewBinding(ScheduleDialogFragment target, View source) {
    this.target = target;

    // The enable switch comes first, then the start-time and end-time rows, each with a label view
    // and a value view.
    target.enable_switch = Utils.findRequiredViewAsType(source, R.id.enable_switch, "field 'enable_switch'", SwitchCompat.class);
    target.layout_start_time = Utils.findRequiredViewAsType(source, R.id.layout_start_time, "field 'layout_start_time'", RelativeLayout.class);
    target.text_start_time = Utils.findRequiredViewAsType(source, R.id.text_start_time, "field 'text_start_time'", TextView.class);
    target.start_time = Utils.findRequiredViewAsType(source, R.id.start_time, "field 'start_time'", TextView.class);
    target.layout_end_time = Utils.findRequiredViewAsType(source, R.id.layout_end_time, "field 'layout_end_time'", RelativeLayout.class);
    target.text_end_time = Utils.findRequiredViewAsType(source, R.id.text_end_time, "field 'text_end_time'", TextView.class);
    target.end_time = Utils.findRequiredViewAsType(source, R.id.end_time, "field 'end_time'", TextView.class);
    // The dawn-duration row; this field's name differs from its id, so the description string
    // names the field for error messages.
    target.mLayoutDawnDuration = Utils.findRequiredViewAsType(source, R.id.layout_dawn_duration, "field 'mLayoutDawnDuration'", LinearLayout.class);
    target.text_dawn = Utils.findRequiredViewAsType(source, R.id.text_dawn, "field 'text_dawn'", TextView.class);
    target.dawn_duration = Utils.findRequiredViewAsType(source, R.id.dawn_duration, "field 'dawn_duration'", SeekBar.class);
    target.layout_scheduler_24h = Utils.findRequiredViewAsType(source, R.id.layout_scheduler_24h, "field 'layout_scheduler_24h'", RelativeLayout.class);
    // The 24-hour scheduler is a PresenceSimulatorScheduler from this package, bound like any
    // other view.
    target.scheduler_24h = Utils.findRequiredViewAsType(source, R.id.scheduler_24h, "field 'scheduler_24h'", PresenceSimulatorScheduler.class);
    // The random-schedule and on/off switches, each preceded by its enclosing row.
    target.layout_random_scheduler = Utils.findRequiredViewAsType(source, R.id.layout_random_scheduler, "field 'layout_random_scheduler'", RelativeLayout.class);
    target.random_schedule_switch = Utils.findRequiredViewAsType(source, R.id.random_schedule_switch, "field 'random_schedule_switch'", SwitchCompat.class);
    target.layout_turn_on_off = Utils.findRequiredViewAsType(source, R.id.layout_turn_on_off, "field 'layout_turn_on_off'", RelativeLayout.class);
    target.turn_on_off = Utils.findRequiredViewAsType(source, R.id.turn_on_off, "field 'turn_on_off'", SwitchCompat.class);
    // Seven day views, day_1 to day_7, bound one by one rather than as a list.
    target.day_1 = Utils.findRequiredViewAsType(source, R.id.day_1, "field 'day_1'", TextView.class);
    target.day_2 = Utils.findRequiredViewAsType(source, R.id.day_2, "field 'day_2'", TextView.class);
    target.day_3 = Utils.findRequiredViewAsType(source, R.id.day_3, "field 'day_3'", TextView.class);
    target.day_4 = Utils.findRequiredViewAsType(source, R.id.day_4, "field 'day_4'", TextView.class);
    target.day_5 = Utils.findRequiredViewAsType(source, R.id.day_5, "field 'day_5'", TextView.class);
    target.day_6 = Utils.findRequiredViewAsType(source, R.id.day_6, "field 'day_6'", TextView.class);
    target.day_7 = Utils.findRequiredViewAsType(source, R.id.day_7, "field 'day_7'", TextView.class);
    // The scene row with its color, sequence and brightness views.
    target.layout_schedule_scene = Utils.findRequiredViewAsType(source, R.id.layout_schedule_scene, "field 'layout_schedule_scene'", LinearLayout.class);
    target.schedule_color = Utils.findRequiredViewAsType(source, R.id.schedule_color, "field 'schedule_color'", CardImageView.class);
    target.schedule_sequence = Utils.findRequiredViewAsType(source, R.id.schedule_sequence, "field 'schedule_sequence'", ImageView.class);
    target.schedule_brightness = Utils.findRequiredViewAsType(source, R.id.schedule_brightness, "field 'schedule_brightness'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ScheduleDialogFragment target = this.target;
    // A second unbind() throws here, since the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field is nulled so the fragment keeps no references to the views of a destroyed
    // layout.
    target.enable_switch = null;
    target.layout_start_time = null;
    target.text_start_time = null;
    target.start_time = null;
    target.layout_end_time = null;
    target.text_end_time = null;
    target.end_time = null;
    target.mLayoutDawnDuration = null;
    target.text_dawn = null;
    target.dawn_duration = null;
    target.layout_scheduler_24h = null;
    target.scheduler_24h = null;
    target.layout_random_scheduler = null;
    target.random_schedule_switch = null;
    target.layout_turn_on_off = null;
    target.turn_on_off = null;
    target.day_1 = null;
    target.day_2 = null;
    target.day_3 = null;
    target.day_4 = null;
    target.day_5 = null;
    target.day_6 = null;
    target.day_7 = null;
    target.layout_schedule_scene = null;
    target.schedule_color = null;
    target.schedule_sequence = null;
    target.schedule_brightness = null;
  }
}
