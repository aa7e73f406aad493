package com.melmelio.smart.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.cloud.CloudTestSupport;
import com.melmelio.smart.control.installwizard.CongratulationsFragment;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.ZigbeeBleDevice;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * A ZigBee-over-BLE light out of its box is added; the wizard fetches the account's ZigBee
 * credentials from the cloud and provisions the device with them: mesh name and password, then
 * the ZigBee network and its key.
 */
@RunWith(RobolectricTestRunner.class)
public class AddZigbeeDeviceTest {

    private ZigbeeBleDevice light;

    @Before
    public void setUp() throws Exception {
        // The reset comes before the login, so the new user's data starts from an empty cloud.
        CloudTestSupport.reset();
        ParseUser.logIn(CloudTestSupport.newUser(true), CloudTestSupport.PASSWORD);
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MeshHomeTest.MESH, MeshHomeTest.PASSWORD, "ltk");
        light = BleAir.add(ZigbeeBleDevice.newLight("A4:C1:38:00:00:31", 0x31));
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the cloud state so the next test's reset and login start clean.
        CloudTestSupport.tearDown();
    }

    @Test
    public void lightJoinsTheAccountsZigbeeNetwork() throws Exception {
        DeviceWizardActivity wizard = AddMeshDeviceTest.openWizard("EGLO Connect Z").get();
        assertTrue(light.isLoggedIn());
        // The credentials come from the cloud asynchronously. Waiting for the LTK keeps the read
        // below from seeing a missing value.
        CloudTestSupport.await("the ZigBee credentials", () -> MeshCredentialsUtils
                .getZigBeeMeshCredentialsFromLocalPreferences(wizard).get("ZIGBEE_MESH_LTK") != null);
        // A snapshot of the saved credentials is taken before provisioning, to compare with what
        // the light receives.
        Map<String, String> zigbee = MeshCredentialsUtils.getZigBeeMeshCredentialsFromLocalPreferences(wizard);

        AddMeshDeviceTest.next(wizard, 1); // connected -> picture
        AddMeshDeviceTest.next(wizard, 1); // picture -> name
        AddMeshDeviceTest.next(wizard, 1); // name -> room
        // Three seconds, because provisioning and the congratulations page follow one click.
        AddMeshDeviceTest.next(wizard, 3); // room -> provisioning -> congratulations
        assertTrue(wizard.getCurrentFragment().getClass().getSimpleName(), wizard.getCurrentFragment() instanceof CongratulationsFragment);

        assertEquals(zigbee.get("ZIGBEE_MESH_NAME"), light.getName());
        assertEquals(zigbee.get("ZIGBEE_MESH_PASSWORD"), light.password);
        // The network key is the first 16 bytes of the LTK's UTF-8 form, padded with zeros by
        // Arrays.copyOf; a three-character LTK gives 3 bytes followed by 13 zeros.
        assertArrayEquals(Arrays.copyOf(zigbee.get("ZIGBEE_MESH_LTK").getBytes(StandardCharsets.UTF_8), 16), light.networkKey);
        // The PAN id is the first 2 UTF-8 bytes of the mesh name the light now carries.
        assertArrayEquals(Arrays.copyOf(light.getName().getBytes(StandardCharsets.UTF_8), 2), light.panId);
        // The room group must equal the address of the room name held in the wizard's values.
        assertEquals(RoomUtils.getRoomAddress(wizard, wizard.getValues().getAsString("room")), light.roomGroup);
        assertEquals(ZigbeeBleDevice.PROVISIONED, light.provisionState);
        try (Cursor row = AddMeshDeviceTest.storedDevice(light.mac)) {
            assertTrue(row.moveToFirst());
        }
    }
}
