/*
 * Seeds the preferences behind the rate invitation: the app's default preferences hold the action
 * count, and the rating helper's own file holds the install date and launch count. MainActivity is
 * then launched twice, first with the install two days back, where the rate label must be absent,
 * then with it four days back, where it must appear. Clicking the label must start an ACTION_VIEW
 * intent whose data ends with the store details path for this package, turn further prompts off
 * and reset the action count to 0.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * After three successful actions, three launches and three days since install, the home
 * screen invites to rate the app; accepting opens the store and stops the invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class RateAppTest {

    @Test
    public void rateInvitationFollowsThresholdsAndOpensTheStore() throws Exception {
        Home.signIn();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("successful_action_count_key", 3).commit();
        // Five launches are already past the launch threshold, so install age is the one condition
        // left short.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))
                .putInt("android_rate_launch_times", 5).commit();
        String label = app.getString(R.string.rate_app);
        // Bluetooth on, so that its own invitation does not stand in front of this one.
        com.melmelio.standin.ble.BleAir.setUp();
        // The rating helper is a process-wide singleton; this test's application is a new process.
        org.robolectric.util.ReflectionHelpers.setStaticField(com.melmelio.apprate.AppRate.class, "singleton", null);

        MainActivity early = launch();
        // Two days since install is under the three-day threshold, so no label yet.
        assertFalse(Home.texts(early.getWindow().getDecorView()).contains(label));

        // Four days clears it; the other counts are left as they are.
        rate.edit().putLong("android_rate_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        MainActivity main = launch();
        View action = find(main.getWindow().getDecorView(), label);
        action.performClick();
        // Lets the work posted by the click run, so the store intent is started.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        Intent store = Shadows.shadowOf(main).getNextStartedActivity();
        // Other activities may be started before the store one, so intents are drained until the
        // first ACTION_VIEW; if none comes, store ends null and the next line fails.
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
            store = Shadows.shadowOf(main).getNextStartedActivity();
        }
        assertTrue(String.valueOf(store), store.getDataString().endsWith("details?id=" + app.getPackageName()));
        assertFalse(rate.getBoolean("android_rate_is_agree_show_dialog", true));
        // The count is reset to 0; the default of -1 would show if the key were removed instead.
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("successful_action_count_key", -1));
    }

    /**
     * Builds and resumes a fresh MainActivity, then runs a second of main looper time so delayed
     * UI such as the invitation can appear.
     */
    private static MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return main;
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text, ignoring case;
     * returns null when none matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
