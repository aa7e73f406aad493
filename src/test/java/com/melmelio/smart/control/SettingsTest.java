/*
 * Drives the settings screen the way a user reaches it: it opens the main activity, clicks the
 * drawer's settings entry, and builds SettingsActivity from the intent that click started. It then
 * clicks preferences by key and checks DeviceManager's mesh flag and the launch of the rooms
 * screen. The list, position and click helpers find the preference ListView, locate a row by its
 * preference key and click that row, then call Home.idle.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.melmelio.core.DeviceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Settings from the drawer; the mesh switches reach the device manager, rooms open. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void signIn() throws Exception {
        Home.signIn();
    }

    @Test
    public void meshSwitchesEnableAndDisableMeshAndRoomsOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        main.findViewById(R.id.drawer_settings).performClick();
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Mesh starts enabled, so the clicks below are checked against that starting state.
        assertTrue(DeviceManager.getInstance().isMeshEnabled());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        Home.idle();
        click(settings.get(), "pref_auto_mesh");
        // After pref_auto_mesh is clicked, the pref_enable_mesh row must be enabled. The row is
        // fetched from the adapter at the position found by its key.
        assertTrue(((Preference) list(settings.get()).getAdapter().getItem(position(settings.get(), "pref_enable_mesh"))).isEnabled());
        // The mesh flag is only asserted after a pause and resume cycle of the settings activity.
        settings.pause().resume();
        assertFalse(DeviceManager.getInstance().isMeshEnabled());

        click(settings.get(), "pref_enable_mesh");
        settings.pause().resume();
        assertTrue(DeviceManager.getInstance().isMeshEnabled());

        click(settings.get(), "manage_rooms");
        assertEquals(RoomsActivity.class.getName(), Shadows.shadowOf(settings.get()).getNextStartedActivity().getComponent().getClassName());
    }

    private static ListView list(SettingsActivity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Scans the adapter rows in order and returns the first whose preference key equals the given
     * key. An absent key throws an AssertionError naming it, so a wrong row is never clicked.
     */
    private static int position(SettingsActivity activity, String key) {
        ListAdapter adapter = list(activity).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        throw new AssertionError(key);
    }

    private static void click(SettingsActivity activity, String key) {
        ListView list = list(activity);
        int position = position(activity, key);
        // The clicked view is null, and the row position is also passed as the row id.
        list.performItemClick((View) null, position, position);
        Home.idle();
    }
}
