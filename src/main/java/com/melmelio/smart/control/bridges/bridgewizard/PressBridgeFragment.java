/*
 * A wizard step that connects to the bridge controller held by the hosting BridgeWizardActivity.
 * It shows a progress bar while connecting, then the connected button, and enables the activity's
 * next button. onViewCreated registers the device listener before calling connect, so the
 * connection callback can reach this fragment. Each disconnect schedules a new connect attempt two
 * seconds later. onDestroyView unregisters the listener and drops any pending retries.
 */
package com.melmelio.smart.control.bridges.bridgewizard;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.util.OtaUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class PressBridgeFragment extends Fragment {

    private FloatingActionButton mConnectedFab;
    private ProgressBar mProgressBar;
    private GatewareController mController;
    private BridgeWizardActivity mActivity;
    /**
     * Created lazily on the first disconnect and stays null until then, which is why onDestroyView
     * checks it before clearing callbacks.
     */
    private Handler mRetryHandler;

    /**
     * Drives the view state: a connection swaps the progress bar for the connected button, and a
     * disconnection schedules a reconnect.
     */
    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {

        @Override
        public void onConnected(final DeviceController controller) {
            mProgressBar.setVisibility(View.GONE);
            mConnectedFab.setVisibility(View.VISIBLE);
            mActivity.makeNextBtnEnable(true);
        }

        @Override
        public void onDisconnected(final DeviceController controller, final int... reasons) {
            // Retry after 2 seconds
            if (mRetryHandler == null) {
                mRetryHandler = new Handler();
            }
            // Every disconnect posts its own connect attempt after 2000 ms, so several disconnects
            // queue several attempts.
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                   mController.connect();
                }
            }, 2000);
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_bridge, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConnectedFab = view.findViewById(R.id.connected_fab);
        mProgressBar = view.findViewById(R.id.progress_bar);
        TextView title = view.findViewById(R.id.title);
        // The host must be a BridgeWizardActivity, and its controller must be a
        // GatewareController, or these casts throw ClassCastException.
        mActivity = (BridgeWizardActivity) getActivity();
        mController = (GatewareController) mActivity.getController();

        // The device is null-checked before its provider is read, and the summary is hidden only
        // for one specific provider string.
        if(mController.getGatewareDevice() != null && "Lightify".equals(mController.getGatewareDevice().getProvider())) {
            TextView summary = view.findViewById(R.id.summary);
            summary.setVisibility(View.GONE);
        }

        mController.registerDeviceListener(mListener);

        title.setText(String.format(getString(R.string.wizard_welcome_format), OtaUtils.getCommercialName(mController.getDevice())));
        // Resets to the connecting state before connect is called, so the progress bar shows until
        // onConnected runs.
        mConnectedFab.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
        mController.connect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mController.unregisterDeviceListener(mListener);
        if (mRetryHandler != null) {
            // Passing null removes every pending retry runnable, so no connect fires after the
            // view is gone.
            mRetryHandler.removeCallbacksAndMessages(null);
        }
    }
}
