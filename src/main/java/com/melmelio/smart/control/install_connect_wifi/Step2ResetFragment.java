/*
 * Reset-instruction step of the Wi‑Fi setup flow, shown inside WifiDiscoveryActivity. While
 * resumed, it adds bottom padding to the host for a snackbar and tells the host to hide the help
 * menu, enter access-point mode and show the device type as the title. Its two links forward to
 * the host.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.smart.control.R;

/**
 * Asks for resetting the device state and lets the user confirm it to move on to the blinking state step
 */

public class Step2ResetFragment extends Fragment {
    /**
     * Set in onCreate only when the host is a WifiDiscoveryActivity; otherwise it stays null.
     */
    WifiDiscoveryActivity parentWifiActivity;
    public static int LAYOUT_ID = R.layout.fragment_wifi_step2_reset;

    @BindView(R.id.see_help)
    public TextView see_help;
    @BindView(R.id.confirm_reset_state_link)
    public TextView confirm_reset_state_link;
    @BindView(R.id.wifi_discovery_reset_intro)
    public TextView wifi_discovery_reset_intro;

    @BindView(R.id.reset_device_image)
    public ImageView reset_device_image;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() instanceof WifiDiscoveryActivity) {
            parentWifiActivity = (WifiDiscoveryActivity) getActivity();
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        // Starts with no bottom padding; onResume adds room for the snackbar only when one is
        // showing.
        if (parentWifiActivity != null && parentWifiActivity.root_layout != null) {
            parentWifiActivity.root_layout.setPadding(0, 0, 0, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reserves padding_for_snackbar at the bottom so a visible snackbar does not cover the
        // content. onPause removes it again.
        if (parentWifiActivity.snackbarIsShown()) {
            parentWifiActivity.root_layout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar));
        }
        parentWifiActivity.setHelpMenuVisible(false);
        parentWifiActivity.setIsWifiAccessPointMode(true);
        // The title is the current device type's toString, for example the BULB value chosen on
        // step 1.
        parentWifiActivity.setScreenTitle(parentWifiActivity.getCurrentDeviceType().toString());

    }

    @OnClick(R.id.confirm_reset_state_link)
    void moveToBlinkingStateFragment() {
        if (parentWifiActivity != null) {
            // The host decides which fragment comes next; this step only triggers the change.
            parentWifiActivity.displayBlinkingStateFragment();
        }
    }

    @OnClick(R.id.see_help)
    void seeHelp() {
        parentWifiActivity.showResetHelpFragment(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        if (parentWifiActivity != null) {
            // Resets the padding so the next screen does not inherit the snackbar room.
            parentWifiActivity.root_layout.setPadding(0, 0, 0, 0);
        }
    }
}
