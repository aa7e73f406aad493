/*
 * Runs the sync end to end against a local Parse server, with a fresh user and sync account for
 * each test. setUp resets the server support, logs the user in, adds the account and counts each
 * ACTION_SYNC_FINISHED broadcast. fullSync waits for that count to grow past its starting value.
 * Tests seed the local database or the server, sync, and then poll both sides with await rather
 * than asserting at once. The cases cover upload, download, deletion, conflict, credential restore
 * and log-out on an invalid session.
 */
package com.melmelio.core.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.GroupSettingsActivity;
import com.melmelio.smart.control.Home;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.cloud.CloudTestSupport;
import com.melmelio.smart.control.lights.PaletteFragment;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyLight;
import com.parse.ParseCloud;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** The cloud sync run by the framework through SyncService (on request and on local changes), against the local Parse server. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {

    private Application app;
    private DatabaseHelper db;
    private ParseUser user;
    private Account account;
    /**
     * Counts sync-finished broadcasts over the whole test; fullSync compares against the value it
     * read before starting.
     */
    private final AtomicInteger finished = new AtomicInteger();

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        db = DatabaseHelper.getInstance(app);
        // The user is logged in before addAccount, so the sync account belongs to a user with a
        // session.
        user = ParseUser.logIn(CloudTestSupport.newUser(true), PASSWORD);
        account = CloudTestSupport.addAccount(user);
        // The receiver stays registered for the whole test. Tests that never call fullSync leave
        // the count unused.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.incrementAndGet();
            }
        }, new IntentFilter(SyncAdapter.ACTION_SYNC_FINISHED));
    }

    private void fullSync() throws Exception {
        // Read before starting, so a broadcast from an earlier sync cannot satisfy this wait.
        int before = finished.get();
        CloudTestSupport.runFullSync(account);
        await("the end of the sync", () -> finished.get() > before);
    }

    private void insert(String table, Object... pairs) {
        ContentValues values = new ContentValues();
        // Arguments come as column, value pairs. Each value is stored in its string form, so 1
        // becomes "1". An odd count throws ArrayIndexOutOfBoundsException on the last column.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        db.insert(table, values);
    }

    private List<ParseObject> server(String className) {
        try {
            // Only objects owned by this test's user are returned, so rows of other users don't
            // change the sizes. A query failure fails the test as an AssertionError.
            return ParseQuery.getQuery(className).whereEqualTo("owner", user).find();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int rows(String table, String selection, String... args) {
        Cursor c = db.query(table, null, selection, args, null, true);
        int count = c.getCount();
        // The cursor is closed before returning, because await may call this many times while
        // polling.
        c.close();
        return count;
    }

    @Test
    public void localChangesAreUploadedServerObjectsDownloadedAndDeletionsPushed() throws Exception {
        // Local rows that are not yet on the server: a room, a device in it, a group, and the join
        // row putting the device in the group.
        insert("rooms", "uuid", "room-1", "displayName", "Kitchen", "address", "32769", "type", 1);
        insert("devices", "uuid", "device-1", "friendlyName", "Lamp", "modelName", "SMLm-c9", "displayName", "Lamp",
                "room", "Kitchen", "roomUuid", "room-1", "macAddress", "A4:C1:38:00:00:01", "address", "1");
        insert("groups", "uuid", "group-1", "displayName", "Downstairs", "address", "32770");
        insert("devices_groups", "device_uuid", "device-1", "group_uuid", "group-1");
        // A room that exists only on the server, so the sync must download it.
        ParseObject remoteRoom = new ParseObject("Room");
        remoteRoom.put("owner", user);
        remoteRoom.put("uuid", "room-2");
        remoteRoom.put("displayName", "Garden");
        remoteRoom.put("address", "32771");
        remoteRoom.put("type", 2);
        remoteRoom.save();

        fullSync();
        // Both sides are polled: one device and one group uploaded, and the server room stored
        // locally with dirty 0.
        await("the uploads and downloads", () -> server("Device").size() == 1 && server("Group").size() == 1
                && rows("rooms", "uuid = ? AND dirty = 0", "room-2") == 1);

        ParseObject device = server("Device").get(0);
        assertEquals("device-1", device.getString("uuid"));
        // The device points at its room through a typedRoom pointer, checked by uuid.
        assertEquals("room-1", device.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
        ParseObject group = server("Group").get(0);
        // Group membership reaches the server as a devices relation built from the local join row.
        assertEquals("device-1", group.getRelation("devices").getQuery().find().get(0).getString("uuid"));
        assertEquals(2, server("Room").size());
        assertEquals(1, rows("rooms", "uuid = ? AND displayName = ? AND dirty = 0", "room-2", "Garden"));
        // Every device row is marked clean and has a non-zero update time after the upload.
        assertEquals(0, rows("devices", "dirty != 0 OR updated_at = 0"));

        // A room deleted here is deleted on the server by the next sync.
        db.delete("rooms", "uuid = ?", new String[]{"room-1"});
        // delete leaves a tombstone: the row stays, marked deleted, until a sync pushes the
        // deletion.
        assertEquals(1, rows("rooms", "uuid = ? AND deleted != 0", "room-1"));
        fullSync();
        await("the deletion on the server", () -> server("Room").size() == 1);
        assertEquals("room-2", server("Room").get(0).getString("uuid"));
        // Once the deletion reaches the server, the tombstone is removed locally.
        assertEquals(0, rows("rooms", "uuid = ?", "room-1"));
    }

    @Test
    public void groupCreatedAndFavouriteSavedOnTheirScreensReachTheServerThroughTheFrameworksUploadSync() throws Exception {
        insert("devices", "uuid", "lamp-a", "friendlyName", "Lamp A", "modelName", "SMLm-c9", "displayName", "Lamp A",
                "room", "Kitchen", "macAddress", "A4:C1:38:00:00:21", "address", "33");
        // A group that is not yet stored; the settings screen saves it.
        GroupItem created = new GroupItem("group-new", "SmartGROUP", null, 0x8007, 0);
        GroupSettingsActivity group = Robolectric.buildActivity(GroupSettingsActivity.class,
                new Intent(app, GroupSettingsActivity.class).putExtra("group_item", created)).setup().get();
        Home.idle();
        ((TextInputLayout) group.findViewById(R.id.display_name)).getEditText().setText("Living");
        Home.click(group.findViewById(android.R.id.list), "Lamp A");
        // Saving writes the group with its typed name and the ticked lamp.
        Shadows.shadowOf(group).clickMenuItem(R.id.menu_save);
        Home.idle();

        // BleAir is set up before the legacy bulb is added and its palette screen is opened.
        BleAir.setUp();
        ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:02"), "Desk lamp");
        ControlScreens.legacyOpen("Desk lamp", PaletteFragment.class).getView().findViewById(R.id.add_to_favorites).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ControlScreens.find(dialog.getWindow().getDecorView(), EditText.class)).setText("Reading");
        // Confirming the dialog saves the favourite under the typed name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Home.idle();

        // No log-in, push or requestSync: the framework syncs on the change the database told it of.
        assertTrue(CloudTestSupport.runUploadSync());
        await("the group and the favourite on the server", () -> server("Group").size() == 1 && server("LightingFavorite").size() == 1);
        assertEquals("Living", server("Group").get(0).getString("displayName"));
        assertEquals("lamp-a", server("Group").get(0).getRelation("devices").getQuery().find().get(0).getString("uuid"));
        assertEquals("Reading", server("LightingFavorite").get(0).getString("name"));
    }

    @Test
    public void serverEditWinsOverALocalEditOfTheSameRow() throws Exception {
        insert("rooms", "uuid", "room-1", "displayName", "Kitchen", "address", "32769", "type", 1);
        fullSync();
        await("the upload", () -> server("Room").size() == 1);
        ParseObject room = server("Room").get(0);
        room.put("displayName", "Dining room");
        room.save();
        ContentValues edit = new ContentValues();
        edit.put("displayName", "Cellar");
        // The local edit happens after the server edit, yet the next sync keeps the server's
        // value.
        db.update("rooms", edit, "uuid = ?", new String[]{"room-1"});

        fullSync();

        // The server copy is unchanged, so the local edit was not uploaded over it.
        assertEquals("Dining room", server("Room").get(0).getString("displayName"));
        // Locally the row takes the server's name and is marked clean.
        await("the download", () -> rows("rooms", "uuid = ? AND displayName = ? AND dirty = 0", "room-1", "Dining room") == 1);
    }

    @Test
    public void meshCredentialsAreUploadedAndRestoredOnAnotherInstall() throws Exception {
        // The first call creates the credentials, with the mesh name taken from the first 8
        // characters of the user's object id.
        Map<String, String> created = CredentialsUtils.getCredentialsWithInit(app);
        assertEquals(user.getObjectId().substring(0, 8), created.get(CredentialsUtils.KEY_MESH_NAME));
        CloudTestSupport.runFullSync(account);
        await("the mesh credential on the server", () -> server("Credential").size() == 1);
        ParseObject credential = server("Credential").get(0);
        assertEquals("mesh", credential.getString("service"));
        // The mesh password is kept on the server as the access_token of a credential with service
        // mesh.
        assertEquals(created.get(CredentialsUtils.KEY_MESH_PASSWORD), credential.getString("access_token"));

        // Another install of the same account starts with no credentials and gets them from the sync.
        CredentialsUtils.overrideCredentials(app, null, null, null);
        CloudTestSupport.runFullSync(account);
        // Waits until the whole local credential map equals the one created, so the download
        // restores every entry.
        await("the restored credentials", () -> created.equals(CredentialsUtils.getCredentials(app)));
    }

    /** Mesh credentials kept on the server by another install are taken as they are, punctuation included. */
    @Test
    public void meshCredentialsWithPunctuationOnTheServerAreRestoredAsTheyAre() throws Exception {
        // A credential as another install stored it, with client_id as the mesh name and
        // access_token as the password.
        ParseObject stored = new ParseObject("Credential");
        stored.put("owner", user);
        stored.put("service", "mesh");
        stored.put("client_id", "Home.mesh");
        stored.put("access_token", "(1234");
        stored.put("refresh_token", "a1.b2");
        stored.save();

        CloudTestSupport.runFullSync(account);
        await("the restored credentials", () -> "(1234".equals(CredentialsUtils.getCredentials(app).get(CredentialsUtils.KEY_MESH_PASSWORD)));
        assertEquals("Home.mesh", CredentialsUtils.getCredentials(app).get(CredentialsUtils.KEY_MESH_NAME));
        // Restoring does not upload a second credential or rewrite the stored one.
        assertEquals(1, server("Credential").size());
        assertEquals("(1234", server("Credential").get(0).getString("access_token"));
    }

    @Test
    public void zigbeeCredentialsComeFromTheCloudFunctionAndStayTheSame() throws Exception {
        Map<String, Object> params = Collections.singletonMap("session", user.getSessionToken());
        ParseObject first = ParseCloud.callFunction("getZigbeeCredentials", params);
        ParseObject second = ParseCloud.callFunction("getZigbeeCredentials", params);
        // Two calls give the same client_id, so the function does not create new credentials on
        // each call.
        assertEquals(first.getString("client_id"), second.getString("client_id"));
        assertEquals(16, first.getString("refresh_token").length());

        CloudTestSupport.runFullSync(account);
        // The sync stores the function's access_token and client_id as the local ZigBee password
        // and name.
        await("the zigbee credentials", () -> first.getString("access_token").equals(
                MeshCredentialsUtils.getZigBeeMeshCredentialsFromLocalPreferences(app).get(MeshCredentialsUtils.KEY_ZIGBEE_MESH_PASSWORD)));
        assertEquals(first.getString("client_id"),
                MeshCredentialsUtils.getZigBeeMeshCredentialsFromLocalPreferences(app).get(MeshCredentialsUtils.KEY_ZIGBEE_MESH_NAME));
    }

    @Test
    public void invalidSessionLogsTheUserOut() throws Exception {
        assertNotNull(ParseUser.getCurrentUser());
        // The server invalidates the session while the client still holds it.
        CloudTestSupport.revokeSession(user.getSessionToken());

        // Sync requests do nothing in the background, so the app is marked as in the foreground
        // first.
        com.melmelio.core.application.LifecycleHandler.setIsAppInForeground(true);
        SyncAdapter.requestSync(app, false);
        // The sync sets this flag when it logs out, and the current Parse user is then gone.
        await("the log-out", () -> com.melmelio.core.util.AccountUtils.mIsLoggedOut);
        assertEquals(null, ParseUser.getCurrentUser());
    }
}
