/*
 * Drives one end-to-end configuration of a simulated Pebble remote through the app's activities
 * under Robolectric. setUp puts a Pebble and a mesh light on BleAir, saves the mesh credentials,
 * stores the light in the Kitchen room, and inserts database rows for the Pebble and for one white
 * favourite. The test opens MainActivity on SwitchesFragment, clicks the Pebble's row, and builds
 * SwitchSettingsActivity from the intent that click started. It then works through the pairing,
 * actions and presets tabs, calling MeshHomeTest.live after each step before reading the screen,
 * and finally saves and confirms. The assertions read back what the simulated Pebble holds, which
 * must stay empty until the save is confirmed.
 */
package com.melmelio.smart.control.switches;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SwitchPairingTest;
import com.melmelio.smart.control.SwitchesFragment;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.SmartSwitchDevice;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A stored Smart Pebble is configured from the Controllers list: a light paired, an action
 * turned off, a white preset chosen among the favourites, then saved into the remote.
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchSettingsTest {

    /**
     * The simulated remote and light added to BleAir in setUp; the assertions at the end read
     * their state back.
     */
    private SmartSwitchDevice pebble;
    private TelinkMeshDevice light;

    @Before
    public void setUp() {
        BleAir.setUp();
        // Uses the same MESH and PASSWORD that the light is given below, so the app and the light
        // share the same mesh credentials.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), SwitchPairingTest.MESH, SwitchPairingTest.PASSWORD, "ltk");
        pebble = BleAir.add(SmartSwitchDevice.pebble("C4:BE:84:10:20:31"));
        light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:22", SwitchPairingTest.MESH, SwitchPairingTest.PASSWORD, 0x22));
        // The name "Ceiling light" is the row text the pairing step later searches for, and
        // "room-1"/"Kitchen" are reused for the Pebble's row so both devices sit in one room.
        MeshHomeTest.store("room-1", "Kitchen", light, "Ceiling light", "SMLm-c9");
        DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        ContentValues values = new ContentValues();
        // The UUID is derived from the Pebble's MAC, and the MAC itself is stored in lower case
        // below, while the simulated device keeps its upper-case form.
        values.put(HomeContract.Devices.UUID, HardwareUtils.getUuid(pebble.mac));
        values.put(HomeContract.Devices.FRIENDLY_NAME, "SMS-M");
        values.put(HomeContract.Devices.DISPLAY_NAME, "Hall pebble");
        values.put(HomeContract.Devices.MODEL_NAME, "SMS-M");
        values.put(HomeContract.Devices.MAC_ADDRESS, pebble.mac.toLowerCase());
        values.put(HomeContract.Devices.ROOM, "Kitchen");
        values.put(HomeContract.Devices.ROOM_UUID, "room-1");
        db.insert(HomeContract.Devices.TABLE_NAME, values);
        values = new ContentValues();
        // The favourite's whiteTemperature 40 and whiteBrightness 80 reappear as the last two
        // bytes of the preset checked at the end of the test.
        values.put("uuid", "fav-1");
        values.put("name", "Reading");
        values.put("lightMode", 0);
        values.put("whiteTemperature", 40);
        values.put("whiteBrightness", 80);
        values.put("color", 0);
        values.put("colorBrightness", 0);
        db.insert(HomeContract.Favorites.TABLE_NAME, values);
    }

    /**
     * performClick returns false when no click listener ran, and then every child is tried
     * depth-first; every child is visited even after one of them handles the click, so a row with
     * several clickable children gets all of them clicked.
     */
    private static void click(View row) {
        if (!row.performClick()) {
            for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
                click(((ViewGroup) row).getChildAt(i));
            }
        }
    }

    /**
     * Looks only at fragments attached directly to the activity's support fragment manager and
     * returns the view of the first one of the given type; with none, the test fails with an
     * AssertionError naming that type.
     */
    private static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void pairActionsAndPresetAreSavedIntoTheRemote() throws Exception {
        // The "fragment" extra names SwitchesFragment, the Controllers list the test then reads.
        Intent controllers = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("fragment", SwitchesFragment.class.getName());
        Activity main = Robolectric.buildActivity(MainActivity.class, controllers).setup().get();
        MeshHomeTest.live(2);
        ListView list = MeshHomeTest.find(main.getWindow().getDecorView(), ListView.class);
        // Passes getChildAt(i) as the view for adapter position i, which matches only while the
        // list is unscrolled and its first child is position 0.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof com.melmelio.core.model.DeviceItem) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        // Robolectric records the started intent instead of launching it, so the settings activity
        // is built by hand from that same intent and gets its extras.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SwitchSettingsActivity.class.getName(), next.getComponent().getClassName());
        FragmentActivity settings = Robolectric.buildActivity(SwitchSettingsActivity.class, next).setup().get();
        MeshHomeTest.live(3);
        assertTrue(pebble.isConnected());

        // Pairing: the stored light is ticked for the remote
        click(MeshHomeTest.row(settings, "Ceiling light"));
        MeshHomeTest.live(1);

        // Actions: "turn" is switched off
        TabLayout tabs = settings.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).view.performClick();
        MeshHomeTest.live(1);
        // Tab 1 must hold ActionsFragment, or page throws.
        ListView actions = page(settings, ActionsFragment.class).findViewById(android.R.id.list);
        // Child 1 is the "turn" row; it is asserted checked first, so the single click leaves it
        // unchecked.
        CheckBox turn = actions.getChildAt(1).findViewById(R.id.check_box);
        assertTrue(turn.isChecked());
        turn.performClick();
        MeshHomeTest.live(1);

        // Presets: the white preset takes the "Reading" favourite
        tabs.getTabAt(2).view.performClick();
        MeshHomeTest.live(1);
        ListView presets = page(settings, PresetsFragment.class).findViewById(android.R.id.list);
        // Row 2 is the white preset, the same index read back with savedPresets(2).
        presets.performItemClick(presets.getChildAt(2), 2, 2);
        MeshHomeTest.live(1);
        RecyclerView favorites = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // A measure spec of 0 is UNSPECIFIED with size 0; measuring and laying out the dialog's
        // RecyclerView by hand makes it bind rows before one is looked up by text.
        favorites.measure(0, 0);
        favorites.layout(0, 0, 1000, 1000);
        click(MeshHomeTest.row(favorites, "Reading"));
        MeshHomeTest.live(1);

        // nothing is kept by the remote until saved
        assertEquals(List.of(), pebble.pairedLights());
        shadowOf(settings).clickMenuItem(R.id.save);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MeshHomeTest.live(10);

        assertEquals(List.of(light.mac), pebble.pairedLights());
        assertEquals(1, pebble.savedBinding()[6]);
        // Only the last two bytes, 40 and 80, are tied to setUp, as the Reading favourite's white
        // temperature and brightness.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 40, 80}, pebble.savedPresets(2));
        // The settings screen closes itself once the save completes.
        assertTrue(settings.isFinishing());
    }
}
