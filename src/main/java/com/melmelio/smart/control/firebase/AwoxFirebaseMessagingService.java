/*
 * Turns incoming Firebase data messages whose "source" field is "l4h" into a custom-layout
 * notification that opens the related device screen, or the login screen when no verified user is
 * signed in. onMessageReceived filters on the source, and displayL4HNotification parses the
 * payload into the instance fields mAlertMsg, mNotificationTime and mTimestamp. It then resolves
 * the device from its UUID, builds the intent chain and a per-device channel, and fills mBuilder,
 * which doNotif reads to post the single notification and a group summary. The static
 * mNotificationId is shared by every instance and advances after each post. New push tokens are
 * forwarded to FirebaseInstanceIDService.registerToken.
 */
package com.melmelio.smart.control.firebase;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.collection.ArrayMap;
import androidx.core.app.NotificationCompat;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DateUtils;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.HistoryActivity;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MainFragmentDevices;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorsFragment;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.parse.ParseUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwoxFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = AwoxFirebaseMessagingService.class.getSimpleName();
    /**
     * The summary always reuses this id, so each post replaces it instead of adding another.
     * Single notifications start at 2 and only count up, so they stay clear of it.
     */
    private static final int SUMMARY_ID = 1;

    /**
     * Filled by displayL4HNotification and read by doNotif, which does nothing while it is still
     * null.
     */
    NotificationCompat.Builder mBuilder = null;

    /**
     * Bumped after each post so earlier events stay visible. Also used as the PendingIntent
     * request code, so each notification keeps its own intents. Static, as FCM makes a new
     * service for a message that comes after the last one was handled.
     */
    static int mNotificationId = 2;
    NotificationManager mNotificationManager;

    /**
     * Set only when the timestamp parses; otherwise it keeps this instance's earlier value, which
     * is null in a new instance.
     */
    String mNotificationTime;
    String mAlertMsg;
    String mTimestamp;

    /**
     * Fetches the NotificationManager lazily; every caller runs this before using
     * mNotificationManager, so the order of the entry points does not matter.
     */
    public void init() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        }
    }

    public class MyBinder extends Binder {
        /**
         * Runs init first, so a bound caller gets a service whose NotificationManager is already
         * set.
         */
        AwoxFirebaseMessagingService getService() {
            init();
            return AwoxFirebaseMessagingService.this;
        }
    }

    /**
     * FCM hands new tokens only to the service that receives the messages, so this one keeps the
     * Parse installation's push token up to date, as FirebaseInstanceIDService does.
     */
    @Override
    public void onNewToken(String token) {
        FirebaseInstanceIDService.registerToken(token);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        String source = "";
        // With an empty data map, or no "source" key, the equals check below is false and nothing
        // is shown.
        if (remoteMessage.getData().size() > 0) {
            source = remoteMessage.getData().get("source");
        }
        if ("l4h".equals(source)) {
            displayL4HNotification(remoteMessage);
        }
    }

    private void displayL4HNotification(RemoteMessage remoteMessage) {
        ArrayMap<String, String> dataMap = (ArrayMap<String, String>) remoteMessage.getData();

        // Get the href field of the message
        String deviceUUID;
        String href = dataMap.get("href");

        // Get the message to display from the message
        mAlertMsg = dataMap.get("message");
        String otherData = dataMap.get("otherData");
        String imageUrl = null;
        String type = null;
        mTimestamp = "";

        // otherData is optional JSON. The first entry of "images" has its backslashes stripped,
        // and "type" and "timestamp" are read. Malformed JSON is only logged, and the defaults
        // above stay.
        if (!TextUtils.isEmpty(otherData)) {
            JSONArray images;
            try {
                JSONObject jsonObj = new JSONObject(otherData);
                images = jsonObj.optJSONArray("images");
                if (images != null && images.length() > 0) {
                    imageUrl = images.optString(0).replace("\\", "");
                }
                type = jsonObj.optString("type");
                mTimestamp = jsonObj.optString("timestamp");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Renders a parsed date as fourteen digits, from the four-digit year down to the seconds.
        SimpleDateFormat display = new SimpleDateFormat("yyyyMMddHHmmss");
        try {
            // The top-level "timestamp" replaces any value taken from otherData. When it is
            // missing, the empty string fails to parse, so mTimestamp stays as that raw text and
            // mNotificationTime is left unchanged.
            mTimestamp = dataMap.get("timestamp");
            if (mTimestamp == null) {
                mTimestamp = "";
            }
            Date tmpDate = DateUtils.dayTimeTimeZoneFormat.parse(mTimestamp);
            mNotificationTime = DateUtils.timeFormat.format(tmpDate);
            mTimestamp = display.format(tmpDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Without href there is no device UUID, so no notification is posted.
        if (href == null) {
            Log.e(getClass().getName(), "displayL4HNotification() href is null ");
            return;
        }
        // Get the device uuid from href
        deviceUUID = href.substring(href.indexOf("_") + 1);

        // Falls back to the "alert" field of the "aps" JSON. optString returns "" rather than null
        // when that key is absent, so the default text below applies only when "aps" is missing or
        // not valid JSON.
        if (mAlertMsg == null) {
            try {
                String aps = dataMap.get("aps");
                if (aps != null) {
                    mAlertMsg = new JSONObject(aps).optString("alert");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mAlertMsg == null) {
            Log.e(getClass().getName(), "Alert message not found in notification");
            mAlertMsg = "Awox device triggered notification";
        }

        Class fragmentClass;

        ParseUser currentUser = ParseUser.getCurrentUser();
        boolean userVerified = true;
        // The user counts as verified only when someone is signed in and the "emailVerified" value
        // is Boolean true.
        if (currentUser == null || currentUser.get("emailVerified") == null || !((Boolean) currentUser.get("emailVerified"))) {
            userVerified = false;
        }

        // Prepare the right intent, for the required deviceUUID (make sure user is logged in and email validated)
        Intent targetIntent;
        Intent[] intents = null;
        DeviceDescriptor deviceDescriptor = null;
        Integer resourceId = null;
        String deviceName = null;

        if (userVerified) {
            // Device Control Activity if device is actuator
            Device device = DeviceManager.getInstance().getDeviceByUUID(deviceUUID);
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

            if (device != null) {
                deviceDescriptor = device.getDeviceDescriptor();
            } else {
                deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(dbHelper.getAttributeValueAsString("devices", "modelName", deviceUUID));
            }
            // Device may be out range or removed
            if (deviceDescriptor == null) {
                Log.e(getClass().getName(), "deviceDescriptor == null for deviceUUID = " + deviceUUID);
                return;
            }
            resourceId = deviceDescriptor.getIconResource();

            // The display name comes from the database even for in-memory devices, so the
            // notification and the opened screen use the stored name.
            deviceName = dbHelper.getAttributeValueAsString("devices", "displayName", deviceUUID);

            // Actuators open DeviceControlActivity, with a DeviceItem under "item" when the device
            // is in memory. Sensors open HistoryActivity. Both get the UUID and the name.
            if (deviceDescriptor.isActuator) {
                fragmentClass = MainFragmentDevices.class;
                targetIntent = new Intent(this, DeviceControlActivity.class);
                if (device == null) {
                    targetIntent.putExtra("device_uuid", deviceUUID);
                    targetIntent.putExtra("device_name", deviceName);
                } else {
                    targetIntent.putExtra("device_uuid", deviceUUID);
                    DeviceItem item = new DeviceItem(device);
                    item.displayName = deviceName;
                    targetIntent.putExtra("item", item);
                    targetIntent.putExtra("device_name", deviceName);
                }
            } else {
                // device is sensor => open history
                fragmentClass = SensorsFragment.class;
                targetIntent = new Intent(this, HistoryActivity.class);
                targetIntent.putExtra("device_uuid", deviceUUID);
                targetIntent.putExtra("device_name", deviceName);
            }
            // getActivities puts the last intent on top, so MainActivity, told which fragment to
            // show, sits under the target screen and Back returns to it.
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.putExtra("fragment", fragmentClass.getName());
            intents = new Intent[]{mainIntent, targetIntent};
        } else {
            // Login
            targetIntent = new Intent(this, LoginActivity.class);
            intents = new Intent[]{targetIntent};
        }

        targetIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        if (TextUtils.isEmpty(deviceName)) {
            // Without a verified user no device is looked up, and the app's name names the channel.
            deviceName = deviceDescriptor != null ? deviceDescriptor.getFriendlyName(this) : getString(R.string.app_name);
        }
        // The device name is used as the channel id, so each device gets its own channel. The
        // builder and the channel created below must use the same id.
        mBuilder = new NotificationCompat.Builder(this, deviceName);
        NotificationChannel mChannel;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence mName = "AwoxChannel " + deviceName;
            String mDescription = "Awox notification channel for " + deviceName;
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mChannel = new NotificationChannel(deviceName, mName, importance);
            mChannel.setDescription(mDescription);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            mChannel.setLightColor(Color.BLUE);
            // The values are alternating off and on durations in milliseconds, starting with a
            // wait.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            //Once this method is called, the channel attributes can not be changed
            init();
            mNotificationManager.createNotificationChannel(mChannel);
        }

        // The summary builder uses the same channel as the single notification.
        NotificationCompat.Builder builderSummary = new NotificationCompat.Builder(this, deviceName);
        PendingIntent resultPendingIntent = PendingIntent.getActivities(this, mNotificationId, intents, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mBuilder.setContentIntent(resultPendingIntent);
        // The summary and the single notification share this group key, so the system nests the
        // singles under the summary.
        builderSummary.setGroup("group_key_messages");
        builderSummary.setGroupSummary(true);
        builderSummary.setAutoCancel(true);
        builderSummary.setStyle(new NotificationCompat.InboxStyle()
                .setSummaryText("Notifications"));

        mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
        builderSummary.setSmallIcon(getNotificationIcon(builderSummary));
        mBuilder.setGroup("group_key_messages");

        RemoteViews contentView;
        // Builds the custom view: the device icon only when a descriptor was resolved (verified
        // users), the app name as title, the alert text, and " • " followed by the time.
        contentView = new RemoteViews(getPackageName(), R.layout.notification_layout_sensor);
        if (resourceId != null) {
            contentView.setImageViewResource(R.id.notification_image, resourceId);
        }
        contentView.setTextViewText(R.id.notification_title, getResources().getString(R.string.app_name));
        contentView.setTextViewText(R.id.notification_text, mAlertMsg);
        contentView.setTextViewText(R.id.notification_timestamp, " " +"\u2022"+ " " + mNotificationTime);

        mBuilder.setContent(contentView);

        doNotif(builderSummary);
    }

    /**
     * Posts the single notification under the current mNotificationId first, then the summary
     * under SUMMARY_ID, and only then advances the id. Sound and vibration defaults are set on the
     * summary alone.
     */
    void doNotif(NotificationCompat.Builder builderSummary) {
        if (mBuilder != null) {

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(MainActivity.class);

            mBuilder.setSmallIcon(getNotificationIcon(mBuilder));
            builderSummary.setSmallIcon(getNotificationIcon(builderSummary));


            Notification singleNotification = mBuilder.build();
            // The notification is dismissed when tapped.
            singleNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            init();

            mNotificationManager.notify(mNotificationId, singleNotification);

            Notification summaryNotification = builderSummary.build();
            summaryNotification.flags |= Notification.FLAG_AUTO_CANCEL;

            summaryNotification.defaults |= Notification.DEFAULT_SOUND;
            summaryNotification.defaults |= Notification.DEFAULT_VIBRATE;

            init();
            mNotificationManager.notify(SUMMARY_ID, summaryNotification);
            // The next notification gets a new id
            mNotificationId++;
        }
    }


    /**
     * Returns the launcher mipmap on every API level. From Lollipop on, it also sets the builder's
     * accent color.
     */
    private int getNotificationIcon(NotificationCompat.Builder notificationBuilder) {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        if (useWhiteIcon) {
            notificationBuilder.setColor(0x00008000);
            return R.mipmap.ic_launcher;
        }

        return R.mipmap.ic_launcher;
    }

    private Toast mToastToShow;

    /**
     * Calls show() again every second for ten seconds and cancels at the end, so the toast stays
     * up longer than a normal one. mToastToShow must be assigned before this is called.
     */
    public void showToast() {
        // Set the duration
        int toastDurationInMilliSeconds = 10000;

        // Set the countdown to display the toast
        CountDownTimer toastCountDown;
        toastCountDown = new CountDownTimer(toastDurationInMilliSeconds, 1000 /*Tick duration*/) {
            public void onTick(long millisUntilFinished) {
                mToastToShow.show();
            }

            public void onFinish() {
                mToastToShow.cancel();
            }
        };

        // Show the toast and starts the countdown
        mToastToShow.show();
        toastCountDown.start();
    }
}
