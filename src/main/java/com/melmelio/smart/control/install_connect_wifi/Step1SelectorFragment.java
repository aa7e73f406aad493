/*
 * First screen of the Wi‑Fi setup flow: it labels the device rows from the host activity's
 * DEVICE_TYPE values and routes taps on them. onViewCreated caches the host as a
 * WifiDiscoveryActivity and registers this fragment as the click listener. onClick then either
 * hands the bulb choice to the host's reset step or, for the plug and switch rows, offers to open
 * another app. The checked-change handler writes a setup-wizard preference.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.smart.control.R;

public class Step1SelectorFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    public static final int LAYOUT_ID = R.layout.fragment_wifi_step1_selector;


    @BindView(R.id.selector_intro)
    TextView selector_intro;

    @BindView(R.id.connect_wifi_bulb)
    TextView connect_wifi_bulb;
    @BindView(R.id.connect_wifi_plug)
    TextView connect_wifi_plug;
    @BindView(R.id.connect_shutter_switch_wifi)
    TextView connect_shutter_switch_wifi;
    @BindView(R.id.connect_light_switch_wifi)
    TextView connect_light_switch_wifi;

    @BindView(R.id.add_light_dio1_color_color)
    LinearLayout add_light_dio1_color_color;
    @BindView(R.id.bulb_layout)
    LinearLayout bulb_layout;
    @BindView(R.id.add_plug_dio1)
    LinearLayout add_plug_dio1;
    @BindView(R.id.add_shutter_switch_dio1)
    LinearLayout add_shutter_switch_dio1;
    @BindView(R.id.add_light_switch_dio1)
    LinearLayout add_light_switch_dio1;
    @BindView(R.id.add_light_using_qr_code)
    LinearLayout add_light_using_qr_code;

    /**
     * The host activity, captured in onViewCreated. onClick uses it as the dialog context and to
     * advance the flow, so taps rely on onViewCreated having run first.
     */
    private WifiDiscoveryActivity parentActivity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // Fills the @BindView fields from the inflated view; onViewCreated reads them right after.
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A plain cast: if the host is any other activity type, this throws ClassCastException.
        parentActivity = (WifiDiscoveryActivity) getActivity();

        // Row labels come from each DEVICE_TYPE constant's toString, so changing those values
        // changes the text shown.
        connect_wifi_bulb.setText(WifiDiscoveryActivity.DEVICE_TYPE.BULB.toString());
        connect_wifi_plug.setText(WifiDiscoveryActivity.DEVICE_TYPE.PLUG.toString());
        connect_shutter_switch_wifi.setText(WifiDiscoveryActivity.DEVICE_TYPE.SHUTTER_SWITCH.toString());
        connect_light_switch_wifi.setText(WifiDiscoveryActivity.DEVICE_TYPE.LIGHT_SWITCH.toString());
        // Only these five rows receive clicks; the TextViews stay passive.
        add_light_dio1_color_color.setOnClickListener(this);
        add_plug_dio1.setOnClickListener(this);
        add_shutter_switch_dio1.setOnClickListener(this);
        add_light_switch_dio1.setOnClickListener(this);
        add_light_using_qr_code.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The value is stored inverted: checking the box writes false for pref_setup_wizard, and
        // unchecking writes true. apply() saves asynchronously.
        pref.edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }

    @Override
    public void onClick(View v) {
        // Compares view references. This works because the fields hold the same instances the
        // listeners were set on.
        if (v == add_light_dio1_color_color) {
            parentActivity.initResetStateFragment(WifiDiscoveryActivity.DEVICE_TYPE.BULB);

        } else if (v == add_plug_dio1 || v == add_shutter_switch_dio1 || v == add_light_switch_dio1) {
            // The plug, shutter-switch and light-switch rows are not set up here. A cancelable
            // dialog points the user to another app, and Cancel just dismisses it.
            new AlertDialog.Builder(parentActivity).setMessage(R.string.please_use_dioone_app_for_plug).setCancelable(true).setNegativeButton(android.R.string.cancel,
                    null).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // getLaunchIntentForPackage returns null when that package is not
                            // installed or has no launcher entry.
                            Intent intent = parentActivity.getPackageManager()
                                    .getLaunchIntentForPackage("com.chacon.dioone");
                            if (intent != null) {
                                // A boolean extra sent along with the launch; the receiving app
                                // decides what it means.
                                intent.putExtra("PLUG_WIFI_DISCOVERY_ACTIVITY", true);
                                startActivity(intent);
                            } else {
                                // The fallback opens a store web page for the same package through
                                // ACTION_VIEW.
                                startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setData(Uri.parse(
                                                "https://play.google.com/store/apps/details?id=com.chacon.dioone")));
                            }

                        }
                    }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
