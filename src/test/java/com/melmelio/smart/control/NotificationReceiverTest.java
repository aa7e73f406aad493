/*
 * Drives the app's broadcast handling through Robolectric's application shadow, draining the main
 * looper after each broadcast before reading the started or stopped service back from the shadow's
 * queues. Those queues are consumed in order, so each getNextStartedService call takes the intent
 * the preceding broadcast caused. The last part feeds the SMS intent captured first into a real
 * service lifecycle.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

/** An incoming SMS or a ringing call starts the blinking service with its pattern; the end of the call stops it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    @Test
    public void smsAndRingingCallStartTheBlinkServiceAndIdleStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = Shadows.shadowOf(app);

        app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
        // Lets the queued broadcast reach its receiver before the started service is inspected.
        Home.idle();
        Intent sms = shadow.getNextStartedService();
        assertEquals(NotificationService.class.getName(), sms.getComponent().getClassName());
        // A missing extra reads back as the default 0 given here.
        assertEquals(NotificationService.TYPE_INCOMING_SMS, sms.getIntExtra(NotificationService.EXTRA_TYPE, 0));
        assertEquals(10, sms.getIntExtra(NotificationService.EXTRA_COUNT, 0));
        assertEquals(1000, sms.getIntExtra(NotificationService.EXTRA_DELAY, 0));

        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        Home.idle();
        Intent call = shadow.getNextStartedService();
        assertEquals(NotificationService.TYPE_INCOMING_CALL, call.getIntExtra(NotificationService.EXTRA_TYPE, 0));
        assertEquals(100, call.getIntExtra(NotificationService.EXTRA_COUNT, 0));
        assertEquals(1500, call.getIntExtra(NotificationService.EXTRA_DELAY, 0));

        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        Home.idle();
        // Going idle must start nothing: the queue holds no start after the ringing call's.
        assertNull(shadow.getNextStartedService());
        // The stop names the same service class the two broadcasts started.
        assertEquals(NotificationService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());

        // With no light around, the service runs its blink pattern to the end and stops itself.
        NotificationService service = org.robolectric.Robolectric.buildService(NotificationService.class, sms).create().startCommand(0, 1).get();
        // Advances the main looper clock by 12 seconds, so the delayed steps the service posts get
        // to run.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(12, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(true, Shadows.shadowOf(service).isStoppedBySelf());
    }
}
