/*
 * Tests the "update all" screen with a map from each device to its display name. The device helper
 * stores a row per device and gives the Device a distinct address and a reachability flag. In the
 * first test, the start click must start UpdateAllService, which the test then creates and starts
 * itself. The test captures each per-device service start with nextUpdate and fakes that service's
 * end with a broadcast built by ended. It checks that both reachable devices get services of their
 * kinds, the unreachable one never does, and a finished notice is broadcast. The second test
 * completes twelve devices, more than the list has rows for, and checks each stored firmware
 * version.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.ota.RevogiOTAService;
import com.melmelio.smart.control.ota.UpdateAllService;
import com.melmelio.smart.control.ota.ZigBeeMeshOTAService;
import com.melmelio.smartledrx.SmartLEDRx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * "Update all" runs the devices in view one after the other, each through the update
 * service of its kind, skipping one that is out of reach, and reports the end of the run.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAllTest {
    /**
     * Last byte of each test address. It is incremented per device and formatted as two hex
     * digits, for example 1 gives "01" and 12 gives "0C".
     */
    private static int count;

    /** One of the user's devices, stored with its room as the device list keeps it. */
    private static Device device(String modelName, String name, String room, boolean inReach) {
        // The random uuid keeps every stored row distinct. The model name is passed as both the
        // second and third constructor argument.
        Device device = new Device(UUID.randomUUID().toString(), modelName, modelName);
        ContentValues row = new ContentValues();
        row.put(HomeContract.Devices.UUID, device.uuid);
        row.put(HomeContract.Devices.DISPLAY_NAME, name);
        row.put(HomeContract.Devices.MODEL_NAME, modelName);
        row.put(HomeContract.Devices.ROOM, room);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert(HomeContract.Devices.TABLE_NAME, row);
        // The address is set only on the Device object; the stored row holds the uuid, name, model
        // and room.
        device.hardwareAddress = "A4:C1:38:00:02:" + String.format("%02X", ++count);
        // False marks the device as out of reach; the "away" lantern uses this and must be skipped
        // by the run.
        device.setLinkedByScan(inReach);
        return device;
    }

    @Test
    public void devicesAreUpdatedOneAfterTheOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        Device mesh = device("SMLm-c9", "Ceiling", "Kitchen", true);
        Device away = device("SMLm-c9", "Lantern", "Garden", false);
        Device zigbee = device("ESMLzm-c5-GU10", "Spot", "Hall", true);
        HashMap<Device, String> devices = new HashMap<>();
        devices.put(mesh, "Ceiling");
        devices.put(away, "Lantern");
        devices.put(zigbee, "Spot");
        Intent open = new Intent(app, UpdateAllActivity.class).putExtra(UpdateAllActivity.EXTRA_DEVICES, devices);
        UpdateAllActivity activity = Robolectric.buildActivity(UpdateAllActivity.class, open).setup().get();
        assertTrue(activity.findViewById(R.id.start_all_updates).isEnabled());
        android.view.View list = activity.findViewById(R.id.list_updatable_devices);
        // The list is given an exact 1080 by 1920 layout so its rows are created before the run
        // starts.
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        activity.findViewById(R.id.start_all_updates).performClick();
        ShadowLooper.idleMainLooper();
        // Robolectric only records a started service, so the test creates UpdateAllService and
        // calls startCommand on it itself.
        Intent run = shadowApp.getNextStartedService();
        assertEquals(UpdateAllService.class.getName(), run.getComponent().getClassName());
        Robolectric.buildService(UpdateAllService.class, run).create().startCommand(0, 1);

        // Each device update service reports its end the way the services broadcast it.
        Intent first = nextUpdate(shadowApp);
        app.sendBroadcast(ended(first, RevogiOTAService.PROGRESS_COMPLETED));
        Intent second = nextUpdate(shadowApp);
        // Compared as sets because HashMap iteration order decides which device runs first. The
        // away device never shows up here.
        assertEquals(new HashSet<>(Arrays.asList(MeshOTAService.class.getName(), ZigBeeMeshOTAService.class.getName())),
                new HashSet<>(Arrays.asList(first.getComponent().getClassName(), second.getComponent().getClassName())));

        // The second update ends aborted, and the run must still finish.
        app.sendBroadcast(ended(second, RevogiOTAService.PROGRESS_ABORTED));
        boolean finished = false;
        // Polls up to 60 times, 100 ms apart (about 6 seconds), idling the looper each time. Each
        // pass scans every broadcast sent so far for NOTIF_PROGRESS equal to PROGRESS_FINISHED.
        for (int i = 0; i < 60 && !finished; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowApp.getBroadcastIntents()) {
                finished |= UpdateAllService.PROGRESS_FINISHED.equals(sent.getStringExtra(UpdateAllService.NOTIF_PROGRESS));
            }
        }
        assertTrue(finished);
        // No third service was started, so the unreachable device was skipped.
        assertEquals(null, shadowApp.getNextStartedService());
    }

    @Test
    public void everyUpdatedDeviceKeepsTheNewVersionWhetherItsRowIsOnScreenOrNot() {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<Device, String> devices = new HashMap<>();
        // Twelve devices in a list only 480 pixels high, so fewer rows exist than devices, as
        // asserted below.
        for (int i = 0; i < 12; i++) {
            devices.put(device("SMLm-c9", "Light " + i, "Living room", true), "Light " + i);
        }
        Intent open = new Intent(app, UpdateAllActivity.class).putExtra(UpdateAllActivity.EXTRA_DEVICES, devices);
        UpdateAllActivity activity = Robolectric.buildActivity(UpdateAllActivity.class, open).setup().get();
        android.view.ViewGroup list = activity.findViewById(R.id.list_updatable_devices);
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 480);
        activity.findViewById(R.id.start_all_updates).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.getChildCount() < devices.size());

        for (Device device : devices.keySet()) {
            app.sendBroadcast(new Intent(MeshOTAService.FILTER).putExtra("DEVICE_ADDRESS", device.hardwareAddress)
                    .putExtra("STATE", RevogiOTAService.PROGRESS_COMPLETED));
        }
        ShadowLooper.idleMainLooper();
        for (Device device : devices.keySet()) {
            // Each device's stored firmware version must equal the bundled SmartLEDRx version,
            // whether or not it had a row on screen.
            assertEquals(SmartLEDRx.getVersion(), DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid));
        }
    }

    /**
     * Uses the started service's class name as the broadcast action. The device is identified by
     * the address read from the intent's EXTRA_DEVICE.
     */
    private static Intent ended(Intent update, int state) {
        Device device = update.getParcelableExtra(RevogiOTAService.EXTRA_DEVICE);
        return new Intent(update.getComponent().getClassName())
                .putExtra("DEVICE_ADDRESS", device.hardwareAddress).putExtra("STATE", state);
    }

    /** Waits for the run's next device update and returns the intent that started its service. */
    private static Intent nextUpdate(ShadowApplication shadowApp) throws InterruptedException {
        // Polls up to 60 times, 100 ms apart, idling the looper before each check. Every device
        // whose update starts must be marked as scanned. The poll fails with an AssertionError
        // after about 6 seconds.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                Device device = started.getParcelableExtra(RevogiOTAService.EXTRA_DEVICE);
                assertTrue(device.isScanned());
                return started;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no update started");
    }
}
