/*
 * Dialog fragment that edits one part of a sensor configuration held in a PIRConfig: the
 * luminosity threshold, the nightlight scene and brightness, or the motion sensor scene,
 * brightness, sensitivity and timeout, chosen by the type string given to instantiate. onCreate
 * registers a device listener and requests "pir_settings", plus "pir_current_luminosity" for the
 * threshold type. onActivityCreated copies the parent's currentPIRConfig into the static
 * mPIRConfig, fills the views through updateGUI and then attaches the control listeners. Switches,
 * seek bar releases and the favorite, colour-temperature and sequence callbacks all edit that copy
 * in place, and each "pir_settings" read replaces it. The save menu item writes the copy as
 * "pir_settings_set"; when the controller reports that write, the config goes to the parent's
 * PIRSettingsChangeListener and the dialog closes.
 */
package com.melmelio.smart.control.sensor;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnColorTemperatureClickListener;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;
import com.melmelio.smart.control.lights.OnSequenceClickListener;
import com.melmelio.smart.control.lights.SceneDialogFragment;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar;

/**
 * Must be nested in a SensorSwitchesFragment hosted by a SensorControlActivity, because onCreate,
 * updateGUI and the listener cast getParentFragment() and its activity to those types; the parent
 * must also implement PIRSettingsChangeListener for the save path in onWrite. The favorite,
 * colour-temperature and sequence callbacks each rewrite the scene of the section named by mType.
 */
