/*
 * Shows a full-screen dialog whose single action asks the gateway manager to load GDPR data, and
 * enables that action only while the L4H cloud link is up. onResume greys the action out when the
 * cloud is not connected and posts a polling runnable. Once the manager has started, that runnable
 * flags the cloud as needed and starts a timer-driven L4HConnectionChecker with this fragment as
 * its listener, whose callbacks enable or disable the action on the UI thread. A click shows the
 * activity's progress dialog, arms a 7-second timeout and calls loadGDPR; success, error or
 * timeout each end by replacing mDialogRequestStatus with a result alert.
 */
package com.melmelio.smart.control.cloud;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;

import org.json.JSONObject;

public class ReportInfoDialogFragment extends DialogFragment implements View.OnClickListener, L4HConnectionListener {

    private static final String TAG = "ReportInfoDialogFragment";

    /**
     * Read in onCreateView; because it is public and non-final, any reassignment made before
     * inflation changes the layout used.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_report_info;

    private String mEmail;

    private Toolbar mToolbar;

    private TextView mRequestReportInfo;

    /**
     * Holds the last result alert, so that a new alert cancels the previous one before replacing
     * it; it is null before any request and after the timeout clears it.
     */
    private AlertDialog mDialogRequestStatus = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; every delayed runnable in
     * this class goes through it, and onDestroy removes every pending one.
     */
    private final Handler mHandler = new Handler();

    /**
     * Polls until the gateway manager exists and has started, retrying every 3 seconds. Once the
     * manager has started, it either reports success at once or starts a checker that later calls
     * onConnectedToL4H or onL4HConnectionError; it does not reschedule itself after starting a
     * checker.
     */
    private Runnable mCheckL4HCloudConnection = new Runnable() {
        @Override
        public void run() {
            boolean retry = false;
            GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
            if (gatewareManager != null && gatewareManager.isStarted()) {
                if (!gatewareManager.isL4HCloudConnected()) {
                    // Flags the scanner that the cloud is needed, then starts the checker at zero
                    // delay; the same new Timer is given both to the checker's constructor and to
                    // schedule.
                    DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                    final Timer timer = new Timer();
                    final L4HConnectionChecker connectionChecker = new L4HConnectionChecker(MainApplication.getCloudType(),
                            timer, ReportInfoDialogFragment.this);
                    connectionChecker.schedule(timer, 0);
                } else {
                    // Already connected: goes straight to the listener path, which enables the
                    // action via runOnUiThread.
                    onConnectedToL4H();
                }
            } else {
                retry = true;
            }

            if (retry) {
                mHandler.postDelayed(mCheckL4HCloudConnection, 3000);
            }
        }
    };


    /**
     * Fires 7 seconds after a request unless a callback removed it first: cancels any result
     * alert, clears the field and shows the failure alert through requestGDPRFailed.
     */
    private Runnable mProgressTimeout = new Runnable() {
        @Override
        public void run() {
            if (mDialogRequestStatus != null) {
                mDialogRequestStatus.cancel();
            }
            mDialogRequestStatus = null;
            requestGDPRFailed();
        }
    };

    /**
     * Stores the email directly on the instance rather than in the arguments Bundle, so the value
     * is not restored when the system recreates the fragment.
     */
    public static ReportInfoDialogFragment instantiate(String email) {
        ReportInfoDialogFragment fragment = new ReportInfoDialogFragment();
        fragment.mEmail = email;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No dialog title; the layout supplies its own Toolbar for the title and back navigation.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up here because onActivityCreated configures mToolbar and onResume
        // reads mRequestReportInfo, both later in the lifecycle.
        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mRequestReportInfo = (TextView)view.findViewById(R.id.request_report_info);
        mRequestReportInfo.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        TypedValue typedValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);

