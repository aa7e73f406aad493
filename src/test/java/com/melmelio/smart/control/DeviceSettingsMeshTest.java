package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;
import com.melmelio.standin.ble.TelinkSettingsDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The parts of the device settings that write to a connected mesh device: the settings screen,
 * opened by a long press on the home list, switches the plug's LED and the light's power-loss
 * recovery, and a delete resets the device out of the home mesh before it leaves the database.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsMeshTest {

    private TelinkSettingsDevice light;
    private TelinkSettingsDevice plug;

    @Before
    public void setUp() {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        light = BleAir.add(TelinkSettingsDevice.light("A4:C1:38:00:00:51", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 1));
        // Mesh address 2 keeps the plug apart from the light at 1 on the same home mesh.
        plug = BleAir.add(TelinkSettingsDevice.plug("A4:C1:38:00:00:52", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 2));
        MeshHomeTest.store("room-1", "Kitchen", light, "Ceiling light", "SMLm-c9");
        MeshHomeTest.store("room-1", "Kitchen", plug, "Kettle plug", "ESMP-Bm10-FR");
    }

    private static DeviceSettingsActivity openSettings(String name) throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MeshHomeTest.live(6);
        // A long press, not a tap, opens settings; the assert also checks that the press was
        // handled.
        assertTrue(MeshHomeTest.row(main, name).performLongClick());
        Intent next = shadowOf(main).getNextStartedActivity();
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, next).setup().get();
        MeshHomeTest.live(2);
        return settings;
    }

    @Test
    public void plugLedIsSwitchedAndDeleteResetsThePlug() throws Exception {
        DeviceSettingsActivity settings = openSettings("Kettle plug");
        CheckedTextView led = settings.findViewById(R.id.led_state);
        // The LED starts checked, so the first click turns it off.
        assertTrue(led.isChecked());

        led.performClick();
        MeshHomeTest.live(1);
        assertFalse(plug.plugLed);
        led.performClick();
        MeshHomeTest.live(1);
        assertTrue(plug.plugLed);

        // The delete item is handed straight to onOptionsItemSelected, without going through a
        // displayed menu.
        settings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_delete));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two seconds for the reset to reach the plug before the database is checked.
        MeshHomeTest.live(2);
        // Delete first resets the plug out of the mesh, leaving it under the UNPAIRED name.
        assertEquals(TelinkMeshDevice.UNPAIRED, plug.getName());
        assertTrue(settings.isFinishing());
        // Only rows not flagged deleted count, so the check passes whether the row was removed or
        // marked deleted; the MAC is passed as given.
        try (Cursor row = com.melmelio.core.db.DatabaseHelper.getInstance(settings).getReadableDatabase()
                .rawQuery("SELECT uuid FROM devices WHERE macAddress = ? AND deleted = 0", new String[]{plug.mac})) {
            assertFalse(row.moveToFirst());
        }
    }

    @Test
    public void powerLossRecoveryIsReadAndWritten() throws Exception {
        // With recovery 0 the box opens checked, and one click on its layout writes 1 and clears
        // the check.
        light.powerLossRecovery = 0; // on
        DeviceSettingsActivity settings = openSettings("Ceiling light");
        CheckedTextView recovery = settings.findViewById(R.id.power_loss_recovery_check);
        assertTrue(recovery.isChecked());

        settings.findViewById(R.id.power_loss_recovery_layout).performClick();
        MeshHomeTest.live(1);
        assertEquals(1, light.powerLossRecovery);
        assertFalse(recovery.isChecked());
    }

    @Test
    public void roomChangeOfAnUnreachableMeshLightIsWarned() throws Exception {
        // A mesh light in the home that is neither scanned nor heard on the mesh.
        TelinkSettingsDevice away = TelinkSettingsDevice.light("A4:C1:38:00:00:53", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 3);
        // Stored in the home but never added to BleAir, so the screen cannot reach it.
        MeshHomeTest.store("room-1", "Kitchen", away, "Hall light", "SMLm-c9");
        DeviceSettingsActivity settings = openSettings("Hall light");

        ((TextInputLayout) settings.findViewById(R.id.room)).getEditText().setText("Hall");
        // Changing the room text shows the warning at once, so no time needs to run before the
        // dialog is read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no room warning", dialog != null && dialog.isShowing());
        // The dialog's message must be the room-change warning string.
        assertEquals(settings.getString(R.string.device_settings_room_change),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
