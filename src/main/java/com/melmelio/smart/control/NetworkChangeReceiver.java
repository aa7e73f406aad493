/*
 * Requests a sync when a connectivity broadcast reports a connection, or when a direct check finds
 * one.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // A missing no-connectivity extra defaults to true, so in that case the result rests on
        // the direct network check alone.
        if (intent != null && (!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true) || AccountUtils.hasNetworkConnection(context))) {

            // Request a synchronization
            SyncAdapter.requestSync(context, false);
        }
    }
}
