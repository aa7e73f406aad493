/*
 * Builds a signed-in home with two rooms and one lamp in the first, registers the user's account
 * for sync, then checks the rooms screen against the local database and against the cloud Room
 * objects owned by the user. Every change goes through GroupSettingsActivity's save or delete
 * menu, after which the main looper is drained and the list is read from RoomsActivity, which
 * stays open across all edits. Uploads run only through runUploadSync, so the test decides when
 * local changes reach the server.
 */
package com.melmelio.smart.control;

import static com.melmelio.smart.control.Home.single;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.cloud.CloudTestSupport;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rooms screen lists the rooms; a room is added (with a unique name), renamed and deleted, shown at once and synced. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /**
     * The signed-in user; serverRooms queries the Room objects this user owns.
     */
    private ParseUser user;

    @Before
    public void home() throws Exception {
        CloudTestSupport.reset();
        user = Home.signIn();
        CloudTestSupport.addAccount(user);
        Home.room("room-1", "Kitchen", 0x8001);
        Home.room("room-2", "Bedroom", 0x8002);
        Home.device("lamp-a", "Lamp A", "SMLm-c9", "A4:C1:38:00:00:21", 0x21, "Kitchen");
        // Home.device was given the room by name only; this also sets the lamp's link to room-1 by
        // uuid.
        Home.db().getWritableDatabase().execSQL("UPDATE devices SET roomUuid = 'room-1'");
    }

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Test
    public void roomsListedAddedUniqueRenamedAndDeleted() throws Exception {
        // The home's first writes asked for the upload that puts it on the server.
        assertTrue(CloudTestSupport.runUploadSync());
        // Waits for both rooms on the server and for every device row to have a nonzero
        // updated_at.
        CloudTestSupport.await("the home on the server", () -> serverRooms().size() == 2
                && "0".equals(single("SELECT count(*) FROM devices WHERE updated_at = 0")));
        assertFalse("the sync's own writes ask for no sync", CloudTestSupport.runUploadSync());
        RoomsActivity rooms = Robolectric.buildActivity(RoomsActivity.class).setup().get();
        Home.idle();
        assertTrue(shown(rooms).toString(), shown(rooms).containsAll(List.of("Kitchen", "Bedroom")));

        Shadows.shadowOf(rooms).clickMenuItem(R.id.add);
        Intent add = Shadows.shadowOf(rooms).getNextStartedActivity();
        // The add menu starts group settings flagged as a new room; Robolectric only records the
        // start, so the activity is built by hand from that intent.
        assertTrue(add.getBooleanExtra("new_room", false));
        GroupSettingsActivity settings = Robolectric.buildActivity(GroupSettingsActivity.class, add).setup().get();
        Home.idle();
        // Lower-case kitchen clashes with the existing Kitchen, so the name check ignores case and
        // refuses the save with an error on the field.
        name(settings).getEditText().setText("kitchen");
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_save);
        Home.idle();
        assertNotNull(name(settings).getError());
        // Still two live rooms: the refused save wrote nothing.
        assertEquals("2", single("SELECT count(*) FROM rooms WHERE deleted = 0"));
        name(settings).getEditText().setText("Garage");
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_save);
        Home.idle();
        // The saved room has a nonzero type.
        assertEquals("1", single("SELECT count(*) FROM rooms WHERE displayName = 'Garage' AND type != 0"));
        // The rooms screen, still open, shows the new room without being rebuilt.
        assertTrue(shown(rooms).toString(), shown(rooms).contains("Garage"));

        // Uses room-1's uuid and address, so the settings screen edits the stored Kitchen room.
        GroupItem kitchen = new GroupItem("room-1", "Kitchen", null, 0x8001, 1);
        settings = GroupsTest.open(kitchen);
        name(settings).getEditText().setText("Cuisine");
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_save);
        // Runs four seconds of looper time so the rename can reach the device row.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // Devices keep the room's name as text, so the rename must rewrite it there too.
        assertEquals("Cuisine", single("SELECT room FROM devices WHERE uuid = 'lamp-a'"));
        assertTrue(shown(rooms).toString(), shown(rooms).contains("Cuisine") && !shown(rooms).contains("Kitchen"));

        GroupItem bedroom = new GroupItem("room-2", "Bedroom", null, 0x8002, 1);
        settings = GroupsTest.open(bedroom);
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_delete);
        Home.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        // room-2 is no longer counted among the rooms not flagged deleted.
        assertEquals("0", single("SELECT count(*) FROM rooms WHERE uuid = 'room-2' AND deleted = 0"));
        assertFalse(shown(rooms).toString(), shown(rooms).contains("Bedroom"));

        // No log-in, push or requestSync: the framework syncs on the changes the database told it of.
        assertTrue(CloudTestSupport.runUploadSync());
        // Garage and the renamed Cuisine remain; Bedroom is gone and Kitchen no longer exists
        // under that name.
        CloudTestSupport.await("the rooms on the server", () -> serverRooms().equals(Set.of("Cuisine", "Garage")));
    }

    private static List<String> shown(RoomsActivity rooms) {
        return Home.texts(rooms.findViewById(android.R.id.list));
    }

    /**
     * Reads the display names of the user's Room objects on the server; a ParseException becomes
     * an AssertionError, so callers need no throws clause.
     */
    private Set<String> serverRooms() {
        Set<String> names = new HashSet<>();
        try {
            for (ParseObject room : ParseQuery.getQuery("Room").whereEqualTo("owner", user).find()) {
                names.add(room.getString("displayName"));
            }
        } catch (ParseException e) {
            throw new AssertionError(e);
        }
        return names;
    }

    /**
     * The layout wrapping the room name field; its error shows a refused name.
     */
    private static TextInputLayout name(GroupSettingsActivity settings) {
        return settings.findViewById(R.id.display_name);
    }
}
