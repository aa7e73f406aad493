/*
 * Runs the final provisioning step: asks the wizard's controller to complete Wi-Fi provisioning
 * and shows progress, success or error. connectToWifiNetwork starts it; Bluefi devices complete
 * directly, while other devices need an L4H cloud connection first, and when it is missing a
 * timer-driven checker is scheduled and waitingForL4HCloudConnection makes the completion happen
 * once, when onConnectedToL4H or setL4HCloudConnected reports a connection. Controller callbacks
 * and a local broadcast receiver then update the view, and the activity can read errorOccured and
 * isProvisioningComplete.
 */
package com.melmelio.smart.control.installwizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Timer;

public class WifiProvisioningFragment extends Fragment implements WifiProvisioningListener, L4HConnectionListener {

    public static int LAYOUT_ID = R.layout.wizard_wifi_provisioning;

    @BindView(R.id.connecting_progress_bar)
    ProgressBar progressBar;

    @BindView(R.id.please_wait_for_connexion)
    TextView pleaseWaitTextView;

    @BindView(R.id.connected_to_wifi)
    FloatingActionButton connectedToWifiIndicator;

    @BindView(R.id.step_label_text_view)
    TextView stepLabelTextView;

    Button mNext;
    Button mPrevious;
    private DeviceWizardActivity mDeviceWizardActivity;
    private GatewareControllerInterface wifiDeviceController;

    /**
     * Set by both provisioning and L4H errors and never reset in this class.
     */
    boolean errorOccured = false;

    //L4H
    boolean waitingForL4HCloudConnection = false;

    /**
     * For ESP devices, set when the controller reports the Wi-Fi connection; reachability
     * broadcasts are ignored until then.
     */
    boolean isProvisioningComplete = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceWizardActivity = (DeviceWizardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(LAYOUT_ID, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mNext = mDeviceWizardActivity.findViewById(R.id.next);
        mPrevious = mDeviceWizardActivity.findViewById(R.id.previous);
        // Made visible so the text set by onCurrentStepUpdate and the error handlers can be seen.
        stepLabelTextView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Kept as the generic interface; Bluefi-only calls cast it further at each use.
        wifiDeviceController = (GatewareControllerInterface) ((DeviceWizardActivity) getActivity()).getController();

        // When reprovisioning an ESP device, provisioning starts as soon as the fragment is set
        // up, with no user action; otherwise this class does not start it.
        if (mDeviceWizardActivity.getDevice().isWifiESPDevice() && mDeviceWizardActivity.isReprovisioning()) {
            connectToWifiNetwork();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConnectionToWifiNetwork(String targetWifiSSID, String deviceMACAddress) {
        // ESP path: stores the device MAC in standard format on the activity and marks
        // provisioning complete; if the device was already linked by a gateway scan it is reported
        // reachable at once, otherwise the broadcast receiver waits for it.
        if (mDeviceWizardActivity.getDevice().isWifiESPDevice()) {
            String macAddress = HardwareUtils.getMACAddressInStandardFormat(deviceMACAddress);
            mDeviceWizardActivity.setDeviceMACAddress(macAddress);
            isProvisioningComplete = true;
            if (mDeviceWizardActivity.getDevice().getIsLinkedByGatewareScan() && isProvisioningComplete) {
                onDeviceReachable();
            }
        } else {
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
            ((BluefiController) wifiDeviceController).setIsProvisioned(true);

            // Any non-ESP device is treated as Bluefi here: mesh packets are accepted again and
            // the device marked provisioned before the success view is posted to the UI thread.
            mDeviceWizardActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    connectedToWifiIndicator.setVisibility(View.VISIBLE);
                    pleaseWaitTextView.setVisibility(View.GONE);
                    mDeviceWizardActivity.enableNextButton(true);
                    mPrevious.setEnabled(false);
                }
            });
        }
    }

