/*
 * Drives ZigbeeMeshController against ZigbeeBleDevice objects on BleAir. setUp saves the BLE mesh
 * credentials with s3cret and the ZigBee mesh credentials with PASSWORD; connect scans, advertises
 * twice, opens the controller, records disconnections and reads in events, connects and idles
 * three seconds. The checks use the cluster ids the device records in zigbeeCommands, its state
 * fields and events.
 */
package com.melmelio.core.impl.zigbeeble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.SimpleDeviceListener;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.ZigbeeBleDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The ZigBee-over-BLE rules the ZM jobs rest on, against the stand-in device: cluster frames
 * (type, CRC-8, length, address, cluster) encrypted one block under the session key and status
 * notifications decoded back; a device on another ZigBee network is not taken over; a device
 * that refuses the mesh credentials ends the link.
 */
@RunWith(RobolectricTestRunner.class)
public class ZigbeeMeshControllerTest {

    private static final String MESH = "home-mesh";
    private static final String PASSWORD = "z-pass";
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MESH, "s3cret", "ltk");
        // Devices built with PASSWORD accept the ZigBee login, while the refusal test builds one
        // with another password.
        MeshCredentialsUtils.updateZigBeeMeshLocalPreferences(RuntimeEnvironment.getApplication(), MESH, PASSWORD, "0123456789abcdef");
    }

    /**
     * Advances the looper one second at a time with a 200 ms real pause after each step, so work
     * from the Timer thread can run between steps; n seconds cost about n times 200 ms of real
     * time.
     */
    private static void idle(long seconds) {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            try {
                Thread.sleep(200); // reads go out from a Timer thread
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private ZigbeeMeshController connect(ZigbeeBleDevice standIn) {
        DeviceScanner.getInstance().startBLEScan();
        BleAir.advertise();
        idle(1);
        BleAir.advertise(); // the second one updates the provision state of the known device
        idle(1);
        Device device = DeviceManager.getInstance().getDeviceByAddress(standIn.mac);
        // The cast fails unless DeviceManager chose the ZigBee controller for this device.
        ZigbeeMeshController controller = (ZigbeeMeshController) DeviceManager.getInstance().getController(device, true);
        controller.registerDeviceListener(new SimpleDeviceListener() {
            @Override
            public void onDisconnected(DeviceController c, int... status) {
                events.add("disconnected " + status[0]);
            }

            @Override
            public void onRead(DeviceController c, String property, Object... values) {
                events.add(property + "=" + values[0]);
            }
        });
        controller.connect();
        idle(3);
        return controller;
    }

    @Test
    public void onOffClusterIsAppliedAndTheStatusReadBack() {
        ZigbeeBleDevice light = BleAir.add(new ZigbeeBleDevice("A4:C1:38:00:00:61", new byte[]{0x20, 0x23}, true, MESH, PASSWORD, 0x61));
        // The state is set before connect, so the second advertisement there carries it.
        light.provisionState = ZigbeeBleDevice.PROVISIONED;
        ZigbeeMeshController controller = connect(light);
        assertTrue(events.toString(), controller.isConnected());

        controller.write("power_state", 0);
        idle(1);
        // 0x0006 is the ZigBee On/Off cluster id, recorded when the frame reached the device.
        assertTrue(light.zigbeeCommands.toString(), light.zigbeeCommands.contains(0x0006));
        assertEquals(0, light.power);

        // Clearing first leaves only what the read reports.
        events.clear();
        controller.read("power_state");
        // Two steps give the Timer-driven read time to go out and its answer time to be decoded.
        idle(2);
        assertTrue(events.toString(), events.contains("power_state=0"));
    }

    @Test
    public void deviceOnAnotherZigbeeNetworkGetsTheMeshCredentialsButIsNotTakenOver() {
        ZigbeeBleDevice light = BleAir.add(ZigbeeBleDevice.newLight("A4:C1:38:00:00:62", 0x62));
        // OTHER_NETWORK marks the device as joined to another ZigBee network.
        light.provisionState = ZigbeeBleDevice.OTHER_NETWORK;
        ZigbeeMeshController controller = connect(light);

        controller.write("mesh_network", MESH, PASSWORD, "0123456789abcdef");
        idle(2);
        assertTrue(events.toString(), events.contains("mesh_network=true"));
        // The device takes the mesh name but receives no ZigBee frame and no network key, and the
        // controller does not count it as ZigBee provisioned.
        assertEquals(MESH, light.getName());
        assertTrue(light.zigbeeCommands.toString(), light.zigbeeCommands.isEmpty());
        assertNull(light.networkKey);
        assertFalse(controller.isZigBeeProvisioned());
    }

    @Test
    public void refusedMeshCredentialsEndTheLink() {
        // The password other does not match PASSWORD, so the login is refused with -11.
        ZigbeeBleDevice light = BleAir.add(new ZigbeeBleDevice("A4:C1:38:00:00:63", new byte[]{0x20, 0x23}, true, MESH, "other", 0x63));
        ZigbeeMeshController controller = connect(light);

        assertTrue(events.toString(), events.contains("disconnected -11"));
        assertFalse(controller.isConnected());
        controller.write("power_state", 0);
        idle(1);
        assertTrue(light.zigbeeCommands.isEmpty());
        // The later write sends no cluster frame, and power keeps 1.
        assertEquals(1, light.power);
    }
}
