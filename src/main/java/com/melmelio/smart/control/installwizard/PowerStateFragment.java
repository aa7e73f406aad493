/*
 * Install-wizard step that shows the device's name and, for devices that have a power_state
 * property or are switches, a power button. The button appears only after the controller reports a
 * connection. For devices with power_state, a read on connect sets the button drawable's level
 * from the device value. Tapping a non-switch button flips that level between 0 and 1 and writes
 * the new value back. Views are bound in onViewCreated, before onActivityCreated uses them. The
 * listener is registered and unregistered under the same condition.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.util.DeviceUtils;

public class PowerStateFragment extends Fragment implements View.OnClickListener {

    private TextView mTitle;
    private TextView mSummary;
    private FloatingActionButton mPowerState;
    private ProgressBar mProgressBar;

    /**
     * Taken from the hosting DeviceWizardActivity in onActivityCreated; onDestroyView dereferences
     * it, so it assumes that method has already run.
     */
    private DeviceController mController;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_power_state, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTitle = (TextView) view.findViewById(R.id.title);
        mSummary = (TextView) view.findViewById(R.id.summary);
        mPowerState = (FloatingActionButton) view.findViewById(R.id.power_state);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The icon choice below uses this activity-supplied device, while the visibility branch
        // uses mController.getDevice().
        Device device = ((DeviceWizardActivity) getActivity()).getDevice();

        mController = ((DeviceWizardActivity) getActivity()).getController();

        String modelNameToDisplay;
        if (DeviceUtils.isRCUDevice(device)) {
            // RCU devices show the remote-control string with " Mesh" appended instead of the
            // model name.
            modelNameToDisplay = getString(R.string.remote_control) + " Mesh";
        } else {
            modelNameToDisplay = DeviceUtils.getModelName(device);
        }

        mTitle.setText(getString(R.string.wizard_welcome_format, modelNameToDisplay));

        // Switches get a static, disabled icon with no click handler; every other device gets a
        // clickable toggle bound to onClick.
        if (DeviceUtils.isSwitch(device)) {
            mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_connected));
            mPowerState.setEnabled(false);
        } else {
            mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power_state));
            mPowerState.setEnabled(true);
            mPowerState.setOnClickListener(this);
        }

        // This condition is repeated in onDestroyView so that unregisterDeviceListener is called
        // only when registration happened here.
        if (mController.getDevice().getProperties().contains("power_state")
                || DeviceUtils.isSwitch(mController.getDevice())) {
            mSummary.setVisibility(View.VISIBLE);
            mPowerState.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            mController.registerDeviceListener(mListener);

            // A controller that is already connected produces no new onConnected callback, so the
            // listener is invoked directly to hide the spinner and trigger the read.
            if (mController.isConnected()) {
                mListener.onConnected(mController);
            }
        } else {
            // Devices with neither power_state nor switch type show only the title.
            mSummary.setVisibility(View.GONE);
            mPowerState.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mController.getDevice().getProperties().contains("power_state")
                || DeviceUtils.isSwitch(mController.getDevice())) {
            mController.unregisterDeviceListener(mListener);
        }
    }

    @Override
    public void onClick(View v) {
        int current = mPowerState.getDrawable().getLevel();
        // The drawable level stores the state: level 0 becomes 1, and any other level becomes 0
        // (for example, 1 writes 0).
        int state = (current == 0) ? 1 : 0;

        // The icon is updated immediately, without waiting for the device to confirm the write.
        mPowerState.getDrawable().setLevel(state);
        mController.write("power_state", state);
    }

    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            mProgressBar.setVisibility(View.GONE);
            mPowerState.setVisibility(View.VISIBLE);

            // A switch without a power_state property just shows the button and skips the read.
            if (mController.getDevice().getProperties().contains("power_state")) {
                controller.read("power_state");
            }
        }

        @Override
        public void onRead(DeviceController controller, String propertyName, Object... values) {
            if ("power_state".equals(propertyName)) {
                // Assumes the first value is an Integer; it is applied directly as the drawable
                // level, so 0 or 1 selects the matching icon state.
                int state = (Integer) values[0];
                mPowerState.getDrawable().setLevel(state);
            }
        }
    };
}
