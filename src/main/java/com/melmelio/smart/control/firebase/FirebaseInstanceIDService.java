/*
 * Sends each new Firebase push token to the current Parse installation, links that installation to
 * the signed-in user if there is one, and saves it in the background.
 */
package com.melmelio.smart.control.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class FirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        registerToken(token);
    }


    /**
     * Static so AwoxFirebaseMessagingService.onNewToken can reuse it. When there is no current
     * installation, the token is dropped.
     */
    static void registerToken(String token) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        if (installation != null) {
            installation.setDeviceToken(token);
            // Associate the device with a user
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                installation.put("user", user);
            }
            installation.saveInBackground();
        }
    }
}
