/*
 * Shows the PIR settings of the connected device as two on/off switches and three tappable rows,
 * and sends switch changes back to the device. A "pir_settings" read becomes the shared
 * currentPIRConfig and sets the switches through updateGUI, while "pir_current_luminosity" is only
 * cached. A user tap on a switch edits that same config object and writes all of it with
 * "pir_settings_set". Tapping a row opens a PIRItemFragment dialog, and onPIRSettingsChange
 * redraws the switches from the config it is given.
 */
package com.melmelio.smart.control.pir;

import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.smart.control.DeviceListenerFragment;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

public class PIRControlFragment extends DeviceListenerFragment implements View.OnClickListener,PIRItemFragment.PIRSettingsChangeListener {

    /**
     * Inflated by onCreateView, so this layout must contain every id bound for this fragment.
     */
    public static int LAYOUT_ID = R.layout.fragment_pir_main;

    /**
     * Stays null until the first non-null "pir_settings" read arrives, and while it is null the
     * rows refuse to open and the switch listeners do nothing. The switches edit this same object
     * in place, and it is sent whole to the device.
     */
    PIRConfig currentPIRConfig;
    /**
     * Holds the last luminosity the device reported, and is null until a "pir_current_luminosity"
     * read arrives.
     */
    Integer currentLuminosity;
    DeviceController deviceController;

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

    /**
     * Tied to the looper of the thread that builds the fragment, and its queue is emptied in
     * onDestroyView.
     */
    private final Handler mHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the @BindView fields from v, and the listeners set below and in onActivityCreated
        // depend on these fields not being null.
        ButterKnife.bind(this, v);
        luminosityTresholdLayout.setOnClickListener(this);
        nightlightModeLayout.setOnClickListener(this);
        motionSensorModeLayout.setOnClickListener(this);
        return v;
    }

    @Override
    public void onRead(DeviceController deviceController, String property, Object... values) {
        super.onRead(deviceController, property, values);
        switch (property){
            case "pir_settings":
                // For this key, values must hold at least one element that is a PIRConfig or null,
                // or the index or the cast throws. A null keeps the earlier config and switch
                // states.
                PIRConfig pirConfig = (PIRConfig)values[0];
                if(pirConfig != null){
                    this.currentPIRConfig = pirConfig;
                    updateGUI(pirConfig);
                    Log.i(getClass().getName() , "Received PIR config : "+pirConfig);
                    if("prod".equals("dev")){
                        Toast.makeText(getContext() , "Received PIR config : "+pirConfig, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case "pir_current_luminosity":
                Integer pirCurrentLuminosity = (Integer)values[0];
                if(pirCurrentLuminosity != null){
                    this.currentLuminosity = pirCurrentLuminosity;
                    Log.i(getClass().getName() , "Received PIR current luminosity : "+pirCurrentLuminosity);
                    if("prod".equals("dev")){
                        Toast.makeText(getContext() , "Received PIR current luminosity : "+pirCurrentLuminosity, Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    private void updateGUI(PIRConfig pirConfig){
        // Only the value 1 counts as enabled: 1 checks the switch, while 0, 2 or -1 all leave it
        // unchecked.
        if(pirConfig.nightLightEnabled == 1){
            nightlightModeActiveSwitch.setChecked(true);
        }else{
            nightlightModeActiveSwitch.setChecked(false);
        }
        if(pirConfig.motionSensorEnabled == 1){
            motionSensorModeActiveSwitch.setChecked(true);
        }else{
            motionSensorModeActiveSwitch.setChecked(false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Throws ClassCastException if the host is not a DevicePIRControlActivity. It must run
        // after onCreateView so that the switches below are already bound.
        deviceController = ((DevicePIRControlActivity)getActivity()).getDeviceController();
        // Fires on every checked change, including the setChecked calls from updateGUI, so it only
        // copies the state into the config. Writing here would send each device read straight back
        // to the device.
        nightlightModeActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // keeps the config in sync with the switch, without writing to the device
                if(currentPIRConfig != null){
                    currentPIRConfig.nightLightEnabled = b?1:0;
                }
            }
        });
        // Fires only when the switch is clicked, after the switch has already toggled, so
        // isChecked holds the new state.
        nightlightModeActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // this part of the code is run when change is done by user
                // so we have to save it
                if(currentPIRConfig != null){
                    boolean checked = ((SwitchCompat)view).isChecked();
                    currentPIRConfig.nightLightEnabled = checked?1:0;
                    // Writes the whole config, so the current motion-sensor value is sent along
                    // with it.
                    deviceController.write("pir_settings_set", currentPIRConfig);
                }
            }
        });
        // Uses the same split as the night-light switch: it copies the state on every change and
        // writes only on a click.
        motionSensorModeActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // keeps the config in sync with the switch, without writing to the device
                if(currentPIRConfig != null){
                    currentPIRConfig.motionSensorEnabled = b?1:0;
                }
            }
        });
        motionSensorModeActiveSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // this part of the code is run when change is done by user
                // so we have to save it
                if(currentPIRConfig != null) {
                    boolean checked = ((SwitchCompat) view).isChecked();
                    currentPIRConfig.motionSensorEnabled = checked ? 1 : 0;
                    deviceController.write("pir_settings_set", currentPIRConfig);
                }
            }
        });
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback and message, so nothing queued on mHandler
        // runs once the views are gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        super.onConnected(deviceController);
    }

    @Override
    public void onClick(View view) {
        // Rows are told apart by reference to the bound views.
        if(view == luminosityTresholdLayout){
            if(currentPIRConfig != null) {
                Log.i(getClass().getName() , "click on luminosityTresholdLayout");
                // The type string passed to instantiate names the row that was tapped, and the
                // dialog is shown through the child fragment manager with no tag.
                PIRItemFragment.instantiate("type_luminosity_threshold")
                        .show(getChildFragmentManager(),null);
            }else {
                // With no config from the device there is nothing to edit, so the user sees a
                // short toast instead of a dialog.
                Log.e(getClass().getName() , "PIR config unknown");
                Toast.makeText(getContext() , "PIR config unknown" , Toast.LENGTH_SHORT).show();
            }
        } else if(view == nightlightModeLayout){
            if(currentPIRConfig != null) {
                Log.i(getClass().getName() , "click on nightlightModeLayout");
                PIRItemFragment.instantiate("type_nightlight")
                        .show(getChildFragmentManager(),null);
            }else {
                Log.e(getClass().getName() , "PIR config unknown");
                Toast.makeText(getContext() , "PIR config unknown" , Toast.LENGTH_SHORT).show();
            }
        } else if(view == motionSensorModeLayout){
            if(currentPIRConfig != null) {
                Log.i(getClass().getName() , "click on motionSensorModeLayout");
                PIRItemFragment.instantiate("type_motion_sensor")
                        .show(getChildFragmentManager(),null);
            }else {
                Log.e(getClass().getName() , "PIR config unknown");
                Toast.makeText(getContext() , "PIR config unknown" , Toast.LENGTH_SHORT).show();
            }
        }
    }
    @Override
    public void onPIRSettingsChange(PIRConfig pirConfig) {
        // There is no null check here, unlike in onRead, so the caller must pass a config that is
        // not null.
        updateGUI(pirConfig);
    }
}
