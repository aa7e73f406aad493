/*
 * Wizard step that greets the user with the device's display name and shows its power or
 * connection state. onCreate keeps the hosting DeviceWizardActivity and onViewCreated looks up the
 * views. onActivityCreated then reads the device and controller from that activity and chooses
 * which views to show by device kind. In the general case the fragment listens to the controller:
 * the listener's onConnected and onRead fill in the power button, onClick writes the toggled level
 * back, and onDestroyView drops the listener.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.util.OtaUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ConnexionStateFragment extends Fragment implements View.OnClickListener {

	public static int LAYOUT_ID = R.layout.wizard_power_state;

	private DeviceController mController;
	private TextView mTitle;
	private TextView mSummary;
	private FloatingActionButton mPowerState;
	private FloatingActionButton connexionState;
	Button mNext;
	private DeviceWizardActivity mDeviceWizardActivity;
	private ProgressBar mProgressBar;
	@BindView(R.id.debug_layout_id)
	LinearLayout debug_layout_id;
	@BindView(R.id.debug_device_id)
	TextView debug_device_id;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(LAYOUT_ID, container, false);
		// Only the debug fields are bound here; the other views are found by id in onViewCreated,
		// which runs after this returns.
		ButterKnife.bind(this, root);

		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTitle = (TextView) view.findViewById(R.id.title);
		mSummary = (TextView) view.findViewById(R.id.summary);
		mPowerState = (FloatingActionButton) view.findViewById(R.id.power_state);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		connexionState = (FloatingActionButton) view.findViewById(R.id.connexion_ok);
		// Next belongs to the activity's layout, not this fragment's root, so it is looked up on
		// the activity.
		mNext = mDeviceWizardActivity.findViewById(R.id.next);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Device device = ((DeviceWizardActivity) getActivity()).getDevice();
		mController = ((DeviceWizardActivity) getActivity()).getController();

		String deviceModelName = "";
		// Example: an RCU Zigbee mesh device gets the remote_control string plus its commercial
		// name, any other RCU gets the remote_control string plus " Mesh", and a non-RCU device
		// uses its commercial name alone.
		if (OtaUtils.isRCUDevice(device)) {
			deviceModelName = getString(R.string.remote_control);

			if (device.isZigbeeMesh()) {
				deviceModelName += " " + OtaUtils.getCommercialName(device);
			} else {
				deviceModelName += " " + "Mesh";
			}
		} else {
			deviceModelName = OtaUtils.getCommercialName(device);
		}

		mTitle.setText(getString(R.string.wizard_welcome_format, deviceModelName));

		// Switches show a fixed connected icon and ignore taps; every other device gets a tappable
		// power icon.
		if (OtaUtils.isSwitch(device)) {
			mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_connected));
			mPowerState.setEnabled(false);
		} else {
			mPowerState.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_power_state));
			mPowerState.setEnabled(true);
			mPowerState.setOnClickListener(this);
		}

		// The branches are tried in order: Wi-Fi ESP device, then DIO1 device, then a device with
		// no power_state that is not a switch, sensor or actuator, then everything else. Only the
		// last one registers a listener.
		if(mController.getDevice().isWifiESPDevice()) {

			mSummary.setVisibility(View.VISIBLE);
			mPowerState.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			connexionState.setVisibility(View.VISIBLE);
			mSummary.setText(getString(R.string.wizard_power_state_no_button));
		}

		 else if(mController.getDevice().isDIO1Device()) {
			 // The cast holds because isDIO1Device was checked first; a null gateware controller
			 // is handled like a non-switchable one.
			 GatewareController gatewareController = ((DIO1Controller)mController).getGatewareController();
			 if(gatewareController!=null && gatewareController.isSwitchable()) {
				 mSummary.setVisibility(View.VISIBLE);
				 mPowerState.setVisibility(View.VISIBLE);
				 mProgressBar.setVisibility(View.GONE);
				 connexionState.setVisibility(View.GONE);
				 mSummary.setText(getString(R.string.wizard_power_state_no_button));
			 }
			 else {
				 connexionState.setVisibility(View.VISIBLE);
				 mSummary.setVisibility(View.GONE);
				 mPowerState.setVisibility(View.GONE);
				 mProgressBar.setVisibility(View.GONE);
			 }
		 } else if (!mController.getDevice().getProperties().contains("power_state") && !OtaUtils.isSwitch(mController.getDevice()) && !mController.getDevice().isSensor()
				 && !mController.getDevice().isActuator()) {
			mSummary.setVisibility(View.GONE);
			mPowerState.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
		} else {
			mSummary.setVisibility(View.VISIBLE);
			mPowerState.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);

			// The listener is registered before isConnected is checked, so the connected views
			// also appear when the link was already up before this step.
			mController.registerDeviceListener(bluetoothConnectionListener);


			if (mController.isConnected()) {
				bluetoothConnectionListener.onConnected(mController);
			}

			// Sensors get the no-button summary text; other devices keep the layout's summary.
			if (mController.getDevice().isSensor()) {
				mSummary.setText(getString(R.string.wizard_power_state_no_button));
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters only when the device has power_state or is a switch, sensor or actuator.
		if (mController.getDevice().getProperties().contains("power_state") || OtaUtils.isSwitch(mController.getDevice())
				|| mController.getDevice().isSensor() || mController.getDevice().isActuator()) {
			mController.unregisterDeviceListener(bluetoothConnectionListener);
		}
	}

	@Override
	public void onClick(View v) {
		int newLevel = 0;
		// Toggles between level 1 (on) and level 0 (off). A level of 0 becomes 1, any other level
		// becomes 0, and the same value is sent to the device as power_state.
		if (mPowerState.getDrawable().getLevel() == 0) {
			newLevel = 1; // On
		} else {
			newLevel = 0; // Off
		}
		mPowerState.getDrawable().setLevel(newLevel);
		mController.write("power_state", newLevel);
	}

	/**
	 * Created with the fragment, so it exists before onActivityCreated registers it or calls it
	 * directly.
	 */
	private final DeviceController.DeviceListener bluetoothConnectionListener = new SimpleDeviceListener() {
		@Override
		public void onConnected(DeviceController aController) {
			mProgressBar.setVisibility(View.GONE);

			// Bluefi devices show only the connection indicator. Other devices reveal the power
			// button and, if they expose power_state, request its value, which returns through
			// onRead.
			if (mController.getDevice().isBluefiDevice()) {
				mPowerState.setVisibility(View.GONE);
				connexionState.setVisibility(View.VISIBLE);
			} else {
				mPowerState.setVisibility(View.VISIBLE);
				if (mController.getDevice().getProperties().contains("power_state")) {
					aController.read("power_state");
				}
			}
		}

		@Override
		public void onRead(DeviceController aController, String aProperty, Object... aValue) {
			if ("power_state".equals(aProperty)) {
				// Expects the first value to be an Integer; a read of 1 shows the on state and 0
				// the off state.
				int level = (Integer)aValue[0];
				mPowerState.getDrawable().setLevel(level);
			}
		}
	};
}