public class SensorSettingsFragment extends DialogFragment implements View.OnClickListener,
        OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener {


    /**
     * One layout holds the threshold, nightlight and motion sensor sections together; updateGUI
     * hides the sections that do not match mType.
     */
    public static int LAYOUT_ID = R.layout.fragment_sensor_settings;

    /**
     * Values for the type argument: instantiate stores one in the bundle under "type", and
     * onCreate reads it back into mType. TYPE_PROGRAM has no case in onConnected or updateGUI, so
     * no section is configured for it, and the scene preview click handlers open nothing when
     * mType equals it.
     */
    public static final String TYPE_MOTION_SENSOR = "type_motion_sensor";
    public static final String TYPE_LUMINOSITY_THRESOLD = "type_luminosity_threshold";
    public static final String TYPE_NIGHTLIGHT_MODE = "type_nightlight";
    public static final String TYPE_PROGRAM = "type_program";

    /**
     * Working copy of the settings, static so it is shared by every instance. onActivityCreated
     * and each "pir_settings" read replace it with a clone, every edit callback changes its fields
     * in place, and the save menu item writes it to the device. Its scene fields hold an Integer
     * colour temperature in mode 0, a float[3] HSV colour in mode 1 and a Sequence in mode 2.
     */
    private static PIRConfig mPIRConfig;
    /**
     * Static, like mPIRConfig, so the type is shared by every instance and set by the last
     * instantiate call. It is also kept in the arguments bundle and reloaded in onCreate, so it
     * is rebuilt from saved state.
     */
    private static String mType;

    /**
     * Taken from the host activity in onCreate; used for the reads, for the save write and to
     * unregister mListener in onDestroyView.
     */
    private DeviceController deviceController;

    /**
     * Page index handed to SceneDialogFragment.instantiate when a scene preview is clicked; -1
     * until the first pick, then 0 after a favorite, 1 after a colour or temperature and 2 after a
     * sequence.
     */
    private int mLastScenePage = -1;

    /**
     * No work is posted on it in this file; onDestroyView removes all its callbacks and messages.
     */
    private final Handler mHandler = new Handler();
    /**
     * Device events for this dialog; registered in onCreate and unregistered in onDestroyView, so
     * no callbacks arrive after the view is gone.
     */
    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(DeviceController deviceController) {
            // On connection the data for the current section is requested again: the live
            // luminosity for the threshold section, the full settings for the other two.
            // TYPE_PROGRAM matches no case, so nothing is read for it.
            switch (mType) {
                case TYPE_LUMINOSITY_THRESOLD:
                    deviceController.read("pir_current_luminosity");
                    break;
                case TYPE_NIGHTLIGHT_MODE:
                    deviceController.read("pir_settings");
                    break;
                case TYPE_MOTION_SENSOR:
                    deviceController.read("pir_settings");
                    break;
            }
        }

        @Override
        public void onWrite(DeviceController deviceController, String id, Object... values) {

            // Only the echo of the save is handled. values[0] is cast to PIRConfig and passed to
            // the parent, so the parent receives the config as the controller reports it; the save
            // path closes the dialog here, not in the menu handler.
            if (id.equals("pir_settings_set")) {
                ((PIRSettingsChangeListener) getParentFragment()).onPIRSettingsChange((PIRConfig) values[0]);
                dismiss();
            }

        }

        @Override
        public void onRead(DeviceController deviceController, String id, Object... values) {
            // A null config is ignored, keeping the current copy and views. Otherwise mPIRConfig
            // is replaced by a clone of the received object, discarding any unsaved edits, and the
            // section for mType is redrawn.
            if (id.equals("pir_settings")) {
                PIRConfig newConfig = (PIRConfig) values[0];
                if (newConfig == null)
                    return;

                mPIRConfig = (PIRConfig) newConfig.clone();
                switch (mType) {
                    case TYPE_LUMINOSITY_THRESOLD:
                        // The threshold is stored as a range id; getProgressFromRangeId turns it
                        // into a position on the six-step bar (max 5, set in onCreateView). The
                        // verdict text is then refreshed with the lux value the parent cached from
                        // an earlier read.
                        int progressValue = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
                        luminosityThresholdSeekBar.setProgress(progressValue);
                        SensorSwitchesFragment fragment = ((SensorSwitchesFragment) SensorSettingsFragment.this.getParentFragment());
                        updateCurrentLuminosity(fragment.currentLuminosity);
                        break;
                    case TYPE_NIGHTLIGHT_MODE:
                        // Both scene sections are rebuilt through updateGUI, which also resets the
                        // switches and brightness bars from the new config.
                        updateGUI();
                        break;
                    case TYPE_MOTION_SENSOR:
                        updateGUI();
                        break;
                }
            } else if (id.equals("pir_current_luminosity")) {
                switch (mType) {
                    case TYPE_LUMINOSITY_THRESOLD:
                        // values[0] may be null; updateCurrentLuminosity then shows the
                        // will-not-switch state.
                        Integer currentLuxValue = (Integer) values[0];
                        SensorSwitchesFragment parentFragment = ((SensorSwitchesFragment)
                                SensorSettingsFragment.this.getParentFragment());
                        parentFragment.currentLuminosity = currentLuxValue;
                        updateCurrentLuminosity(currentLuxValue);
                        break;
                }
            }
        }
    };


    /**
     * The fields below are filled by ButterKnife.bind in onCreateView and are null before it runs.
     */
    @BindView(R.id.layout_thresold)
    LinearLayout layoutLuminosityThreshold;

    @BindView(R.id.layout_motion_sensor_mode)
    LinearLayout layoutMotionSensorLayout;

    @BindView(R.id.layout_nightlight_mode)
    LinearLayout layoutNightlightMode;

    @BindView(R.id.nightlight_mode_switch)
    Switch mSwitchNightLightMode;

    @BindView(R.id.nightlight_mode_text)
    TextView mTextNightLightMode;

    @BindView(R.id.motionsensor_mode_text)
    TextView mTextMotionSensorMode;

    @BindView(R.id.motionsensor_scene_switch)
    Switch mSwitchMotionSensorMode;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    /**
     * The colour card and the sequence image share one spot in the nightlight section; the code
     * shows the card for modes 0 and 1 and the gradient image for mode 2, hiding the other.
     */
    @BindView(R.id.nightlight_scene_color)
    CardImageView colorNightlightScene;

    @BindView(R.id.nightlight_scene_sequence)
    ImageView sequenceNightlightScene;

    @BindView(R.id.nightlight_brightness_seekbar)
    SeekBar nightlightBrightnessSeekBar;

    @BindView(R.id.nightlight_brightness_value_textview)
    TextView nightlightBrightnessTextView;

    /**
     * Same pairing as the nightlight card and image, for the motion sensor scene.
     */
    @BindView(R.id.motionsensor_scene_color)
    CardImageView colorMotionSensorScene;

    @BindView(R.id.motionsensor_scene_sequence)
    ImageView sequenceMotionSensorScene;

    @BindView(R.id.motionsensor_brightness_seekbar)
    SeekBar motionSensorBrightnessSeekBar;

    @BindView(R.id.motionsensor_brightness_value_textview)
    TextView motionsensorBrightnessTextView;

    /**
     * Four-step bar (max 4); the config keeps sensitivity as twice the bar position, 0 to 8.
     */
    @BindView(R.id.motionsensor_sensitivity_seekbar)
    SeekBar motionSensorSensitivitySeekBar;

    @BindView(R.id.motionsensor_sensitivity_value_textview)
    TextView motionSensorSensitivityTextView;

    /**
     * Progress equals the stored motionSensorTimeout; the label shows that value times ten.
     */
    @BindView(R.id.motionsensor_timeout_seekbar)
    SeekBar motionSensorTimeoutSeekBar;

    @BindView(R.id.motionsensor_timeout_value_textview)
    TextView motionSensorTimeoutTextView;

    /**
     * Six positions (max 5); updateCurrentLuminosity swaps its progress drawable between the
     * activated and not-activated styles.
     */
    @BindView(R.id.seekbar_luminosity_threshold)
    VerticalSeekBar luminosityThresholdSeekBar;

    @BindView(R.id.text_will_switch_on)
    TextView luminosityThresoldWillOrWillNotTextView;

    // Mode types: 0 = white (temperature), 1 = color (HSV), 2 = sequence
    @Override
    public void onFavoriteClick(Favorite favorite) {
        // A favorite replaces the whole scene of the current section. Its lightMode becomes the
        // mode type; mode 1 converts favorite.color to HSV, so red 0xFFFF0000 is stored as {0, 1,
        // 1} with the colour brightness, while mode 0 stores the white temperature and white
        // brightness. Clicks change nothing for the threshold and program types.
        if (mType == TYPE_NIGHTLIGHT_MODE) {
            mLastScenePage = 0;
            mPIRConfig.nightLightModeType = favorite.lightMode;
            float[] nightLightHsv = new float[3];
            if (mPIRConfig.nightLightModeType == 1) {

                Color.colorToHSV(favorite.color, nightLightHsv);
            }
            if (mPIRConfig.nightLightModeType == 0) {
                mPIRConfig.nightLightScene = favorite.whiteTemperature;
                mPIRConfig.nightlightBrightness = favorite.whiteBrightness;
            } else {
                mPIRConfig.nightLightScene = nightLightHsv;
                mPIRConfig.nightlightBrightness = favorite.colorBrightness;
            }
            refreshNightlightUI();
        } else if (mType == TYPE_MOTION_SENSOR) {
            mLastScenePage = 0;
            mPIRConfig.motionSensorModeType = favorite.lightMode;
            float[] motionSensorHsv = new float[3];
            if (mPIRConfig.motionSensorModeType == 1) {

                Color.colorToHSV(favorite.color, motionSensorHsv);
            }
            if (mPIRConfig.motionSensorModeType == 0) {
                mPIRConfig.motionSensorScene = favorite.whiteTemperature;
                mPIRConfig.motionSensorBrightness = favorite.whiteBrightness;
            } else {
                mPIRConfig.motionSensorScene = motionSensorHsv;
                mPIRConfig.motionSensorBrightness = favorite.colorBrightness;
            }
            refreshMotionSensorUI();
        }
    }

    /**
     * Redraws the nightlight colour card and brightness bar from mPIRConfig. In mode 0 the scene
     * is an Integer temperature mapped to a colour by ColorTemperaturePicker.getColor; otherwise
     * it is read as a float[3] HSV array, so the scene must be one of those two, not a Sequence,
     * when this runs. The same colour tints the bar's thumb and track.
     */
    private void refreshNightlightUI() {
        ColorStateList colorStateList = null;
        if (mPIRConfig.nightLightModeType == 0) {
            colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
            colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
        } else {
            colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
            colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.nightLightScene));
        }
        sequenceNightlightScene.setVisibility(View.GONE);
        colorNightlightScene.setVisibility(View.VISIBLE);

        nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);

        AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, colorStateList);
        AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, colorStateList);
    }

    /**
     * Motion sensor counterpart of refreshNightlightUI that also sets the sensitivity and timeout
     * bars; the same Integer-or-float[3] rule on the scene applies.
     */
    private void refreshMotionSensorUI() {
        ColorStateList colorStateList = null;
        if (mPIRConfig.motionSensorModeType == 0) {
            colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
            colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
        } else {
            colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
            colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene));
        }
        sequenceMotionSensorScene.setVisibility(View.GONE);
        colorMotionSensorScene.setVisibility(View.VISIBLE);

        motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
        // Sensitivity is kept at twice the bar position, so it is halved: 6 gives position 3, and
        // an odd value such as 5 truncates to 2.
        motionSensorSensitivitySeekBar.setProgress((mPIRConfig.motionSensorSensitivity) / 2);
        // The stored timeout is the displayed duration divided by ten, which is the bar's own
        // scale.
        motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);

        AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, colorStateList);
        AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, colorStateList);
    }

    @Override
    public void onSequenceClick(Sequence sequence) {
        // A sequence switches the section to mode 2 and stores the Sequence itself as the scene.
        // The preview becomes a left-to-right gradient through all of its colours, and the
        // brightness bar is tinted with one of them: index 6 for preset 12, index 3 for any other,
        // so the list needs at least seven or four colours respectively. The bar's progress is
        // left as it is.
        if (mType == TYPE_NIGHTLIGHT_MODE) {
            mLastScenePage = 2;
            mPIRConfig.nightLightModeType = 2;
            mPIRConfig.nightLightScene = sequence;
            colorNightlightScene.setVisibility(View.GONE);
            sequenceNightlightScene.setVisibility(View.VISIBLE);

            // GradientDrawable takes an int[], so the boxed colour list is copied element by
            // element.
            int colorCount = sequence.colors.size();
            int[] rainbow = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                rainbow[i] = sequence.colors.get(i);
            }
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rainbow);
            sequenceNightlightScene.setImageDrawable(gd);

            int colorUsedAsColorStateList;
            if (((Sequence) mPIRConfig.nightLightScene).preset == 12) {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.nightLightScene).colors.get(6);
            } else {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.nightLightScene).colors.get(3);
            }
            ColorStateList colorStateList = ColorStateList.valueOf(colorUsedAsColorStateList);
            AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, colorStateList);
            AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, colorStateList);
        } else if (mType == TYPE_MOTION_SENSOR) {
            // Same steps for the motion sensor section.
            mLastScenePage = 2;
            mPIRConfig.motionSensorModeType = 2;
            mPIRConfig.motionSensorScene = sequence;
            colorMotionSensorScene.setVisibility(View.GONE);
            sequenceMotionSensorScene.setVisibility(View.VISIBLE);

            int colorCount = sequence.colors.size();
            int[] rainbow = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                rainbow[i] = sequence.colors.get(i);
            }
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rainbow);
            sequenceMotionSensorScene.setImageDrawable(gd);

            int colorUsedAsColorStateList;
            if (((Sequence) mPIRConfig.motionSensorScene).preset == 12) {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.motionSensorScene).colors.get(6);
            } else {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.motionSensorScene).colors.get(3);
            }
            ColorStateList colorStateList = ColorStateList.valueOf(colorUsedAsColorStateList);
            AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, colorStateList);
            AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, colorStateList);
        }
    }

    @Override
    public void onColorTemperatureClick(int type, int colorTemperatureOrColor) {
        // Picker result for the white or colour page: type 0 stores colorTemperatureOrColor as a
        // temperature, type 1 converts it to HSV first, for example green 0xFF00FF00 becomes {120,
        // 1, 1}. The preview card is shown and tinted as in refreshNightlightUI, but the
        // brightness bar's progress is left unchanged.
        if (mType == TYPE_NIGHTLIGHT_MODE) {
            mLastScenePage = 1;
            mPIRConfig.nightLightModeType = type;

            float[] nightLightHsv = new float[3];

            if (mPIRConfig.nightLightModeType == 1) {
                Color.colorToHSV(colorTemperatureOrColor, nightLightHsv);
            }

            // The conditional mixes an int and a float[], so the temperature is boxed to an
            // Integer, the form that the (int) casts elsewhere unbox.
            mPIRConfig.nightLightScene = (mPIRConfig.nightLightModeType == 0) ? colorTemperatureOrColor : nightLightHsv;

            ColorStateList colorStateList = null;
            if (mPIRConfig.nightLightModeType == 0) {
                colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
            } else {
                colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
            }

            colorNightlightScene.setVisibility(View.VISIBLE);
            sequenceNightlightScene.setVisibility(View.GONE);

            if (mPIRConfig.nightLightModeType == 0) {
                colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
            } else {
                colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.nightLightScene));
            }

            AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, colorStateList);
            AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, colorStateList);
        } else if (mType == TYPE_MOTION_SENSOR) {
            // Same steps for the motion sensor section.
            mLastScenePage = 1;
            mPIRConfig.motionSensorModeType = type;

            float[] motionSensorHsv = new float[3];

            if (mPIRConfig.motionSensorModeType == 1) {
                Color.colorToHSV(colorTemperatureOrColor, motionSensorHsv);
            }

            mPIRConfig.motionSensorScene = (mPIRConfig.motionSensorModeType == 0) ? colorTemperatureOrColor : motionSensorHsv;

            ColorStateList colorStateList = null;
            if (mPIRConfig.motionSensorModeType == 0) {
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
            } else {
                colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
            }

            colorMotionSensorScene.setVisibility(View.VISIBLE);
            sequenceMotionSensorScene.setVisibility(View.GONE);

            if (mPIRConfig.motionSensorModeType == 0) {
                colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
            } else {
                colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene));
            }

            AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, colorStateList);
            AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, colorStateList);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar, app theme; onStart then stretches the window to the full screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);

        Bundle args = getArguments();
        // The type comes from the arguments so it survives recreation. intern() returns the pooled
        // instance, which makes the == checks in the pick callbacks and the string switches match
        // the constants; a string read from a restored bundle is not necessarily that same object.
        // Without arguments the static value from the last instantiate call stays.
        String argType = (args != null) ? args.getString("type") : null;
        if (argType != null) {
            mType = argType.intern();
        }

        // Both casts throw ClassCastException unless the parent is a SensorSwitchesFragment inside
        // a SensorControlActivity.
        SensorSwitchesFragment parentFragment = ((SensorSwitchesFragment) getParentFragment());
        deviceController = ((SensorControlActivity) parentFragment.getActivity()).getDeviceController();
        // The listener is registered before the reads so their replies reach onRead.
        deviceController.registerDeviceListener(mListener);
        // The threshold section also needs the live luminosity; the settings are read for every
        // type.
        if (mType == TYPE_LUMINOSITY_THRESOLD) {
            deviceController.read("pir_current_luminosity");
        }
        deviceController.read("pir_settings");

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        View view = inflater.inflate(LAYOUT_ID, container,
                false);
        ButterKnife.bind(this, view);
        // Bar ranges: threshold positions 0..5 for getProgressFromRangeId, sensitivity 0..4
        // (stored doubled), timeout up to MAX_TIMEOUT_DURATION / 10 because stored timeouts are a
        // tenth of the displayed duration.
        luminosityThresholdSeekBar.setMax(5);
        motionSensorSensitivitySeekBar.setMax(4);
        motionSensorTimeoutSeekBar.setMax(PIRConfig.MAX_TIMEOUT_DURATION / 10);

        return view;
    }

    /**
     * Shows whether the current lux value would trigger the light. Returns early when the fragment
     * is not added, since getString and getContext need an attached fragment. A null reading
     * counts as will-not-switch. Otherwise lux at or below mPIRConfig.luminosityThreshold selects
     * the will-switch text and the activated bar style: with a threshold of 50, a reading of 30 or
     * 50 switches and 80 does not.
     */
    public void updateCurrentLuminosity(Integer currentLux) {
        if (!isAdded())
            return;
        if (currentLux != null && currentLux <= mPIRConfig.luminosityThreshold) {
            luminosityThresoldWillOrWillNotTextView.setText(StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_switch_text)));
            luminosityThresholdSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_style_motion_detector_activated));
        } else {
            luminosityThresoldWillOrWillNotTextView.setText(StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_not_switch_text)));
            luminosityThresholdSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_style_motion_detector_not_activated));
        }
    }

    /**
     * Configures the dialog for mType: sets the toolbar title, hides the sections and views of the
     * other types and loads that section's bars and labels from mPIRConfig. A null mType skips
     * this part; the lines after the switch run for every type.
     */
    private void updateGUI() {
        SensorSwitchesFragment parentFragment = ((SensorSwitchesFragment) getParentFragment());
        if (mType != null) {
            switch (mType) {
                case TYPE_LUMINOSITY_THRESOLD:
                    mToolbar.setTitle(R.string.pir_luminosity_threshold);
                    int progressValue = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
                    luminosityThresholdSeekBar.setProgress(progressValue);
                    mSwitchNightLightMode.setVisibility(View.GONE);
                    layoutNightlightMode.setVisibility(View.GONE);
                    layoutMotionSensorLayout.setVisibility(View.GONE);
                    updateCurrentLuminosity(parentFragment.currentLuminosity);
                    break;
                case TYPE_NIGHTLIGHT_MODE:
                    mToolbar.setTitle(R.string.nightlight_mode);
                    layoutLuminosityThreshold.setVisibility(View.GONE);
                    layoutMotionSensorLayout.setVisibility(View.GONE);
                    luminosityThresholdSeekBar.setVisibility(View.GONE);
                    nightlightBrightnessTextView.setText(StringUtils.getAsPercent(mPIRConfig.nightlightBrightness));
                    nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
                    refreshNightlightUI();
                    break;
                case TYPE_MOTION_SENSOR:
                    mToolbar.setTitle(R.string.motion_sensor_mode);
                    layoutLuminosityThreshold.setVisibility(View.GONE);
                    layoutNightlightMode.setVisibility(View.GONE);
                    luminosityThresholdSeekBar.setVisibility(View.GONE);
                    mTextNightLightMode.setVisibility(View.GONE);
                    mSwitchNightLightMode.setVisibility(View.GONE);
                    motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(mPIRConfig.motionSensorBrightness));
                    motionSensorBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
                    motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(mPIRConfig.motionSensorSensitivity));
                    motionSensorSensitivitySeekBar.setProgress((mPIRConfig.motionSensorSensitivity) / 2);
                    // The label shows the stored timeout times ten, so a stored 6 is shown as a
                    // duration of 60, while the bar takes the stored value directly.
                    motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(mPIRConfig.motionSensorTimeout * 10));
                    motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);
                    refreshMotionSensorUI();
                    break;
            }
        }

        // A flag of 1 means enabled; any other value leaves the switch off. On the first call from
        // onActivityCreated no change listeners are attached yet; on later calls from onRead any
        // change fires those listeners, which store 1 or 0 to match the switch.
        mSwitchNightLightMode.setChecked(mPIRConfig.nightLightEnabled == 1);
        mSwitchMotionSensorMode.setChecked(mPIRConfig.motionSensorEnabled == 1);
        nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
        motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The working copy comes from the parent's currentPIRConfig, not from the device read
        // started in onCreate. If the parent has none, an error is logged and setup stops here, so
        // the toolbar menu, navigation and control listeners are never installed.
        SensorSwitchesFragment parentFragment = ((SensorSwitchesFragment) getParentFragment());
        if (parentFragment.currentPIRConfig == null) {
            Log.e(this, "currentPIRConfig is null !");
            return;
        } else {
            mPIRConfig = (PIRConfig) parentFragment.currentPIRConfig.clone();
        }

        // Save only starts the write; the dialog stays open until onWrite sees "pir_settings_set".
        // Every menu item is reported as handled.
        mToolbar.inflateMenu(R.menu.dialog_fragment_pir);
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_save:
                        deviceController.write("pir_settings_set", mPIRConfig);
                        break;
                }
                return true;
            }
        });

        // The back arrow closes the dialog without writing mPIRConfig.
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Views are filled before the change listeners below are attached, so the initial
        // setChecked and setProgress calls do not go through them.
        updateGUI();

        mSwitchNightLightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPIRConfig.nightLightEnabled = (isChecked) ? 1 : 0;
            }
        });

        mSwitchMotionSensorMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPIRConfig.motionSensorEnabled = (isChecked) ? 1 : 0;
            }
        });


        // The threshold changes only on release, and only for the threshold type: the bar position
        // is converted back to a range id and the verdict text is recomputed against the parent's
        // cached lux.
        luminosityThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mType.equals(TYPE_LUMINOSITY_THRESOLD)) {
                    SensorSwitchesFragment parentFragment = ((SensorSwitchesFragment) getParentFragment());
                    mPIRConfig.luminosityThreshold = PIRConfig.getLuxRangeIdFromProgress(seekBar.getProgress());
                    updateCurrentLuminosity(parentFragment.currentLuminosity);
                }
            }
        });

        // Initial nightlight preview: a temperature or HSV colour on the card, or for any other
        // mode a gradient of the sequence colours with the card hidden. The drawing from
        // refreshNightlightUI and onSequenceClick is repeated here because the current mode may be
        // any of the three.
        if (mPIRConfig.nightLightModeType == 0) {
            colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
            sequenceNightlightScene.setVisibility(View.GONE);
        } else if (mPIRConfig.nightLightModeType == 1) {
            colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.nightLightScene)));
            sequenceNightlightScene.setVisibility(View.GONE);
        } else {
            Sequence sequence = (Sequence) mPIRConfig.nightLightScene;
            int colorCount = sequence.colors.size();
            int[] rainbow = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                rainbow[i] = sequence.colors.get(i);
            }
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rainbow);
            sequenceNightlightScene.setImageDrawable(gd);
            colorNightlightScene.setVisibility(View.GONE);
        }

        // Tint for the brightness bar, picked as in the pick callbacks; for a sequence, colour 6
        // of preset 12 or colour 3 otherwise.
        ColorStateList colorStateList = null;
        if (mPIRConfig.nightLightModeType == 0) {
            colorStateList = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
        } else if (mPIRConfig.nightLightModeType == 1) {
            colorStateList = ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.nightLightScene));
        } else {
            int colorUsedAsColorStateList;
            if (((Sequence) mPIRConfig.nightLightScene).preset == 12) {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.nightLightScene).colors.get(6);
            } else {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.nightLightScene).colors.get(3);
            }
            colorStateList = ColorStateList.valueOf(colorUsedAsColorStateList);
        }
        AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, colorStateList);
        AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, colorStateList);

        // Clicking the preview opens the scene picker as a child dialog, seeded with the last page
        // and the current mode and scene; nothing opens for the program type.
        colorNightlightScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mType.equals(TYPE_PROGRAM)) {
                    SceneDialogFragment sceneDialogFragment = SceneDialogFragment.instantiate(
                            mLastScenePage, 2,
                            true, mPIRConfig.nightLightModeType, mPIRConfig.nightLightScene, false);
                    sceneDialogFragment.show(getChildFragmentManager(), null);
                }
            }
        });

        // The gradient image opens the same picker, since only one of the two previews is visible.
        sequenceNightlightScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mType.equals(TYPE_PROGRAM)) {
                    SceneDialogFragment sceneDialogFragment = SceneDialogFragment.instantiate(
                            mLastScenePage, 2,
                            true, mPIRConfig.nightLightModeType, mPIRConfig.nightLightScene, false);
                    sceneDialogFragment.show(getChildFragmentManager(), null);
                }
            }
        });

        // The label follows every progress change, including setProgress calls made by updateGUI
        // and refreshNightlightUI after this listener is attached; the config takes the value only
        // on release and only for the nightlight type.
        nightlightBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                nightlightBrightnessTextView.setText(StringUtils.getAsPercent(nightlightBrightnessSeekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mType.equals(TYPE_NIGHTLIGHT_MODE)) {
                    nightlightBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
                    mPIRConfig.nightlightBrightness = seekBar.getProgress();
                }
            }
        });

        // Same initial preview and tint steps for the motion sensor section.
        if (mPIRConfig.motionSensorModeType == 0) {
            colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
            sequenceMotionSensorScene.setVisibility(View.GONE);
        } else if (mPIRConfig.motionSensorModeType == 1) {
            colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
            sequenceMotionSensorScene.setVisibility(View.GONE);
        } else {
            Sequence sequence = (Sequence) mPIRConfig.motionSensorScene;
            int colorCount = sequence.colors.size();
            int[] rainbow = new int[colorCount];
            for (int i = 0; i < colorCount; i++) {
                rainbow[i] = sequence.colors.get(i);
            }
            GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, rainbow);
            sequenceMotionSensorScene.setImageDrawable(gd);
            colorMotionSensorScene.setVisibility(View.GONE);
        }

        ColorStateList colorStateList2 = null;
        if (mPIRConfig.motionSensorModeType == 0) {
            colorStateList2 = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
        } else if (mPIRConfig.motionSensorModeType == 1) {
            colorStateList2 = ColorStateList.valueOf(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene));
        } else {
            int colorUsedAsColorStateList;
            if (((Sequence) mPIRConfig.motionSensorScene).preset == 12) {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.motionSensorScene).colors.get(6);
            } else {
                colorUsedAsColorStateList = ((Sequence) mPIRConfig.motionSensorScene).colors.get(3);
            }
            colorStateList2 = ColorStateList.valueOf(colorUsedAsColorStateList);
        }
        AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, colorStateList2);
        AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, colorStateList2);

        colorMotionSensorScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mType.equals(TYPE_PROGRAM)) {
                    SceneDialogFragment sceneDialogFragment = SceneDialogFragment.instantiate(
                            mLastScenePage, 2,
                            true, mPIRConfig.motionSensorModeType, mPIRConfig.motionSensorScene, false);
                    sceneDialogFragment.show(getChildFragmentManager(), null);
                }
            }
        });

        sequenceMotionSensorScene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mType.equals(TYPE_PROGRAM)) {
                    SceneDialogFragment sceneDialogFragment = SceneDialogFragment.instantiate(
                            mLastScenePage, 2,
                            true, mPIRConfig.motionSensorModeType, mPIRConfig.motionSensorScene, false);
                    sceneDialogFragment.show(getChildFragmentManager(), null);
                }
            }
        });

        // As with the nightlight bar: the label updates live and the value is stored on release
        // for the motion sensor type.
        motionSensorBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(motionSensorBrightnessSeekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mType.equals(TYPE_MOTION_SENSOR)) {
                    motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
                    mPIRConfig.motionSensorBrightness = seekBar.getProgress();
                }
            }
        });

        // Bar position times two is the stored sensitivity and the value
        // getMotionSensorSensitivity expects: position 3 gives 6, labelled high.
        motionSensorSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mType.equals(TYPE_MOTION_SENSOR)) {
                    motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
                    mPIRConfig.motionSensorSensitivity = seekBar.getProgress() * 2;
                }
            }
        });

        // Position times ten is the duration shown, raised to MIN_TIMEOUT_DURATION when smaller,
        // so position 0 shows the minimum.
        motionSensorTimeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int timeout = motionSensorTimeoutSeekBar.getProgress() * 10;
                if (timeout < PIRConfig.MIN_TIMEOUT_DURATION) {
                    timeout = PIRConfig.MIN_TIMEOUT_DURATION;
                }
                motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(timeout));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mType.equals(TYPE_MOTION_SENSOR)) {
                    int timeout = motionSensorTimeoutSeekBar.getProgress() * 10;
                    if (timeout < PIRConfig.MIN_TIMEOUT_DURATION) {
                        timeout = PIRConfig.MIN_TIMEOUT_DURATION;
                    }
                    motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(timeout));
                    // Stored as a tenth of the clamped duration; integer division drops any
                    // remainder, so a minimum that is not a multiple of ten is stored rounded
                    // down.
                    mPIRConfig.motionSensorTimeout = timeout / 10;
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // The resize and animation need both a dialog and its window; otherwise they are skipped.
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pending handler work and device callbacks are dropped with the view, so onRead and
        // onWrite no longer reach views that are gone.
        mHandler.removeCallbacksAndMessages(null);
        deviceController.unregisterDeviceListener(mListener);
    }


    /**
     * Sets the static mType at once, so it also takes effect for instances already alive, and
     * stores it under "type" for onCreate to reload. The switch has no effect for any type; a null
     * type makes it throw NullPointerException.
     */
    public static SensorSettingsFragment instantiate(
            String type) {

        Bundle bundle = new Bundle();
        mType = type;
        bundle.putString("type", type);
        switch (mType) {
            case TYPE_LUMINOSITY_THRESOLD:
                break;
            case TYPE_NIGHTLIGHT_MODE:
                break;
            case TYPE_MOTION_SENSOR:
                break;
        }

        SensorSettingsFragment fragment = new SensorSettingsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    // NO CLICK HANDLED
    @Override
    public void onClick(View v) {
    }

    /**
     * Implemented by the parent fragment; onWrite casts getParentFragment() to it and passes the
     * config reported for "pir_settings_set".
     */
    interface PIRSettingsChangeListener {
        void onPIRSettingsChange(PIRConfig pirConfig);
    }

    /**
     * Maps a stored sensitivity to a label in steps of two: 0-1 very low, 2-3 low, 4-5 medium, 6-7
     * high, 8 and above very high; negative values count as very low.
     */
    public String getMotionSensorSensitivity(int progress) {
        if (progress < 2) {
            return getString(R.string.very_low);
        } else if (progress < 4) {
            return getString(R.string.low);
        } else if (progress < 6) {
            return getString(R.string.medium);
        } else if (progress < 8) {
            return getString(R.string.high);
        } else {
            return getString(R.string.very_high);
        }
    }
}
