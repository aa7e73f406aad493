/*
 * Puts a ZigBee BLE PIR both on BleAir and in the home database, then opens MainActivity on the
 * sensors list. It taps the sensor's row and builds SensorControlActivity from the intent that tap
 * starts. The test then checks the switch states read from the sensor. It also checks the bytes
 * written back after the nightlight is toggled and after a new luminosity threshold is saved.
 * setUp stores both the BLE and the ZigBee mesh preferences under the mesh name the sensor and the
 * database row also use.
 */
package com.melmelio.smart.control.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SensorsFragment;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.ZigbeeBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A ZigBee-mesh PIR sensor of the home, opened from the sensors list, shows the settings
 * it reports and writes the ones the user changes (switches, luminosity threshold dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorControlActivityTest {

    /** The scanner takes in devices of the home mesh name only (BluetoothScanner.onScan). */
    private static final String ZIGBEE_MESH = "home-mesh";
    /**
     * The same password goes into the ZigBee preferences and into the sensor, so the app can log
     * in to it.
     */
    private static final String ZIGBEE_PASSWORD = "0f1e2d3c";
    private ZigbeeBleDevice pir;

    @Before
    public void setUp() {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), ZIGBEE_MESH, "s3cret", "ltk");
        MeshCredentialsUtils.updateZigBeeMeshLocalPreferences(RuntimeEnvironment.getApplication(), ZIGBEE_MESH, ZIGBEE_PASSWORD, "00112233445566778899aabbccddeeff");
        pir = BleAir.add(ZigbeeBleDevice.pir("A4:C1:38:00:00:41", ZIGBEE_MESH, ZIGBEE_PASSWORD, 0x41));
        // motion detection on, night light off, luminosity threshold range 2, timeout 30 s
        pir.pirSettings = new byte[]{0x20, 30, 0, 0, 0, 0, 0, 0, 0x01 | 2 << 2};
        // This is the level the threshold dialog must report as currentLuminosity.
        pir.luminosity = 4;
        ContentValues values = new ContentValues();
        // The row's UUID is derived from the sensor's MAC, and its MAC and mesh address are the
        // sensor's own, so the listed item matches the sensor.
        values.put(HomeContract.Devices.UUID, HardwareUtils.getUuid(pir.mac));
        values.put(HomeContract.Devices.FRIENDLY_NAME, ZIGBEE_MESH);
        values.put(HomeContract.Devices.DISPLAY_NAME, "Hall sensor");
        values.put(HomeContract.Devices.MODEL_NAME, "EPIR-Zm");
        values.put(HomeContract.Devices.MAC_ADDRESS, pir.mac);
        values.put(HomeContract.Devices.MESH_ADDRESS, pir.meshAddress);
        values.put(HomeContract.Devices.ROOM, "Hall");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert(HomeContract.Devices.TABLE_NAME, values);
    }

    private SensorControlActivity openFromSensorsList() throws Exception {
        Intent home = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", SensorsFragment.class.getName());
        Activity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        // Three live rounds let the sensors list fill before its fragment is searched for.
        MeshHomeTest.live(3);
        Fragment sensors = ((FragmentActivity) main).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SensorsFragment).findFirst().orElseThrow();
        ListView list = ControlScreens.find(sensors.getView(), ListView.class);
        assertNotNull(list);
        int row = 0;
        // Rows that are not DeviceItem are room headers and are skipped, so the tap lands on the
        // first device.
        while (!(list.getItemAtPosition(row) instanceof DeviceItem)) {
            row++; // room headers
        }
        list.performItemClick(list.getChildAt(row), row, row);
        // Robolectric records the intent the tap starts instead of launching it, so the test
        // builds the control activity from that intent itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("no screen opened from the sensors list", next);
        SensorControlActivity control = Robolectric.buildActivity(SensorControlActivity.class, next).setup().get();
        MeshHomeTest.live(3);
        return control;
    }

    @Test
    public void settingsAreReadShownAndWrittenBack() throws Exception {
        SensorControlActivity control = openFromSensorsList();
        assertTrue(pir.isLoggedIn());
        SwitchCompat motion = control.findViewById(R.id.motion_sensor_mode_switch);
        SwitchCompat nightlight = control.findViewById(R.id.nightlight_mode_switch);
        assertTrue(motion.isChecked());
        assertFalse(nightlight.isChecked());

        nightlight.performClick();
        MeshHomeTest.live(1);
        // After the toggle, byte 8 is 0x03 | 2 << 2, which is 0x0B: bit 1, the nightlight, is now
        // set, and range 2 is kept. Byte 1, the 30 s timeout, must also come back unchanged.
        assertEquals(0x03 | 2 << 2, pir.pirSettings[8]);
        assertEquals(30, pir.pirSettings[1]);

        // the luminosity threshold dialog reads the current level and saves a new threshold
        control.findViewById(R.id.luminosity_treshold_layout).performClick();
        MeshHomeTest.live(2);
        Fragment host = control.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
        DialogFragment dialog = (DialogFragment) host.getChildFragmentManager().getFragments().get(0);
        // After two live rounds, opening the dialog must have read the sensor's luminosity of 4
        // into the host fragment.
        assertEquals(Integer.valueOf(4), ((SensorSwitchesFragment) host).currentLuminosity);
        SeekBar threshold = dialog.getView().findViewById(R.id.seekbar_luminosity_threshold);
        threshold.setProgress(4);
        // setProgress does not call onStopTrackingTouch, so the listener is called by hand, as if
        // the user had released the bar.
        shadowOf(threshold).getOnSeekBarChangeListener().onStopTrackingTouch(threshold);
        Toolbar toolbar = dialog.getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        MeshHomeTest.live(1);
        // Progress 4 is stored as range 5: 0x03 | 5 << 2 is 0x17, with the mode bits kept.
        assertEquals(0x03 | 5 << 2, pir.pirSettings[8]);
        // Saving closes the dialog, so the host is left with no child fragments.
        assertTrue(host.getChildFragmentManager().getFragments().isEmpty());
    }
}
