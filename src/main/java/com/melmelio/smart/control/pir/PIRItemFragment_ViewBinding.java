/*
 * Looks up 22 views of PIRItemFragment by id inside the given root view, assigns them to its
 * fields, and clears them again on unbind. Besides a toolbar, the views form three groups, each
 * headed by a LinearLayout: the luminosity threshold, the night-light mode and the motion-sensor
 * mode. Every id is required, so the layout inflated for this fragment must contain all three
 * groups with the stated view types.
 */
package com.melmelio.smart.control.pir;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class PIRItemFragment_ViewBinding implements Unbinder {
  private PIRItemFragment target;

  @UiThread
  public PIRItemFragment_ViewBinding(PIRItemFragment target, View source) {
    // Kept so that unbind reaches the same fragment and can detect a second call.
    this.target = target;

    // A missing id or a view of another class throws here, with the field name in the message, so
    // any layout change must keep every id and type below.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    // The luminosity threshold group holds its layout, a text view and a VerticalSeekBar for the
    // threshold.
    target.layoutLuminosityThreshold = Utils.findRequiredViewAsType(source, R.id.layout_thresold, "field 'layoutLuminosityThreshold'", LinearLayout.class);
    target.luminosityThresoldWillOrWillNotTextView = Utils.findRequiredViewAsType(source, R.id.text_will_switch_on, "field 'luminosityThresoldWillOrWillNotTextView'", TextView.class);
    target.luminosityThresholdSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_luminosity_threshold, "field 'luminosityThresholdSeekBar'", VerticalSeekBar.class);
    // The night-light group has seven views: its layout, mode text, switch, colour card, sequence
    // image, and a brightness text with its seek bar.
    target.layoutNightlightMode = Utils.findRequiredViewAsType(source, R.id.layout_nightlight_mode, "field 'layoutNightlightMode'", LinearLayout.class);
    target.mTextNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_text, "field 'mTextNightLightMode'", TextView.class);
    // This id is the same as the switch bound in PIRControlFragment, but the search is limited to
    // source, so it finds this fragment's own view. The type here is the framework Switch, not
    // SwitchCompat.
    target.mSwitchNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'mSwitchNightLightMode'", Switch.class);
    // The view with this id must be a CardImageView, and a plain ImageView fails the type check.
    target.colorNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_color, "field 'colorNightlightScene'", CardImageView.class);
    target.sequenceNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_sequence, "field 'sequenceNightlightScene'", ImageView.class);
    target.nightlightBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_value_textview, "field 'nightlightBrightnessTextView'", TextView.class);
    target.nightlightBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_seekbar, "field 'nightlightBrightnessSeekBar'", SeekBar.class);
    // The motion-sensor group has eleven views: it repeats the night-light set and adds
    // sensitivity and timeout, each as a text view paired with a seek bar.
    target.layoutMotionSensorLayout = Utils.findRequiredViewAsType(source, R.id.layout_motion_sensor_mode, "field 'layoutMotionSensorLayout'", LinearLayout.class);
    target.mTextMotionSensorMode = Utils.findRequiredViewAsType(source, R.id.motionsensor_mode_text, "field 'mTextMotionSensorMode'", TextView.class);
    target.mSwitchMotionSensorMode = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_switch, "field 'mSwitchMotionSensorMode'", Switch.class);
    target.colorMotionSensorScene = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_color, "field 'colorMotionSensorScene'", CardImageView.class);
    target.sequenceMotionSensorScene = Utils.findRequiredViewAsType(source, R.id.motionsensor_scene_sequence, "field 'sequenceMotionSensorScene'", ImageView.class);
    target.motionsensorBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_brightness_value_textview, "field 'motionsensorBrightnessTextView'", TextView.class);
    target.motionSensorBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_brightness_seekbar, "field 'motionSensorBrightnessSeekBar'", SeekBar.class);
    target.motionSensorSensitivityTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_sensitivity_value_textview, "field 'motionSensorSensitivityTextView'", TextView.class);
    target.motionSensorSensitivitySeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_sensitivity_seekbar, "field 'motionSensorSensitivitySeekBar'", SeekBar.class);
    target.motionSensorTimeoutTextView = Utils.findRequiredViewAsType(source, R.id.motionsensor_timeout_value_textview, "field 'motionSensorTimeoutTextView'", TextView.class);
    target.motionSensorTimeoutSeekBar = Utils.findRequiredViewAsType(source, R.id.motionsensor_timeout_seekbar, "field 'motionSensorTimeoutSeekBar'", SeekBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Reads target into a local before clearing the field, so the fields below can still be nulled
    // after this instance lets go of the fragment.
    PIRItemFragment target = this.target;
    // A second unbind throws, since the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls all 22 fields, so the fragment must not touch any bound view after this until it binds
    // again.
    target.mToolbar = null;
    target.layoutLuminosityThreshold = null;
    target.luminosityThresoldWillOrWillNotTextView = null;
    target.luminosityThresholdSeekBar = null;
    target.layoutNightlightMode = null;
    target.mTextNightLightMode = null;
    target.mSwitchNightLightMode = null;
    target.colorNightlightScene = null;
    target.sequenceNightlightScene = null;
    target.nightlightBrightnessTextView = null;
    target.nightlightBrightnessSeekBar = null;
    target.layoutMotionSensorLayout = null;
    target.mTextMotionSensorMode = null;
    target.mSwitchMotionSensorMode = null;
    target.colorMotionSensorScene = null;
    target.sequenceMotionSensorScene = null;
    target.motionsensorBrightnessTextView = null;
    target.motionSensorBrightnessSeekBar = null;
    target.motionSensorSensitivityTextView = null;
    target.motionSensorSensitivitySeekBar = null;
    target.motionSensorTimeoutTextView = null;
    target.motionSensorTimeoutSeekBar = null;
  }
}
