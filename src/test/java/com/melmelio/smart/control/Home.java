/*
 * Static helpers shared by the smart.control tests: they write rooms, devices and groups into the
 * app's tables, sign a fresh user in, drain the main looper, and read or click what a view tree
 * shows. The writers and single go through the DatabaseHelper instance that db returns for the
 * application, the same one the screens read, so rows inserted before an activity is built show in
 * it. texts, click and find walk the view hierarchy depth-first, and click also scrolls a
 * RecyclerView to bring an unbound row into existence.
 */
package com.melmelio.smart.control;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Device;
import com.parse.ParseUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Test helper: a home stored as the app stores it, a signed-in user, and what a screen shows. */
public final class Home {

    private Home() {
    }

    public static DatabaseHelper db() {
        return DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Rows are inserted without sync fields, and type is set to 1 for every room.
     */
    public static void room(String uuid, String name, int address) {
        ContentValues room = new ContentValues();
        room.put(HomeContract.Rooms.UUID, uuid);
        room.put(HomeContract.Rooms.DISPLAY_NAME, name);
        room.put(HomeContract.Rooms.ADDRESS, address);
        room.put("type", 1);
        db().insert(HomeContract.Rooms.TABLE_NAME, room);
    }

    /**
     * The friendly and display names both get name, and the room is stored by its name, not its
     * uuid.
     */
    public static void device(String uuid, String name, String model, String mac, int meshAddress, String room) {
        ContentValues device = new ContentValues();
        device.put(HomeContract.Devices.UUID, uuid);
        device.put(HomeContract.Devices.FRIENDLY_NAME, name);
        device.put(HomeContract.Devices.DISPLAY_NAME, name);
        device.put(HomeContract.Devices.MODEL_NAME, model);
        device.put(HomeContract.Devices.MAC_ADDRESS, mac);
        device.put(HomeContract.Devices.MESH_ADDRESS, meshAddress);
        device.put(HomeContract.Devices.ROOM, room);
        db().insert(HomeContract.Devices.TABLE_NAME, device);
    }

    /**
     * Inserts the group, then one devices_groups row per uuid given; with no uuids the group has
     * no members.
     */
    public static void group(String uuid, String name, int address, String... deviceUuids) {
        ContentValues group = new ContentValues();
        group.put("uuid", uuid);
        group.put("displayName", name);
        group.put("address", address);
        db().insert("groups", group);
        for (String deviceUuid : deviceUuids) {
            ContentValues member = new ContentValues();
            member.put("device_uuid", deviceUuid);
            member.put("group_uuid", uuid);
            db().insert("devices_groups", member);
        }
    }

    /** A device as the scanner leaves it when it has just seen it: linked, with its controller. */
    public static Device scanned(String uuid, String name, String model, String mac) {
        Device device = new Device(uuid, name, model);
        device.setHardwareAddress(mac);
        device.setLinkedByScan(true);
        DeviceManager.getInstance().getController(device, false);
        return device;
    }

    /** Signs a fresh user up on the local Parse stand-in; it becomes the current user. */
    public static ParseUser signIn() throws Exception {
        // A user of its own: one an earlier test left signed in may be in any state.
        ParseUser.logOut();
        ParseUser user = new ParseUser();
        // Eight characters of a random UUID keep usernames unique among tests that share the
        // server.
        String email = "user-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret-1");
        user.put("firstName", "Ada");
        user.put("lastName", "Lovelace");
        user.signUp();
        return user;
    }

    public static void idle() {
        // Runs the tasks due on the main looper now, without moving the clock forward, so delayed
        // tasks stay pending.
        ShadowLooper.idleMainLooper();
    }

    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /**
     * A hidden view is skipped together with its whole subtree, so only what a user could see is
     * collected; buttons are TextViews and count too.
     */
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Clicks the list row (or card) that shows the given text. */
    public static void click(View root, String text) {
        // find matches exact text and does not check visibility.
        View row = find(root, text);
        if (row == null && root instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) root;
            // An unbound row is brought in by scrolling to each position in turn and laying the
            // list out again at its current size, until the text appears or the items run out.
            for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
                row = find(root, text);
            }
        }
        assertNotNull(text + " in " + texts(root), row);
        // Climbs from the matching TextView to the first ancestor with a click listener, or to the
        // direct child of a RecyclerView, which is the row a user would tap.
        while (!(row.getParent() instanceof androidx.recyclerview.widget.RecyclerView) && !row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Home.idle();
    }

    private static View find(View view, String text) {
        // The whole text must be equal; the first hit in depth-first order is returned.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String single(String sql) {
        try (Cursor cursor = Home.db().getReadableDatabase().rawQuery(sql, null)) {
            // Returns the first column of the first row as a string, or null when the query yields
            // no rows.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
