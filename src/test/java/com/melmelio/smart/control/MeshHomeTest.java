/*
 * Checks the home list against BLE mesh peripherals from BleAir: the list shows and switches each
 * stored device's power state, and follows changes made at the device itself. setUp resets BleAir,
 * writes the mesh name and password to the app's preferences, adds a light and a plug on that
 * mesh, and stores both in the Kitchen room. live runs scan cycles by advertising and advancing
 * the main looper one second at a time, while row and powerLevel read a row's power button. The
 * static helpers are also used by DeviceSettingsTest.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.BlePeripheral;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Over Bluetooth mesh, the home list shows and switches stand-in mesh devices. */
@RunWith(RobolectricTestRunner.class)
public class MeshHomeTest {

    /**
     * The same name and password go to the app's preferences and to the peripherals; the app can
     * log in to the mesh only when they match.
     */
    public static final String MESH = "home-mesh";
    public static final String PASSWORD = "s3cret";
    private TelinkMeshDevice light;
    private TelinkMeshDevice plug;

    @Before
    public void setUp() {
        BleAir.setUp();
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), MESH, PASSWORD, "ltk");
        // Mesh addresses 1 and 2 identify the light and the plug inside the mesh, and the stored
        // rows reuse them.
        light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:01", MESH, PASSWORD, 1));
        plug = BleAir.add(TelinkMeshDevice.plug("A4:C1:38:00:00:02", MESH, PASSWORD, 2));
        store("room-1", "Kitchen", light, "Ceiling light", "SMLm-c9");
        store("room-1", "Kitchen", plug, "Kettle plug", "ESMP-Bm10-FR");
    }

    public static void store(String roomUuid, String room, TelinkMeshDevice standIn, String name, String model) {
        // Uses the peripheral's own mesh address and passes the mesh name as the friendly name.
        store(roomUuid, room, standIn, MESH, name, model, standIn.meshAddress);
    }

    /** The same for any stand-in, under this friendly name; a device off the mesh has no mesh address (null). */
    public static void store(String roomUuid, String room, BlePeripheral standIn, String friendlyName, String name,
            String model, Integer meshAddress) {
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        values.put(HomeContract.Rooms.UUID, roomUuid);
        values.put(HomeContract.Rooms.DISPLAY_NAME, room);
        values.put(HomeContract.Rooms.ADDRESS, 0x8001);
        db.insert(HomeContract.Rooms.TABLE_NAME, values);
        values = new ContentValues();
        // The device uuid is derived from the MAC with HardwareUtils.getUuid, the same way the
        // tests derive it when they look the row up.
        values.put(HomeContract.Devices.UUID, com.melmelio.core.util.HardwareUtils.getUuid(standIn.mac));
        values.put(HomeContract.Devices.FRIENDLY_NAME, friendlyName);
        values.put(HomeContract.Devices.DISPLAY_NAME, name);
        values.put(HomeContract.Devices.MODEL_NAME, model);
        values.put(HomeContract.Devices.MAC_ADDRESS, standIn.mac);
        values.put(HomeContract.Devices.MESH_ADDRESS, meshAddress);
        values.put(HomeContract.Devices.ROOM, room);
        values.put(HomeContract.Devices.ROOM_UUID, roomUuid);
        db.insert(HomeContract.Devices.TABLE_NAME, values);
    }

    /** Scan cycles: the stand-ins advertise, the app's looper and timers run. */
    public static void live(int seconds) throws InterruptedException {
        // Each round, every peripheral advertises once, the looper moves one second forward so
        // timers fire, and 400 ms of real sleep gives background threads time for BLE callbacks;
        // live(6) gives about six seconds of app time.
        for (int i = 0; i < seconds; i++) {
            BleAir.advertise();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(400);
        }
    }

    public static View row(Activity activity, String name) {
        View found = row(activity.getWindow().getDecorView(), name);
        if (found != null) {
            return found;
        }
        // The error carries a dump of the whole view tree, showing what was on screen instead.
        throw new AssertionError("no row " + name + " in " + dump(activity.getWindow().getDecorView(), ""));
    }

    /** The list row (a child of a RecyclerView) that shows the name. */
    public static View row(View view, String name) {
        // A row is a direct child of a RecyclerView with a TextView of exactly that text somewhere
        // in its subtree; the first match in depth-first order is returned.
        if (view.getParent() instanceof RecyclerView && contains(view, name)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = row(((ViewGroup) view).getChildAt(i), name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static String dump(View v, String ind) {
        StringBuilder b = new StringBuilder("\n" + ind + v.getClass().getSimpleName() + " vis=" + v.getVisibility()
                + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(dump(((ViewGroup) v).getChildAt(i), ind + " "));
        return b.toString();
    }

    public static boolean contains(View view, String text) {
        // contentEquals compares against the CharSequence itself, so styled text matches as well.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static <T> T find(View view, Class<T> type) {
        // A hidden view of the type is passed over, but its children are still searched.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static int powerLevel(View row) {
        ImageButton power = row.findViewById(R.id.power_state_card);
        // Reads the state from the button drawable's level, where these tests expect 1 for on and
        // 0 for off; -1 means the button is hidden.
        return power.getVisibility() == View.VISIBLE ? power.getDrawable().getLevel() : -1;
    }

    @Test
    public void homeListSwitchesEachMeshDevice() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        live(6);
        // One connection is enough; the peripheral the app logged in to carries commands to the
        // other over the mesh.
        assertTrue(light.isLoggedIn() || plug.isLoggedIn());
        View lightRow = row(main, "Ceiling light");
        View plugRow = row(main, "Kettle plug");
        assertEquals(1, powerLevel(lightRow));
        assertEquals(1, powerLevel(plugRow));

        // Each click is followed by a second of live time, so the command goes out and the new
        // state comes back before the next step.
        lightRow.findViewById(R.id.power_state_card).performClick();
        live(1);
        plugRow.findViewById(R.id.power_state_card).performClick();
        live(1);
        assertEquals(0, light.power);
        assertEquals(0, plug.power);
        assertEquals(0, powerLevel(row(main, "Ceiling light")));
        assertEquals(0, powerLevel(row(main, "Kettle plug")));
    }

    /** A device switched at the device shows in the list, through the mesh or its advertisement. */
    @Test
    public void listFollowsLiveStateOfTheDevices() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        live(6);
        // other is the peripheral the app is not logged in to, so its change can only reach the
        // list through the mesh.
        TelinkMeshDevice other = light.isLoggedIn() ? plug : light;
        other.press(0);
        live(1);
        assertEquals(0, powerLevel(row(main, other == light ? "Ceiling light" : "Kettle plug")));

        // The two mesh preference flags are cleared, the mesh is enabled again and both links are
        // dropped, so the second change is checked while the app has no mesh link.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(Mesh.KEY_AUTO_MESH, false).putBoolean(Mesh.KEY_SETUP_MESH, false).commit();
        MeshUtils.enableMesh(main);
        // Both peripherals stay in range, so their advertisements are still seen after the links
        // drop.
        light.inRange = plug.inRange = true;
        light.dropLink();
        plug.dropLink();
        other.press(1);
        live(2);
        assertEquals(1, powerLevel(row(main, other == light ? "Ceiling light" : "Kettle plug")));
    }
}
