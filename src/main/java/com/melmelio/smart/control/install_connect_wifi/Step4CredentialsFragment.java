/*
 * Collects the Wi-Fi password for the network the device should join. onResume asks the host
 * WifiDiscoveryActivity to refresh its Wi-Fi info, then shows one of four states: manual SSID
 * entry, a 5 GHz warning with the form disabled, the target SSID with a stored password prefilled,
 * or an error with the form disabled. Passwords are kept in the host's preferences keyed by target
 * SSID, passed through StringUtils.encode on pause and decode on resume. Continue starts an
 * asynchronous internet check via InternetUtils. Its result arrives in hasInternet, which either
 * shows an error or passes the password to the host's continueDiscovery.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melnerix.helpstack.HSHelpStack;

public class Step4CredentialsFragment extends Fragment implements InternetUtils.InternetAccessListener {


    public static int LAYOUT_ID = R.layout.fragment_wifi_step4_credentials;
    /**
     * Set in onCreate only when the host is a WifiDiscoveryActivity; the methods below dereference
     * it without a check, so they rely on that host.
     */
    WifiDiscoveryActivity parentActivity;

    @BindView(R.id.info_message)                    public TextView info_message;
    @BindView(R.id.selected_wifi_network)           public TextView selected_wifi_network;
    @BindView(R.id.manually_typed_ssid)             public TextView manually_typed_ssid;
    @BindView(R.id.change_wifi_aps)                 public TextView change_wifi_aps;
    @BindView(R.id.wifi_password)                   public EditText wifi_password;
    @BindView(R.id.wifi_discovery_continue)         public Button wifi_discovery_continue;
    @BindView(R.id.checking_internet_access)        public TextView checking_internet_access;
    @BindView(R.id.no_internet_message)             public TextView no_internet_message;
    @BindView(R.id.progress_spinner)                public ProgressBar progress_spinner;
    @BindView(R.id.wifi_info_button)                public LinearLayout wifi_info_button;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof WifiDiscoveryActivity) {
            parentActivity = ((WifiDiscoveryActivity) getActivity());
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(LAYOUT_ID, container, false);

        // Fills the @BindView fields and wires the three @OnClick methods through the generated
        // binding class.
        ButterKnife.bind(this, inflatedView);
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returns before touching any view when the fragment is not attached.
        if (getContext() == null)
            return;

        // Clears the progress and error state left by an earlier attempt, for example after
        // returning from the system Wi-Fi settings.
        no_internet_message.setText("");
        progress_spinner.setVisibility(View.GONE);
        checking_internet_access.setVisibility(View.GONE);


        // Refreshes first, so the SSID read below reflects any network chosen in the system
        // settings.
        parentActivity.updateCurrentWifiInfo();

        boolean use_manually_typed_ssid = parentActivity.isUseManualSSIDInput();
        String currentWifiSSID = parentActivity.getCurrentWifiSSID();

        // Manual entry is checked first, so a typed SSID skips the 5 GHz and connection checks and
        // always starts with an empty password.
        if (use_manually_typed_ssid) {
            info_message.setText("");
            wifi_password.setText("");
            manually_typed_ssid.setVisibility(View.VISIBLE);
            selected_wifi_network.setVisibility(View.GONE);
            change_wifi_aps.setVisibility(View.GONE);
            wifi_password.setEnabled(true);
            wifi_discovery_continue.setEnabled(true);
        }
        else if (InternetUtils.is5GhzWifiNetwork(currentWifiSSID)) {
            displayWarningPopup();

            info_message.setText("");

            refreshOnInvalidTargetWifi();
        }
        else if (!TextUtils.isEmpty(currentWifiSSID) &&                                 // If a wifi connection is established
                !InternetUtils.isAwoxDeviceAccessPoint(currentWifiSSID) &&              // that is not an AWOX device,
                !InternetUtils.isUnknownSSID(currentWifiSSID)) {

            String targetWifiSSID = parentActivity.getTargetWifiSSID();

            info_message.setText("");

            manually_typed_ssid.setVisibility(View.GONE);
            selected_wifi_network.setVisibility(View.VISIBLE);
            selected_wifi_network.setText(targetWifiSSID);
            selected_wifi_network.setTextColor(getResources().getColor(R.color.white));

            wifi_password.setEnabled(true);
            wifi_discovery_continue.setEnabled(true);

            // Get the password from persistence when possible
            String password = StringUtils.decode(parentActivity.getPreferences().getString(targetWifiSSID, ""));
            wifi_password.setText(password);

            // With a stored password, focus moves to the continue button instead of the password
            // field.
            if (!"".equals(password)) {

            wifi_discovery_continue.setFocusable(true);
            wifi_discovery_continue.setFocusableInTouchMode(true);
            wifi_discovery_continue.requestFocus();
            }
        }
        else {

            // Reached for an empty SSID, one the unknown-SSID check matches, or one the
            // access-point check matches; only the first two cases show the red error.
            if (InternetUtils.isAwoxDeviceAccessPoint(currentWifiSSID))
                info_message.setText("");
            else {
                info_message.setTextColor(getResources().getColor(R.color.red));
                info_message.setText(R.string.wifi_must_be_wifi_connected);
            }
            refreshOnInvalidTargetWifi();
        }


    }

    /**
     * Besides clearing the form, disabling the password field makes savePassword skip on pause, so
     * the emptied field never overwrites a stored password.
     */
    private void refreshOnInvalidTargetWifi() {
        // Clear the selected network and empty the password
        manually_typed_ssid.setVisibility(View.GONE);
        selected_wifi_network.setVisibility(View.VISIBLE);
        selected_wifi_network.setText("");
        wifi_password.setText("");
        wifi_password.setEnabled(false);
        wifi_discovery_continue.setEnabled(false);
    }

    /**
     * Kept so the button handlers and onDestroy can dismiss it. Because setCancelable(false) is
     * set, only its buttons close it, and OK also opens the system Wi-Fi settings.
     */
    AlertDialog warningPopup;
    private void displayWarningPopup() {
        /* Display a warning popup */
        warningPopup = new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getApplicationContext().getString(R.string.warning_5_ghz_wifi))
                .setNegativeButton(getActivity().getApplicationContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface popup, int id) {

                        warningPopup.dismiss();
                    }
                })
                .setPositiveButton(getActivity().getApplicationContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface popup, int id) {

                        warningPopup.dismiss();
                        openWifiSettings();

                    }
                })
                .setCancelable(false)
                .create();
        warningPopup.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on each pause, including when the user leaves for the Wi-Fi settings or the next
        // step.
        savePassword();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a dialog still showing when the fragment is destroyed.
        if (warningPopup != null && warningPopup.isShowing())
            warningPopup.dismiss();
    }


    @OnClick(R.id.wifi_info_button)
    void displayWifiInfo() {
        // Opens the Wi-Fi connection help page through HSHelpStack, using the host activity.
        HSHelpStack.getInstance(parentActivity).showHelpConnectWifi(parentActivity);
    }

    /**
     * In manual mode the text typed in manually_typed_ssid becomes the target SSID. If it is
     * empty, the method logs and returns without starting the check. Otherwise it starts the
     * asynchronous check, marks the credentials as set before the result arrives, and shows the
     * spinner until hasInternet hides it.
     */
    @OnClick(R.id.wifi_discovery_continue)
    void continueDiscovery() {
        String manuallyTypedPassword = "";

        if (parentActivity.isUseManualSSIDInput()) {
            manuallyTypedPassword = manually_typed_ssid.getText().toString();
            if (manuallyTypedPassword.equals("")) {
                Log.e(getClass().getName(), "continueDiscovery() manuallyTypedPassword is empty");
                return;
            }
            parentActivity.setTargetWifiSSID(manuallyTypedPassword);
        }

        InternetUtils.isInternetAccessWorking(getActivity(), this);

        parentActivity.setAreWifiCredentialsSet(true);

        checking_internet_access.setVisibility(View.VISIBLE);
        progress_spinner.setVisibility(View.VISIBLE);
        no_internet_message.setText("");
    }

    /**
     * Stores the password under the current target SSID only while the field is enabled. Example:
     * with target "HomeNet", the typed text is encoded and written under key "HomeNet", and the
     * next onResume with that target decodes it back into the field. apply() writes
     * asynchronously.
     */
    private void savePassword() {


        if (!wifi_password.isEnabled())
            return;
        String passwordToBePersisted = StringUtils.encode(wifi_password.getText().toString());
        parentActivity.getPreferences().edit().putString(parentActivity.getTargetWifiSSID(), passwordToBePersisted).apply();

    }

    @OnClick(R.id.change_wifi_aps)
    void openWifiSettings() {
        // NEW_TASK starts the system Wi-Fi settings screen in its own task.
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }

    /**
     * Callback from InternetUtils.isInternetAccessWorking. The password is read before posting so
     * the later run uses the value at callback time. The spinner is hidden on both outcomes, and
     * when the fragment has no activity nothing else happens.
     */
    @Override
    public void hasInternet(final Boolean hasInternetAccess) {
        final String passwordAsString = wifi_password.getText().toString();
        progress_spinner.setVisibility(View.GONE);
        checking_internet_access.setVisibility(View.GONE);
        if (getActivity()!= null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!hasInternetAccess)
                        no_internet_message.setText(R.string.wifi_network_no_internet_access);
                    else {
                        parentActivity.continueDiscovery(passwordAsString);

                    }
                }
            });
    }
}
