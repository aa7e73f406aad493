package com.melmelio.smart.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The plain parts of the device settings: the settings screen of a stored device (not around)
 * renames it and moves it to another room, in the database and marked for the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {

    private static final String MAC = "A4:C1:38:00:00:65";

    @Before
    public void setUp() {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        MeshHomeTest.store("room-1", "Kitchen", TelinkMeshDevice.light(MAC, MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 1), "Ceiling light", "SMLm-c9");
        Home.room("room-2", "Living room", 0x8002);
        // As after a sync: nothing left to upload.
        ContentValues synced = new ContentValues();
        synced.put("dirty", 0);
        Home.db().update("devices", synced, null, null, true);
    }

    @After
    public void tearDown() {
        // The pending group rebuild is kept in a static set that outlives this test's application.
        DelayedMeshOperationManager.clearOperations();
    }

    @Test
    public void renameAndRoomChangeAreStoredForTheSync() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        assertTrue(MeshHomeTest.row(main, "Ceiling light").performLongClick());
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        ((TextInputLayout) settings.findViewById(R.id.display_name)).getEditText().setText("Reading lamp");
        ((TextInputLayout) settings.findViewById(R.id.room)).getEditText().setText("Living room");
        shadowOf(settings).clickMenuItem(R.id.menu_save);
        Home.idle();

        assertTrue(settings.isFinishing());
        try (Cursor row = Home.db().getReadableDatabase().rawQuery(
                "SELECT displayName, room, roomUuid, dirty FROM devices WHERE uuid = ?", new String[]{HardwareUtils.getUuid(MAC)})) {
            assertTrue(row.moveToFirst());
            assertArrayEquals(new String[]{"Reading lamp", "Living room", "room-2", "1"},
                    new String[]{row.getString(0), row.getString(1), row.getString(2), row.getString(3)});
        }
        // The light, not around, gets its groups of the new room once it is.
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation(HardwareUtils.getUuid(MAC)));
    }
}
