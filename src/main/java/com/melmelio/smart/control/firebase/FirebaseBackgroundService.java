/*
 * Broadcast receiver that looks through the incoming intent's extras. For each key equal to
 * "gcm.notification.body", ignoring case, with a non-null value, it starts
 * AwoxFirebaseMessagingService and passes the value as the "push_message" string extra. A
 * ServiceConnection field records a bound AwoxFirebaseMessagingService and a bound flag.
 */
package com.melmelio.smart.control.firebase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.melmelio.smart.control.common.Log;
import com.google.firebase.messaging.FirebaseMessagingService;

public class FirebaseBackgroundService extends WakefulBroadcastReceiver {

    boolean isServiceBound = false;
    AwoxFirebaseMessagingService messagingServiceBound;

    /**
     * On connect, stores the service returned by MyBinder, whose NotificationManager is already
     * set up, and sets the flag. On disconnect, it clears only the flag and keeps the reference.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            Log.w("ServiceConnection", "onServiceDisconnected()");
            isServiceBound = false;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.w("ServiceConnection", "onServiceDisconnected() ");
            AwoxFirebaseMessagingService.MyBinder myBinder = (AwoxFirebaseMessagingService.MyBinder) service;
            messagingServiceBound = myBinder.getService();
            isServiceBound = true;
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);

                if (key.equalsIgnoreCase("gcm.notification.body")) {
                    if (value != null) {
                        Bundle args = new Bundle();
                        Intent i = new Intent(context, AwoxFirebaseMessagingService.class);
                        // Concatenating with "" turns a value of any type into a string.
                        args.putString("push_message",""+ value);
                        i.putExtras(args);
                        context.startService(i);
                    }
                }
            }
        }
    }
}
