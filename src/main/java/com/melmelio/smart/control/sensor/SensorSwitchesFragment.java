/*
 * Shows the PIR sensor's on/off switches for nightlight and motion sensing plus three rows that
 * open settings dialogs, and keeps them in step with the device. Settings read from the controller
 * go into the activity-shared SensorViewModel; its observer stores them as currentPIRConfig and
 * sets the switches. Flipping a switch edits that config, posts it back to the view model and
 * writes it to the device as "pir_settings_set". Setup runs in order: onCreate fetches the view
 * model, onCreateView binds views and starts observing, and onActivityCreated takes the controller
 * from the host activity and attaches the switch listeners.
 */
package com.melmelio.smart.control.sensor;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.smart.control.DeviceListenerFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

public class SensorSwitchesFragment extends DeviceListenerFragment implements View.OnClickListener, SensorSettingsFragment.PIRSettingsChangeListener {
    public static int LAYOUT_ID = R.layout.fragment_sensor_control;

    @BindView(R.id.luminosity_treshold_layout)
    RelativeLayout luminosityTresholdLayout;

    @BindView(R.id.nightlight_mode_layout)
    RelativeLayout nightlightModeLayout;

    @BindView(R.id.nightlight_mode_switch)
    SwitchCompat nightlightModeActiveSwitch;

    @BindView(R.id.motion_sensor_mode_layout)
    RelativeLayout motionSensorModeLayout;

    @BindView(R.id.motion_sensor_mode_switch)
    SwitchCompat motionSensorModeActiveSwitch;

    private final Handler mHandler = new Handler();

    private SensorViewModel sensorViewModel;
    /**
     * Latest known settings, null until the first read arrives; while null, row taps only show an
     * error and writes are skipped.
     */
    PIRConfig currentPIRConfig;
    Integer currentLuminosity;

    DeviceController deviceController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so it shares the same instance and its LiveData with
        // SensorControlActivity.
        sensorViewModel = new ViewModelProvider(requireActivity()).get(SensorViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);

        luminosityTresholdLayout.setOnClickListener(this);
        nightlightModeLayout.setOnClickListener(this);
        motionSensorModeLayout.setOnClickListener(this);

        // Tied to the view lifecycle, so updates stop after onDestroyView and resume with a fresh
        // view.
        sensorViewModel.getPirConfigMutable().observe(getViewLifecycleOwner(), currentPIRConfig -> {
            this.currentPIRConfig = currentPIRConfig;
            updateUI(currentPIRConfig);
        });
        return view;
    }

    /**
     * Sends the whole config, not only the changed flag; a null config sends nothing.
     */
    private void writeOnProduct(PIRConfig pirConfig) {
        if (pirConfig != null) {
            deviceController.write("pir_settings_set", pirConfig);
        }
    }

    private void updateUI(PIRConfig pirConfig) {
        updateMotionSensorUI(pirConfig);
        updateNightLightUI(pirConfig);
    }

    private void updateMotionSensorUI(PIRConfig pirConfig) {
        if (pirConfig != null) {
            // Only the value 1 counts as enabled; setChecked fires the checked-change listener
            // when the state changes, so a read that flips a switch also writes the config back.
            motionSensorModeActiveSwitch.setChecked(pirConfig.motionSensorEnabled == 1);
        }
    }

    private void updateNightLightUI(PIRConfig pirConfig) {
        if (pirConfig != null) {
            nightlightModeActiveSwitch.setChecked(pirConfig.nightLightEnabled == 1);
        }
    }


    /**
     * Handle device content changes sent by the data read
     *
     * @param deviceController The controller that manages the current device
     * @param property         The property name
     * @param values           The new values for this property
     */
    @Override
    public void onRead(final DeviceController deviceController, String property, Object... values) {
        super.onRead(deviceController, property, values);
        // values[0] is cast without a type check, so each property must deliver the listed type.
        switch (property) {
            case "pir_settings":
                PIRConfig pirConfig = (PIRConfig) values[0];
                // Goes through the view model rather than the UI, so the observer sets
                // currentPIRConfig and the switches.
                sensorViewModel.setPirConfigMutable(pirConfig);
                break;
            case "pir_current_luminosity":
                Integer currentLuminosity = (Integer) values[0];
                if (currentLuminosity != null) {
                    this.currentLuminosity = currentLuminosity;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a SensorControlActivity, or this cast throws ClassCastException.
        deviceController = ((SensorControlActivity) getActivity()).getDeviceController();

        // was_on is the switch's new checked state; the config is updated before the write so the
        // device gets the new flag.
        nightlightModeActiveSwitch.setOnCheckedChangeListener((buttonView, was_on) -> {
            updateNightLightConfig(was_on);
            writeOnProduct(currentPIRConfig);
        });

        motionSensorModeActiveSwitch.setOnCheckedChangeListener((buttonView, was_on) -> {
            updateMotionSensorConfig(was_on);
            writeOnProduct(currentPIRConfig);
        });
    }

    private void updateNightLightConfig(boolean was_on) {
        if (currentPIRConfig != null) {
            currentPIRConfig.nightLightEnabled = was_on ? 1 : 0;
        }
        // Posted even when the config is null, where the observer's null checks leave the switches
        // alone; otherwise the observer's setChecked sees no change, so this does not loop.
        // setValue must run on the main thread.
        sensorViewModel.setPirConfigMutable(currentPIRConfig);
    }

    private void updateMotionSensorConfig(boolean was_on) {
        if (currentPIRConfig != null) {
            currentPIRConfig.motionSensorEnabled = was_on ? 1 : 0;
        }
        sensorViewModel.setPirConfigMutable(currentPIRConfig);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController controller) {
        super.onConnected(controller);
    }

    @Override
    public void onClick(View view) {
        if (view == luminosityTresholdLayout) {
            if (currentPIRConfig != null) {
                // Each row opens the same dialog class with a different type string, in the child
                // fragment manager without a tag; without a config the user gets a toast instead.
                SensorSettingsFragment.instantiate("type_luminosity_threshold").show(getChildFragmentManager(), null);
            } else {
                Log.e(getClass().getName(), "Sensor config unknown");
                Toast.makeText(getContext(), "Sensor config unknown", Toast.LENGTH_SHORT).show();
            }

        } else if (view == nightlightModeLayout) {
            if (currentPIRConfig != null) {
                SensorSettingsFragment.instantiate("type_nightlight").show(getChildFragmentManager(), null);
            } else {
                Log.e(getClass().getName(), "Sensor config unknown");
                Toast.makeText(getContext(), "Sensor config unknown", Toast.LENGTH_SHORT).show();
            }

        } else if (view == motionSensorModeLayout) {
            if (currentPIRConfig != null) {
                SensorSettingsFragment.instantiate("type_motion_sensor").show(getChildFragmentManager(), null);
            } else {
                Log.e(getClass().getName(), "Sensor config unknown");
                Toast.makeText(getContext(), "Sensor config unknown", Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    public void onPIRSettingsChange(PIRConfig pirConfig) {
        // Stores the config and refreshes the switches without the view model; a switch whose
        // state changes still fires its listener, which posts and writes the config.
        currentPIRConfig = pirConfig;
        updateUI(pirConfig);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {}
}
