package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.installwizard.DiscoverMeshLightFragment;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.SmartSwitchDevice;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import androidx.fragment.app.Fragment;

/** A Smart Pebble remote is found, paired into the home mesh, finds its lights and is listed with the controllers. */
@RunWith(RobolectricTestRunner.class)
public class SwitchPairingTest {

    /** Mesh credentials as the account makes them: 8 characters each. */
    public static final String MESH = "x7Kp2QaZ";
    public static final String PASSWORD = "9f3a71c2";
    private SmartSwitchDevice pebble;
    private TelinkMeshDevice light;

    @Before
    public void setUp() {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MESH, PASSWORD, "ltk");
        pebble = BleAir.add(SmartSwitchDevice.pebble("C4:BE:84:10:20:30"));
        // a light the user linked to the remote: it advertises the remote's own mesh name
        light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:21", pebble.pairingMeshName(), TelinkMeshDevice.DEFAULT_PASSWORD, 0x21));
    }

    @Test
    public void pebbleIsPairedFindsItsLightAndIsListed() throws Exception {
        // drawer: Controllers, then "add"
        Intent controllers = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", SwitchesFragment.class.getName());
        Activity main = Robolectric.buildActivity(MainActivity.class, controllers).setup().get();
        MeshHomeTest.live(1);
        shadowOf(main).clickMenuItem(R.id.add);
        Activity scanner = Robolectric.buildActivity(SwitchesScannerActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        MeshHomeTest.live(2);
        ListView list = scanner.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(scanner).getNextStartedActivity();
        assertEquals(DeviceWizardActivity.class.getName(), next.getComponent().getClassName());

        Activity wizard = Robolectric.buildActivity(DeviceWizardActivity.class, next).setup().get();
        MeshHomeTest.live(3);
        assertTrue(pebble.isConnected());
        // connection, image, name, room: the room page writes the home mesh credentials to the remote
        for (int i = 0; i < 4; i++) {
            wizard.findViewById(R.id.next).performClick();
            MeshHomeTest.live(1);
        }
        MeshHomeTest.live(1);
        assertEquals(MESH, pebble.meshName());
        assertEquals(PASSWORD, pebble.meshPassword());
        Fragment page = ((DeviceWizardActivity) wizard).getCurrentFragment();
        assertTrue(String.valueOf(page), page instanceof DiscoverMeshLightFragment);

        // the light linked to the remote shows; picking it opens the light's own wizard, for this remote
        MeshHomeTest.live(2);
        ListView lights = page.getView().findViewById(android.R.id.list);
        assertEquals(1, lights.getAdapter().getCount());
        lights.performItemClick(lights.getChildAt(0), 0, 0);
        Intent lightWizard = shadowOf(wizard).getNextStartedActivity();
        assertEquals(light.mac, ((Device) lightWizard.getParcelableExtra("device")).hardwareAddress);
        assertEquals(pebble.mac, ((Device) lightWizard.getParcelableExtra(Constants.EXTRA_SWITCH_DEVICE)).hardwareAddress);

        // the remote waits on this page for more lights, past the wizard's 5 s BLE mesh fallback, stored once
        Thread.sleep(5200);
        MeshHomeTest.live(6);
        assertTrue(((DeviceWizardActivity) wizard).getCurrentFragment() instanceof DiscoverMeshLightFragment);
        android.database.Cursor rows = com.melmelio.core.db.DatabaseHelper.getInstance(wizard).query("devices", new String[]{"uuid"},
                "uuid LIKE ?", new String[]{HardwareUtils.getUuid(pebble.mac)}, null);
        assertEquals(1, rows.getCount());
        rows.close();

        // the drawer's Controllers list shows the stored remote
        main = Robolectric.buildActivity(MainActivity.class, controllers).setup().get();
        MeshHomeTest.live(1);
        assertTrue(MeshHomeTest.dump(main.getWindow().getDecorView(), ""),
                MeshHomeTest.contains(main.getWindow().getDecorView(), OtaUtils.getFriendlyName(new Device(HardwareUtils.getUuid(pebble.mac), "SMS-M", "SMS-M"))));
    }
}
