/*
 * Collects string keys and defaults for mesh settings: a preferences file name with keys for the
 * BLE mesh name, password and long-term key, their Zigbee counterparts, database column names,
 * feature-toggle keys and the two mesh service names.
 */
package com.melmelio.core.model;

public class MeshConstants {
    public static final String PREFS_NAME = "com.melmelio.core.model.Mesh";

    public static final String PREF_MESH_NAME = "mesh_name";
    public static final String PREF_MESH_PASSWORD = "mesh_password";
    public static final String PREF_LONG_TERM_KEY = "long_term_key";

    // Bluetooth mesh constants

    public static final String KEY_MESH_ENABLED = "pref_mesh_enabled";
    public static final String MESH_TIP_ENABLED = "pref_mesh_tip_enabled";
    public static final String KEY_FORCE_MESH_NETWORK = "pref_enable_mesh";
    public static final boolean DEFAULT_MESH_ENABLED = true;
    public static final String DEFAULT_MESH_PASSWORD = "1234";
    public static final String DEFAULT_MESH_LONG_TERM_KEY= "a1b2c3d4";
    public static final String MESH_NAME_COLUMN_NAME = "client_id";
    public static final String MESH_PASSWORD_COLUMN_NAME = "access_token";
    public static final String LONG_TERM_KEY_COLUMN_NAME = "refresh_token";

    // Zigbee mesh constants

    public static final String PREF_ZIGBEE_MESH_NAME = "zigbee_mesh_name";
    /**
     * The Zigbee keys repeat the BLE mesh keys with a zigbee_ prefix, so the two networks' values
     * live under distinct keys.
     */
    public static final String PREF_ZIGBEE_MESH_PASSWORD = "zigbee_mesh_password";
    public static final String PREF_ZIGBEE_LONG_TERM_KEY = "zigbee_long_term_key";

    // BLE mesh network service constants

    public static final String SERVICE_NAME_MESH_BLE = "mesh";
    public static final String SERVICE_NAME_MESH_ZIGBEE = "zigbee";
}
