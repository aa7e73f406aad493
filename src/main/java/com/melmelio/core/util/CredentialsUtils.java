/*
 * Stores, reads and creates three mesh credentials (name, password and long-term key) in the app's
 * private shared preferences named by Mesh.PREFS_NAME, under "mesh_name", "mesh_password" and
 * "long_term_key". Callers get them back as a map keyed by the public KEY_ constants, not by those
 * preference keys. getCredentialsWithInit generates and saves a fresh set from the current Parse
 * user when any stored value is missing. overrideCredentials and initDemoCredentials overwrite all
 * three values directly.
 */
package com.melmelio.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.melmelio.core.model.Mesh;
import com.parse.ParseUser;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class CredentialsUtils {

    private static final String TAG = CredentialsUtils.class.getSimpleName();

    public static final String KEY_MESH_NAME = "MESH_NAME";
    public static final String KEY_MESH_PASSWORD = "MESH_PASSWORD";
    public static final String KEY_MESH_LTK = "MESH_LTK";

    /**
     * Builds a new credential set for the given user and saves it before returning it. The name is
     * the first 8 characters of the user's object id, so an id shorter than 8 characters makes
     * substring throw.
     */
    private static Map<String, String> initCredentials(Context context, ParseUser user) {
        SharedPreferences preferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);

        // init mesh_name
        String meshName = user.getObjectId().substring(0, 8);

        SecureRandom random = new SecureRandom();

        // The password and the key each start as 16 random bytes. Those bytes are turned into a
        // String, passed to StringUtils.getHash, and cut to the first 8 characters of the result.
        byte[] mesh_password = new byte[16];
        byte[] long_term_key = new byte[16];
        random.nextBytes(mesh_password);
        random.nextBytes(long_term_key);

        String meshPassword = StringUtils.getHash(new String(mesh_password)).substring(0, 8);
        String meshLTK = StringUtils.getHash(new String(long_term_key)).substring(0, 8);
        preferences.edit()
                .putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLTK)
                .apply();

        Map<String, String> credentials = new HashMap<>();
        credentials.put(KEY_MESH_NAME, meshName);
        credentials.put(KEY_MESH_PASSWORD, meshPassword);
        credentials.put(KEY_MESH_LTK, meshLTK);

        return credentials;
    }

    public static Map<String, String> getCredentialsWithInit(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);

        String meshName = preferences.getString("mesh_name", null);
        String meshPassword = preferences.getString("mesh_password", null);
        String meshLTK = preferences.getString("long_term_key", null);

        // All three keys start mapped to null, so the caller still gets every key when nothing is
        // stored and no user is logged in.
        Map<String, String> credentials = new HashMap<>();
        credentials.put(KEY_MESH_NAME, null);
        credentials.put(KEY_MESH_PASSWORD, null);
        credentials.put(KEY_MESH_LTK, null);

        // The set counts as missing if any single value is absent. A partial stored set is then
        // replaced entirely by newly generated values.
        if (meshName == null || meshPassword == null || meshLTK == null) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                credentials = initCredentials(context, user);
            }
        } else {
            credentials = new HashMap<>();
            credentials.put(KEY_MESH_NAME, meshName);
            credentials.put(KEY_MESH_PASSWORD, meshPassword);
            credentials.put(KEY_MESH_LTK, meshLTK);
        }

        return credentials;
    }

    /**
     * Replaces all three stored values without checking them, so a later getCredentialsWithInit
     * returns these values instead of generating new ones.
     */
    public static void overrideCredentials(Context context, String meshName, String meshPassword, String meshLTK) {
        SharedPreferences preferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putString("mesh_name", meshName)
                .putString("mesh_password", meshPassword)
                .putString("long_term_key", meshLTK)
                .apply();
    }

    /**
     * Reads the stored values without generating anything, so any missing value appears as null in
     * the returned map.
     */
    public static Map<String, String> getCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);

        String meshName = preferences.getString("mesh_name", null);
        String meshPassword = preferences.getString("mesh_password", null);
        String meshLTK = preferences.getString("long_term_key", null);

        Map<String, String> credentials = new HashMap<>();
        credentials.put(KEY_MESH_NAME, meshName);
        credentials.put(KEY_MESH_PASSWORD, meshPassword);
        credentials.put(KEY_MESH_LTK, meshLTK);

        return credentials;
    }

    /**
     * Writes a fixed set of values over whatever was stored. A later getCredentialsWithInit then
     * finds all three values present and returns them unchanged.
     */
    public static void initDemoCredentials(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
        preferences.edit()
                .putString("mesh_name", "DemoMesh")
                .putString("mesh_password", "1234")
                .putString("long_term_key", "a1b2c3d4")
                .apply();
    }
}
