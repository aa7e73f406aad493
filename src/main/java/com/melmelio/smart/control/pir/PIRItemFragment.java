/*
 * Edits one section of a motion-sensor device configuration in a full-screen dialog. The section
 * is picked by the type string given to instantiate: the luminosity threshold, the nightlight
 * scene and brightness, or the motion-sensor scene, brightness, sensitivity and timeout. onCreate
 * registers a device listener and requests reads; onActivityCreated clones the parent
 * PIRControlFragment's config into the static mPIRConfig, fills the views and attaches listeners.
 * Seek bars, switches and the three scene callbacks change only that clone. The save menu writes
 * it as "pir_settings_set", and the write callback hands it to the parent and dismisses; each
 * settings read replaces the clone and refreshes the views.
 */
package com.melmelio.smart.control.pir;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import androidx.fragment.app.DialogFragment;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.Toolbar;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.AbsSeekBarCompat;
import com.melmelio.smart.control.DevicePIRControlActivity;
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
 * Each section keeps a mode type and a scene object that must change together: mode 0 stores a
 * boxed int color temperature, mode 1 a three-element HSV float array, and any other mode a
 * Sequence. Every drawing path casts the scene by the mode, so a mismatched pair throws
 * ClassCastException. The favorite, color-temperature and sequence callbacks act on the nightlight
 * fields or the motion-sensor fields depending on mType, and do nothing for the other types.
 */
public class PIRItemFragment extends DialogFragment implements View.OnClickListener , OnFavoriteClickListener, OnColorTemperatureClickListener, OnSequenceClickListener {


	/**
	 * Layout inflated by onCreateView; it holds the views for all three sections, and updateGUI
	 * hides the ones the current type does not use.
	 */
	public static int LAYOUT_ID = R.layout.fragment_pir_configs;

	private DeviceController deviceController;
	/**
	 * Type keys passed to instantiate and stored in the arguments; instantiate, onConnected and
	 * onRead switch on them, and updateGUI matches the same literals.
	 */
	public static final String TYPE_LUMINOSITY_THRESOLD = "type_luminosity_threshold";
	public static final String TYPE_NIGHTLIGHT_MODE = "type_nightlight";
	public static final String TYPE_MOTION_SENSOR = "type_motion_sensor";
	public static final String TYPE_PROGRAM = "type_program";
	/**
	 * Shared by all instances and set by instantiate and again in onCreate from the arguments.
	 * The == comparisons below match only when the caller passed one of these constant strings.
	 */
	private static String mType;
	/**
	 * Bundle key under which instantiate stores the type so that onCreate can restore mType when
	 * the fragment is recreated.
	 */
	private static final String ARG_TYPE = "arg_type";

	@BindView(R.id.toolbar)
	Toolbar     mToolbar;

	@BindView(R.id.nightlight_mode_switch)
	Switch      mSwitchNightLightMode;
	@BindView(R.id.nightlight_mode_text)
	TextView    mTextNightLightMode;

	@BindView(R.id.layout_nightlight_mode)
	LinearLayout        layoutNightlightMode;

	@BindView(R.id.layout_motion_sensor_mode)
	LinearLayout        layoutMotionSensorLayout;

	@BindView(R.id.layout_thresold)
	LinearLayout        layoutLuminosityThreshold;

	@BindView(R.id.motionsensor_scene_switch)
	Switch      mSwitchMotionSensorMode;

	@BindView(R.id.motionsensor_mode_text)
	TextView    mTextMotionSensorMode;

	@BindView(R.id.seekbar_luminosity_threshold)
	VerticalSeekBar     luminosityThresholdSeekBar;

	@BindView(R.id.nightlight_scene_color)
	CardImageView       colorNightlightScene;

	@BindView(R.id.nightlight_scene_sequence)
	ImageView           sequenceNightlightScene;

	@BindView(R.id.nightlight_brightness_seekbar)
	SeekBar             nightlightBrightnessSeekBar;

	@BindView(R.id.nightlight_brightness_value_textview)
	TextView              nightlightBrightnessTextView;

	@BindView(R.id.motionsensor_scene_color)
	CardImageView       colorMotionSensorScene;

	@BindView(R.id.motionsensor_scene_sequence)
	ImageView           sequenceMotionSensorScene;

	@BindView(R.id.motionsensor_brightness_value_textview)
	TextView              motionsensorBrightnessTextView;

