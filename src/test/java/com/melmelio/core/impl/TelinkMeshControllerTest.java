/*
 * Drives the real DeviceScanner, DeviceManager and controllers against TelinkMeshDevice objects
 * placed on BleAir. Each test saves the mesh name and password, finds its device through scan,
 * then connects through connect, whose listener turns disconnections and reads into strings in
 * events. Time moves only when idle runs the paused main looper, so login waits and retries are
 * reached by idling rather than by waiting.
 */
package com.melmelio.core.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

/**
 * The Telink mesh rules the light and plug jobs rest on, against stand-in mesh devices: found by
 * the scanner, logged in with the user's mesh credentials, commands encrypted, applied and
 * reported back, and the failure paths (wrong password, a device that does not answer).
 */
@RunWith(RobolectricTestRunner.class)
public class TelinkMeshControllerTest {

    private static final String MESH = "home-mesh";
    private static final String PASSWORD = "s3cret";
    /**
     * JUnit creates a new instance for each test, so the list starts empty in each one.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        BleAir.setUp();
        // Devices built with PASSWORD accept this login, while one built with another password is
        // refused.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MESH, PASSWORD, "ltk");
    }

    /**
     * Advances the clock of Robolectric's main looper and runs the tasks due within it, so delays
     * pass without real time.
     */
    private static void idle(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private Device scan(TelinkMeshDevice standIn) {
        DeviceScanner.getInstance().startBLEScan();
        BleAir.advertise();
        idle(1);
        return DeviceManager.getInstance().getDeviceByAddress(standIn.mac);
    }

    private DeviceController connect(Device device) {
        DeviceController controller = DeviceManager.getInstance().getController(device, true);
        controller.registerDeviceListener(new DeviceController.DeviceListener() {
            public void onConnected(DeviceController c) { events.add("connected"); }
            // Records only the first status code: -11 for a refused login, -1 when the login wait
            // runs out and 133 after the retries, as the tests expect.
            public void onDisconnected(DeviceController c, int... status) { events.add("disconnected " + status[0]); }
            public void onRead(DeviceController c, String property, Object... values) { events.add(property + "=" + values[0]); }
            public void onWrite(DeviceController c, String property, Object... values) { }
            public void onChange(DeviceController c, String property, Object... values) { }
        });
        controller.connect();
        // Three seconds cover the login in the tests where it succeeds.
        idle(3);
        return controller;
    }

    @Test
    public void scannedLightLogsInAndAppliesCommands() {
        TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:01", MESH, PASSWORD, 1));
        Device device = scan(light);
        assertNotNull(device);
        assertEquals("SMLm-c9", device.modelName);
        assertEquals(1, device.meshId);

        DeviceController controller = connect(device);
        assertTrue(events.toString(), controller.isConnected());
        assertTrue(light.isLoggedIn());

        controller.write("power_state", 0);
        controller.write("white_brightness", 50);
        idle(1);
        // The device holds 64 for the written 50, so the controller converts the brightness before
        // sending rather than passing the number through.
        assertEquals(light.commands.toString(), 0, light.power);
        assertEquals(64, light.whiteBrightness);

        controller.read("power_state");
        idle(1);
        assertTrue(events.toString(), events.contains("power_state=0"));
    }

    @Test
    public void groupWrittenAndReadBackAddressesTheGroup() {
        TelinkMeshDevice plug = BleAir.add(TelinkMeshDevice.plug("A4:C1:38:00:00:02", MESH, PASSWORD, 2));
        TelinkMeshController controller = (TelinkMeshController) connect(scan(plug));

        controller.write("mesh_groups", true, 5);
        idle(1);
        // Group 5 is stored on the plug as 5, while the read below lists it as the address 0x8005.
        assertEquals(List.of(5), plug.groups);
        controller.read("mesh_groups");
        idle(1);
        assertTrue(events.toString(), events.contains("mesh_groups=2"));
        assertEquals(List.of(0x8005), controller.getValues("mesh_groups")[1]);

        // The write to 0x8005 reaches the plug as a group member and turns it off; 0x8006 is not
        // one of its groups, so colorBrightness keeps 100.
        controller.writeInternal(0x8005, "power_state", 0);
        controller.writeInternal(0x8006, "color_brightness", 50);
        idle(1);
        assertEquals(0, plug.power);
        assertEquals(100, plug.colorBrightness);
    }

    @Test
    public void wrongMeshPasswordIsRefusedAndNothingIsWritten() {
        // This device's password differs from the saved s3cret.
        TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:03", MESH, "other", 3));
        DeviceController controller = connect(scan(light));

        assertTrue(events.toString(), events.contains("disconnected -11"));
        assertFalse(controller.isConnected());
        controller.write("power_state", 0);
        idle(1);
        assertFalse(light.isLoggedIn());
        // After the refusal the write sends nothing: no command reaches the device and power keeps
        // 1.
        assertTrue(light.commands.isEmpty());
        assertEquals(1, light.power);

        // the refusal ends the login wait: no second, non-auth disconnection later
        idle(6);
        assertEquals(List.of("disconnected -11"), events);
    }

    @Test
    public void deviceWithoutMeshNameFailsTheLoginWaitWithoutCrashing() {
        TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:05", MESH, PASSWORD, 5));
        Device device = scan(light);
        // a device known without a friendly name: its controller has no mesh name to log in with
        device.friendlyName = null;
        // A freshly opened controller is put in the map, so connect uses one built from the device
        // without a friendly name.
        DeviceManager.getInstance().putControllerToDeviceMap(device, device.openController());
        DeviceController controller = connect(device);

        // the login wait runs out and the connection is failed
        idle(6);
        // The expired wait reports -1 rather than the -11 of a refusal.
        assertTrue(events.toString(), events.contains("disconnected -1"));
        assertFalse(controller.isConnected());
    }

    @Test
    public void statusReadAfterATimeReadIsSentAndAnswered() {
        TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:06", MESH, PASSWORD, 6));
        DeviceController controller = connect(scan(light));

        // the time read stays pending; it must not hold back the status request
        controller.read("time");
        idle(1);
        // The device's power changes after the time read, so reading power_state=0 shows a fresh
        // status answer.
        light.power = 0;
        controller.read("power_state");
        idle(1);
        // 0xDA in the recorded commands shows the status request went out.
        assertTrue(light.commands.toString(), light.commands.contains(0xDA));
        assertTrue(events.toString(), events.contains("power_state=0"));
    }

    @Test
    public void deviceThatDoesNotAnswerEndsInDisconnectionAfterTheRetries() {
        TelinkMeshDevice light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:04", MESH, PASSWORD, 4));
        Device device = scan(light);
        // Answering is switched off after the scan, so the device is found but never replies to
        // the connection.
        light.answering = false;
        DeviceController controller = connect(device);
        assertTrue(events.isEmpty());
        // 186 seconds of looper time let the retries run out, ending in one disconnection with
        // status 133 and no connection attempt still running.
        idle(6 * 31);
        assertEquals(List.of("disconnected 133"), events);
        assertFalse(controller.isConnected());
        assertFalse(controller.isConnecting());
    }
}
