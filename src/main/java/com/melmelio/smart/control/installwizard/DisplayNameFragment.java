/*
 * Keeps the wizard's "displayName" value in step with an EditText. The host activity is cached in
 * onCreate, and the field is prefilled from the activity's values once the view exists. Each edit
 * then passes through afterTextChanged, which stores the trimmed text and, while this page is
 * current, toggles Next and the error hint. The watcher is added in onViewCreated and removed in
 * onDestroyView, so a recreated view does not get a second watcher.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.melmelio.smart.control.R;

/**
 * Wizard page where the user names the device. The name is written to the activity's values as
 * "displayName", and Next is enabled only while the name is not empty.
 */
public class DisplayNameFragment extends Fragment implements TextWatcher {

    EditText mDisplayName;

    /**
     * Cached in onCreate and cast to DeviceWizardActivity; any other host throws there.
     */
    private DeviceWizardActivity mDeviceWizardActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_display_name, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mDisplayName.setText(mDeviceWizardActivity.getValues().getAsString("displayName"));
        // The text is set before the watcher is added, so the prefill itself does not write the
        // value back or touch the Next button.
        mDisplayName.addTextChangedListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDisplayName.removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trimmed, so a name of only spaces counts as empty; for example "  Lamp " is stored as
        // "Lamp", and "   " is stored as "".
        String displayName = s.toString().trim();
        mDeviceWizardActivity.getValues().put("displayName", displayName);
        // The value is stored whatever page is current, but Next and the error belong to this
        // page, so they change only while it is the current fragment.
        if (mDeviceWizardActivity.getCurrentFragment() instanceof DisplayNameFragment) {
            mDeviceWizardActivity.enableNextButton(!displayName.isEmpty());
            // Passing null clears any error shown earlier.
            mDisplayName.setError(displayName.isEmpty() ? getString(R.string.display_name_required) : null);
        }
    }
}
