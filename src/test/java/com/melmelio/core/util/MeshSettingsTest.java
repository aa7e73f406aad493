/*
 * Checks that MeshUtils.enableMesh is true when either the automatic or the manual mesh preference
 * is set, and that DeviceManager's mesh flag follows that result. Also checks that credentials
 * stored through MeshCredentialsUtils are the ones that CredentialsUtils and the mesh name and
 * password getters read back.
 */
package com.melmelio.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melmelio.core.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The mesh settings and the mesh credentials that the login to a mesh light rests on. */
@RunWith(RobolectricTestRunner.class)
public class MeshSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void meshIsEnabledByTheAutomaticOrTheManualSetting() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit() writes synchronously, so enableMesh reads the new values right away.
        prefs.edit().putBoolean("pref_auto_mesh", false).putBoolean("pref_enable_mesh", false).commit();
        assertFalse(MeshUtils.enableMesh(app));
        // With both preferences false, DeviceManager also reports mesh disabled after the call.
        assertFalse(DeviceManager.getInstance().isMeshEnabled());

        prefs.edit().putBoolean("pref_enable_mesh", true).commit();
        assertTrue(MeshUtils.enableMesh(app));

        // The automatic setting alone is enough, even with the manual one off.
        prefs.edit().putBoolean("pref_auto_mesh", true).putBoolean("pref_enable_mesh", false).commit();
        assertTrue(MeshUtils.enableMesh(app));
        assertTrue(DeviceManager.getInstance().isMeshEnabled());
    }

    @Test
    public void downloadedCredentialsAreTheOnesTheMeshLoginUses() {
        // no user signed in (an earlier test may have left one): an incomplete set is neither
        // completed nor stored
        com.parse.ParseUser.logOut();
        // A name without a password or LTK, given while no user is signed in, leaves the password
        // and the LTK unset.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(app, "ab12cd34", null, null);
        Map<String, String> none = CredentialsUtils.getCredentialsWithInit(app);
        assertNull(none.get(CredentialsUtils.KEY_MESH_PASSWORD));
        assertNull(CredentialsUtils.getCredentials(app).get(CredentialsUtils.KEY_MESH_LTK));

        // as SyncAdapter.onDownloadCredentials stores the user's "mesh" Credential
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(app, "ab12cd34", "5f3a9c1e", "0d7b2e44");
        Map<String, String> credentials = CredentialsUtils.getCredentialsWithInit(app);
        assertEquals("ab12cd34", credentials.get(CredentialsUtils.KEY_MESH_NAME));
        assertEquals("5f3a9c1e", credentials.get(CredentialsUtils.KEY_MESH_PASSWORD));
        assertEquals("0d7b2e44", credentials.get(CredentialsUtils.KEY_MESH_LTK));
        // These getters take no context, yet they return the same stored values.
        assertEquals("ab12cd34", MeshCredentialsUtils.getBLEMeshNameFromPreferences());
        assertEquals("5f3a9c1e", MeshCredentialsUtils.getBLEMeshPasswordFromPreferences());
    }
}
