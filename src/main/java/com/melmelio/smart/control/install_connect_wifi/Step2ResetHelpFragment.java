/*
 * Detailed reset-help step of the Wi‑Fi setup flow. It renders the first instruction from an HTML
 * string and enables the confirm button only while a checkbox is ticked. While resumed, it asks
 * WifiDiscoveryActivity to hide its help menu, use access-point mode, show the device type as the
 * title and leave room for a snackbar. Confirming hands control to the host's blinking-state step,
 * and the help link opens a reset video chosen by device type. Bindings are released in
 * onDestroyView.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.R;

/**
 * Explains how to reset the device state; the confirm button is enabled once the checkbox is ticked
 */

public class Step2ResetHelpFragment extends Fragment {
    WifiDiscoveryActivity parentWifiActivity;
    public static int LAYOUT_ID = R.layout.fragment_wifi_step2_reset_help;
    /**
     * Returned by ButterKnife.bind in onCreateView and used in onDestroyView to clear the
     * bindings.
     */
    private Unbinder unbinder;

    @BindView(R.id.see_help)
    public TextView see_help;
    @BindView(R.id.wifi_discovery_reset_step1)
    public TextView wifi_discovery_reset_step1;
    @BindView(R.id.wifi_discovery_reset_help_intro)
    public TextView wifi_discovery_reset_help_intro;

    @BindView(R.id.confirm_reset_state_checkbox)
    public CheckBox confirm_reset_state_checkbox;
    @BindView(R.id.confirm_reset_state_button)
    public Button confirm_reset_state_button;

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
        unbinder = ButterKnife.bind(this, view);
        // Host padding starts at zero here; onResume may add room for the snackbar.
        if (parentWifiActivity != null && parentWifiActivity.root_layout != null) {
            parentWifiActivity.root_layout.setPadding(0, 0, 0, 0);
        }
        // The string resource holds HTML markup, so it is converted before being set.
        wifi_discovery_reset_step1.setText(StringUtils.fromHtml(getString(R.string.wifi_discovery_reset_help_step1)));
        // Only later toggles pass through this listener; before the first toggle, the button's
        // state comes from the layout. Ticked gives an enabled, fully opaque button; unticked
        // gives a disabled button at half opacity.
        confirm_reset_state_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    confirm_reset_state_button.setEnabled(true);
                    confirm_reset_state_button.setAlpha(1.0f);
                }else {
                    confirm_reset_state_button.setEnabled(false);
                    confirm_reset_state_button.setAlpha(0.5f);
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same snackbar padding rule as the reset step; onPause sets it back to zero.
        if (parentWifiActivity.snackbarIsShown()) {
            parentWifiActivity.root_layout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.padding_for_snackbar));
        }
        parentWifiActivity.setHelpMenuVisible(false);
        parentWifiActivity.setIsWifiAccessPointMode(true);
        parentWifiActivity.setScreenTitle(parentWifiActivity.getCurrentDeviceType().toString());
    }

    @OnClick(R.id.confirm_reset_state_button)
    void moveToBlinkingStateFragment() {
        if (parentWifiActivity != null) {
            parentWifiActivity.displayBlinkingStateFragment();
        }
    }

    @OnClick(R.id.see_help)
    void seeHelp() {
        // Plug devices get the plug reset video and every other type gets the general one. When
        // the host is not a WifiDiscoveryActivity, the plug video is used.
        if (parentWifiActivity != null) {
            if (parentWifiActivity.getCurrentDeviceType() == WifiDiscoveryActivity.DEVICE_TYPE.PLUG) {
                WifiDiscoveryActivity.showResetHelpVideo(getActivity(), WifiDiscoveryActivity.HelpPage.PLUG_RESET_STATE);
            } else {
                WifiDiscoveryActivity.showResetHelpVideo(getActivity(), WifiDiscoveryActivity.HelpPage.RESET_STATE);
            }
        }else {
            WifiDiscoveryActivity.showResetHelpVideo(getActivity(), WifiDiscoveryActivity.HelpPage.PLUG_RESET_STATE);
        }


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check and reset make a repeated onDestroyView harmless, since a second unbind
        // would throw.
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the snackbar padding so the next screen starts without it.
        if (parentWifiActivity != null) {
            parentWifiActivity.root_layout.setPadding(0, 0, 0, 0);
        }
    }
}
