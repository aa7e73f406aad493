/*
 * Wizard step that waits for a DIO1 device of the chosen model to appear in a BLE scan, then lets
 * the user move on. Next stays disabled until onScan sees a DIO1 device whose model name matches
 * the wizard's device. That match copies the device's UUID, firmware version and friendly name
 * into the wizard's values and updates the step's views. pairWithDIOBridge starts pairing through
 * the controller taken in onActivityCreated, and a pairing error flags the fragment and shows the
 * message.
 */
package com.melmelio.smart.control.installwizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DIO1Controller;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DIO1PairingFragment extends Fragment implements DIOPairingListener, DeviceScanner.OnScanListener {

    public static int LAYOUT_ID = R.layout.wizard_dio1_provisioning;
    /**
     * Set only by onPairingError and never cleared here, so once it is true it stays true for this
     * instance.
     */
    boolean errorOccured = false;
    Button mNext;
    Button mPrevious;
    private DeviceWizardActivity mDeviceWizardActivity;
    @BindView(R.id.please_wait_for_connexion)
    TextView pleaseWaitTextView;
    @BindView(R.id.connecting_progress_bar)
    ProgressBar connectingBar;
    @BindView(R.id.connected_to_wifi)
    FloatingActionButton connectedToWifiIndicator;
    @BindView(R.id.step_label_text_view)
    TextView stepLabelTextView;
    private DIO1Controller dio1Controller;
    private DeviceScanner mScanner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        mNext.setEnabled(false);
        mPrevious = mDeviceWizardActivity.findViewById(R.id.previous);
        stepLabelTextView.setVisibility(View.VISIBLE);
        mScanner = DeviceScanner.getInstance();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The activity's controller must be a DIO1Controller or this cast fails; pairWithDIOBridge
        // needs this to have run.
        dio1Controller = (DIO1Controller) ((DeviceWizardActivity) getActivity()).getController();
        DeviceWizardActivity activity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        mScanner.registerOnScanListener(this);
        // The listener is registered before the scan restarts, so results from the new scan reach
        // onScan.
        mScanner.restartBLEScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner is shared, so the listener leaves it until the next onResume.
        mScanner.unregisterOnScanListener(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void pairWithDIOBridge() {
        // The result arrives through onPairingSuccess or onPairingError on this fragment.
        dio1Controller.pairWithDIOBridge(this);
    }

    public boolean hasErrorOccured() {
        return errorOccured;
    }

    @Override
    public void onPairingSuccess() {
    }

    @Override
    public void onPairingError(final String errorMsg) {
        // The flag is set before the UI update is queued, so hasErrorOccured reports true even
        // before run executes.
        errorOccured = true;
        // Views are changed only inside runOnUiThread, so this callback may arrive on any thread.
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onPairingError() errorMsg = " + errorMsg);
                connectingBar.setVisibility(View.GONE);


                mNext.setEnabled(false);
                // Next stays off and Previous is enabled, so the user can only go back.
                mPrevious.setEnabled(true);
                // Warn that there is an error...
                stepLabelTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.error));

                stepLabelTextView.setText(errorMsg);

            }
        });
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // A match needs both isDIO1Device and the same modelName as the wizard's device, and
        // device.modelName must not be null. Repeated scan results for the device repeat these
        // writes with the latest values.
        if (device.isDIO1Device() && device.modelName.equals(mDeviceWizardActivity.getDevice().modelName)) {

            // Store the device discovered's UUID to the device from wizard activity
            mDeviceWizardActivity.getDevice().setUuid(device.getUUID());
            mDeviceWizardActivity.getValues().put("uuid", device.getUUID());
            mDeviceWizardActivity.getValues().put("version", device.getFirmwareVersion());
            mDeviceWizardActivity.getValues().put("friendlyName", OtaUtils.getFriendlyName(device));

            mDeviceWizardActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    connectingBar.setVisibility(View.GONE);
                    connectedToWifiIndicator.setVisibility(View.VISIBLE);
                    pleaseWaitTextView.setVisibility(View.GONE);
                    stepLabelTextView.setText(getString(R.string.dio1_product_paired));
                    stepLabelTextView.setVisibility(View.VISIBLE);

                    // Go to next step !
                    mNext.setEnabled(true);
                    // Previous is disabled once the device is found, leaving Next as the only way
                    // forward.
                    mPrevious.setEnabled(false);

                }
            });
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {

    }
}
