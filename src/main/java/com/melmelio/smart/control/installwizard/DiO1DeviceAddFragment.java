/*
 * Wizard step where the user picks which DIO1 product to install. Each of the three product tiles
 * maps to a model name, which is passed to setupDIO1Product. That method records the model and
 * display name in the wizard's values, shows the activity's navigation buttons and the product's
 * cover, attaches a DIO1 bridge when the descriptor asks for one, and then advances the wizard. If
 * a bridge is needed but none is known, the wizard finishes as cancelled instead of advancing.
 */
package com.melmelio.smart.control.installwizard;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.dio.DIO1_Light_Color;
import com.melmelio.core.model.devices.dio.DIO1_Light_White;
import com.melmelio.core.model.devices.dio.DIO1_Plug;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

public class DiO1DeviceAddFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.wizard_add_dio1_device;

    private DeviceWizardActivity mDeviceWizardActivity;
    @BindView(R.id.add_light_using_qr_code)
    LinearLayout add_light_using_qr_code;
    @BindView(R.id.add_light_dio1_color_color)
    LinearLayout add_light_dio1_color_color;
    @BindView(R.id.add_light_dio1_color_white)
    LinearLayout add_light_dio1_color_white;
    @BindView(R.id.add_plug_dio1)
    LinearLayout add_plug_dio1;

    Button mNext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity is taken here rather than in onCreate, so it is only set once the view
        // exists.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();

        add_light_using_qr_code.setOnClickListener(this);
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        // Next stays hidden while the user is choosing; setupDIO1Product shows it again after a
        // tile is picked.
        mNext.setVisibility(View.GONE);
        add_light_using_qr_code.setOnClickListener(this);
        add_light_dio1_color_color.setOnClickListener(this);
        add_light_dio1_color_white.setOnClickListener(this);
        add_plug_dio1.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The preference stores the inverse of the check: checked writes false and unchecked
        // writes true.
        prefs.edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }

    @Override
    public void onClick(View v) {

        // Views are compared by identity against the bound tiles; any other view matches no
        // branch.
        if (v == add_light_dio1_color_color) {
            setupDIO1Product(DIO1_Light_Color.MODEL_NAME);
        } else if (v == add_light_dio1_color_white) {
            setupDIO1Product(DIO1_Light_White.MODEL_NAME);
        } else if (v == add_plug_dio1) {
            setupDIO1Product(DIO1_Plug.MODEL_NAME);
        }
    }


    public void setupDIO1Product(String modelName) {

        // modelName must have a descriptor, since a null one would fail on getFriendlyName below.
        DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        mDeviceWizardActivity.getDevice().setModelName(modelName);
        mDeviceWizardActivity.getValues().put("modelName", mDeviceWizardActivity.getDevice().modelName);
        mDeviceWizardActivity.getValues().put("displayName", descriptor.getFriendlyName(mDeviceWizardActivity.getApplicationContext()));
        mDeviceWizardActivity.mCover.setImageResource(descriptor.getCoverResource());
        // Shows the navigation buttons, cover and Next and hides the toolbar for the steps that
        // follow.
        mDeviceWizardActivity.navigationButtonsLayout.setVisibility(View.VISIBLE);
        mDeviceWizardActivity.wizardCoverLayout.setVisibility(View.VISIBLE);

        mDeviceWizardActivity.getToolbar().setVisibility(View.GONE);
        mNext.setVisibility(View.VISIBLE);



        if(descriptor.isBridgeRequired()) {
            // First, get a bridge from device manager
            Device bridge = null;
            // Example: with an empty bridge set, bridge stays null, so the null check below
            // returns before the controller or the next step is touched. With one or more bridges,
            // the iterator's first element is taken.
            if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 0) {
                Log.e(getClass().getName(), "setupDIO1Product() NO DIO BRIDGE FOUND => CANNOT INSTALL DIO PRODUCT");
                mDeviceWizardActivity.doFinish(Activity.RESULT_CANCELED);
            } else if (DeviceManager.getInstance().getBridgeWifiDIO1Set().size() == 1) {
                bridge = (Device) DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            } else {
                // Several bridges: the first one is used
                bridge = (Device) DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator().next();
            }

            if(bridge==null) {
                Log.e(getClass().getName(), "BRIDGE DIO NOT FOUND => CANNOT SETUP DIO PRODUCT");
                mDeviceWizardActivity.doFinish(Activity.RESULT_CANCELED);


                return;
            }

            // Set this bridge on the controller
            ((DIO1Controller) mDeviceWizardActivity.getController()).setMasterBridge(bridge);
        }

        // Reached for products that need no bridge, or once a bridge has been set.
        mDeviceWizardActivity.nextButtonCallback();

    }
}
