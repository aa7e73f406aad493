/*
 * Checks the app's start. The splash screen, with no account, starts the login screen. The home
 * screen lists a device that is inserted directly into the database together with its room.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The app starts, and its home screen lists the devices stored for the user's rooms. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherWithoutAccountOpensLogin() {
        // Setting up the splash screen is enough to start the next screen; its intent is read from
        // the shadow without building it.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void homeScreenListsStoredDevicesByRoom() {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues room = new ContentValues();
        room.put(HomeContract.Rooms.UUID, "room-1");
        room.put(HomeContract.Rooms.DISPLAY_NAME, "Kitchen");
        // The room address is stored as given, and nothing below checks it.
        room.put(HomeContract.Rooms.ADDRESS, 0x8001);
        db.insert(HomeContract.Rooms.TABLE_NAME, room);
        ContentValues device = new ContentValues();
        device.put(HomeContract.Devices.UUID, "device-1");
        device.put(HomeContract.Devices.FRIENDLY_NAME, "Ceiling light");
        device.put(HomeContract.Devices.DISPLAY_NAME, "Ceiling light");
        device.put(HomeContract.Devices.MODEL_NAME, "SMLm-c9");
        device.put(HomeContract.Devices.MAC_ADDRESS, "A4:C1:38:00:00:01");
        device.put(HomeContract.Devices.MESH_ADDRESS, 1);
        // The device points to the room both by name and by the room's UUID "room-1", which
        // matches the row inserted above.
        device.put(HomeContract.Devices.ROOM, "Kitchen");
        device.put(HomeContract.Devices.ROOM_UUID, "room-1");
        db.insert(HomeContract.Devices.TABLE_NAME, device);

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the queued main-thread work so the list is filled before its texts are read.
        ShadowLooper.idleMainLooper();

        List<String> texts = Home.texts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Ceiling light"));
        // startsWith, because the room header may show more than the bare name.
        assertTrue(texts.toString(), texts.stream().anyMatch(text -> text.startsWith("Kitchen")));
    }
}
