package com.melmelio.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.melmelio.core.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The pending mesh operations (devices to unprovision or regroup once reachable) that the screens
 * and the sync add to: the set the start loads, kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class DelayedMeshOperationManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void operationsAddedAreLoadedAgainByTheNextStartUntilRemoved() {
        DelayedMeshOperationManager.addOperation(app, "dev-a");
        DelayedMeshOperationManager.addOperation(app, "dev-b");

        restart();
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation("dev-a"));
        // the Telink controller looks the node up under its "_telink" key
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation("dev-b_telink"));

        DelayedMeshOperationManager.removeOperation(app, "dev-a");
        restart();
        assertFalse(DelayedMeshOperationManager.hasDelayedOperation("dev-a"));
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation("dev-b"));
    }

    @Test
    public void firstStartQueuesTheMeshDevicesAlreadyStored() {
        app.getSharedPreferences(DelayedMeshOperationManager.PREFS_NAME, 0).edit().clear().commit();
        device("dev-mesh", "SMLm-c9");
        device("dev-plug", "AWOXPLUG");

        restart();
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation("dev-mesh"));
        assertFalse(DelayedMeshOperationManager.hasDelayedOperation("dev-plug"));
    }

    /** The process ends (the set in memory is lost) and the application starts again. */
    private void restart() {
        DelayedMeshOperationManager.clearOperations();
        app.onCreate();
    }

    private void device(String uuid, String modelName) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("friendlyName", uuid);
        values.put("modelName", modelName);
        DatabaseHelper.getInstance(app).insert("devices", values);
    }
}
