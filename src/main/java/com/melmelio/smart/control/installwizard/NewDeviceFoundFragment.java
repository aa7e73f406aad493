/*
 * Shows the first wizard page for a newly found device. The page holds the device's commercial
 * name, an optional "never ask again" box and, when the device is paired with a switch, a message
 * with links. onCreateView binds the annotated views, and onActivityCreated fills them through the
 * parent DeviceWizardActivity, so the host must be that activity. The checkbox always holds the
 * inverse of the pref_setup_wizard preference.
 */
package com.melmelio.smart.control.installwizard;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.util.OtaUtils;

public class NewDeviceFoundFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    public static int LAYOUT_ID = R.layout.wizard_new_device_found;

    @BindView(R.id.title)
    TextView mTitle;

    @BindView(R.id.user_info_message)
    TextView user_info_message;

    @BindView(R.id.check_box_never_ask_again)
    CheckBox check_box_never_ask_again;

    @BindView(R.id.debug_device_id)
    TextView debugDeviceIdTextView;

    /**
     * Cached in onCreate. onActivityCreated reads isAutoDiscovery through it, while the other
     * calls cast getActivity again.
     */
    DeviceWizardActivity parentActivity;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View convertView = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, convertView);
        return convertView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Device p = ((DeviceWizardActivity) getActivity()).getDevice();
        mTitle.setText(OtaUtils.getCommercialName(p));

        // The checkbox is offered only during auto-discovery. Otherwise it is hidden and no
        // listener is attached, so the preference never changes from this page.
        if (parentActivity.isAutoDiscovery()) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // pref_setup_wizard defaults to true, so with no stored value the box starts
            // unchecked.
            check_box_never_ask_again.setChecked(!prefs.getBoolean("pref_setup_wizard", true));
            check_box_never_ask_again.setOnCheckedChangeListener(this);
        } else {
            check_box_never_ask_again.setVisibility(View.GONE);
        }


        // LinkMovementMethod makes links in the HTML string respond to taps instead of only being
        // displayed.
        if (((DeviceWizardActivity) getActivity()).getPairedSwitchModelName() != null) {
            user_info_message.setMovementMethod(LinkMovementMethod.getInstance());
            user_info_message.setText(Html.fromHtml(getString(R.string.device_paired_with_rcu)));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stores the inverse of the box: checking writes false and unchecking writes true. apply
        // saves the value asynchronously.
        prefs.edit().putBoolean("pref_setup_wizard", !isChecked).apply();
    }
}
