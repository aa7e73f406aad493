/*
 * Drives a home-screen widget through configuration and then use, under Robolectric. Home seeds a
 * signed-in home with two devices, and the shadow widget manager creates a widget.
 * AppWidgetActivity is started with the configure action and that widget's id. The test names the
 * widget, picks one device and saves. It then checks the activity result, the device set stored in
 * shared preferences under the widget id, and the title the widget shows. Last, it checks that
 * pressing the widget's on button leaves a pending job under AppWidgetJobService's id.
 */
package com.melmelio.smart.control.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.smart.control.Home;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Set;

/** A widget is configured with devices, shows its title, and its on button queues the switching job. */
@RunWith(RobolectricTestRunner.class)
public class AppWidgetTest {

    @Test
    public void configuredWidgetShowsTitleAndItsButtonQueuesTheJob() throws Exception {
        Home.signIn();
        // The two lamps share a room and differ only in id, address and the 0x61/0x62 mesh value;
        // only Lamp B is picked later, so the stored set shows that the choice narrows the list.
        Home.device("lamp-a", "Lamp A", "SMLm-c9", "A4:C1:38:00:00:61", 0x61, "Hall");
        Home.device("lamp-b", "Lamp B", "SMLm-c9", "A4:C1:38:00:00:62", 0x62, "Hall");
        Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // The returned id is used by every later extra, preference key and view lookup in this
        // test.
        int widgetId = widgets.createWidget(AppWidget.class, R.layout.appwidget);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, AppWidgetActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        AppWidgetActivity activity = Robolectric.buildActivity(AppWidgetActivity.class, configure).setup().get();
        Home.idle();
        ((TextInputLayout) activity.findViewById(R.id.display_name)).getEditText().setText("Hall lights");
        Home.click(activity.findViewById(android.R.id.list), "Lamp B");
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_save);
        Home.idle();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals(widgetId, Shadows.shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        Set<String> devices = app.getSharedPreferences(AppWidgetActivity.PREFS_NAME, Context.MODE_PRIVATE)
                .getStringSet(widgetId + "_devices", null);
        // The preference key is the widget id followed by "_devices" (widget 7 reads "7_devices");
        // the null default makes a missing entry fail the comparison rather than pass as an empty
        // set.
        assertEquals(Set.of("lamp-b"), devices);
        // The title typed in the configuration screen must appear on the button_settings view of
        // the layout the shadow manager rendered for this widget id.
        assertEquals("Hall lights", ((TextView) widgets.getViewFor(widgetId).findViewById(R.id.button_settings)).getText().toString());

        widgets.getViewFor(widgetId).findViewById(R.id.button_on).performClick();
        Home.idle();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // getPendingJob gives null for an id with no scheduled job, so this proves that the click
        // queued work under JOB_ID.
        assertNotNull(scheduler.getPendingJob(AppWidgetJobService.JOB_ID));
    }
}
