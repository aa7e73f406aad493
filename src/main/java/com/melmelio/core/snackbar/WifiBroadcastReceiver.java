/*
 * Singleton receiver that keeps an "internet unavailable" snackbar in step with connectivity and
 * reports changes to an optional onWifiListener. setSnackbarManager must be called before any
 * broadcast arrives, because onReceive uses snackbarManager without a null check. Both
 * setSnackbarManager and onReceive refresh the remembered SSID. On each broadcast, onReceive
 * either dismisses the internet snackbar and asks the manager to show again, or builds and shows a
 * new one. The snackbar and its list are fields of SnackbarCallbackManager, so this receiver and
 * the manager share that state.
 */
package com.melmelio.core.snackbar;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.melmelio.core.util.InternetUtils;

public class WifiBroadcastReceiver extends BroadcastReceiver {

    SnackbarCallbackManager snackbarManager;

    /**
     * Last SSID that was non-null and passed both InternetUtils checks; a later read that fails
     * them leaves the old value in place.
     */
    String currentValidWifiSSID;

    private static WifiBroadcastReceiver instance;
    onWifiListener mListener;

    public static synchronized WifiBroadcastReceiver getInstance()
    {
        if (instance == null) {
            instance = new WifiBroadcastReceiver();
        }
        return instance;
    }

    public WifiBroadcastReceiver() {}

    public void setSnackbarManager(SnackbarCallbackManager snackbarManager) {
        // Passing null here replaces any listener registered earlier.
        setSnackbarManager(snackbarManager, null);
    }

    public void setSnackbarManager(SnackbarCallbackManager snackbarManager, onWifiListener listener) {
        this.snackbarManager = snackbarManager;
        this.mListener = listener;

        Activity activity = snackbarManager.getActivity();

        Context context = activity.getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        String wifiSsid = InternetUtils.removeQuote(wifiInfo.getSSID());
        // The SSID is kept only if it is not a device access point and not reported as unknown.
        if(wifiSsid != null && !InternetUtils.isAwoxDeviceAccessPoint(wifiSsid)) {
            if(!InternetUtils.isUnknownSSID(wifiSsid)) {
                currentValidWifiSSID = wifiSsid;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        // The branch below depends on internet reachability, not on the SSID, so a connected wifi
        // without internet still counts as unavailable.
        final boolean internetAvailable = InternetUtils.isInternetAvailable(context);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String wifiSsid = InternetUtils.removeQuote(wifiInfo.getSSID());
        if (wifiSsid != null && !InternetUtils.isAwoxDeviceAccessPoint(wifiSsid)) {
            if(!InternetUtils.isUnknownSSID(wifiSsid)) {
                currentValidWifiSSID = wifiSsid;
            }
        }

        if (internetAvailable) {
            // The snackbar is removed from the list before show(), so the manager no longer has it
            // queued. mSnackbarInternet keeps its reference, so the check in the else branch
            // relies on list membership.
            if(snackbarManager.mSnackbarInternet != null) {
                snackbarManager.mSnackbarInternet.dismiss();
                snackbarManager.mSnackbarList.remove(snackbarManager.mSnackbarInternet);
                snackbarManager.show();
            }

            if(mListener != null)
                mListener.onWifiAvailable();
        }
        else {
            if(mListener != null)
                mListener.onWifiUnAvailable();

            // A new snackbar is built only when none exists or the previous one was removed, so
            // repeated offline broadcasts do not stack duplicates.
            if(snackbarManager.mSnackbarInternet == null || !snackbarManager.mSnackbarList.contains(snackbarManager.mSnackbarInternet)) {
                snackbarManager.mSnackbarInternet = snackbarManager.getSnackbarWifiService(wifiManager);

                // getSnackbarWifiService may return null, in which case nothing is added or shown.
                if (snackbarManager.mSnackbarInternet != null) {
                    snackbarManager.mSnackbarList.add(snackbarManager.mSnackbarInternet);
                    snackbarManager.mSnackbarInternet.show();
                }
            }
        }
    }

    public interface onWifiListener {
        void onWifiAvailable();
        void onWifiUnAvailable();
    }
}
