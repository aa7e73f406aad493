/*
 * Lets the user choose between a white and a color option, shown as checked text views, and stores
 * the choice under modelName in the wizard activity's shared values. Views are found in
 * onViewCreated, then onActivityCreated sets the initial checks from the stored value and attaches
 * the listener. Clicks therefore rely on both steps having run.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.R;

public class ModelNameFragment extends Fragment implements View.OnClickListener {
    public static int LAYOUT_ID = R.layout.wizard_model_name;

    private CheckedTextView mWhite;
    private CheckedTextView mColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mWhite = (CheckedTextView) view.findViewById(R.id.white);
        mColor = (CheckedTextView) view.findViewById(R.id.color);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String model = ((DeviceWizardActivity) getActivity()).getValues().getAsString("modelName");

        // Only the exact string "SML-c9" selects color. Any other stored value, including null,
        // falls back to white.
        if ("SML-c9".equals(model)) {
            mColor.setChecked(true);
            mWhite.setChecked(false);
        } else {
            mWhite.setChecked(true);
            mColor.setChecked(false);
        }

        mWhite.setOnClickListener(this);
        mColor.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks are matched by identity against the two cached views. Each branch leaves exactly
        // one option checked and overwrites modelName.
        if (v == mWhite) {
            mWhite.setChecked(true);
            mColor.setChecked(false);
            ((DeviceWizardActivity) getActivity()).getValues().put("modelName", "SML-w7");
        } else if (v == mColor) {
            mColor.setChecked(true);
            mWhite.setChecked(false);
            ((DeviceWizardActivity) getActivity()).getValues().put("modelName", "SML-c9");
        }
    }
}
