package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.installwizard.DisplayNameFragment;
import com.melmelio.smart.control.installwizard.RoomFragment;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A mesh light out of its box is found by the scanner and added through the wizard. */
@RunWith(RobolectricTestRunner.class)
public class AddMeshDeviceTest {

    private TelinkMeshDevice light;

    @Before
    public void setUp() {
        BleAir.setUp();
        // Without an account (an earlier test may have left one signed in).
        com.parse.ParseUser.logOut();
        // Saves the home mesh credentials the wizard writes into the light; the test later
        // compares the light's name and password with them.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        light = BleAir.add(TelinkMeshDevice.newLight("A4:C1:38:00:00:21", 7));
    }

    /** Opens the wizard for the row of the scanner list that shows the text. */
    static ActivityController<DeviceWizardActivity> openWizard(String rowText) throws Exception {
        // the home screen scans and opens the scanner list from its "add" action
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each live(n) call lets n seconds of simulated time run, so the scan and screen start can
        // finish before the next step.
        MeshHomeTest.live(1);
        assertTrue(shadowOf(main).clickMenuItem(R.id.add));
        // The add action starts the scanner; its intent is taken here and used to build that
        // screen.
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity scanner = Robolectric.buildActivity(DeviceScannerActivity.class, open).setup().get();
        MeshHomeTest.live(2);
        MeshHomeTest.row(scanner, rowText).performClick();
        Intent next = shadowOf(scanner).getNextStartedActivity();
        // Checks that the row tap really started the wizard before the wizard is built from that
        // intent.
        assertEquals(DeviceWizardActivity.class.getName(), next.getComponent().getClassName());
        // Returned as a controller so callers decide when to call get() and can drive the
        // lifecycle further.
        ActivityController<DeviceWizardActivity> wizard = Robolectric.buildActivity(DeviceWizardActivity.class, next).setup();
        MeshHomeTest.live(2);
        return wizard;
    }

    static void next(DeviceWizardActivity wizard, int seconds) throws Exception {
        // The failure message is the current page's class name, so a disabled Next says which page
        // stopped the walk.
        assertTrue(wizard.getCurrentFragment().getClass().getSimpleName(), wizard.findViewById(R.id.next).isEnabled());
        wizard.findViewById(R.id.next).performClick();
        MeshHomeTest.live(seconds);
    }

    /**
     * The MAC is lowercased before the query, so only rows stored in lower case match;
     * "A4:C1:38:00:00:21" is looked up as "a4:c1:38:00:00:21". Column 0 is displayName, and the
     * caller must close the cursor.
     */
    static Cursor storedDevice(String mac) {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT displayName, friendlyName, room, address FROM devices WHERE macAddress = ?",
                        new String[]{mac.toLowerCase()});
    }

    @Test
    public void scannedLightIsProvisionedWithTheHomeMeshAndStored() throws Exception {
        DeviceWizardActivity wizard = openWizard("Smart Light Color Mesh 9 W").get();
        assertTrue(light.isLoggedIn());

        next(wizard, 1); // connected -> picture
        next(wizard, 1); // picture -> name
        assertTrue(wizard.getCurrentFragment() instanceof DisplayNameFragment);
        EditText name = MeshHomeTest.find(wizard.getCurrentFragment().getView(), EditText.class);
        name.setText("Desk lamp");
        next(wizard, 1); // name -> room
        assertTrue(wizard.getCurrentFragment() instanceof RoomFragment);
        // Three seconds here, because this click passes through two pages: provisioning and then
        // congratulations.
        next(wizard, 3); // room -> provisioning -> congratulations
        assertTrue(wizard.getCurrentFragment().getClass().getSimpleName(), wizard.getCurrentFragment() instanceof CongratulationsFragment);

        // Provisioning renames the light to the home mesh and gives it the home password.
        assertEquals(MeshHomeTest.MESH, light.getName());
        assertEquals(MeshHomeTest.PASSWORD, light.password);
        try (Cursor row = storedDevice(light.mac)) {
            assertTrue(row.moveToFirst());
            // Column 0 is displayName, the name typed on the name page.
            assertEquals("Desk lamp", row.getString(0));
        }
        // the bundled firmware is newer than the light's: Finish offers the update, OK opens it
        next(wizard, 1);
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's positive action start the update screen and finish the wizard.
        MeshHomeTest.live(1);
        assertEquals(UpdatePopUpActivity.class.getName(),
                shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
        // The wizard reports success to whatever started it.
        assertEquals(Activity.RESULT_OK, shadowOf(wizard).getResultCode());
    }
}
