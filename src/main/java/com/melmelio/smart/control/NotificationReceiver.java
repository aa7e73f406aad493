/*
 * Turns incoming SMS and phone-state broadcasts into start or stop commands for
 * NotificationService. Each event kind starts the service with its own type, count and delay
 * extras, and any phone state other than ringing stops it.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Manage the incoming SMS or a phone call and create a corresponding NotificationService item.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // SMS notification
        if (action.equals("android.intent.action.DATA_SMS_RECEIVED") ||
                action.equals("android.provider.Telephony.SMS_RECEIVED")) {

            Intent intentService = new Intent(context, NotificationService.class);
            // SMS uses type 2 with count 10 and delay 1000, a lower count and delay than the
            // ringing values below.
            intentService.putExtra("type", 2);
            intentService.putExtra("count", 10);
            intentService.putExtra("delay", 1000);
            context.startService(intentService);
        }

        // Phone notification
        else if (action.equals("android.intent.action.PHONE_STATE")) {

            Intent intentService = new Intent(context, NotificationService.class);
            String status = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            // Only ringing starts the service. Idle, off-hook or a missing state stops it, so
            // answering or hanging up stops the service started by the ring.
            if (status != null && status.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                intentService.putExtra("type", 1);
                intentService.putExtra("count", 100);
                intentService.putExtra("delay", 1500);
                context.startService(intentService);
            }
            else {
                context.stopService(intentService);
            }
        }
    }
}
