package com.melmelio.core.model;

/**
 * Static class defining Preferences keys used to store Mesh information.
 */
public class Mesh
{
    /**
     * Shared preferences name.
     */
    public static final String PREFS_NAME = Mesh.class.getName();

    /**
     * The key for the auto-mesh flag.
     */
    public static final String KEY_AUTO_MESH = "pref_auto_mesh";
    /**
     * The key for the mesh enabling flag.
     */
    public static final String KEY_SETUP_MESH = "pref_enable_mesh";
    /**
     * The key for network name.
     */
    public static final String PREF_MESH_NAME = "mesh_name";
    /**
     * The key for network password.
     */
    public static final String PREF_MESH_PASSWORD = "mesh_password";
    /**
     * The key for long term-key.
     */
    public static final String PREF_LONG_TERM_KEY = "long_term_key";

    /**
     * Default value for auto-mesh pref
     */
    public static final boolean DEFAULT_AUTO_MESH = true;
    /**
     * Default value for setup mesh pref
     */
    public static final boolean DEFAULT_SETUP_MESH = false;
}