	@BindView(R.id.motionsensor_brightness_seekbar)
	SeekBar             motionSensorBrightnessSeekBar;
	@BindView(R.id.motionsensor_sensitivity_seekbar)
	SeekBar             motionSensorSensitivitySeekBar;
	@BindView(R.id.motionsensor_timeout_seekbar)
	SeekBar             motionSensorTimeoutSeekBar;

	@BindView(R.id.motionsensor_sensitivity_value_textview)
	TextView              motionSensorSensitivityTextView;
	@BindView(R.id.motionsensor_timeout_value_textview)
	TextView              motionSensorTimeoutTextView;

	@BindView(R.id.text_will_switch_on)
	TextView luminosityThresoldWillOrWillNotTextView;

	/**
	 * Working copy of the settings, shared by all instances because it is static. It is cloned
	 * from the parent in onActivityCreated and again on every "pir_settings" read, edited by the
	 * listeners and callbacks, and written as a whole on save.
	 */
	private static PIRConfig mPIRConfig;
	/**
	 * Set to 0 by a favorite pick, 1 by a color or temperature pick and 2 by a sequence pick, and
	 * passed as the first argument of SceneDialogFragment.instantiate; it stays -1 until a pick is
	 * made in this instance.
	 */
	private int mLastScenePage = -1;

