/*
 * Feeds FCM messages into the messaging service and inspects what the notification manager holds.
 * Each event test signs a fresh user up on the local Parse server and stores the target device
 * locally. When verification is asked for, it follows the mailed link and signs in again. receive
 * builds a new service for each message. The checks ignore the group summary, inflate a
 * notification's content view to read its texts, and use the content intent's saved intents as the
 * stack a tap would open. The last test calls the background receiver directly and checks the
 * service it starts.
 */
package com.melmelio.smart.control.firebase;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.HistoryActivity;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MainFragmentDevices;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorsFragment;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * An L4H event pushed through FCM becomes a notification that opens the device's screen,
 * and FirebaseBackgroundService hands a notification body on to the messaging service.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private Application app;
    /**
     * Shadow of the notification manager, read after each receive to list what was posted.
     */
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
        // Each test starts signed out, because signUp leaves its new user signed in.
        ParseUser.logOut();
    }

    @After
    public void tearDown() {
        ParseUser.logOut();
    }

    @Test
    public void sensorEventOpensItsHistoryAndActuatorEventItsControls() throws Exception {
        signUp(true);
        storeDevice("door-1", "SSns-D", "Front door");
        storeDevice("plug-1", "SAct-P-FR", "Kettle");

        // The href is the stored device uuid after a "gw_" prefix. An href naming no stored device
        // posts nothing, as the last event test shows.
        receive(event("l4h", "gw_door-1", "Door opened"));
        Notification door = onlyEvent();
        assertEquals("Door opened", text(door, R.id.notification_text));
        // The timestamp view must end with the time of day from the message's top-level timestamp,
        // 14:05.
        assertTrue(text(door, R.id.notification_timestamp).endsWith(" 14:05"));
        // The saved intents form the back stack. The main screen opened on the sensors fragment is
        // at the bottom, and the door's history is on top.
        Intent[] opened = shadowOf(door.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(SensorsFragment.class.getName(), opened[0].getStringExtra("fragment"));
        assertEquals(HistoryActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("door-1", opened[1].getStringExtra("device_uuid"));
        assertEquals("Front door", opened[1].getStringExtra("device_name"));

        // FCM makes a new service for the next message; the door event stays beside the new one.
        receive(event("l4h", "gw_plug-1", "Plug overload"));
        // Holds two events, plus the group summary that events() leaves out.
        List<Notification> events = events();
        assertEquals(2, events.size());
        // remove both checks that the door event is still posted and leaves only the plug's event
        // in the list.
        assertTrue(events.remove(door));
        Intent[] plug = shadowOf(events.get(0).contentIntent).getSavedIntents();
        // An actuator model opens the devices fragment under the device's control screen, instead
        // of the sensors fragment and history.
        assertEquals(MainFragmentDevices.class.getName(), plug[0].getStringExtra("fragment"));
        assertEquals(DeviceControlActivity.class.getName(), plug[1].getComponent().getClassName());
        assertEquals("plug-1", plug[1].getStringExtra("device_uuid"));
        // With two events posted, exactly one more notification is present: the group summary.
        assertEquals(1, notifications.size() - events().size());
    }

    @Test
    public void sensorNotificationTappedOnAColdStartShowsItsHistory() throws Exception {
        GatewareTestSupport.copyConfig();
        if (manager() != null && manager().isStarted()) {   // left running by another test
            manager().l4hCloudDisconnect(null);
            await("cloud disconnected", () -> !manager().isL4HCloudConnected());
            // Stops the gateware so that no manager is running when the history is opened, as on a
            // cold start.
            DeviceScanner.getInstance().getGatewareScanner().shutdownGateware();
            await("gateware stopped", () -> manager() == null);
        }
        signUp(true);
        storeDevice("a4c138000004", "SSns-D", "Front door");
        receive(event("l4h", "gw_a4c138000004", "Door opened"));

        // The tap creates only the top of the notification's stack: the sensor's history.
        Intent[] opened = shadowOf(onlyEvent().contentIntent).getSavedIntents();
        // Only the top intent, the history screen, is built, without the main screen below it.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, opened[1]).setup().get();
        RecyclerView items = history.findViewById(R.id.items_list);
        // The history fills asynchronously, so the test waits for at least two items before laying
        // the list out.
        await("the history", () -> items.getAdapter().getItemCount() >= 2);
        items.measure(0, 0);
        // Measuring and laying out give the list real bounds, so it binds rows whose texts can be
        // read.
        items.layout(0, 0, 1000, 3000);
        Sensor door = (Sensor) DeviceDescriptor.getDeviceDescriptor("SSns-D");
        // The door's label for the true state must be among the shown texts.
        assertTrue(GatewareTestSupport.texts(items).contains(door.getLabelForState(true)));
    }

    @Test
    public void unverifiedUserIsSentToLogIn() throws Exception {
        signUp(false);
        storeDevice("door-2", "SSns-D", "Back door");

        receive(event("l4h", "gw_door-2", "Door opened"));

        Intent[] opened = shadowOf(onlyEvent().contentIntent).getSavedIntents();
        // An unverified user gets a single intent, the login screen, with no device screen behind
        // it.
        assertEquals(1, opened.length);
        assertEquals(LoginActivity.class.getName(), opened[0].getComponent().getClassName());
    }

    /** An event pushed without a top-level timestamp still shows its message. */
    @Test
    public void eventWithoutATimestampIsStillShown() throws Exception {
        signUp(true);
        storeDevice("door-4", "SSns-D", "Side door");

        // Unlike event(), this message has no top-level timestamp and no otherData.
        receive(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("source", "l4h")
                .addData("href", "gw_door-4")
                .addData("message", "Door opened")
                .build());

        assertEquals("Door opened", text(onlyEvent(), R.id.notification_text));
    }

    @Test
    public void eventsWithoutAKnownDeviceOrFromAnotherSourceShowNothing() throws Exception {
        signUp(true);
        storeDevice("door-3", "SSns-D", "Garage door");

        // Covers another source, a missing href and an href naming a device that is not stored.
        // None of them may post anything, not even a summary.
        receive(event("parse", "gw_door-3", "Door opened"));
        receive(event("l4h", null, "Door opened"));
        receive(event("l4h", "gw_removed-device", "Door opened"));

        assertEquals(0, notifications.size());
    }

    @Test
    public void backgroundReceiverForwardsTheNotificationBody() {
        Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE");
        broadcast.putExtra("gcm.notification.body", "Door opened");
        // Called directly on a new receiver, with no broadcast delivery involved.
        new FirebaseBackgroundService().onReceive(app, broadcast);

        Intent started = shadowOf(app).getNextStartedService();
        // The body from the notification-body extra must be forwarded as the push_message extra of
        // the started service.
        assertEquals("Door opened", started.getStringExtra("push_message"));
    }

    private static RemoteMessage event(String source, String href, String message) {
        // Every event carries its source, its message, an otherData JSON string with an image
        // list, a type and its own timestamp, and a top-level ISO-8601 UTC timestamp.
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("source", source)
                .addData("message", message)
                .addData("otherData", "{\"images\":[\"http:\\/\\/127.0.0.1\\/door.jpg\"],\"type\":\"door\",\"timestamp\":\"20260101140500\"}")
                .addData("timestamp", "2026-01-01T14:05:00.000Z");
        // A null href is left out rather than added empty, so the service sees no href key at all.
        if (href != null) {
            builder.addData("href", href);
        }
        return builder.build();
    }

    private static void receive(RemoteMessage message) {
        // Creating a new service for each message follows FCM, which builds a new service for
        // every message it delivers.
        Robolectric.buildService(AwoxFirebaseMessagingService.class).create().get().onMessageReceived(message);
    }

    /** The posted notifications other than the group's summary. */
    private List<Notification> events() {
        List<Notification> events = new ArrayList<>();
        for (Notification notification : notifications.getAllNotifications()) {
            // Notifications flagged as group summaries are skipped, so only event notifications
            // are returned.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                events.add(notification);
            }
        }
        return events;
    }

    private Notification onlyEvent() {
        List<Notification> events = events();
        // Fails the test unless exactly one event is posted.
        assertEquals(1, events.size());
        return events.get(0);
    }

    private String text(Notification notification, int id) {
        // Inflates the custom content view into a throwaway parent, so its TextViews can be read.
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void storeDevice(String uuid, String modelName, String displayName) {
        ContentValues device = new ContentValues();
        device.put(HomeContract.Devices.UUID, uuid);
        device.put(HomeContract.Devices.MODEL_NAME, modelName);
        device.put(HomeContract.Devices.DISPLAY_NAME, displayName);
        // Only uuid, model and display name are set. These are the fields the notifications and
        // their intents show.
        DatabaseHelper.getInstance(app).insert(HomeContract.Devices.TABLE_NAME, device);
    }

    /** Signs a new user up on the local Parse server and, when asked, signs in again after the e-mail link. */
    private static void signUp(boolean verified) throws Exception {
        // Twelve characters of a random UUID keep each address unique across tests and runs.
        String email = "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("Password1");
        user.signUp();
        if (verified) {
            open(mailLink(email));
            // Signs in again once the link has been opened, so the session's user is fetched after
            // verification.
            ParseUser.logIn(email, "Password1");
        }
    }

    private static String mailLink(String email) throws Exception {
        // Polls the mail log up to 100 times, 100 ms apart, about ten seconds in all. Each line is
        // one JSON object, and the first verify mail to this address gives the link.
        for (int tries = 0; tries < 100; tries++) {
            for (String line : Files.readAllLines(Paths.get("/tmp/smartcontrol-parse/mail.log"), StandardCharsets.UTF_8)) {
                JSONObject mail = new JSONObject(line);
                if (email.equals(mail.optString("to")) && "verify".equals(mail.optString("type"))) {
                    return mail.getString("link");
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no verification mail for " + email);
    }

    private static void open(String link) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        // Any status below 400 counts as the link having been accepted.
        assertTrue(connection.getResponseCode() < 400);
        try (InputStream in = connection.getInputStream()) {
            // Reads the whole body so the request runs to completion before signing in.
            in.readAllBytes();
        }
    }
}
