/*
 * Singleton receiver that, on each broadcast, checks wifi through InternetUtils and calls
 * onWifiDisconnected on the registered WifiEventListener only when wifi is not available. The
 * other WifiEventListener callbacks are not called from here.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmelio.core.util.InternetUtils;

public class WifiBroadcastListener extends BroadcastReceiver {

    private WifiEventListener listener;

    private static WifiBroadcastListener instance;
    public void setListener(WifiEventListener listener) {
        this.listener = listener;
    }
    /**
     * Lazily creates the shared instance; synchronized so that two first calls at once still get
     * the same object.
     */
    public synchronized static WifiBroadcastListener getInstance() {
        if (instance == null) {
            instance = new WifiBroadcastListener();
        }
        return instance;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // When wifi is available nothing happens, and a missing listener is simply skipped.
        if(!InternetUtils.isWifiAvailable(context)){
            if(listener!=null)
                listener.onWifiDisconnected();
        }

    }
}