	/**
	 * Its pending callbacks and messages are removed in onDestroyView.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * A favorite carries separate white and color settings, and its lightMode decides which pair
	 * is copied. Mode 0 takes whiteTemperature and whiteBrightness and draws the tile through
	 * ColorTemperaturePicker.getColor; otherwise the favorite's color is turned into HSV and
	 * paired with colorBrightness. The tile and the brightness bar's thumb and track all get the
	 * same color. The sequence image is hidden in favor of the color tile.
	 */
	@Override
	public void onFavoriteClick(Favorite favorite) {
		if (mType == TYPE_NIGHTLIGHT_MODE) {
			mLastScenePage = 0;
			mPIRConfig.nightLightModeType = favorite.lightMode;
			float[] color = new float[3];
			// The HSV array is filled only for mode 1; it is created before the branch so that the
			// else branch below can store it.
			if (mPIRConfig.nightLightModeType == 1) {
				Color.colorToHSV(favorite.color, color);
			}

			ColorStateList thumbColor;
			if (mPIRConfig.nightLightModeType == 0) {
				mPIRConfig.nightLightScene = favorite.whiteTemperature;
				mPIRConfig.nightlightBrightness = favorite.whiteBrightness;
				colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
				thumbColor = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
			} else {
				mPIRConfig.nightLightScene = color;
				mPIRConfig.nightlightBrightness = favorite.colorBrightness;
				colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mPIRConfig.nightLightScene)));
				thumbColor = ColorStateList.valueOf(Color.HSVToColor((float[])mPIRConfig.nightLightScene));
			}

			sequenceNightlightScene.setVisibility(View.GONE);
			colorNightlightScene.setVisibility(View.VISIBLE);

			// Setting progress fires the bar's onProgressChanged, which only refreshes the percent
			// label; the stored brightness was already set above.
			nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);

			AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, thumbColor);

		} else if (mType == TYPE_MOTION_SENSOR) {
			mLastScenePage = 0;
			mPIRConfig.motionSensorModeType = favorite.lightMode;
			float[] color = new float[3];
			if (mPIRConfig.motionSensorModeType == 1) {
				Color.colorToHSV(favorite.color, color);
			}

			ColorStateList thumbColor;
			if (mPIRConfig.motionSensorModeType == 0) {
				mPIRConfig.motionSensorScene = favorite.whiteTemperature;
				mPIRConfig.motionSensorBrightness = favorite.whiteBrightness;
				colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
				thumbColor = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
			} else {
				mPIRConfig.motionSensorScene = color;
				mPIRConfig.motionSensorBrightness = favorite.colorBrightness;
				colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[]) mPIRConfig.motionSensorScene)));
				thumbColor = ColorStateList.valueOf(Color.HSVToColor((float[])mPIRConfig.motionSensorScene));
			}

			sequenceMotionSensorScene.setVisibility(View.GONE);
			colorMotionSensorScene.setVisibility(View.VISIBLE);

			motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
			// The sensitivity bar runs 0 to 4 while the stored value runs 0 to 8 in steps of two,
			// so the value is halved: sensitivity 6 shows as progress 3.
			motionSensorSensitivitySeekBar.setProgress(mPIRConfig.motionSensorSensitivity / 2);
			// Timeout progress equals the stored value, which counts tens of the displayed
			// duration.
			motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);

			AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, thumbColor);

		}
	}

	/**
	 * Sets mode 2 and stores the Sequence itself as the scene, then swaps the color tile for an
	 * image of a left-to-right gradient through the sequence colors. The brightness bar tint is
	 * one of the sequence's colors: index 6 for preset 12 and index 3 otherwise, so such sequences
	 * need at least seven or four colors respectively. Brightness is left unchanged.
	 */
	@Override
	public void onSequenceClick(Sequence sequence) {
		if (mType == TYPE_NIGHTLIGHT_MODE) {
			mLastScenePage = 2;
			mPIRConfig.nightLightModeType = 2;
			mPIRConfig.nightLightScene = sequence;

			colorNightlightScene.setVisibility(View.GONE);
			sequenceNightlightScene.setVisibility(View.VISIBLE);

			// Copies the boxed list into the int array GradientDrawable needs; a null element
			// would throw on unboxing.
			int[] colors = new int[sequence.colors.size()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = sequence.colors.get(i);
			}

			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			sequenceNightlightScene.setImageDrawable(drawable);

			ColorStateList thumbColor;
			if (((Sequence)(mPIRConfig.nightLightScene)).preset == 12) {
				thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.nightLightScene).colors.get(6));
			} else {
				thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.nightLightScene).colors.get(3));
			}

			AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, thumbColor);

		} else if (mType == TYPE_MOTION_SENSOR) {
			mLastScenePage = 2;
			mPIRConfig.motionSensorModeType = 2;
			mPIRConfig.motionSensorScene = sequence;

			colorMotionSensorScene.setVisibility(View.GONE);
			sequenceMotionSensorScene.setVisibility(View.VISIBLE);

			int[] colors = new int[sequence.colors.size()];
			for (int i = 0; i < colors.length; i++) {
				colors[i] = sequence.colors.get(i);
			}

			GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			sequenceMotionSensorScene.setImageDrawable(drawable);

			ColorStateList thumbColor;
			if (((Sequence)(mPIRConfig.motionSensorScene)).preset == 12) {
				thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.motionSensorScene).colors.get(6));
			} else {
				thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.motionSensorScene).colors.get(3));
			}

			AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, thumbColor);

		}
	}
	/**
	 * For mode 0 the int argument is stored as is, boxed to Integer, and later read back with an
	 * (int) cast. For mode 1 it is treated as a color and converted to HSV. Any other mode stores
	 * the HSV array without filling it. Unlike a favorite pick, this leaves brightness unchanged.
	 */
	@Override
	public void onColorTemperatureClick(int type, int color) {
		if (mType == TYPE_NIGHTLIGHT_MODE) {
			mLastScenePage = 1;
			mPIRConfig.nightLightModeType = type;
			float[] colorHSV = new float[3];
			// Held as Object so that the conditional below has type Object, which boxes color to
			// Integer when the mode is 0.
			Object scene = colorHSV;
			if (mPIRConfig.nightLightModeType == 1) {
				Color.colorToHSV(color, colorHSV);
			}

			mPIRConfig.nightLightScene = mPIRConfig.nightLightModeType == 0 ? color : scene;
			if (mPIRConfig.nightLightModeType == 0) {
				colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
			} else {
				colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mPIRConfig.nightLightScene)));
			}

			colorNightlightScene.setVisibility(View.VISIBLE);
			sequenceNightlightScene.setVisibility(View.GONE);

			ColorStateList thumbColor;
			if (mPIRConfig.nightLightModeType == 0) {
				thumbColor = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
			} else {
				thumbColor = ColorStateList.valueOf(Color.HSVToColor((float[])mPIRConfig.nightLightScene));
			}
			AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, thumbColor);

		} else if (mType == TYPE_MOTION_SENSOR) {
			mLastScenePage = 1;
			mPIRConfig.motionSensorModeType = type;
			float[] colorHSV = new float[3];
			Object scene = colorHSV;
			if (mPIRConfig.motionSensorModeType == 1) {
				Color.colorToHSV(color, colorHSV);
			}

			mPIRConfig.motionSensorScene = mPIRConfig.motionSensorModeType == 0 ? color : scene;
			if (mPIRConfig.motionSensorModeType == 0) {
				colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
			} else {
				colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mPIRConfig.motionSensorScene)));
			}

			colorMotionSensorScene.setVisibility(View.VISIBLE);
			sequenceMotionSensorScene.setVisibility(View.GONE);

			ColorStateList thumbColor;
			if (mPIRConfig.motionSensorModeType == 0) {
				thumbColor = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
			} else {
				thumbColor = ColorStateList.valueOf(Color.HSVToColor((float[])mPIRConfig.motionSensorScene));
			}
			AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, thumbColor);

		}
	}

	/**
	 * The parent must be a PIRControlFragment whose activity is a DevicePIRControlActivity, or the
	 * casts below throw. The luminosity read is sent only for the threshold type, while the
	 * settings read is sent for every type; the answers arrive in mListener.onRead.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Drops the dialog title and applies the app theme; onStart then stretches the window to
		// the whole screen.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
		Bundle args = getArguments();
		String savedType = args != null ? args.getString(ARG_TYPE) : null;
		if (savedType != null) {
			// Interning makes the restored string the same object as the matching constant. The
			// identity checks in this class rely on that after recreation, when the Bundle holds a
			// fresh copy of the string.
			mType = savedType.intern();
		}

		PIRControlFragment pirControlFragment = (PIRControlFragment) (getParentFragment());
		deviceController = ((DevicePIRControlActivity) pirControlFragment.getActivity()).getDeviceController();
		// Registered here and removed in onDestroyView.
		deviceController.registerDeviceListener(mListener);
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

	/**
	 * Binds the annotated fields with ButterKnife before any of them is used, then sets the seek
	 * bar ranges that the conversions elsewhere assume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(LAYOUT_ID, container, false);
		ButterKnife.bind(this, v);

		// Six threshold positions, 0 to 5, converted to and from range ids by
		// PIRConfig.getProgressFromRangeId and getLuxRangeIdFromProgress.
		luminosityThresholdSeekBar.setMax(5);
		// Five sensitivity levels; progress p stands for stored sensitivity 2p, so 0 to 4 covers 0
		// to 8.
		motionSensorSensitivitySeekBar.setMax(4);
		// One step per ten units of timeout duration, so the stored timeout equals the progress.
		motionSensorTimeoutSeekBar.setMax(PIRConfig.MAX_TIMEOUT_DURATION / 10);

		return v;
	}


	/**
	 * Shows whether the sensor will switch on at the current luminosity. It will when the reading
	 * is at or below mPIRConfig.luminosityThreshold, for example reading 3 with threshold 5, and
	 * the text and the track drawable change to match. A null reading takes the not-activated
	 * branch. The isAdded check skips the work when a device callback arrives while the fragment
	 * is detached, since getString and getContext need a host.
	 */
	public void updateCurrentLuminosity(Integer currentLuminosity) {
		if (isAdded()) {
			if (currentLuminosity != null && currentLuminosity <= mPIRConfig.luminosityThreshold) {
				Log.i(this, "currentLuminosity = " + currentLuminosity + " luminosityThreshold = " + mPIRConfig.luminosityThreshold + " => PIR ACTIVATED");
				luminosityThresoldWillOrWillNotTextView.setText(StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_switch_text)));
				luminosityThresholdSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_style_motion_detector_activated));
			} else {
				Log.i(this, "currentLuminosity = " + currentLuminosity + " luminosityThreshold = " + mPIRConfig.luminosityThreshold + " => PIR NOT ACTIVATED");
				luminosityThresoldWillOrWillNotTextView.setText(StringUtils.fromHtml(getString(R.string.luminosity_thresold_will_not_switch_text)));
				luminosityThresholdSeekBar.setProgressDrawable(ContextCompat.getDrawable(getContext(), R.drawable.seekbar_style_motion_detector_not_activated));
			}

		}
	}

	/**
	 * Applies mPIRConfig to the views for the current type, matching mType by string content
	 * rather than by identity. Each case hides the sections it does not own. A null type or
	 * TYPE_PROGRAM skips the switch, but the two enable switches and both brightness bars are set
	 * on every call.
	 */
	private void updateGUI() {
		PIRControlFragment pirControlFragment = (PIRControlFragment) (getParentFragment());
		if (mType != null) {
			switch (mType) {
				case "type_luminosity_threshold":
					mToolbar.setTitle(R.string.pir_luminosity_threshold);

					int luminosityThresholdProgress = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
					luminosityThresholdSeekBar.setProgress(luminosityThresholdProgress);
					mSwitchNightLightMode.setVisibility(View.GONE);
					layoutNightlightMode.setVisibility(View.GONE);
					layoutMotionSensorLayout.setVisibility(View.GONE);
					// Uses the reading cached on the parent, which stays null until the first
					// luminosity read succeeds.
					updateCurrentLuminosity(pirControlFragment.currentLuminosity);

					break;
				case "type_nightlight":
					mToolbar.setTitle(R.string.nightlight_mode);

					layoutLuminosityThreshold.setVisibility(View.GONE);
					layoutMotionSensorLayout.setVisibility(View.GONE);
					luminosityThresholdSeekBar.setVisibility(View.GONE);

					nightlightBrightnessTextView.setText(StringUtils.getAsPercent(mPIRConfig.nightlightBrightness));
					nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);

					break;
				case "type_motion_sensor":
					mToolbar.setTitle(R.string.motion_sensor_mode);

					layoutLuminosityThreshold.setVisibility(View.GONE);
					layoutNightlightMode.setVisibility(View.GONE);
					luminosityThresholdSeekBar.setVisibility(View.GONE);

					mTextNightLightMode.setVisibility(View.GONE);
					mSwitchNightLightMode.setVisibility(View.GONE);

					motionsensorBrightnessTextView.setText(StringUtils.getAsPercent(mPIRConfig.motionSensorBrightness));
					// This bar is set again from motionSensorBrightness at the end of the method,
					// so that is the value it finally shows.
					motionSensorBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);

					motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(mPIRConfig.motionSensorSensitivity));
					motionSensorSensitivitySeekBar.setProgress((int)(mPIRConfig.motionSensorSensitivity / 2));

					// The stored timeout counts tens, so timeout 6 is labelled as duration 60.
					motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(mPIRConfig.motionSensorTimeout * 10));
					motionSensorTimeoutSeekBar.setProgress(mPIRConfig.motionSensorTimeout);

					break;
			}
		}

		// The device stores the enable flags as ints, and only 1 counts as enabled.
		mSwitchNightLightMode.setChecked(mPIRConfig.nightLightEnabled == 1);
		mSwitchMotionSensorMode.setChecked(mPIRConfig.motionSensorEnabled == 1);

		nightlightBrightnessSeekBar.setProgress(mPIRConfig.nightlightBrightness);
		motionSensorBrightnessSeekBar.setProgress(mPIRConfig.motionSensorBrightness);
	}

	/**
	 * All setup runs only when the parent already holds a config. Otherwise the method only logs,
	 * and the toolbar, listeners and scene views stay as inflated. The clone keeps edits away from
	 * the parent's config until the write callback confirms a save.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		PIRControlFragment pirControlFragment = (PIRControlFragment)(getParentFragment());
		if (pirControlFragment.currentPIRConfig == null) {
			Log.e(this, "currentPIRConfig is null !");
		} else {


			mPIRConfig = (PIRConfig) pirControlFragment.currentPIRConfig.clone();
			// Save writes the whole clone, and the dialog stays open until the write callback
			// dismisses it; the close icon dismisses without writing.
			mToolbar.inflateMenu(R.menu.dialog_fragment_pir);
			mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.menu_save:
							deviceController.write("pir_settings_set", mPIRConfig);
							break;
						default:
							break;
					}
					return true;
				}
			});
			mToolbar.setNavigationIcon(R.drawable.ic_close);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});

			// Called before the listeners below are attached, so its setChecked and setProgress
			// calls fire none of them.
			updateGUI();

			mSwitchNightLightMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					mPIRConfig.nightLightEnabled = checked ? 1 : 0;
				}
			});

			mSwitchMotionSensorMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
					mPIRConfig.motionSensorEnabled = checked ? 1 : 0;
				}
			});

			luminosityThresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Stores the threshold only on release, converted from progress to a range id,
					// then checks the will-switch message again against the parent's cached
					// reading.
					if (mType.equals(TYPE_LUMINOSITY_THRESOLD)) {
						PIRControlFragment pirControlFragment = (PIRControlFragment)(getParentFragment());
						mPIRConfig.luminosityThreshold = PIRConfig.getLuxRangeIdFromProgress(seekBar.getProgress());
						updateCurrentLuminosity(pirControlFragment.currentLuminosity);
					}
				}
			});
			// Init Nightlight, Nightlight Brightness, Motion sensor, Motion sensor brightness, scene and seekbar color
			// First time when popup dialog appears :
			ColorStateList thumbColor;
			// Shows the scene view that matches the stored nightlight mode and hides the other
			// one. For a sequence, the sequence image gets a left-to-right gradient of its colors.
			if (mPIRConfig.nightLightModeType == 0) {
				// WHITE
				colorNightlightScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene)));
				sequenceNightlightScene.setVisibility(View.GONE);
			} else if (mPIRConfig.nightLightModeType == 1) {
				// COLOR
				colorNightlightScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mPIRConfig.nightLightScene)));
				sequenceNightlightScene.setVisibility(View.GONE);
			} else {
				// SEQUENCE
				Sequence sequence = (Sequence) mPIRConfig.nightLightScene;
				int[] colors = new int[sequence.colors.size()];
				for (int i = 0; i < colors.length; i++) {
					colors[i] = sequence.colors.get(i);
				}

				GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
				sequenceNightlightScene.setImageDrawable(drawable);
				colorNightlightScene.setVisibility(View.GONE);
			}

			// Thumb and track take the scene color; a sequence uses its color at index 6 for
			// preset 12 and at index 3 otherwise, the same rule as onSequenceClick.
			if (mPIRConfig.nightLightModeType == 0) {
				// WHITE
				thumbColor = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.nightLightScene));
			} else if (mPIRConfig.nightLightModeType == 1) {
				// COLOR
				thumbColor = ColorStateList.valueOf(Color.HSVToColor((float[])mPIRConfig.nightLightScene));
			} else {
				// SEQUENCE
				if (((Sequence)(mPIRConfig.nightLightScene)).preset == 12) {
					thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.nightLightScene).colors.get(6));
				} else {
					thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.nightLightScene).colors.get(3));
				}
			}


			AbsSeekBarCompat.setThumbTintList(nightlightBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(nightlightBrightnessSeekBar, thumbColor);

			// When we click on a scene
			final boolean temperature = true;
			// Opens the scene picker as a child dialog, seeded with the last picked page and the
			// current mode and scene; nothing opens for TYPE_PROGRAM. The temperature flag passed
			// is always true.
			colorNightlightScene.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mType.equals(TYPE_PROGRAM)) {
						SceneDialogFragment scenePickerFragment = SceneDialogFragment.instantiate(mLastScenePage, 2, temperature, mPIRConfig.nightLightModeType, mPIRConfig.nightLightScene, false);
						scenePickerFragment.show(getChildFragmentManager(), null);
					}
				}
			});
			sequenceNightlightScene.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mType.equals(TYPE_PROGRAM)) {
						SceneDialogFragment scenePickerFragment = SceneDialogFragment.instantiate(mLastScenePage, 2, temperature, mPIRConfig.nightLightModeType, mPIRConfig.nightLightScene, false);
						scenePickerFragment.show(getChildFragmentManager(), null);
					}
				}
			});

			nightlightBrightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only the percent label follows the drag; the stored value changes on
					// release.
					nightlightBrightnessTextView.setText(StringUtils.getAsPercent(nightlightBrightnessSeekBar.getProgress()));
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Brightness reaches mPIRConfig only on release and only for the nightlight
					// type.
					if (mType.equals(TYPE_NIGHTLIGHT_MODE)) {
						nightlightBrightnessTextView.setText(StringUtils.getAsPercent(seekBar.getProgress()));
						mPIRConfig.nightlightBrightness = seekBar.getProgress();
					}
				}
			});

			// Same setup as for the nightlight scene above, applied to the motion-sensor fields
			// and views.
			if (mPIRConfig.motionSensorModeType == 0) {
				// WHITE
				colorMotionSensorScene.setImageDrawable(new ColorDrawable(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene)));
				sequenceMotionSensorScene.setVisibility(View.GONE);
			} else if (mPIRConfig.motionSensorModeType == 1) {
				// COLOR
				colorMotionSensorScene.setImageDrawable(new ColorDrawable(Color.HSVToColor((float[])mPIRConfig.motionSensorScene)));
				sequenceMotionSensorScene.setVisibility(View.GONE);
			} else {
				// SEQUENCE
				Sequence sequence = (Sequence) mPIRConfig.motionSensorScene;
				int[] colors = new int[sequence.colors.size()];
				for (int i = 0; i < colors.length; i++) {
					colors[i] = sequence.colors.get(i);
				}

				GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
				sequenceMotionSensorScene.setImageDrawable(drawable);
				colorMotionSensorScene.setVisibility(View.GONE);
			}

			if (mPIRConfig.motionSensorModeType == 0) {
				// WHITE
				thumbColor = ColorStateList.valueOf(ColorTemperaturePicker.getColor((int) mPIRConfig.motionSensorScene));
			} else if (mPIRConfig.motionSensorModeType == 1) {
				// COLOR
				thumbColor = ColorStateList.valueOf(Color.HSVToColor((float[])mPIRConfig.motionSensorScene));
			} else {
				// SEQUENCE
				if (((Sequence)(mPIRConfig.motionSensorScene)).preset == 12) {
					thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.motionSensorScene).colors.get(6));
				} else {
					thumbColor = ColorStateList.valueOf(((Sequence) mPIRConfig.motionSensorScene).colors.get(3));
				}
			}

			AbsSeekBarCompat.setThumbTintList(motionSensorBrightnessSeekBar, thumbColor);
			AbsSeekBarCompat.setProgressTintList(motionSensorBrightnessSeekBar, thumbColor);

			colorMotionSensorScene.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mType.equals(TYPE_PROGRAM)) {
						SceneDialogFragment scenePickerFragment = SceneDialogFragment.instantiate(mLastScenePage, 2, temperature, mPIRConfig.motionSensorModeType, mPIRConfig.motionSensorScene, false);
						scenePickerFragment.show(getChildFragmentManager(), null);
					}
				}
			});
			sequenceMotionSensorScene.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (!mType.equals(TYPE_PROGRAM)) {
						SceneDialogFragment scenePickerFragment = SceneDialogFragment.instantiate(mLastScenePage, 2, temperature, mPIRConfig.motionSensorModeType, mPIRConfig.motionSensorScene, false);
						scenePickerFragment.show(getChildFragmentManager(), null);
					}
				}
			});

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

			motionSensorSensitivitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// The label uses the doubled value, so progress 3 reads as high.
					motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (mType.equals(TYPE_MOTION_SENSOR)) {
						motionSensorSensitivityTextView.setText(getMotionSensorSensitivity(motionSensorSensitivitySeekBar.getProgress() * 2));
						// Stores twice the progress, which keeps the stored sensitivity even:
						// progress 4 stores 8.
						mPIRConfig.motionSensorSensitivity = seekBar.getProgress() * 2;
					}
				}
			});

			motionSensorTimeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Duration is progress times ten, raised to PIRConfig.MIN_TIMEOUT_DURATION
					// when smaller, so progress 0 is labelled with the minimum rather than zero.
					int duration = motionSensorTimeoutSeekBar.getProgress() * 10;
					if (duration < PIRConfig.MIN_TIMEOUT_DURATION)
						duration = PIRConfig.MIN_TIMEOUT_DURATION;
					motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(duration));
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					if (mType.equals(TYPE_MOTION_SENSOR)) {
						int duration = motionSensorTimeoutSeekBar.getProgress() * 10;
						if (duration < PIRConfig.MIN_TIMEOUT_DURATION) {
							duration = PIRConfig.MIN_TIMEOUT_DURATION;
						}
						motionSensorTimeoutTextView.setText(StringUtils.getDurationAsMinSecString(duration));

						// Stored back in tens by integer division. Progress 12 gives duration 120
						// and stores 12 when that is above the minimum; a raised value stores
						// MIN_TIMEOUT_DURATION / 10.
						mPIRConfig.motionSensorTimeout = duration / 10;
					}
				}
			});


		}
	}

	/**
	 * Stretches the dialog window to fill the screen in both directions and sets the standard
	 * dialog animation. getDialog is null when the fragment is not shown as a dialog, hence the
	 * checks.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		if (dialog != null) {
			int width = ViewGroup.LayoutParams.MATCH_PARENT;
			int height = ViewGroup.LayoutParams.MATCH_PARENT;
			if (dialog.getWindow() != null) {
				dialog.getWindow().setLayout(width, height);
				dialog.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
			}
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Stops device callbacks and handler messages from reaching views that ButterKnife bound to
	 * the destroyed layout.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler.removeCallbacksAndMessages(null);
		deviceController.unregisterDeviceListener(mListener);
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * The type goes into the static mType and into the arguments Bundle, from which onCreate
	 * restores mType. Every case builds the same fragment; only mType tells the instances apart.
	 */
	public static PIRItemFragment instantiate(String type) {
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type);
		// Set before the fragment exists, so mType already holds this type before onCreate runs; a
		// later call with another type replaces it for every instance.
		mType = type;
		PIRItemFragment fragment;
		// A null type throws NullPointerException here, because switching on a String calls its
		// hashCode.
		switch (mType) {
			case TYPE_LUMINOSITY_THRESOLD:
			case TYPE_NIGHTLIGHT_MODE:
			case TYPE_MOTION_SENSOR:
			default:
				fragment = new PIRItemFragment();
				break;
		}

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Receives device events for this fragment between onCreate and onDestroyView.
	 */
	private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
		// On each connection, requests again what the current type displays: the luminosity
		// reading for the threshold type and the settings for the other two. TYPE_PROGRAM requests
		// nothing.
		@Override
		public void onConnected(DeviceController controller) {
			switch (mType) {
				case TYPE_LUMINOSITY_THRESOLD:
					controller.read("pir_current_luminosity");
					break;
				case TYPE_NIGHTLIGHT_MODE:
				case TYPE_MOTION_SENSOR:
					controller.read("pir_settings");
					break;
			}
		}

		// Only the echo of the save is acted on: the written config goes to the parent, which must
		// implement PIRSettingsChangeListener, and the dialog closes.
		@Override
		public void onWrite(DeviceController controller, String property, Object... values) {
			if (property.equals("pir_settings_set")) {
				PIRSettingsChangeListener listener = (PIRSettingsChangeListener)(getParentFragment());
				listener.onPIRSettingsChange((PIRConfig)values[0]);
				dismiss();
			}

		}

		// A non-null settings config replaces mPIRConfig, so any unsaved edits are lost. The
		// threshold type refreshes only its bar and message, the nightlight and motion-sensor
		// types run updateGUI, and TYPE_PROGRAM updates nothing.
		@Override
		public void onRead(DeviceController controller, String property, Object... values) {
			if (property.equals("pir_settings")) {
				PIRConfig config = (PIRConfig) values[0];
				if (config != null) {
					mPIRConfig = (PIRConfig)config.clone();
					switch (mType) {
						case TYPE_LUMINOSITY_THRESOLD:
							int luminosityThresholdProgress = PIRConfig.getProgressFromRangeId(mPIRConfig.luminosityThreshold);
							luminosityThresholdSeekBar.setProgress(luminosityThresholdProgress);

							PIRControlFragment pirControlFragment = (PIRControlFragment)(getParentFragment());
							updateCurrentLuminosity(pirControlFragment.currentLuminosity);

							break;
						case TYPE_NIGHTLIGHT_MODE:
							updateGUI();
							break;
						case TYPE_MOTION_SENSOR:
							updateGUI();
							break;
					}
				}

			} else if (property.equals("pir_current_luminosity")) {
				switch (mType) {
					case TYPE_LUMINOSITY_THRESOLD:
						Integer currentLuminosity = (Integer) values[0];
						PIRControlFragment pirControlFragment = (PIRControlFragment)(getParentFragment());
						// Cached on the parent so that updateGUI and the threshold bar's release
						// handler can reuse it.
						pirControlFragment.currentLuminosity = currentLuminosity;
						updateCurrentLuminosity(currentLuminosity);
						break;
				}
			}
		}
	};

	/**
	 * Maps the stored sensitivity to a label in bands two wide: below 2 very low, below 4 low,
	 * below 6 medium, below 8 high, and 8 or more very high. With the bar's even values 0 to 8,
	 * each label matches exactly one position.
	 */
	public String getMotionSensorSensitivity(int sensitivity) {
		String textSensitivity = "";
		if (sensitivity < 2)
			textSensitivity = getString(R.string.very_low);
		else if (sensitivity < 4)
			textSensitivity = getString(R.string.low);
		else if (sensitivity < 6)
			textSensitivity = getString(R.string.medium);
		else if (sensitivity < 8)
			textSensitivity = getString(R.string.high);
		else
			textSensitivity = getString(R.string.very_high);

		return textSensitivity;

	}

	/**
	 * Implemented by the parent fragment, which onWrite casts to this type after a successful
	 * save.
	 */
	interface PIRSettingsChangeListener {
		void onPIRSettingsChange(PIRConfig pirConfig);
	}

}
