/*
 * Checks what the app publishes for a watch under the "/home" Wear data item. The first test saves
 * mesh credentials and opens the home screen. It then inserts two devices, one group and two
 * memberships, and checks that a Wear job was scheduled. Running that job must put the devices
 * with their rooms, the group with its address and members, and the mesh name and long-term key
 * into the data map. The second test turns Play services off and expects no item. runJob calls
 * onHandleWork on a worker thread while idling the main looper.
 */
package com.melmelio.smart.control.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.wearable.DataMap;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.standin.gms.PlayServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** The watch gets the home (devices, groups, mesh) as the "/home" Wear data item. */
@RunWith(RobolectricTestRunner.class)
public class WearableJobIntentServiceTest {

    @Test
    public void dataChangeWhileInFrontPutsHomeForTheWatch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // JobIntentService keeps, per service, the JobScheduler of the first application that
        // enqueued: drop those of earlier tests.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Only the first and third values are checked at the end, as meshName and longTermKey.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(app, "home1234", "secret", "0123456789abcdef");
        // Built and left in front before the inserts, so it receives the broadcasts they send.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Rows the sync brings in broadcast DATA_CHANGED, which the home screen in front turns into
        // Wear work.
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        // Mesh addresses 1 and 2 also give the two rows distinct MAC addresses through the device
        // helper.
        db.insert(HomeContract.Devices.TABLE_NAME, device("device-1", "Ceiling light", 1), true);
        db.insert(HomeContract.Devices.TABLE_NAME, device("device-2", "Desk lamp", 2), true);
        ContentValues group = new ContentValues();
        group.put(HomeContract.Groups.UUID, "group-1");
        group.put(HomeContract.Groups.DISPLAY_NAME, "Downstairs");
        // Read back unchanged as the group's groupAddress.
        group.put(HomeContract.Groups.ADDRESS, 0x8002);
        db.insert(HomeContract.Groups.TABLE_NAME, group, true);
        for (String member : new String[]{"device-1", "device-2"}) {
            ContentValues link = new ContentValues();
            link.put(HomeContract.DevicesGroups.GROUP_UUID, "group-1");
            link.put(HomeContract.DevicesGroups.DEVICE_UUID, member);
            db.insert(HomeContract.DevicesGroups.TABLE_NAME, link, true);
        }
        // Delivers the broadcasts queued by the inserts, so the home screen can enqueue the job
        // before the scheduler is checked.
        ShadowLooper.idleMainLooper();

        // The pending job is found by the service's JOB_ID, and its component must name the Wear
        // service.
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(WearableJobIntentService.JOB_ID);
        assertNotNull("no Wear job enqueued", job);
        assertEquals(WearableJobIntentService.class.getName(), job.getService().getClassName());
        runJob();

        DataMap home = PlayServices.getDataMap("/home");
        assertNotNull(home);
        List<String> devices = new ArrayList<>();
        for (DataMap device : home.getDataMapArrayList("devices")) {
            devices.add(device.getString("displayName") + "@" + device.getString("room"));
        }
        // Each entry joins the display name and the room from its row, both rows being in Kitchen,
        // and they are expected in insertion order.
        assertEquals(Arrays.asList("Ceiling light@Kitchen", "Desk lamp@Kitchen"), devices);
        DataMap downstairs = home.getDataMapArrayList("groups").get(0);
        assertEquals("Downstairs", downstairs.getString("displayName"));
        assertEquals(0x8002, downstairs.getInt("groupAddress"));
        // Member uuids come from the two membership rows inserted in the loop.
        assertEquals(Arrays.asList("device-1", "device-2"), downstairs.getStringArrayList("deviceUuids"));
        assertEquals("home1234", home.getString("meshName"));
        assertEquals("0123456789abcdef", home.getString("longTermKey"));
    }

    @Test
    public void withoutPlayServicesNothingReachesTheWatch() throws Exception {
        PlayServices.setAvailable(false);
        runJob();
        // With Play services unavailable, running the job must publish no /home item.
        assertNull(PlayServices.getDataMap("/home"));
    }

    /** Runs the enqueued work as JobIntentService does: onHandleWork on a background thread. */
    private static void runJob() throws InterruptedException {
        // setupService takes the service through its creation lifecycle before work is handed to
        // it.
        final WearableJobIntentService service = Robolectric.setupService(WearableJobIntentService.class);
        Thread worker = new Thread(() -> service.onHandleWork(new Intent()));
        worker.start();
        // At most 1000 rounds of a 10 ms join, about ten seconds. Each round idles the main
        // looper, so anything the worker posts there runs while it waits.
        for (int i = 0; i < 1000 && worker.isAlive(); i++) {
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        // A last idle runs whatever the worker posted just before it ended.
        ShadowLooper.idleMainLooper();
    }

    private static ContentValues device(String uuid, String name, int meshAddress) {
        ContentValues device = new ContentValues();
        device.put(HomeContract.Devices.UUID, uuid);
        device.put(HomeContract.Devices.FRIENDLY_NAME, name);
        device.put(HomeContract.Devices.DISPLAY_NAME, name);
        device.put(HomeContract.Devices.MODEL_NAME, "SMLm-c9");
        // Mesh address 1 gives a MAC ending in ":01" and 2 gives one ending in ":02"; the single
        // "0" prefix keeps this form only for one-digit addresses.
        device.put(HomeContract.Devices.MAC_ADDRESS, "A4:C1:38:00:00:0" + meshAddress);
        device.put(HomeContract.Devices.MESH_ADDRESS, meshAddress);
        device.put(HomeContract.Devices.ROOM, "Kitchen");
        return device;
    }
}
