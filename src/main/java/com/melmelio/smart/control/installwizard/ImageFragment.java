package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melmelio.smart.control.R;

/**
 * Wizard page for the device's picture. The picture is the wizard's cover; the button opens the
 * change-photo dialog, whose choice the activity applies to the cover and stores as "image".
 */
public class ImageFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.cover_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((DeviceWizardActivity) getActivity()).askChangePhotoDialog();
    }
}
