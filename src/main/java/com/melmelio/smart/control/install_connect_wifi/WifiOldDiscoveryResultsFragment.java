/*
 * Lists Wi-Fi ESP light devices reported by the shared DeviceScanner and runs the discovery
 * screen's timed progress bar, fallback panel and help dialog. The host WifiDiscoveryActivity
 * calls onDiscoveryStarted, onDiscoveryStopped and displayErrorMessage. onScan is fed only between
 * onResume and onPause, when the fragment is registered with the scanner. When the activity names
 * a device UUID to reprovision, success needs two events in either order: discovery stopping with
 * DISCOVERY_OK and the scanner seeing that UUID. A Timer ends discovery after
 * MAX_DISCOVERY_DURATION seconds and offers access-point mode if nothing was found. Tapping a
 * listed device opens DeviceWizardActivity.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.ESPTouchFinder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.ActivityUtils;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WifiOldDiscoveryResultsFragment extends Fragment implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener{
    /**
     * Inflated in onCreateView; the bound view ids below must exist in this layout.
     */
    public static int LAYOUT_ID = R.layout.fragment_wifi_old_discovery_results;

    //wizard params
    DeviceScannerAdapter results_list_adapter;
    /**
     * Set when the scanner reports the device being reprovisioned; cleared on every resume so a
     * sighting from an earlier visit does not count.
     */
    boolean reprovisionedDeviceReachable = false;
    /**
     * Set only by onDiscoveryStopped when discovery reports DISCOVERY_OK with a reprovision
     * target.
     */
    boolean isReprovisioningOK = false;
    /**
     * Cast in onCreate, so this fragment must be hosted by WifiDiscoveryActivity or onCreate
     * throws ClassCastException.
     */
    WifiDiscoveryActivity parentActivity;

    // discovery
    TimerTask stopDiscoveryTask;
    /**
     * Replaced on each onDiscoveryStarted; cancelled on pause and on reprovisioning success so its
     * fallback UI cannot fire afterwards.
     */
    Timer stopDiscoveryTimer;
    /**
     * In seconds, from an integer resource; both the animator and the timer multiply it by 1000,
     * so 60 gives a 60000 ms run.
     */
    int MAX_DISCOVERY_DURATION;

    // discovering animation (progress bar)
    ValueAnimator animator;

    @BindView(R.id.results_list) RecyclerView results_list;
    @BindView(R.id.progress_bar) ProgressBar progress_bar;
    @BindView(R.id.discovering_devices) LinearLayout discovering_devices;
    @BindView(R.id.info_message) TextView info_message;
    @BindView(R.id.access_point_mode_info_layout) LinearLayout access_point_mode_info_layout;
    @BindView(R.id.keep_device_near_router_text) TextView keep_device_near_router_text;
    @BindView(R.id.help_button) ImageButton help_button;
    @BindView(R.id.wifi_use_access_point) Button wifi_use_access_point;
    @BindView(R.id.wifi_discovery_start_again) Button wifi_discovery_start_again;
    @BindView(R.id.no_device_found_text) TextView no_device_found_text;
    private AlertDialog retryPopup;

    /* Adapter notification */
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // Posted with runOnUiThread so the visibility change happens on the main thread,
            // whatever thread notified the adapter.
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    discovering_devices.setVisibility(View.GONE);
                }
            });
        }
        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            // The panel is shown again only when a removal leaves the list empty.
            if(results_list_adapter.getItemCount()==0){
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        discovering_devices.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so it outlives view recreation; the fragment passes
        // itself as both click listeners.
        results_list_adapter = new DeviceScannerAdapter(getContext(),this,this);
        parentActivity = (WifiDiscoveryActivity) getActivity();
        MAX_DISCOVERY_DURATION = getResources().getInteger(R.integer.wifi_discovery_duration_secs);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID, container, false);
        // The returned Unbinder is not kept, so the bindings are not cleared by this class.
        ButterKnife.bind(this,view);

        results_list.setHasFixedSize(true);
        results_list.setLayoutManager(new LinearLayoutManager(getContext()));
        results_list.setAdapter(results_list_adapter);

        // tint icons
        help_button.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);

        this.getArguments();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reprovisionedDeviceReachable = false;

        // The observer is attached before clear, and the scanner listener after it, so results
        // from a previous visit are dropped before new scans arrive.
        results_list_adapter.registerAdapterDataObserver(mObserver);
        results_list_adapter.clear();
        DeviceScanner.getInstance().registerOnScanListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the pending timer and the activity's discovery when leaving, so the timeout task
        // cannot change views of a paused fragment.
        if(stopDiscoveryTask!=null) stopDiscoveryTask.cancel();
        if(stopDiscoveryTimer!=null) stopDiscoveryTimer.cancel();
        if(parentActivity!=null)parentActivity.cancelDiscovery();

        results_list_adapter.unregisterAdapterDataObserver(mObserver);
        DeviceScanner.getInstance().unregisterOnScanListener(this);
    }

    @Override
    public void onClick(View view) {

        // Get device from holder
        DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) results_list.getChildViewHolder(view);
        Device device = holder.device;

        // Devices that are not Wi-Fi ESP are ignored; ESP devices without provisioning info are
        // only logged.
        if(device.isWifiESPDevice()) {
            ESPTouchController device_controller = (ESPTouchController) DeviceManager.getInstance().getController(device,true);
            if(device_controller.getProvisioningInfo()==null){
                Log.e(getClass().getName(),"onClick() ESP device's ProvisioningInfo null => cannot provision");
                return;
            }

            // Launch activity
            Intent controlIntent = new Intent(getContext(), DeviceWizardActivity.class);
            controlIntent.putExtra("device",device);
            // Started on the parent activity with request code 1, so the wizard's result is
            // delivered to the activity, not to this fragment.
            parentActivity.startActivityForResult(controlIntent, 1);
        }
    }

    // -------------------------------------------------------------------------------------------
    // DeviceScanner.OnScanListener Implementation
    @Override
    public void onScanStarted(DeviceScanner scanner) {}

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only Wi-Fi ESP devices that are lights go any further.
        if(device.isWifiESPDevice()==false || device.isLight()==false) {
            return;
        }
        // The device being reprovisioned is never added to the list; seeing it only marks it
        // reachable and may complete the success path.
        if(parentActivity.getDeviceUUIDToReprovision()!=null
                && parentActivity.getDeviceUUIDToReprovision().equals(device.getUUID())) {
            ESPTouchController device_controller = (ESPTouchController) DeviceManager.getInstance().getController(device,true);
            reprovisionedDeviceReachable = true;
            checkIsReprovisioningComplete();
            return;
        }

        DevicesDbHelper.isDeviceExist( parentActivity.getDatabaseHelper(),  device);

        // Without the discovery credentials a device cannot be provisioned, so it is not listed.
        if(parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON()==null){
            Log.e(getClass().getName(),"onScan() WifiDiscoveryParametersJSON is null => cannot be provisioned");
            return;
        }

        //if has always same discovery and JSON file
        ESPTouchController device_controller = (ESPTouchController) DeviceManager.getInstance().getController(device,true);
        if(device_controller.getProvisioningInfo()==null){
            Log.e(getClass().getName(),"onScan() ESP device's ProvisioningInfo null => cannot be provisioned");
            return;
        }
        if(device_controller.shouldIgnoreDevice()){
            Log.e(getClass().getName(),"onScan() This is a MOCK ESP device => Ignore it");
            return;
        }
        // Credentials are attached to the controller before listing, so the wizard opened from a
        // tap can use them.
        device_controller.setProvisioningCredentialsJSON(parentActivity.getEspTouchFinder().getWifiDiscoveryParametersJSON());
        results_list_adapter.add(device);
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {}


    @OnClick(R.id.wifi_discovery_start_again)
    void startAgainWifiDiscovery(){
        parentActivity.restartWifiDiscovery();
    }

    @OnClick(R.id.wifi_use_access_point)
    void startWifiAccessPointMode(){
        parentActivity.prepareWifiAccessPointMode();
    }

    /**
     * Called from both onScan and onDiscoveryStopped; whichever event sets the second flag
     * triggers success. Example: discovery ends OK (isReprovisioningOK = true, still unreachable,
     * nothing happens), then the scanner reports the target UUID, and this call now shows the
     * congratulations message.
     */
    private void checkIsReprovisioningComplete(){

        if(isReprovisioningOK && reprovisionedDeviceReachable){

            parentActivity.setSuccessOccured(true);
            // Cancelling the timer keeps its timeout block from later showing the "no device
            // found" panel over the success message.
            if(stopDiscoveryTimer!=null) stopDiscoveryTimer.cancel();

            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    progress_bar.setVisibility(View.GONE);
                    keep_device_near_router_text.setVisibility(View.GONE);
                    access_point_mode_info_layout.setVisibility(View.GONE);
                    discovering_devices.setVisibility(View.GONE);

                    info_message.setText(R.string.wizard_congratulations_device);
                    info_message.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ESP Touch discovery
    // ---------------------------------------------------------------------------------------------
    public void onDiscoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status){

        // Only an OK status during reprovisioning takes this branch; any other status, or no
        // reprovision target, ends the discovery UI.
        if(parentActivity.getDeviceUUIDToReprovision()!=null && ESPTouchFinder.DISCOVERY_STATUS.DISCOVERY_OK == status) {
            // the reprovisionning was apparently OK
            isReprovisioningOK = true;
            checkIsReprovisioningComplete();
        }
        else{
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Returns before touching views if onDiscoveryStarted's UI block never ran.
                    if(animator==null) return;// discovery animation never started

                    discovering_devices.setVisibility(View.GONE);

                    // The fallback panel appears only when the list is empty and the reprovisioned
                    // device was not seen.
                    if( (results_list_adapter.getItemCount()==0) && reprovisionedDeviceReachable==false){
                        access_point_mode_info_layout.setVisibility(View.VISIBLE);
                        help_button.setVisibility(View.VISIBLE);
                        no_device_found_text.setVisibility(View.VISIBLE);
                    }
                    animator.end();
                }
            });
        }
    }

    /**
     * Can be called again to restart: the animator is recreated and any earlier timer is cancelled
     * before a new one is scheduled.
     */
    public void onDiscoveryStarted(){
        //discovery starting
        if(getActivity()!=null)getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                discovering_devices.setVisibility(View.VISIBLE);

                access_point_mode_info_layout.setVisibility(View.GONE);

                // Progress runs linearly from 0 to 100 over the whole discovery time, so the bar
                // fills as the timer expires.
                animator = ObjectAnimator.ofInt(progress_bar, "progress", 0, 100);
                animator.setDuration(MAX_DISCOVERY_DURATION * 1000);
                animator.setInterpolator(new LinearInterpolator());
                animator.start();
            }
        });

        //stop discovery when timer is complete (after a while)
        stopDiscoveryTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, so view changes are posted to the UI thread.
                if(parentActivity!=null)  {
                    parentActivity.cancelDiscovery();
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            discovering_devices.setVisibility(View.GONE);

                            // Same fallback as in onDiscoveryStopped, plus the help dialog.
                            if (results_list_adapter.getItemCount() == 0 && reprovisionedDeviceReachable==false) {
                                access_point_mode_info_layout.setVisibility(View.VISIBLE);
                                help_button.setVisibility(View.VISIBLE);
                                no_device_found_text.setVisibility(View.VISIBLE);
                                displayHelpPopup();
                            }

                            if(animator!=null)animator.end();
                        }
                     });
                 }
            }
        };

        // Cancels the previous timer first so a restart never leaves two timeout tasks pending.
        if(stopDiscoveryTimer!=null) stopDiscoveryTimer.cancel();
        stopDiscoveryTimer = new Timer();
        stopDiscoveryTimer.schedule(stopDiscoveryTask, MAX_DISCOVERY_DURATION * 1000);
    }

    /**
     * Kept in retryPopup so the Close button and onDestroy can dismiss it; FAQ opens the same help
     * link as the help button.
     */
    private void displayHelpPopup() {
        retryPopup = new AlertDialog.Builder(parentActivity).setMessage(parentActivity.
                getApplicationContext().getString(R.string.no_product_found_discovery_mode))

        .setNegativeButton(parentActivity.getApplicationContext().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                retryPopup.dismiss();
            }
        })
        .setPositiveButton(parentActivity.getApplicationContext().getString(R.string.faq), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                displayHelpFAQ();
            }
        }).create();
        retryPopup.show();
    }

    @OnClick(R.id.help_button)
    public void displayHelpFAQ() {
        String helpUrl;
        String language = Locale.getDefault().getLanguage();

        // Chooses the help URL from the default locale's language code: "fr" and "de" have their
        // own strings; every other language, such as "es", gets the English one.
        if (language.equals("fr")) {
            helpUrl = getString(R.string.url_help_no_wifi_device_fr);
        } else if (language.equals("de")) {
            helpUrl = getString(R.string.url_help_no_wifi_device_de);
        } else {
            helpUrl = getString(R.string.url_help_no_wifi_device_en);
        }

        ActivityUtils.showHelpURLDialog(getActivity(), helpUrl);
    }

    /**
     * Does nothing while the fragment has no context or no parent activity.
     */
    public void displayErrorMessage(final String errorMsg) {

        if(getContext()!=null){
            if(parentActivity!=null){
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again inside the runnable because the fragment may detach
                        // between posting and running.
                        if(getContext()!=null){
                            // A null message, or one exactly equal to "null status = 500", leaves
                            // info_message unchanged.
                            if(errorMsg!=null && !"null status = 500".equals(errorMsg)) {
                                info_message.setTextColor(getResources().getColor(R.color.red));
                                info_message.setText(errorMsg);
                                info_message.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses the help dialog if it is still open when the fragment is destroyed.
        if(retryPopup!=null && retryPopup.isShowing()){
            retryPopup.dismiss();
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long click unconsumed.
        return false;
    }
}
