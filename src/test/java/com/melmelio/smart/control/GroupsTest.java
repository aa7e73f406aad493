/*
 * Covers the group list reached from the drawer and the create, edit and delete flows of the group
 * settings screen, all against the app database filled through Home. Before each test there is a
 * signed-in user, a Kitchen room and two lamps in it. The list test stores groups directly and
 * marks both lamps as scanned before opening the list. The settings test hands a GroupItem to
 * GroupSettingsActivity through open, toggles members by clicking their rows, saves or deletes
 * from the menu, and checks the groups and devices_groups tables along with the queued mesh
 * operations.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The group list from the drawer, and a group created, edited and deleted. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * The mesh addresses 0x21 and 0x22 give the lamps distinct nodes, and the room name "Kitchen"
     * ties both of them to the room stored just before.
     */
    @Before
    public void home() throws Exception {
        Home.signIn();
        Home.room("room-1", "Kitchen", 0x8001);
        Home.device("lamp-a", "Lamp A", "SMLm-c9", "A4:C1:38:00:00:21", 0x21, "Kitchen");
        Home.device("lamp-b", "Lamp B", "SMLm-c9", "A4:C1:38:00:00:22", 0x22, "Kitchen");
    }

    @Test
    public void drawerGroupsListsGroupsAndOpensGroupControl() {
        Home.group("group-1", "Downstairs", 0x8005, "lamp-a", "lamp-b");
        Home.group("group-2", "Upstairs", 0x8006);
        // Marking the lamps as scanned gets a controller for each from DeviceManager; the group
        // item that is opened must then carry both device items.
        Home.scanned("lamp-a", "Lamp A", "SMLm-c9", "A4:C1:38:00:00:21");
        Home.scanned("lamp-b", "Lamp B", "SMLm-c9", "A4:C1:38:00:00:22");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Drawer positions count the header views, so the groups entry is the second row after the
        // headers; the view is passed as null because only the position is used.
        drawer.performItemClick(null, drawer.getHeaderViewsCount() + 1, 0);
        Home.idle();

        List<String> texts = Home.texts(main.findViewById(R.id.container));
        assertTrue(texts.toString(), texts.containsAll(List.of("Downstairs", "Upstairs")));
        Home.click(main.findViewById(R.id.container), "Downstairs");
        Intent control = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), control.getComponent().getClassName());
        // The group reaches the control screen as a parcelable with Downstairs' two members, and
        // the mesh address 0x8005 travels as its own extra.
        GroupItem item = control.getParcelableExtra("item");
        assertEquals(2, item.deviceItems.size());
        assertEquals(0x8005, control.getIntExtra("mesh_address", 0));
    }

    @Test
    public void groupCreatedEditedAndDeletedWithMeshRewriteQueued() {
        // A group not yet stored, with a default name that is replaced before saving.
        GroupItem created = new GroupItem("group-new", "SmartGROUP", null, 0x8007, 0);
        GroupSettingsActivity settings = open(created);
        setName(settings, "Living");
        // Each row click toggles that lamp's membership; both are selected here, so two
        // devices_groups rows are expected after the save.
        Home.click(settings.findViewById(android.R.id.list), "Lamp A");
        Home.click(settings.findViewById(android.R.id.list), "Lamp B");
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_save);
        Home.idle();

        assertTrue(settings.isFinishing());
        assertEquals("Living", Home.single("SELECT displayName FROM groups WHERE uuid = 'group-new'"));
        assertEquals("2", Home.single("SELECT count(*) FROM devices_groups WHERE group_uuid = 'group-new'"));
        // Each member gets a delayed mesh operation, as neither lamp has a live connection when
        // the group is saved.
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation("lamp-a"));
        assertTrue(DelayedMeshOperationManager.hasDelayedOperation("lamp-b"));

        // Describes the group as saved, with both members, the way the settings screen would
        // receive it after the first save.
        GroupItem stored = new GroupItem("group-new", "Living", null, 0x8007, 0);
        stored.deviceItems.add(new DeviceItem(new Device("lamp-a", "Lamp A", "SMLm-c9")));
        stored.deviceItems.add(new DeviceItem(new Device("lamp-b", "Lamp B", "SMLm-c9")));
        // Clearing dirty and setting updated_at acts like a finished sync, so the dirty = 1
        // checked after the edit can only come from the edit.
        Home.db().getWritableDatabase().execSQL("UPDATE groups SET dirty = 0, updated_at = 1");
        settings = open(stored);
        // Clicking Lamp B again deselects it, which leaves one membership row.
        Home.click(settings.findViewById(android.R.id.list), "Lamp B");
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_save);
        Home.idle();
        assertEquals("1", Home.single("SELECT count(*) FROM devices_groups WHERE group_uuid = 'group-new'"));
        assertEquals("1", Home.single("SELECT dirty FROM groups WHERE uuid = 'group-new'"));

        settings = open(stored);
        // Delete asks for confirmation first, and nothing is removed until the dialog's positive
        // button is clicked.
        Shadows.shadowOf(settings).clickMenuItem(R.id.menu_delete);
        Home.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        assertTrue(settings.isFinishing());
        // The group row may remain, marked deleted, so the check is only that no row with deleted
        // = 0 is left; the membership rows must be gone outright.
        assertEquals("0", Home.single("SELECT count(*) FROM groups WHERE uuid = 'group-new' AND deleted = 0"));
        assertEquals("0", Home.single("SELECT count(*) FROM devices_groups WHERE group_uuid = 'group-new'"));
    }

    /**
     * Drains the main looper after setup so that work queued while the screen starts is done
     * before the test acts on it.
     */
    static GroupSettingsActivity open(GroupItem item) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupSettingsActivity.class).putExtra("group_item", item);
        GroupSettingsActivity activity = Robolectric.buildActivity(GroupSettingsActivity.class, intent).setup().get();
        Home.idle();
        return activity;
    }

    static void setName(GroupSettingsActivity activity, String name) {
        // The name field is reached through its TextInputLayout; any other view type gives null
        // and fails the assertion instead of a cast.
        TextView field = activity.findViewById(R.id.display_name) instanceof com.google.android.material.textfield.TextInputLayout
                ? ((com.google.android.material.textfield.TextInputLayout) activity.findViewById(R.id.display_name)).getEditText()
                : null;
        assertNotNull(field);
        field.setText(name);
    }
}
