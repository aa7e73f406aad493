/*
 * Drives the step that gets the phone onto the device's own Wi-Fi access point, then hands off to
 * the parent activity to start provisioning. On each resume, onResume reads the current SSID and
 * picks one of three paths. If manual SSID input is on, or the phone is already on a device access
 * point, it shows the continue button. If auto-connect is on, it registers a scan receiver and
 * runs a timed scan; a hit in onTargetFound leads to connectToAwoXAP, which retries every 14 s.
 * Otherwise it asks the user to connect through OS settings. onPause and continueProvisioning tear
 * down the scan and wifiTaskTimer, which invalidates any pending retry or timeout.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.wifi.TargetWifiFoundListener;
import com.melmelio.core.wifi.WifiNetworkScanner;
import com.melmelio.core.wifi.WifiScanTask;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;

import java.util.Timer;
import java.util.TimerTask;

public class Step5ConnectingToAccessPointFragment extends Fragment implements TargetWifiFoundListener {

    public static int LAYOUT_ID = R.layout.fragment_wifi_step5_connecting_to_access_point;

    /**
     * After this delay the manual-connection option is shown, even while scanning or retrying
     * continues.
     */
    public static int AUTO_CONNECT_TO_AWOX_AP_TIMEOUT = 30 * 1000; // milliseconds

    /**
     * Delay between repeated connection attempts once a target network has been found.
     */
    public static int AUTO_CONNECT_RETRY_FREQUENCY = 14 * 1000; // milliseconds

    @BindView(R.id.alternative_mode_desc)
    TextView alternative_mode_desc;

    @BindView(R.id.change_wifi_aps)
    Button change_wifi_aps;

    @BindView(R.id.select_awox_access_point_image_view)
    ImageView select_awox_access_point_image_view;

    @BindView(R.id.wifi_access_point_continue)
    Button wifi_access_point_continue;

    /**
     * Stays null unless the host activity is a WifiDiscoveryActivity, yet onResume and the scan
     * code dereference it, so the fragment must be hosted there.
     */
    WifiDiscoveryActivity parentActivity;

    AlertDialog infoPopup;

    /**
     * False until the first resume on the manual path, so the "not connected" popup appears only
     * when the user comes back, for example from the Wi-Fi settings screen.
     */
    boolean isResumeFromBackground = false;

    @BindView(R.id.discovering_access_point_layout)
    LinearLayout discovering_access_point_layout;

    @BindView(R.id.use_os_settings_to_connect)
    LinearLayout use_os_settings_to_connect;

    /**
     * Shared by the scan task, the timeout task and each retry; connectToAwoXAP compares against
     * this reference to tell whether its pending retry is still current.
     */
    Timer wifiTaskTimer;
    TimerTask wifiScanTimeoutTask;
    WifiNetworkScanner wifiNetworkScanner;

    WifiScanTask wifiScanTask;

    /**
     * Never reset, so a scan restarted after the 30 s timeout shows the manual option immediately.
     */
    boolean timeoutOccured = false;

    /**
     * Set by connectToAwoXAP and cleared in onPause, so a resume in between does not start a
     * second scan.
     */
    boolean connectingToAwoXAP;

    String awoX_AP_SSID;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() instanceof  WifiDiscoveryActivity) {
            parentActivity = (WifiDiscoveryActivity) getActivity();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(LAYOUT_ID , container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getArguments();
    }

    @Override
    public void onResume() {
        super.onResume();

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo currentWifi = wifiManager.getConnectionInfo();
        // The SSID reported by WifiInfo is wrapped in quotes, so they are stripped before
        // comparison.
        String targetSSID = InternetUtils.removeQuote(currentWifi.getSSID());

        if (parentActivity.isUseManualSSIDInput()) {
            use_os_settings_to_connect.setVisibility(View.VISIBLE);
            onConnectionToAwoxAccessPoint();
        } else {
            if (InternetUtils.isAwoxDeviceAccessPoint(targetSSID)) {
                parentActivity.setTargetAwoxAccessPoint(targetSSID);
                onConnectionToAwoxAccessPoint();
            } else {
                if (parentActivity.isAutoConnectToAwoXAP()) {
                    if (connectingToAwoXAP) {
                        Log.w(getClass().getName(), "Currently connecting to WiFi Access Point => Don't start Wifi scan !!");
                    } else {
                        Log.i(getClass().getName(), "Start searching for AwoX device as WiFi Access Point ...");
                        // The scanner is registered for scan-result broadcasts and calls back
                        // onTargetFound; cancelWifiScan unregisters it.
                        wifiNetworkScanner = new WifiNetworkScanner(wifiManager, this);

                        IntentFilter i = new IntentFilter();
                        i.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                        parentActivity.registerReceiver(wifiNetworkScanner, i);

                        startWifiScan();
                    }
                } else {
                    // Tells the parent activity to keep waiting while the user joins the access
                    // point by hand.
                    parentActivity.isWaitingForConnectionToAwoxAccessPoint = true;
                    use_os_settings_to_connect.setVisibility(View.VISIBLE);
                    discovering_access_point_layout.setVisibility(View.GONE);
                    if (isResumeFromBackground == true) {
                        displayInfoPopup();
                    } else {
                        isResumeFromBackground = true;
                    }
                }
            }
        }
    }

    private void startWifiScan() {

        // The manual option stays hidden during the first 30 s of scanning unless an earlier scan
        // already timed out.
        if (timeoutOccured) {
            use_os_settings_to_connect.setVisibility(View.VISIBLE);
        } else {
            use_os_settings_to_connect.setVisibility(View.GONE);
        }


        // A fresh Timer per scan, because onPause cancels the previous one and a cancelled Timer
        // rejects new tasks.
        wifiTaskTimer = new Timer();
        wifiScanTask = new WifiScanTask(parentActivity, parentActivity.wifiManager,
                wifiTaskTimer, this);
        wifiScanTask.run();

        // Shows the manual connection option once the auto-connect timeout has elapsed
        wifiScanTimeoutTask = new TimerTask() {
            public void run() {
                Log.w(getClass().getName(), "wifiScanTimeoutTask().run() AUTO_CONNECT_TO_AWOX_AP_TIMEOUT elapsed !" );

                // Timer threads cannot touch views, so the UI change is posted to the main thread.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        use_os_settings_to_connect.setVisibility(View.VISIBLE);

                        timeoutOccured = true;
                    }
                });
            }
        };

        Log.w(getClass().getName(), "startWifiScan(). scheduling AUTO_CONNECT_TO_AWOX_AP_TIMEOUT");
        wifiTaskTimer.schedule(wifiScanTimeoutTask, AUTO_CONNECT_TO_AWOX_AP_TIMEOUT);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the timer also drops the pending timeout and any queued retry, and clearing
        // connectingToAwoXAP lets the next resume scan again.
        cancelWifiScan();

        if (wifiTaskTimer != null) {
            wifiTaskTimer.cancel();
            wifiTaskTimer = null;
        }

        connectingToAwoXAP = false;
    }

    private void cancelWifiScan() {
        if (wifiScanTask != null) {
            wifiScanTask.cancel();
        }

        // The scanner is nulled after unregistering so a second call does not unregister it again.
        if (wifiNetworkScanner != null) {
            parentActivity.unregisterReceiver(wifiNetworkScanner);
            wifiNetworkScanner = null;
        }
    }

    @OnClick(R.id.change_wifi_aps)
    void openWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The settings screen is launched as a new task, separate from this app's back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void onConnectionToAwoxAccessPoint() {
        discovering_access_point_layout.setVisibility(View.GONE);
        wifi_access_point_continue.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.wifi_access_point_continue)
    void continueProvisioning() {
        // Scanning, timeout and retries are stopped before provisioning so no retry reconnects the
        // phone mid-provisioning.
        cancelWifiScan();
        if (wifiTaskTimer != null) {
            wifiTaskTimer.cancel();
            wifiTaskTimer = null;
        }
        parentActivity.startProvisioningAccessPoint();
        // Reset so a later return to this step starts again without the popup.
        isResumeFromBackground = false;
    }

    private void displayInfoPopup() {
        infoPopup = new AlertDialog.Builder(getActivity()).setMessage(
                getActivity().getApplicationContext().getString(R.string.not_connected_to_awox_ap))
                .setNegativeButton(getActivity().getApplicationContext().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        infoPopup.dismiss();

                    }
                }).setPositiveButton(getActivity().getApplicationContext().getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        infoPopup.dismiss();
                        openWifiSettings();
                    }
                }).setCancelable(false).create();
        infoPopup.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissed here so the dialog does not outlive the fragment's activity.
        if (infoPopup != null && infoPopup.isShowing()) {
            infoPopup.dismiss();
        }
    }

    @Override
    public String getTargetSSIDPrefix() {
        return "APConfig";
    }

    @Override
    public void onTargetFound(ScanResult result) {
        Log.i(getClass().getName(), "Target Wifi found !" + " " + result.SSID + " " + result.capabilities);

        cancelWifiScan();

        awoX_AP_SSID = result.SSID;

        connectToAwoXAP();
    }

    public void connectToAwoXAP() {

        connectingToAwoXAP = true;

        // Android 10 (API 29) and later connect through ConnectivityManager; older versions go
        // through WifiManager.
        if (android.os.Build.VERSION.SDK_INT >= 29){
            ConnectivityManager connectivityManager = (ConnectivityManager) parentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            InternetUtils.connectOSToWifi(awoX_AP_SSID, "", connectivityManager);
        } else {
            InternetUtils.connectOperatingSystemToWifiAccessPoint(awoX_AP_SSID, "", parentActivity.wifiManager);
        }


        // The current timer is captured so a later retry can detect whether it still belongs to
        // the same scan session.
        final Timer timer = wifiTaskTimer;
        if (timer != null) {
            TimerTask retryConnectTask = new TimerTask() {
                public void run() {
                    Log.w(getClass().getName(), "retryConnectTask() ..." );
                    parentActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Retries only while the same timer is current. For example, a network
                            // found at 5 s is retried at 19 s, 33 s and so on, until onPause or
                            // continue nulls wifiTaskTimer or a new scan replaces it.
                            if (wifiTaskTimer == timer) {
                                connectToAwoXAP();
                            }
                        }
                    });
                }
            };
            timer.schedule(retryConnectTask, AUTO_CONNECT_RETRY_FREQUENCY);
        } else {
            Log.w(getClass().getName(), "connectToAwoXAP() wifiTaskTimer is null => will not auto-retry connecting to AwoX AP");
        }
    }
}
