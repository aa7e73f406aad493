/*
 * Sends Parse push broadcasts to the app and checks the outcome. A push naming the Room class
 * leads to a sync request for the home authority, and running that sync stores the saved room
 * locally. A push reporting the User's removal signs the user out. setUp logs in a new user and
 * registers a matching account so syncs can be requested against it. It also marks the app as
 * being in the foreground.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** A Parse push names the changed class; the app syncs it, or logs out when the user is removed. */
@RunWith(RobolectricTestRunner.class)
public class SyncReceiverTest {

    private Application app;
    private ParseUser user;
    private Account account;

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        user = ParseUser.logIn(CloudTestSupport.newUser(true), PASSWORD);
        // Named after the user's e-mail; the sync status awaited below is looked up for this
        // account and the home authority.
        account = new Account(user.getEmail(), "com.melmelio");
        android.accounts.AccountManager.get(app).addAccountExplicitly(account, PASSWORD, null);
        LifecycleHandler.setIsAppInForeground(true);
    }

    private void push(String payload) {
        // setPackage keeps the broadcast inside this app. The payload goes under the Parse push
        // data extra as a JSON string.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", payload));
    }

    @Test
    public void pushNamingAClassSyncsIt() throws Exception {
        ParseObject room = new ParseObject("Room");
        room.put("owner", user);
        room.put("uuid", "room-9");
        room.put("displayName", "Attic");
        room.put("type", 1);
        // Saved on the server first, so the sync triggered by the push has a room to bring in.
        room.save();

        push("{\"model\":\"Room\",\"eventType\":\"update\"}");
        await("the sync request", () -> {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, HomeContract.AUTHORITY);
            // Status stays null until something requests a sync for this account and authority.
            return status != null && status.syncRequests > 0;
        });
        // The shadow resolver only records sync requests, so the helper runs the requested sync
        // and must report that it did.
        assertTrue(CloudTestSupport.runRequestedSync(account));
        await("the room", () -> {
            // Matches both uuid and display name, so a row that lacked the saved name would not
            // count.
            Cursor c = DatabaseHelper.getInstance(app).query("rooms", null, "uuid = ? AND displayName = ?", new String[]{"room-9", "Attic"}, null);
            int count = c.getCount();
            c.close();
            return count == 1;
        });
    }

    @Test
    public void pushOfTheUsersRemovalLogsOut() {
        push("{\"model\":\"User\",\"eventType\":\"removal\"}");
        await("the log-out", () -> ParseUser.getCurrentUser() == null);
    }
}
