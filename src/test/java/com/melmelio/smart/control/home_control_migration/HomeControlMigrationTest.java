/*
 * Drives the main screen's Home Control migration prompts by rewriting the dates held by
 * HomeControlMigrationDatesUtils and relaunching MainActivity after each change. With a first
 * device eight days old, the tutorial starts. An immediate relaunch does not start it again, a
 * last display eight days back does, and a start date 36 days back brings the info bar instead.
 * The launch helper calls Home.idle after setup, and started drains every recorded intent, so each
 * check sees only that launch's starts. A second test checks that the tutorial page keeps its
 * title after recreation.
 */
package com.melmelio.smart.control.home_control_migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melmelio.smart.control.Home;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.home_control_migration.homeControlTutorial.HomeControlTutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A week after the first device, the home screen shows the Home Control tutorial once a
 * week for five weeks, then the info bar; both lead to the Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeControlMigrationTest {

    /**
     * The market URI expected as the data of both the tutorial's and the info bar's started
     * intent.
     */
    private static final String PLAY_STORE = "market://details?id=com.melmelio.homecontrol";

    @Test
    public void tutorialWeeklyWithinFiveWeeksThenInfoBarToPlayStore() throws Exception {
        Home.signIn();
        // One device in the home, so the migration logic has a first device to date.
        Home.device("lamp-a", "Lamp A", "SMLm-c9", "A4:C1:38:00:00:71", 0x71, "Hall");
        HomeControlMigrationDatesUtils dates = new HomeControlMigrationDatesUtils(RuntimeEnvironment.getApplication());
        // Eight days back is just past a week, so the first launch is due to show the tutorial.
        dates.setFirstDeviceInstallationDate(daysAgo(8));

        MainActivity main = launch();
        List<String> first = started(main);
        assertTrue(first.toString(), first.contains(HomeControlTutorialActivity.class.getName()));
        // While the tutorial is due, the info bar stays hidden.
        assertFalse(main.findViewById(R.id.info_bar).getVisibility() == View.VISIBLE);

        HomeControlTutorialActivity tutorial = Robolectric.buildActivity(HomeControlTutorialActivity.class).setup().get();
        tutorial.goToGooglePlayStore();
        assertEquals(PLAY_STORE, Shadows.shadowOf(tutorial).getNextStartedActivity().getDataString());
        assertTrue(tutorial.isFinishing());

        // A relaunch right after the first one starts no tutorial, since less than a week has
        // passed since it was last shown.
        assertFalse(started(launch()).contains(HomeControlTutorialActivity.class.getName()));

        // Moving the last display back eight days, inside a start nine days back, makes another
        // weekly showing due.
        dates.setTutorialStartDate(daysAgo(9));
        dates.setTutorialLastDisplayDate(daysAgo(8));
        assertTrue(started(launch()).contains(HomeControlTutorialActivity.class.getName()));

        // 36 days is past five weeks (35 days) from the tutorial's start, so the tutorial stops
        // and the info bar shows instead.
        dates.setTutorialStartDate(daysAgo(36));
        main = launch();
        assertFalse(started(main).contains(HomeControlTutorialActivity.class.getName()));
        View infoBar = main.findViewById(R.id.info_bar);
        assertEquals(View.VISIBLE, infoBar.getVisibility());
        infoBar.performClick();
        assertEquals(PLAY_STORE, Shadows.shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void tutorialPageShowsItsTitleAfterRecreation() {
        ActivityController<HomeControlTutorialActivity> controller = Robolectric.buildActivity(HomeControlTutorialActivity.class).setup();
        // Rotation: the activity is destroyed and created again from its saved state.
        controller.recreate();
        TextView title = controller.get().findViewById(R.id.page_title);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.migration_splash_p1_title), title.getText().toString());
    }

    /**
     * Each call builds a fresh MainActivity, like a new app start, and calls Home.idle before
     * returning it.
     */
    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        return main;
    }

    private static List<String> started(MainActivity main) {
        List<String> names = new ArrayList<>();
        // Pops recorded intents until none are left, so later calls do not see this launch's
        // starts; an intent without a component, such as the market link, is listed by its data.
        for (Intent next; (next = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) {
            names.add(next.getComponent() == null ? String.valueOf(next.getData()) : next.getComponent().getClassName());
        }
        return names;
    }

    /**
     * Measured from the wall clock, so every date is relative to when the test runs; daysAgo(8) is
     * 8 × 86,400,000 ms back.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }
}
