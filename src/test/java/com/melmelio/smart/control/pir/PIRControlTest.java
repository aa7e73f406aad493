/*
 * Runs the mesh PIR control screen against a TelinkMeshPir registered on BleAir and checks that
 * the sensor's settings are read, shown and written back. setUp resets BleAir, stores the mesh
 * name and password in the app's preferences and adds the sensor with the same credentials. The
 * test scans, passes the scanned device to DevicePIRControlActivity in the intent and lets the
 * mesh run so the screen can log in and read the settings. It then toggles the nightlight switch
 * and checks that only byte 8 of the sensor's settings changed.
 */
package com.melmelio.smart.control.pir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.DevicePIRControlActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshPir;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mesh PIR screen shows the sensor's settings and writes the user's changes back. */
@RunWith(RobolectricTestRunner.class)
public class PIRControlTest {

    private TelinkMeshPir pir;

    @Before
    public void setUp() {
        BleAir.setUp();
        // The preferences must hold the same mesh name and password as the sensor built on the
        // next line, or the app could not log in to it.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        // The returned sensor is kept so the test can read its login state and its settings bytes
        // directly.
        pir = BleAir.add(new TelinkMeshPir("A4:C1:38:00:00:31", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 0x31));
    }

    @Test
    public void settingsAreReadShownAndWrittenBack() throws Exception {
        // The scan and one live round must come before the device is looked up by MAC for the
        // intent extra.
        DeviceScanner.getInstance().startBLEScan();
        MeshHomeTest.live(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DevicePIRControlActivity.class)
                .putExtra(DevicePIRControlActivity.EXTRA_DEVICE, DeviceManager.getInstance().getDeviceByAddress(pir.mac));
        Activity screen = Robolectric.buildActivity(DevicePIRControlActivity.class, intent).setup().get();
        // Three live rounds give the screen time to log in and read the settings before anything
        // is asserted.
        MeshHomeTest.live(3);
        assertTrue(pir.isLoggedIn());
        SwitchCompat nightlight = screen.findViewById(R.id.nightlight_mode_switch);
        SwitchCompat motion = screen.findViewById(R.id.motion_sensor_mode_switch);
        assertTrue(nightlight.isChecked());
        assertTrue(motion.isChecked());

        // the user turns the nightlight off: the whole configuration goes back, only that bit changed
        byte[] before = pir.settings.clone();
        nightlight.performClick();
        MeshHomeTest.live(1);
        assertFalse(nightlight.isChecked());
        assertEquals(0x09, pir.settings[8]);
        // The expected array is the snapshot taken before the click with only byte 8 replaced, so
        // any other byte that changed fails the check. Comparing the toString forms makes a
        // failure print both arrays in full.
        before[8] = 0x09;
        assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(pir.settings));
    }
}