        mToolbar.setTitle(R.string.account_report_title);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // The back arrow only dismisses this dialog; it does not cancel a pending request or its
        // timeout.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        // A null manager counts as not connected; the action then stays disabled, and the first
        // poll is posted after 2 seconds with later polls every 3 seconds.
        if (gatewareManager != null && gatewareManager.isL4HCloudConnected()) {
            mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            mRequestReportInfo.setEnabled(true);
        } else {
            mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
            mRequestReportInfo.setEnabled(false);
            mHandler.postDelayed(mCheckL4HCloudConnection, 2000);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Passing null removes every pending runnable, which stops both the poll loop and the
        // progress timeout once the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void sendEmail(String messageText) {
    }

    private void requestReportInfo() {
        GatewareManager gatewareManager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
        // Does nothing when there is no manager or the activity is gone or finishing, so no
        // progress dialog, timeout or request is started in that case.
        if (gatewareManager != null && getActivity() != null && !getActivity().isFinishing()) {
            // The progress dialog and its 7-second timeout are used only when the host is a
            // ToolbarActivity; loadGDPR is called either way.
            if (getActivity() instanceof ToolbarActivity) {
                ((ToolbarActivity) getActivity()).showProgressDialog();
                mHandler.postDelayed(mProgressTimeout, 7000);
            }
            gatewareManager.loadGDPR(true, new GWListener() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Removes the timeout first so that it cannot also show the failure alert
                    // after a success.
                    mHandler.removeCallbacks(mProgressTimeout);
                    if (getActivity() != null && !getActivity().isFinishing()) {

                        // The listener may be called off the UI thread, so the dialogs are touched
                        // inside runOnUiThread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity() instanceof ToolbarActivity) {
                                    ((ToolbarActivity) getActivity()).hideProgressDialog();
                                }

                                if (mDialogRequestStatus != null) {
                                    mDialogRequestStatus.cancel();
                                }
                                // Not cancelable, so the only way to close it is OK, which has no
                                // listener and simply closes the alert.
                                mDialogRequestStatus = new AlertDialog.Builder(getContext())
                                        .setTitle(getString(R.string.account_report_popup_title))
                                        .setMessage(getString(R.string.account_report_popup_message))
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setCancelable(false)
                                        .show();
                            }
                        });
                    }
                }

                @Override
                public void onError(int codeErr, String error) {
                    Log.e(getClass().getName(), "loadGDPR() codeErr:" + codeErr + "; error : " + error);
                    requestGDPRFailed();
                }
            });
        }
    }

    //!< Error callback notification
    private void requestGDPRFailed() {
        // Shared by the error callback and the timeout; removing the timeout is harmless when the
        // timeout itself is the caller.
        mHandler.removeCallbacks(mProgressTimeout);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof ToolbarActivity) {
                        ((ToolbarActivity)getActivity()).hideProgressDialog();
                    }

                    if (mDialogRequestStatus != null) {
                        mDialogRequestStatus.cancel();
                    }
                    mDialogRequestStatus = new AlertDialog.Builder(getContext())
                            .setTitle(getString(R.string.account_report_popup_title_error))
                            .setMessage(getString(R.string.account_report_popup_message_error))
                            .setPositiveButton(android.R.string.ok, null)
                            .setCancelable(false)
                            .show();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Only the request view registers this listener; any other id falls through without
        // action.
        switch(view.getId()) {
            case R.id.request_report_info:
                requestReportInfo();
                break;
        }
    }

    @Override
    public void onConnectedToL4H() {
        // Called by the checker, so the UI change is posted to the main thread and skipped when
        // the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    mRequestReportInfo.setEnabled(true);
                }
            });
        }

    }

    @Override
    public void onL4HConnectionError(String errorMsg) {
        // Leaves the action greyed and disabled; nothing here schedules another connection
        // attempt.
        Log.e(getClass().getName(), "onL4HConnectionError errorMsg:" + errorMsg);
        if (getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRequestReportInfo.setTextColor(ContextCompat.getColor(getContext(), R.color.light_grey));
                    mRequestReportInfo.setEnabled(false);
                }
            });
        }
    }
}
