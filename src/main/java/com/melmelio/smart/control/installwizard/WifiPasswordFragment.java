/*
 * Collects the Wi-Fi password for the network already chosen in the device wizard and hands it,
 * with the SSID, to the hosting DeviceWizardActivity. The controller comes from that activity once
 * it is created, and the selected SSID is shown at that point. updateWifiNameTextView refreshes
 * the SSID and fills the password from the activity's preferences. Almost every provisioning
 * callback does nothing; an error only disables the activity's shared Next button.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

public class WifiPasswordFragment extends Fragment implements TextWatcher, WifiProvisioningListener {
    public static int LAYOUT_ID = R.layout.wizard_wifi_password;

    @BindView(R.id.wifi_password)
    EditText mWifiPassword;

    @BindView(R.id.selected_wifi_network)
    TextView selectedWifiNetworkSSIDTextView;

    private DeviceWizardActivity mDeviceWizardActivity;
    Button mNext;
    private BluefiController bluefiController;

    WifiProvisioningFragment provisioningFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast once here and kept, so attaching this fragment to any other activity
        // type throws ClassCastException.
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Next belongs to the activity's layout, not this fragment's view, so it is looked up on
        // the activity and enabled so the user can move on with any password.
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The controller is fetched here rather than in onCreate because it is read from the
        // created activity; the cast assumes the wizard holds a BluefiController.
        bluefiController = (BluefiController) ((DeviceWizardActivity) getActivity()).getController();
        mWifiPassword.addTextChangedListener(this);
        // Pushes the field's text to the controller once at creation; the TextWatcher methods
        // below are empty, so typing does not update the controller from this class.
        bluefiController.setUserEnteredPasswordSSID(mWifiPassword.getText().toString());
        selectedWifiNetworkSSIDTextView.setText(bluefiController.getSelectedWifiNetworkSSID());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the addTextChangedListener in onActivityCreated so the destroyed view no
        // longer calls back into this fragment.
        mWifiPassword.removeTextChangedListener(this);
    }

    public WifiProvisioningFragment getProvisioningFragment() {
        return provisioningFragment;
    }

    public void setProvisioningFragment(WifiProvisioningFragment provisioningFragment) {
        this.provisioningFragment = provisioningFragment;
    }

    @Override
    public void onWifiProvisioningError(final String errorMsg) {
        // The listener may be called off the main thread, so the button change is posted to the UI
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
                // An error leaves Next disabled; nothing in this class enables it again
                // afterwards.
                mNext.setEnabled(false);
            }
        });
    }

    @Override
    public void onCurrentStepUpdate(final int stepNumber) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // NOOP
            }
        });
    }

    public void updateWifiNameTextView() {
        String targetWifiSSID = bluefiController.getSelectedWifiNetworkSSID();
        selectedWifiNetworkSSIDTextView.setText(targetWifiSSID);
        // Stored passwords are keyed by SSID; when no entry exists the default is returned,
        // decoding is skipped and the field is cleared.
        String encodedPassword  = mDeviceWizardActivity.getPreferences().getString(targetWifiSSID, "");
        String decodedPassword = "";
        if (!encodedPassword.equals("")) {
            decodedPassword = StringUtils.decode(encodedPassword);
        }
        mWifiPassword.setText(decodedPassword);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Reads the live field text, so it includes edits made after the value was pushed to the
     * controller.
     */
    public String getPwdValue() {
        return mWifiPassword.getText().toString();
    }

    /**
     * Returns what the text view shows, i.e. the SSID last set by onActivityCreated or
     * updateWifiNameTextView.
     */
    public String getTargetWifiSSID() {
        return selectedWifiNetworkSSIDTextView.getText().toString();
    }

    @Override
    public void discoveryStarted() {

    }

    @Override
    public void onStopScanningWifiAPS() {

    }

    @Override
    public void onWifiListUpdated() {

    }

    @Override
    public void onConnectionToWifiNetwork(String targetWifiSSID, String smartPhoneMacAddress) {

    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS stauts, String errorMessage) {

    }

    @Override
    public void onDeviceReachable() {

    }

    @Override
    public void onWifiNetworkInfosRequested() {

    }

    @Override
    public void initRescueMode(String ssid, String pwd) {

    }
}
