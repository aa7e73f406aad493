package com.melmelio.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.util.AccountUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The foreground flag that the activities' lifecycle sets, and that gates every sync request:
 * a request made in the background does nothing; in front, a request without a signed-in user
 * logs out (the database is emptied).
 */
@RunWith(RobolectricTestRunner.class)
public class LifecycleHandlerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void loggedIn() {
        AccountUtils.mIsLoggedOut = false;
    }

    @Test
    public void syncIsRequestedOnlyWhileAnActivityIsStarted() {
        // No user signed in (an earlier test may have left one).
        com.parse.ParseUser.logOut();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(LifecycleHandler.isApplicationVisible());
        first.pause().stop();
        assertTrue(LifecycleHandler.isApplicationVisible());
        second.pause().stop();
        assertFalse(LifecycleHandler.isApplicationVisible());

        ContentValues room = new ContentValues();
        room.put("uuid", "room-1");
        DatabaseHelper.getInstance(app).insert("rooms", room);

        SyncAdapter.requestSync(app, true);
        ShadowLooper.idleMainLooper();
        assertEquals(1, rooms());

        second.start();
        assertTrue(LifecycleHandler.isApplicationVisible());
        SyncAdapter.requestSync(app, true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, rooms());
        second.pause().stop();
    }

    private int rooms() {
        return DatabaseHelper.getInstance(app).queryForAll("rooms", null, null).getCount();
    }
}
