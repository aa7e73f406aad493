/*
 * Final wizard page: it inflates the success layout, calls ButterKnife.bind on it, and then sets
 * the congratulations text from a string resource.
 */
package com.melmelio.smart.control.bridges.bridgewizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.melmelio.smart.control.R;

/**
 * Last page of the bridge wizard, shown once the bridge is stored.
 */
public class SuccessBridgeAddedFragment extends Fragment {

    TextView congratulations_text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wizard_bridge_success, container, false);
        ButterKnife.bind(this, view);
        congratulations_text.setText(R.string.wizard_congratulations_device);
        return view;
    }
}
