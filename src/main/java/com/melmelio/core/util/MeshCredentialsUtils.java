package com.melmelio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmelio.core.SingletonApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class for managing Mesh data.
 */

public class MeshCredentialsUtils {

    private static final String TAG = "MeshCredentialsUtils";

    /**
     * Constants for the mesh data.
     */
    public static final String KEY_MESH_NAME = "MESH_NAME";
    /**
     * These are keys of the returned maps, not of the stored preferences.
     */
    public static final String KEY_MESH_PASSWORD = "MESH_PASSWORD";
    public static final String KEY_MESH_LTK = "MESH_LTK";

    public static final String KEY_ZIGBEE_MESH_NAME = "ZIGBEE_MESH_NAME";
    public static final String KEY_ZIGBEE_MESH_PASSWORD = "ZIGBEE_MESH_PASSWORD";
    public static final String KEY_ZIGBEE_MESH_LTK = "ZIGBEE_MESH_LTK";

    /**
     * Update BLE mesh data stored locally in SharedPreferences.
     *
     * @param context {@link Context} from which we can retrieve the SharedPreferences.
     * @param meshName name of the mesh to be paired with the gateway.
     * @param meshPassword password of the mesh to be paired with the gateway.
     * @param meshLtk long term key of the mesh to be paired with the gateway.
     */
    public static void updateBLEMeshLocalPreferences(Context context, String meshName, String meshPassword, String meshLtk) {
        // Every method here uses the same preferences file. BLE and ZigBee entries differ by the
        // "zigbee_" prefix, so both sets live side by side. apply() writes to disk later, but
        // reads in this process see the new values at once.
        context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .edit()
                .putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLtk)
                .apply();
    }

    /**
     * Update ZigBee mesh data stored locally in SharedPreferences.
     *
     * @param context {@link Context} from which we can retrieve the SharedPreferences.
     * @param meshName name of the mesh to be paired with the gateway.
     * @param meshPassword string of the mesh to be paired with the gateway.
     * @param meshLtk long term key of the mesh to be paired with the gateway.
     */
    public static void updateZigBeeMeshLocalPreferences(Context context, String meshName, String meshPassword, String meshLtk) {
        // Passing null for a value removes that key, so later getters return their defaults.
        context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .edit()
                .putString("zigbee_mesh_name", meshName)
                .putString("zigbee_mesh_password", meshPassword)
                .putString("zigbee_long_term_key", meshLtk)
                .apply();
    }

    /**
     * Get a BLE mesh credentials stored locally in SharedPreferences.
     *
     * @param context {@link Context} from which we can retrieve the SharedPreferences.
     * @return HashMap containing String key, String value the mesh name, mesh password and the long term key
     */
    public static Map<String, String> getBLEMeshCredentialsFromLocalPreferences(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
        // Unset entries come back as null; the map always holds all three keys.
        String meshName = sharedPreferences.getString("mesh_name", null);
        String meshPassword = sharedPreferences.getString("mesh_password", null);
        String meshLtk = sharedPreferences.getString("long_term_key", null);

        Map<String, String>  meshCredentials = new HashMap<>();
        meshCredentials.put(KEY_MESH_NAME, meshName);
        meshCredentials.put(KEY_MESH_PASSWORD, meshPassword);
        meshCredentials.put(KEY_MESH_LTK, meshLtk);

        return meshCredentials;
    }

    /**
     * Get a Mesh name stored locally in SharedPreferences.
     *
     * @return Returns the Mesh name.
     */
    public static String getBLEMeshNameFromPreferences() {
        // Needs SingletonApplication.INSTANCE set. Returns "unpaired" when no name is stored.
        return  SingletonApplication.INSTANCE.getApplicationContext().getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .getString("mesh_name", "unpaired");
    }

    /**
     * Get a BLE mesh password stored locally in SharedPreferences.
     *
     * @return Returns the Mesh password.
     */
    public static String getBLEMeshPasswordFromPreferences() {
        // The default "1234" is the same password initDemoCredentials stores.
        return  SingletonApplication.INSTANCE.getApplicationContext().getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .getString("mesh_password", "1234");
    }

    /**
     * Get a ZigBee mesh credentials stored locally in SharedPreferences.
     *
     * @param context {@link Context} from which we can retrieve the SharedPreferences.
     * @return HashMap containing String key, String value the mesh name, mesh password and the long term key
     */
    public static Map<String, String> getZigBeeMeshCredentialsFromLocalPreferences(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
        String meshName = sharedPreferences.getString("zigbee_mesh_name", null);
        String meshPassword = sharedPreferences.getString("zigbee_mesh_password", null);
        String meshLtk = sharedPreferences.getString("zigbee_long_term_key", null);

        Map<String, String>  meshCredentials = new HashMap<>();
        meshCredentials.put(KEY_ZIGBEE_MESH_NAME, meshName);
        meshCredentials.put(KEY_ZIGBEE_MESH_PASSWORD, meshPassword);
        meshCredentials.put(KEY_ZIGBEE_MESH_LTK, meshLtk);

        return meshCredentials;
    }

    /**
     * Get a ZigBee mesh password stored locally in SharedPreferences.
     *
     * @return Returns the Mesh password.
     */
    public static String getZigBeeMeshPasswordFromPreferences() {

        // Same "1234" default as the BLE password getter.
        return  SingletonApplication.INSTANCE.getApplicationContext().getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .getString("zigbee_mesh_password", "1234");
    }

    /**
     * Initialize BLE Mesh credentials stored locally in SharedPreferences with demo values.
     *
     * @param context {@link Context} from which we can retrieve the SharedPreferences.
     */
    public static void initDemoCredentials(Context context) {

        // Overwrites any stored BLE credentials; ZigBee entries are untouched.
        context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE)
                .edit()
                .putString("mesh_name", "DemoMesh")
                .putString("mesh_password", "1234")
                .putString("long_term_key", "a1b2c3d4")
                .apply();
    }


}
