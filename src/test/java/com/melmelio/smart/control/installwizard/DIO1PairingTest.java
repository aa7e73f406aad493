/*
 * Stores a bridge device and starts the gateware, then goes from the main screen's add menu to the
 * scanner and from its product entry to DeviceWizardActivity. The wizard is stepped page by page
 * with Next until DIO1PairingFragment, then waits for a paired UUID and an enabled Next and checks
 * that the gateware lists the paired device. After the congratulations page, the devices table
 * must hold that UUID with model Plug-DIO1. Finally the test tears the wizard down and feeds the
 * scanner a report of the same device.
 */
package com.melmelio.smart.control.installwizard;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.DeviceScannerActivity;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A DiO 1 product is paired through the DiO bridge from the install wizard and stored. */
@RunWith(RobolectricTestRunner.class)
public class DIO1PairingTest {

    @Test
    public void plugPairedThroughTheBridgeIsFoundAndStored() {
        // the home holds the DiO bridge; the scanner list offers a DiO product while the bridge is connected
        GatewareTestSupport.storeDevice("a4c138000006", "DiO bridge", "Bridge-DIO1");
        GatewareTestSupport.startGateware();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add item must be handled, and handling it records the scanner's start intent, which
        // is read next.
        assertTrue(shadowOf(main).clickMenuItem(R.id.add));
        Activity scanner = Robolectric.buildActivity(DeviceScannerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        String product = scanner.getString(R.string.add_dio1_product);
        // Polls the scanner's views until a row with the product text appears, because the entry
        // shows up after setup rather than with it.
        await("the DiO product entry", () -> MeshHomeTest.row(scanner.getWindow().getDecorView(), product) != null);
        MeshHomeTest.row(scanner, product).performClick();
        Intent intent = shadowOf(scanner).getNextStartedActivity();
        ActivityController<DeviceWizardActivity> wizardRun = Robolectric.buildActivity(DeviceWizardActivity.class, intent).setup();
        DeviceWizardActivity wizard = wizardRun.get();

        wizard.findViewById(R.id.add_plug_dio1).performClick();
        // Walks the pages before pairing without naming them: each pass waits for Next, clicks it,
        // then waits for the page class to change, so one slow transition is never clicked twice.
        while (!(wizard.getCurrentFragment() instanceof DIO1PairingFragment)) {
            String page = wizard.getCurrentFragment().getClass().getSimpleName();
            await(page + " Next", () -> wizard.findViewById(R.id.next).isEnabled());
            wizard.findViewById(R.id.next).performClick();
            await("page after " + page, () -> !wizard.getCurrentFragment().getClass().getSimpleName().equals(page));
        }
        // the bridge pairs the plug, which then shows up as a device of its own
        await("the paired plug", () -> wizard.getDevice().getUUID() != null && wizard.findViewById(R.id.next).isEnabled());
        String uuid = wizard.getDevice().getUUID();
        // The gateware id is dio- plus the part of the UUID after its last hyphen, so a UUID
        // ending in -ab12 gives dio-ab12; with no hyphen, lastIndexOf gives -1 and the whole UUID
        // is used.
        assertTrue(uuid, device("dio-" + uuid.substring(uuid.lastIndexOf('-') + 1)) != null);
        // Previous is expected to be disabled on the paired page.
        assertFalse(wizard.findViewById(R.id.previous).isEnabled());

        wizard.findViewById(R.id.next).performClick();
        await("congratulations", () -> wizard.getCurrentFragment() instanceof CongratulationsFragment);
        // Next on the congratulations page completes the wizard, after which the devices table is
        // read directly.
        wizard.findViewById(R.id.next).performClick();
        // Queries the row by UUID; moveToFirst fails the test when no row was written, and
        // try-with-resources closes the cursor.
        try (Cursor row = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT modelName FROM devices WHERE uuid = ?", new String[]{uuid})) {
            assertTrue(row.moveToFirst());
            assertEquals("Plug-DIO1", row.getString(0));
        }

        // once the wizard is closed, a later report of the plug no longer reaches its pairing page
        wizardRun.pause().stop().destroy();
        // Reports the plug to the scanner after the wizard is destroyed; the test passes as long
        // as this call and the looper run raise nothing.
        DeviceScanner.getInstance().onScan(new Device(uuid, "DiO plug", "Plug-DIO1"));
        ShadowLooper.idleMainLooper();
    }
}
