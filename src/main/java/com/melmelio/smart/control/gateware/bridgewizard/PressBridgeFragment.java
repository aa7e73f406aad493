/*
 * Wizard step that connects to the gateway device held by the hosting BridgeWizardActivity and
 * waits until the connection is up. The listener is registered before connect() is called, so the
 * first onConnected reaches it. onConnected swaps the spinner for the connected button and enables
 * the activity's Next button. Each disconnect schedules another connect() two seconds later.
 * onDestroyView removes the listener and any pending retry, so no callback touches views that are
 * gone.
 */
package com.melmelio.smart.control.gateware.bridgewizard;

import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.util.DeviceUtils;

public class PressBridgeFragment extends Fragment {

    private ProgressBar mProgressBar;
    private FloatingActionButton mConnectedFab;
    private GatewareController mController;
    private BridgeWizardActivity mActivity;
    /**
     * Created lazily on the first disconnect and stays null until then, which is why onDestroyView
     * checks it before clearing callbacks.
     */
    private Handler mRetryHandler;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wizard_bridge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConnectedFab = (FloatingActionButton) view.findViewById(R.id.connected_fab);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        final TextView titleTw = (TextView) view.findViewById(R.id.title);

        mActivity = (BridgeWizardActivity)getActivity();
        // The cast assumes the host activity's controller is a GatewareController; any other
        // controller type throws ClassCastException here.
        mController = (GatewareController) mActivity.getController();

        // For this one provider string the summary text is removed from the layout entirely (GONE)
        // rather than just hidden.
        if (mController.getGatewareDevice().getProvider().equals("Lightify")) {
            TextView summaryTw = (TextView) view.findViewById(R.id.summary);
            summaryTw.setVisibility(View.GONE);
        }

        // Registering before connect() ensures the onConnected or onDisconnected callback for this
        // attempt is delivered to mListener.
        mController.registerDeviceListener(mListener);

        final String title = String.format(getString(R.string.wizard_welcome_format),
                DeviceUtils.getModelName(mController.getDevice()));
        titleTw.setText(title);
        // Starting state while the connection is pending: spinner visible, connected button hidden
        // until onConnected reverses both.
        mConnectedFab.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mController.connect();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mController.unregisterDeviceListener(mListener);
        if (mRetryHandler != null) {
            // A null token removes every queued runnable and message on this handler, cancelling a
            // reconnect that is still waiting.
            mRetryHandler.removeCallbacksAndMessages(null);
        }
    }

    private final DeviceController.DeviceListener mListener = new SimpleDeviceListener() {
        @Override
        public void onConnected(DeviceController controller) {
            mProgressBar.setVisibility(View.GONE);
            mConnectedFab.setVisibility(View.VISIBLE);
            mActivity.makeNextBtnEnable(true);
        }

        @Override
        public void onDisconnected(DeviceController controller, int... extras) {
            // Reconnect after a short delay
            if (mRetryHandler == null) {
                mRetryHandler = new Handler();
            }

            // Repeated disconnects each queue a new connect() after 2000 ms, so retries continue
            // until a connection succeeds or the view is destroyed.
            mRetryHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mController.connect();
                }
            }, 2000);
        }
    };
}
