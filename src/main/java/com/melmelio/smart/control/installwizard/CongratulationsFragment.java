/*
 * Final wizard page that confirms the device was added and decides whether to show the pairing
 * hint. onCreateView inflates the layout and binds the view fields through ButterKnife, then
 * onViewCreated reads the DeviceWizardActivity host to set the text and the hint's visibility.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.melmelio.smart.control.R;
import com.melnerix.helpstack.HSHelpStack;

/**
 * Last wizard page: the device is added. A device paired from a remote or a DiO product also gets
 * the hint with a link to the help.
 */
public class CongratulationsFragment extends Fragment {

    TextView congratulations_text;
    RelativeLayout smart_rcu_dio_layout;
    TextView see_help_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_congratulations, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast assumes the host is a DeviceWizardActivity; any other host throws
        // ClassCastException here.
        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();
        congratulations_text.setText(R.string.wizard_congratulations_device);
        // The hint is hidden only when no paired switch model name is set and the device is not a
        // DIO1 device.
        boolean showPairingHint = activity.getPairedSwitchModelName() != null || activity.getDevice().isDIO1Device();
        // GONE rather than INVISIBLE, so the hidden block takes no space in the layout.
        smart_rcu_dio_layout.setVisibility(showPairingHint ? View.VISIBLE : View.GONE);
    }

    void seeHelp() {
        HSHelpStack.getInstance(getActivity()).showHelp(getActivity());
    }
}
