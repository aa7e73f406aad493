package com.melmelio.smart.control.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melmelio.core.cloud.SyncAdapter;

/**
 * Hands the system the app's SyncAdapter, which syncs the local store with the cloud.
 */
public class SyncService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return SyncAdapter.getInstance(getApplicationContext(), true, false).getSyncAdapterBinder();
    }
}
