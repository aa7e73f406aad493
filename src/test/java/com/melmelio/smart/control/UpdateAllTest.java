package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.ota.RevogiOTAService;
import com.melmelio.smart.control.ota.UpdateAllService;
import com.melmelio.smart.control.ota.ZigBeeMeshOTAService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.UUID;

/**
 * Job 60: "update all" runs the devices in view one after the other, each through the update
 * service of its kind, skipping one that is out of reach, and reports the end of the run.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateAllTest {

    private static Device device(String modelName, String room, boolean inReach) {
        Device device = new Device(UUID.randomUUID().toString(), modelName, modelName);
        device.room = room;
        device.hardwareAddress = "A4:C1:38:00:02:0" + (int) (Math.random() * 9);
        device.setLinkedByScan(inReach);
        return device;
    }

    @Test
    public void devicesAreUpdatedOneAfterTheOther() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        Device mesh = device("SMLm-c9", "Kitchen", true);
        Device away = device("SMLm-c9", "Garden", false);
        Device zigbee = device("ESMLzm-c5-GU10", "Hall", true);
        HashMap<Device, String> devices = new HashMap<>();
        devices.put(mesh, "Ceiling");
        devices.put(away, "Lantern");
        devices.put(zigbee, "Spot");
        Intent open = new Intent(app, UpdateAllActivity.class).putExtra(UpdateAllActivity.EXTRA_DEVICES, devices);
        UpdateAllActivity activity = Robolectric.buildActivity(UpdateAllActivity.class, open).setup().get();
        assertTrue(activity.findViewById(R.id.start_all_updates).isEnabled());

        activity.findViewById(R.id.start_all_updates).performClick();
        ShadowLooper.idleMainLooper();
        Intent run = shadowApp.getNextStartedService();
        assertEquals(UpdateAllService.class.getName(), run.getComponent().getClassName());
        Robolectric.buildService(UpdateAllService.class, run).create().startCommand(0, 1);

        String first = nextKind(shadowApp);
        app.sendBroadcast(new Intent(first).putExtra("STATE", RevogiOTAService.PROGRESS_COMPLETED));
        String second = nextKind(shadowApp);
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList(MeshOTAService.class.getName(), ZigBeeMeshOTAService.class.getName())),
                new java.util.HashSet<>(java.util.Arrays.asList(first, second)));

        app.sendBroadcast(new Intent(second).putExtra("STATE", RevogiOTAService.PROGRESS_ABORTED));
        boolean finished = false;
        for (int i = 0; i < 60 && !finished; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent sent : shadowApp.getBroadcastIntents()) {
                finished |= UpdateAllService.PROGRESS_FINISHED.equals(sent.getStringExtra(UpdateAllService.NOTIF_PROGRESS));
            }
        }
        assertTrue(finished);
        assertEquals(null, shadowApp.getNextStartedService());
    }

    /** Waits for the run's next device update and returns the service class it went to. */
    private static String nextKind(ShadowApplication shadowApp) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper();
            Intent started = shadowApp.getNextStartedService();
            if (started != null) {
                Device device = started.getParcelableExtra(RevogiOTAService.EXTRA_DEVICE);
                assertTrue(device.isScanned());
                return started.getComponent().getClassName();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no update started");
    }
}
