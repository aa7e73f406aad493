/*
 * Runs the results screen of Wi-Fi access-point provisioning. It listens to the shared
 * DeviceScanner while the host WifiDiscoveryActivity runs discovery, and shows a progress bar
 * timed to a configured duration. onDiscoveryStarted starts a linear animation and a one-shot
 * Timer together; if the timer fires first, discovery is cancelled and the error layout appears. A
 * scanned ESP light either counts toward finishing a reprovisioning, when its UUID matches the one
 * the activity asked for, or becomes the only list row, receives the activity's credentials JSON
 * and launches DeviceWizardActivity. Timer and scanner work reaches the views through
 * runOnUiThread.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.util.ActivityUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Step6ResultsAccessPointFragment extends Fragment implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Backs results_list. It is created in onCreate so it exists before onCreateView attaches it.
     * onScan replaces its contents with a single device.
     */
    DeviceScannerAdapter results_list_adapter;

    @BindView(R.id.progress_bar)
    ProgressBar progress_bar;
    @BindView(R.id.results_list)
    RecyclerView results_list;
    @BindView(R.id.progress_spinner)
    ProgressBar progress_spinner;
    @BindView(R.id.discovery_step_layout)
    LinearLayout discovery_step_layout;
    @BindView(R.id.info_message)
    TextView info_message;
    @BindView(R.id.current_step)
    TextView current_step;
    @BindView(R.id.wifi_start_again)
    Button wifi_start_again;
    @BindView(R.id.layout_on_error)
    LinearLayout layout_on_error;
    @BindView(R.id.please_wait_text_view)
    TextView please_wait_text_view;
    @BindView(R.id.help_button)
    ImageButton help_button;

    /**
     * Layout inflated by onCreateView.
     */
    static public int LAYOUT_ID = R.layout.fragment_wifi_step6_results_access_point;

    /**
     * Discovery timeout in seconds, read from resources. Multiplied by 1000, it is both the
     * animator duration and the timer delay; a value of 60 gives 60000 ms for each.
     */
    int MAX_DISCOVERY_DURATION;
    /**
     * Created on the UI thread by startProgressBarAnimation and null before that, which is why
     * most users check it first.
     */
    ValueAnimator animator;
    /**
     * Together with stopDiscoveryTask this is the discovery timeout. Pausing, an error, a
     * completed reprovisioning or a found device cancels it.
     */
    Timer stopDiscoveryTimer;
    TimerTask stopDiscoveryTask;
    /**
     * Host activity, set in onAttach and again in onResume. Several methods return early while it
     * is null.
     */
    WifiDiscoveryActivity parentActivity;
    Device deviceToProvision;
    /**
     * Reprovisioning finishes only when this and isReprovisioningOK are both true. Either one may
     * become true first, and each setter calls checkIsReprovisioningComplete.
     */
    boolean reprovisionedDeviceReachable = false;
    boolean isReprovisioningOK=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is passed as both the click and the long-click listener for rows.
        results_list_adapter = new DeviceScannerAdapter(getContext(), this, this);
        MAX_DISCOVERY_DURATION = getResources().getInteger(R.integer.wifi_ap_mode_duration_secs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(LAYOUT_ID, container, false);

        // Fills the @BindView fields and wires the @OnClick handlers through the generated
        // _ViewBinding; the view fields are null until this runs.
        ButterKnife.bind(this, view);

        results_list.setHasFixedSize(true);
        results_list.setLayoutManager(new LinearLayoutManager(getContext()));
        results_list.setAdapter(results_list_adapter);

        help_button.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);

        getArguments();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Casts the host again; any other activity type throws ClassCastException here.
        parentActivity = (WifiDiscoveryActivity) getActivity();

        // Registered here and unregistered in onPause, so scan results and list updates are
        // handled only while the fragment is resumed.
        results_list_adapter.registerAdapterDataObserver(mObserver);
        DeviceScanner.getInstance().registerOnScanListener(this);

        if (parentActivity.errorOccured){

        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops the timeout and discovery so that nothing fires into this screen after it leaves
        // the foreground.
        if (stopDiscoveryTimer != null)
            stopDiscoveryTimer.cancel();

        if (stopDiscoveryTask != null)
            stopDiscoveryTask.cancel();

        if (parentActivity != null)
            parentActivity.cancelDiscovery();

        results_list_adapter.unregisterAdapterDataObserver(mObserver);
        DeviceScanner.getInstance().unregisterOnScanListener(this);
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {

    }

    //OnClick on list element
    @Override
    public void onClick(View v) {
        // v is a row view of results_list; its holder carries the Device it shows.
        DeviceScannerAdapter.DeviceViewHolder vh = (DeviceScannerAdapter.DeviceViewHolder) results_list.getChildViewHolder(v);
        Device d = vh.device;

        startInstallWizard(d);
    }

    private void startInstallWizard(Device device){
        // Make sure this device can actually be provisioned
        ESPTouchController espTouchController = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
        // Without provisioning info the tap is logged and ignored, and no wizard starts.
        if (espTouchController.getProvisioningInfo() == null) {
            Log.e(getClass().getName(), "onClick() ESP device's ProvisioningInfo null => cannot provision");
            return;
        }

        // The gateway scan is started before the wizard is opened.
        DeviceScanner.getInstance().startGatewareScan();

        LifecycleHandler.setDoParseSync(true);
        Intent intent = new Intent(getContext(), DeviceWizardActivity.class);
        // The device tapped in the list, or the one onScan accepted.
        intent.putExtra("device", device);
        // Started from the activity, so the result with request code 1 arrives in the activity,
        // not in this fragment.
        getActivity().startActivityForResult(intent, 1);
    }

    // Called by DeviceScanner for each scanned device
    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Check we have got an ESP light
        if ((!device.isWifiESPDevice()) || (!device.isLight()))
            return;

        //Specific case for re provisioning
        if ((parentActivity.getDeviceUUIDToReprovision() != null) && (parentActivity.getDeviceUUIDToReprovision().equals(device.getUUID()))){

            ESPTouchController espTouchController = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
            reprovisionedDeviceReachable = true;
            checkIsReprovisioningComplete();
            return;
        }else if (parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON() == null){
            // With no discovery parameters JSON there are no credentials to give the device, so it
            // is skipped.
            Log.e(getClass().getName(), "onScan() WifiDiscoveryParametersJSON is null => cannot be provisioned");
            return;
        }

        // Make sure this device can actually be provisioned
        ESPTouchController espTouchController = (ESPTouchController) DeviceManager.getInstance().getController(device, true);
        if (espTouchController.getProvisioningInfo() == null) {
            Log.e(getClass().getName(), "onScan() ESP device's ProvisioningInfo null => cannot be provisioned");
            return;
        }

        // Devices the controller flags as ignorable are logged and skipped.
        if (espTouchController.shouldIgnoreDevice()){
            Log.e(getClass().getName(), "onScan() This is a MOCK ESP device => Ignore it");
            return;
        }

        // Remembers the device and copies the activity's Wi-Fi credentials JSON into its
        // controller before the wizard uses it.
        deviceToProvision = device;
        espTouchController.setProvisioningCredentialsJSON(parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON());

        // Leaves exactly one row; the insertion lets mObserver hide the discovery step layout.
        results_list_adapter.clear();
        results_list_adapter.add(deviceToProvision);
        // Discovery and the timeout are stopped before success is reported, so the timeout cannot
        // later show the error layout over a found device.
        parentActivity.cancelDiscovery();

        if (stopDiscoveryTimer != null)
            stopDiscoveryTimer.cancel();

        // When a reprovision UUID is set this records isReprovisioningOK; otherwise it only ends
        // the progress animation.
        onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK);

        startInstallWizard(deviceToProvision);
    }

    public void displayErrorMessage(String errorMsg) {
        // At this stage, this error is thrown even it provisioning is working => ignore it
        if ("null status = 500".equals(errorMsg)){
            Log.i(getClass().getName(), "displayErrorMessage() At this stage, this error is thrown even it provisioning is working => ignore it");
            return;
        }
        Log.e(getClass().getName(), "displayErrorMessage() errorMsg = " + errorMsg);

        // Stops the timeout so it cannot change the layout after the error is shown.
        if (stopDiscoveryTimer != null)
            stopDiscoveryTimer.cancel();

        if (stopDiscoveryTask != null)
            stopDiscoveryTask.cancel();

        //set layout to error
        if (parentActivity == null)
            return;

        final String fErrorMsg = errorMsg;

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null message changes no views, even though the timeout was cancelled above.
                if (fErrorMsg != null) {

                        discovery_step_layout.setVisibility(View.GONE);
                        please_wait_text_view.setVisibility(View.GONE);
                        if (!"null status = 500".equals(fErrorMsg)) {
                            info_message.setTextColor(getResources().getColor(R.color.red));
                            info_message.setText(fErrorMsg);
                            info_message.setVisibility(View.VISIBLE);
                        }
                        // Shows the error layout, which holds the start-again button.
                        layout_on_error.setVisibility(View.VISIBLE);

                        if (animator != null)
                            animator.cancel();


                }
            }
        });
    }

    /**
     * Posts the step text to current_step on the UI thread; it is ignored while no host is
     * attached.
     */
    public void displayStepLabel(final String message){
        if (parentActivity == null)
            return;
        final String text = message;
        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                current_step.setText(text);
            }
        });

    }

    public void onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status) {

        // In reprovisioning mode an OK status supplies one of the two conditions for success. Any
        // other status, or normal mode, only ends the animation; ObjectAnimator.end() jumps the
        // bar to its final value of 100.
        if ((parentActivity != null) && (parentActivity.getDeviceUUIDToReprovision() != null) && (ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK == status)){
            isReprovisioningOK = true;
            checkIsReprovisioningComplete();
            return;
        }else{
            if (parentActivity != null)
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (animator != null)
                            animator.end();
                    }
                });
        }
    }

    /**
     * Hides the discovery step layout once a row is inserted, and shows it again on a removal
     * that leaves the list empty.
     */
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    discovery_step_layout.setVisibility(View.GONE);
                }
            });

        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);

            // The count is read after the removal, so the step layout returns only when the list
            // has become empty.
            if (results_list_adapter.getItemCount() == 0) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        discovery_step_layout.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // parentActivity is set only when the context is a WifiDiscoveryActivity.
        if (context instanceof WifiDiscoveryActivity)
            parentActivity = (WifiDiscoveryActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onLongClick(View v) {

        // Returning false leaves long presses unconsumed.
        return false;
    }

    private void checkIsReprovisioningComplete(){

        // Does nothing until both flags are set, so the order in which they arrive does not
        // matter.
        if (isReprovisioningOK && reprovisionedDeviceReachable){

            if (stopDiscoveryTimer != null)
                stopDiscoveryTimer.cancel();

            if (stopDiscoveryTask != null)
                stopDiscoveryTask.cancel();

            // Tells the host that provisioning succeeded, then swaps the waiting views for the
            // congratulations message.
            parentActivity.setSuccessOccured(true);
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    please_wait_text_view.setVisibility(View.GONE);
                    discovery_step_layout.setVisibility(View.GONE);
                    info_message.setText(R.string.wizard_congratulations_device);
                    info_message.setVisibility(View.VISIBLE);
                    progress_bar.setVisibility(View.GONE);

                    if (animator != null)
                        animator.end();
                }
            });

            return;
        }
    }

    private void startProgressBarAnimation(){

        if (parentActivity == null) {
            Log.e(getClass().getName(), "onDiscoveryStarted() parentWifiActivity is null");
            return;
        }

        parentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Animates the bar's progress property from 0 to 100 linearly over the timeout;
                // halfway through the duration the bar reads 50.
                animator = ObjectAnimator.ofInt(progress_bar, "progress", 0, 100);
                animator.setDuration(MAX_DISCOVERY_DURATION * 1000);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        });

        // Runs on the Timer's background thread, so cancelling discovery happens there and view
        // changes are posted to the UI thread.
        stopDiscoveryTask = new TimerTask() {
            @Override
            public void run() {
                if (parentActivity != null) {
                    parentActivity.cancelDiscovery();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            animator.end();
                            layout_on_error.setVisibility(View.VISIBLE);
                            discovery_step_layout.setVisibility(View.GONE);
                            please_wait_text_view.setVisibility(View.GONE);
                        }
                    });
                }
            }
        };

        stopDiscoveryTimer = new Timer();
        // Fires once, after the same delay as the animation, so the bar is full when the timeout
        // shows the error layout.
        stopDiscoveryTimer.schedule(stopDiscoveryTask, MAX_DISCOVERY_DURATION * 1000);
    }

    /**
     * Called from outside this fragment to begin the timed progress bar and timeout.
     */
    public void onDiscoveryStarted() {

        startProgressBarAnimation();

    }

    @OnClick(R.id.help_button)
    public void displayHelpFAQ(){
        String url;
        // Language code of the default locale: "fr" and "de" get their own help page, and every
        // other language gets the English one.
        String locale = Locale.getDefault().getLanguage();

        if (locale.equals("fr")){
            url = getString(R.string.url_help_no_wifi_device_fr);
        }else if (locale.equals("de")){
            url = getString(R.string.url_help_no_wifi_device_de);
        }else{
            url = getString(R.string.url_help_no_wifi_device_en);
        }

        ActivityUtils.showHelpURLDialog(getActivity(), url);

    }

    @OnClick(R.id.wifi_start_again)
    void startWifiAccessPointMode() {

        // Pops three back-stack entries, then asks the host to set up access-point mode again.
        parentActivity.getSupportFragmentManager().popBackStack();
        parentActivity.getSupportFragmentManager().popBackStack();
        parentActivity.getSupportFragmentManager().popBackStack();

        parentActivity.prepareWifiAccessPointMode();

    }

}
