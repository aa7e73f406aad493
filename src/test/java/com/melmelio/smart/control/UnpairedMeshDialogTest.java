/*
 * Stores two lights in one room and opens the main screen. It then hands the devices fragment a
 * scan result for one stored light, under the same uuid and address but with the name "unpaired".
 * After virtual time has passed, it checks the warning dialog's text and buttons. Finally it
 * presses delete and counts the remaining live rows in the devices table.
 */
package com.melmelio.smart.control;

import static com.melmelio.smart.control.Home.single;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** A stored mesh light that advertises as unpaired brings up the warning; delete removes it from the home. */
@RunWith(RobolectricTestRunner.class)
public class UnpairedMeshDialogTest {

    @Test
    public void unpairedStoredLightIsOfferedKeepOrDeleteAndDeleteRemovesIt() throws Exception {
        Home.signIn();
        Home.device("lamp-u", "Hall light", "SMLm-c9", "A4:C1:38:00:00:31", 0x31, "Hall");
        // lamp-v is the control: its row must survive the deletion of lamp-u.
        Home.device("lamp-v", "Desk light", "SMLm-c9", "A4:C1:38:00:00:32", 0x32, "Hall");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        MainFragmentDevices devices = (MainFragmentDevices) main.getSupportFragmentManager().findFragmentById(R.id.container);
        Device advertised = new Device("lamp-u", "unpaired", "SMLm-c9");
        advertised.setHardwareAddress("A4:C1:38:00:00:31");
        // The advertised device is registered in DeviceManager's scanned devices under its address
        // before onScan is called.
        DeviceManager.getInstance().putInScannedDevices(advertised.hardwareAddress, advertised);
        devices.onScan(DeviceScanner.getInstance(), advertised);
        // Advances the main looper by 11 seconds of virtual time. The dialog is only looked for
        // after that.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog must name the stored display name, not the advertised name "unpaired".
        assertTrue(((TextView) dialog.findViewById(R.id.information_tv)).getText().toString().contains("Hall light"));
        assertEquals(main.getString(R.string.keep), ((Button) dialog.findViewById(R.id.add_btn)).getText().toString());
        Button delete = dialog.findViewById(R.id.remove_btn);
        assertEquals(main.getString(R.string.delete), delete.getText().toString());

        delete.performClick();
        Home.idle();
        assertFalse(dialog.isShowing());
        // Only rows with deleted = 0 are counted, so either removing the row or flagging it as
        // deleted gives "0".
        assertEquals("0", single("SELECT count(*) FROM devices WHERE uuid = 'lamp-u' AND deleted = 0"));
        assertEquals("1", single("SELECT count(*) FROM devices WHERE uuid = 'lamp-v' AND deleted = 0"));
    }
}
