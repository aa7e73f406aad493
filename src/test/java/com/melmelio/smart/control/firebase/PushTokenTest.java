/*
 * Signs up a fresh Parse user against a local Parse server and passes a new token to the messaging
 * service's onNewToken. It then polls the server's REST API until the current installation carries
 * that token, and checks that the installation's user pointer names the new user. Each polling
 * pass runs the main looper and reads the installation through the get helper with the user's
 * session token. tearDown logs the user out, so the next test starts signed out.
 */
package com.melmelio.smart.control.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A new FCM token reaches the Parse installation on the server, linked to the signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class PushTokenTest {

    /**
     * Runs after each test so the signed-up user's session does not carry into the next one.
     */
    @After
    public void tearDown() {
        ParseUser.logOut();
    }

    @Test
    public void newTokenIsSavedOnTheInstallationWithTheUser() throws Exception {
        // A 12-character slice of a random UUID gives each run a new username, so repeated runs
        // against the same server do not hit an existing account.
        String email = "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("Password1");
        user.signUp();
        String token = "token-" + UUID.randomUUID();

        Robolectric.buildService(AwoxFirebaseMessagingService.class).create().get().onNewToken(token);

        JSONObject saved = null;
        // Polls for at most 20 seconds (20000 ms), because nothing here waits for the save
        // directly.
        long end = System.currentTimeMillis() + 20000;
        // Keeps looping while no installation has been fetched or the fetched one does not yet
        // hold this exact token.
        while (saved == null || !token.equals(saved.optString("deviceToken"))) {
            if (System.currentTimeMillis() > end) {
                fail("installation not saved: " + saved);
            }
            // Runs pending main-looper tasks, which Robolectric holds until told, so work posted
            // by the save can go on.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            String id = ParseInstallation.getCurrentInstallation().getObjectId();
            // The object id stays null until the installation has been saved once, so there is
            // nothing to fetch yet; a refused GET also gives null and the loop continues.
            saved = id == null ? null : get("classes/_Installation/" + id, user.getSessionToken());
        }
        // The user field is a pointer, so its JSON object holds the linked user's objectId.
        assertEquals(user.getObjectId(), saved.getJSONObject("user").getString("objectId"));
    }

    /** A GET on the local Parse server's REST API, as the app's client; null when it is refused. */
    private static JSONObject get(String path, String sessionToken) throws Exception {
        // Joins the path under the server's /parse/ mount, for example classes/_Installation/<id>.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "smartcontrol");
        connection.setRequestProperty("X-Parse-Client-Key", "smartcontrol-client");
        connection.setRequestProperty("X-Parse-Session-Token", sessionToken);
        // Any status other than 200 returns null instead of reading the body, and the polling loop
        // treats that as not saved yet.
        if (connection.getResponseCode() != 200) {
            return null;
        }
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
