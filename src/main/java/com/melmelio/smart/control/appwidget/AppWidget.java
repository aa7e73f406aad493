/*
 * Home-screen widget provider that draws each widget with its saved title and turns its on and off
 * button taps into background power-state jobs. onUpdate reads each widget's title from the
 * preferences file that AppWidgetActivity writes. It then binds a settings-activity intent and two
 * toggle broadcasts, each carrying the widget id and a power state of 1 or 0. A toggle broadcast
 * returns through onReceive to onToggle, which passes the id and state to AppWidgetJobService and
 * redraws that widget. onDeleted removes the four per-widget preference keys.
 */
package com.melmelio.smart.control.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.melmelio.smart.control.R;

import java.util.Locale;

public class AppWidget extends AppWidgetProvider {

    /**
     * Custom action set on the on and off button intents; apart from the framework's own widget
     * actions, onReceive reacts only to this one.
     */
    public static final String ACTION_APPWIDGET_TOGGLE = "com.melmelio.smart.control.action.APPWIDGET_TOGGLE";

    /**
     * Extra holding the requested state, 1 for on and 0 for off; AppWidgetJobService reads the
     * same string, so the two values must stay equal.
     */
    public static final String EXTRA_POWER_STATE = "power_state";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling super first lets the framework's update and delete broadcasts still reach
        // onUpdate and onDeleted.
        super.onReceive(context, intent);

        if (ACTION_APPWIDGET_TOGGLE.equals(intent.getAction())) {
            onToggle(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            // The key is the template formatted with the widget id, so widget 42 reads "42_title";
            // an unsaved title gives an empty label.
            String title = preferences.getString(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_TITLE, appWidgetId), "");

            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.appwidget);

            widget.setTextViewText(R.id.button_settings, title);

            Intent settings = new Intent(context, AppWidgetActivity.class);
            settings.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Setting the data to the intent's own URI makes intents for different widgets unequal
            // under Intent.filterEquals. Without it, PendingIntents sharing request code 0 would
            // replace one another.
            settings.setData(Uri.parse(settings.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent settingsIntent = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);

            widget.setOnClickPendingIntent(R.id.button_settings, settingsIntent);

            Intent intent_on = new Intent(context, AppWidget.class);
            intent_on.setAction(ACTION_APPWIDGET_TOGGLE);
            intent_on.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent_on.putExtra(EXTRA_POWER_STATE, 1);
            // The on and off intents differ only by an extra, which filterEquals ignores, but
            // toUri includes extras, so each button keeps its own PendingIntent.
            intent_on.setData(Uri.parse(intent_on.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent_on = PendingIntent.getBroadcast(context, 0, intent_on, PendingIntent.FLAG_IMMUTABLE);
            widget.setOnClickPendingIntent(R.id.button_on, pendingIntent_on);

            Intent intent_off = new Intent(context, AppWidget.class);
            intent_off.setAction(ACTION_APPWIDGET_TOGGLE);
            intent_off.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent_off.putExtra(EXTRA_POWER_STATE, 0);
            intent_off.setData(Uri.parse(intent_off.toUri(Intent.URI_INTENT_SCHEME)));

            PendingIntent pendingIntent_off = PendingIntent.getBroadcast(context, 0, intent_off, PendingIntent.FLAG_IMMUTABLE);
            widget.setOnClickPendingIntent(R.id.button_off, pendingIntent_off);

            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE);

        for (int appWidgetId : appWidgetIds) {
            // A deleted widget's title, device set and both scan flags go in one edit; other
            // widgets' keys are untouched.
            preferences.edit()
                    .remove(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_TITLE, appWidgetId))
                    .remove(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_DEVICES, appWidgetId))
                    .remove(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_RUN_BLE_SCAN, appWidgetId))
                    .remove(String.format(Locale.getDefault(), AppWidgetActivity.KEY_APPWIDGET_RUN_GATEWARE_SCAN, appWidgetId))
                    .apply();
        }
    }

    public void onToggle(Context context, Intent intent) {
        // A missing id becomes INVALID_APPWIDGET_ID, for which the job service treats no device as
        // controllable; a missing state defaults to 1 (on).
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        int powerState = intent.getIntExtra(EXTRA_POWER_STATE, 1);

        Intent jobIntent = new Intent(context, AppWidgetJobService.class);
        jobIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        jobIntent.putExtra(EXTRA_POWER_STATE, powerState);

        // The work is queued and runs later on a background thread, so this returns before any
        // device is written.
        AppWidgetJobService.enqueueWork(context, jobIntent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        // Redraws only this widget, rebinding its buttons with the current title.
        onUpdate(context, appWidgetManager, new int[] {appWidgetId});
    }
}