    @Override
    public void onWifiProvisioningError(final String errorMsg) {
        // Checked with instanceof because this error can arrive for non-Bluefi controllers too.
        if (wifiDeviceController instanceof BluefiController) {
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
            ((BluefiController) wifiDeviceController).setIsProvisioned(false);
        }
        // Set before posting, so hasErrorOccured is true even before the runnable runs.
        errorOccured = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onWifiProvisioningError() errorMsg = " + errorMsg);
                if (errorMsg != null) {
                    progressBar.setVisibility(View.GONE);

                    // After an error, Next becomes a quit button and stays enabled while Previous
                    // is disabled.
                    mNext.setText(R.string.quit);
                    mDeviceWizardActivity.enableNextButton(true);
                    mPrevious.setEnabled(false);

                    // The exact message "null status = 500" still switches the buttons but leaves
                    // the step label unchanged; any other non-null message is shown in red.
                    if (!"null status = 500".equals(errorMsg)) {
                        stepLabelTextView.setTextColor(Color.RED);
                        stepLabelTextView.setText(errorMsg);
                    }
                }

            }
        });
    }

    @Override
    public void onCurrentStepUpdate(final int stepNumber) {
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The context is null if the fragment was detached before the runnable ran; then
                // only a log entry is written.
                Context context = getContext();
                if (context != null) {
                    // The step number is mapped to a string resource id and unboxed directly, so
                    // every step number passed here needs a map entry, including the -1 used for
                    // cloud registration.
                    String stepLabel = context.getString(((Integer) ESPTouchFinder.getProvisioningStepLabelMap()
                            .get(Integer.valueOf(stepNumber))).intValue());
                    stepLabelTextView.setText(stepLabel);
                } else
                    Log.e(getClass().getName(), "onCurrentStepUpdate() context is null");
            }
        });
    }

    public void connectToWifiNetwork() {
        // Next stays disabled until a success or error callback enables it again.
        mDeviceWizardActivity.enableNextButton(false);

        if (mDeviceWizardActivity.getDevice().isBluefiDevice()) {
            ((BluefiController)wifiDeviceController).setIgnoreMeshPacket(true);
            // Mesh packets are ignored while provisioning runs; the success, error and cleanup
            // paths switch this off again.
            wifiDeviceController.completeWifiProvisioning(this);
        } else {
            // L4H Device
            if (DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HConnected()) {
                // Cloud already connected: complete at once and make sure no later cloud report
                // triggers a second completion.
                wifiDeviceController.completeWifiProvisioning(this);
                waitingForL4HCloudConnection = false;
            } else {
                // The flag is marked on the gateway scanner before the checker is started.
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                // Set before scheduling, since the checker may report back at once.
                waitingForL4HCloudConnection = true;

                Timer timer = new Timer();
                L4HConnectionChecker l4hCloudConnectionChecker = new L4HConnectionChecker(MainApplication.getCloudType(), timer, this);
                // A delay of 0 runs the first check right away on the timer's thread, with this
                // fragment as the listener.
                l4hCloudConnectionChecker.schedule(timer, 0);

                // The registration step label is shown while waiting.
                onCurrentStepUpdate(REGISTERING_USER_TO_L4H_CLOUD_STEP_ID);
            }
        }
    }

    public void cleanUpDependencies() {
        // Undoes the Bluefi mesh-ignore flag and detaches this fragment as the controller's
        // provisioning listener.
        if (mDeviceWizardActivity.getDevice().isBluefiDevice()) {
            ((BluefiController) wifiDeviceController).setIgnoreMeshPacket(false);
        }
        wifiDeviceController.resetProvisioningListener();
    }

    public boolean hasErrorOccured() {
        return errorOccured;
    }


    @Override
    public void discoveryStarted() {

    }

    @Override
    public void onStopScanningWifiAPS() {

    }

    @Override
    public void onWifiListUpdated() {

    }

    @Override
    public void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String errorMsg) {

    }

    @Override
    public void onDeviceReachable() {
        // Posted to the UI thread because it is called from controller callbacks as well as from
        // the broadcast receiver.
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                progressBar.setVisibility(View.GONE);
                connectedToWifiIndicator.setVisibility(View.VISIBLE);
                pleaseWaitTextView.setVisibility(View.GONE);
                mDeviceWizardActivity.enableNextButton(true);
                mPrevious.setEnabled(false);
            }
        });
    }

    @Override
    public void onWifiNetworkInfosRequested() {
    }

    @Override
    public void initRescueMode(String targetWifiSSID, String targetWifiPassword) {

    }

    /**
     * Handles local broadcasts whose action is MainApplication's class name; it reports the device
     * reachable only for an ESP wizard device, when the broadcast device equals it, is linked by a
     * gateway scan and provisioning is already complete.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mDeviceWizardActivity.getDevice().isWifiESPDevice()) {
                if (intent.hasExtra("DEVICE")) {
                    Device device = intent.getParcelableExtra("DEVICE");
                    if (mDeviceWizardActivity.getDevice().equals(device) && device.getIsLinkedByGatewareScan() && isProvisioningComplete) {
                        onDeviceReachable();
                    }
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so broadcasts are handled only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(mDeviceWizardActivity.getApplicationContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(MainApplication.class.getName()));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(mDeviceWizardActivity.getApplicationContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
    }

    /**
     * Step id passed to onCurrentStepUpdate to show the cloud-registration label while waiting.
     */
    public static int REGISTERING_USER_TO_L4H_CLOUD_STEP_ID = -1;

    /**
     * Completes only if a wait is pending and the report is positive; e.g. true while not waiting
     * does nothing, and clearing the flag stops repeated reports from completing again.
     */
    public void setL4HCloudConnected(boolean isConnected) {
        if (waitingForL4HCloudConnection && isConnected) {
            wifiDeviceController.completeWifiProvisioning(this);
            waitingForL4HCloudConnection = false;
        }
    }

    @Override
    public void onConnectedToL4H() {
        // Same as setL4HCloudConnected(true): completes once if a wait is pending.
        if (waitingForL4HCloudConnection) {
            wifiDeviceController.completeWifiProvisioning(this);
            waitingForL4HCloudConnection = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Make sure we unregister the listener on a detach.
        wifiDeviceController.resetProvisioningListener();
    }

    //------------------------------------------------------

    @Override
    public void onL4HConnectionError(final String errorMsg) {
        // Set before posting, like the provisioning error path.
        errorOccured = true;
        mDeviceWizardActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(getClass().getName(), "onL4HConnectionError() errorMsg = " + errorMsg);
                if (errorMsg != null) {
                    progressBar.setVisibility(View.GONE);

                    // Unlike a provisioning error, Next is disabled and Previous enabled so the
                    // user can go back.
                    mNext.setEnabled(false);
                    mPrevious.setEnabled(true);

                    if (!"null status = 500".equals(errorMsg)) {
                        // Uses the error colour resource, where the provisioning error path uses
                        // Color.RED.
                        stepLabelTextView.setTextColor(ContextCompat.getColor(mDeviceWizardActivity, R.color.error));
                        stepLabelTextView.setText(errorMsg);
                    }
                }

            }
        });
    }

    public boolean isProvisioningComplete() {
        return isProvisioningComplete;
    }
}
