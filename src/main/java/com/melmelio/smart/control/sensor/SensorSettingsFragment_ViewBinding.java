/*
 * Binds the views of the sensor settings layout to fields of a SensorSettingsFragment in
 * ButterKnife's style: the constructor looks up each view by id in the given root and stores it,
 * cast to its declared type, into the matching field, and unbind nulls all of them again. The
 * fragment's fields are only valid between these two calls, and unbind may run once per binding.
 */
package com.melmelio.smart.control.sensor;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.CardImageView;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

public class SensorSettingsFragment_ViewBinding implements Unbinder {
    /**
     * Holds the bound fragment until unbind; null afterwards marks the binding as cleared.
     */
    private SensorSettingsFragment target;

    /**
     * source is the inflated root; findRequiredViewAsType throws IllegalStateException when an id
     * is missing or its view has another type, so the layout must contain every id below with the
     * listed class.
     */
    public SensorSettingsFragment_ViewBinding(SensorSettingsFragment target, View source) {
        this.target = target;

        // The toolbar is looked up in the same root, so it belongs to this fragment's layout.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
        // Luminosity threshold section: container, the text about switching on, and a
        // VerticalSeekBar from the verticalseekbar library instead of the platform SeekBar.
        target.layoutLuminosityThreshold = Utils.findRequiredViewAsType(source, R.id.layout_thresold, "field 'layoutLuminosityThreshold'", LinearLayout.class);
        target.luminosityThresoldWillOrWillNotTextView = Utils.findRequiredViewAsType(source, R.id.text_will_switch_on, "field 'luminosityThresoldWillOrWillNotTextView'", TextView.class);
        target.luminosityThresholdSeekBar = Utils.findRequiredViewAsType(source, R.id.seekbar_luminosity_threshold, "field 'luminosityThresholdSeekBar'", VerticalSeekBar.class);
        // Nightlight section: mode text and switch, a CardImageView for the colour scene and an
        // ImageView for the sequence scene, then brightness text with its SeekBar.
        target.layoutNightlightMode = Utils.findRequiredViewAsType(source, R.id.layout_nightlight_mode, "field 'layoutNightlightMode'", LinearLayout.class);
        target.mTextNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_text, "field 'mTextNightLightMode'", TextView.class);
        // A platform Switch, unlike the SwitchCompat bound on the switches screen.
        target.mSwitchNightLightMode = Utils.findRequiredViewAsType(source, R.id.nightlight_mode_switch, "field 'mSwitchNightLightMode'", Switch.class);
        target.colorNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_color, "field 'colorNightlightScene'", CardImageView.class);
        target.sequenceNightlightScene = Utils.findRequiredViewAsType(source, R.id.nightlight_scene_sequence, "field 'sequenceNightlightScene'", ImageView.class);
        target.nightlightBrightnessTextView = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_value_textview, "field 'nightlightBrightnessTextView'", TextView.class);
        target.nightlightBrightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.nightlight_brightness_seekbar, "field 'nightlightBrightnessSeekBar'", SeekBar.class);
        // Motion sensor section mirrors the nightlight one and adds sensitivity and timeout, each
        // as a value TextView paired with a SeekBar.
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
    public void unbind() {
        SensorSettingsFragment target = this.target;
        // A second unbind call fails here instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the target first releases the fragment from this binding as well as from its
        // views.
        this.target = null;

        // Nulling each field lets the destroyed view hierarchy be collected while the fragment
        // instance lives on; the fields must not be used after this.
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
