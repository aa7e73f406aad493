/*
 * Shows the wizard's welcome page: a title for the device model and a checkbox tied to the
 * "pref_setup_wizard" shared preference. The checkbox shows the inverse of the stored value, so
 * checking it stores false.
 */
package com.melmelio.smart.control.installwizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.DeviceUtils;

public class WelcomeFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private TextView mTitle;
    private CheckBox mCheckBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_welcome, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle = view.findViewById(R.id.title);
        mCheckBox = view.findViewById(R.id.check_box);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Device device = ((DeviceWizardActivity) getActivity()).getDevice();
        String modelName = ((DeviceWizardActivity) getActivity()).getControllerModelName();
        // Three controller model names map to fixed strings; any other model takes its title from
        // DeviceUtils.getModelName for the device.
        mTitle.setText(modelName.equals("RCUm") ? getContext().getString(R.string.remote_control_commercial) :
            modelName.equals("SCH-D") ? getContext().getString(R.string.schneider_dimmer_commercial) :
                modelName.equals("SMS-M") ? getContext().getString(R.string.smart_pebble) : DeviceUtils.getModelName(device));

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default is true, so with nothing stored the box starts unchecked.
        mCheckBox.setChecked(!preferences.getBoolean("pref_setup_wizard", true));

        // Attached after setChecked, so setting the initial state does not write the preference
        // back.
        mCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // apply() saves the inverted value without blocking the UI thread.
        preferences.edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }
}
