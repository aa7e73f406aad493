/*
 * Sets up a simulated BLE air with one mesh light stored in the Kitchen room and the local mesh
 * credentials, then checks two flows that start from MainActivity. The first seeds a Pebble device
 * row plus a pending entry in the update dialog's preferences, keyed by the device UUID with the
 * MAC as value, and expects the home's mesh name and password on the Pebble and the entry cleared.
 * The second opens RescuePebbleActivity and counts the commands that reach the light.
 * MeshHomeTest.live is called between steps so the app's pending work runs before each check.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.SmartSwitchDevice;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A Smart Pebble back from its firmware update gets its settings again; a lost Pebble is rescued through the mesh. */
@RunWith(RobolectricTestRunner.class)
public class PebbleRescueTest {

    /**
     * Kept from setUp; the rescue test reads its command log and power.
     */
    private TelinkMeshDevice light;

    @Before
    public void setUp() {
        BleAir.setUp();
        // Stores the same mesh name and password the light is built with, so the app can reach the
        // light and has these credentials to hand to the Pebble.
        MeshCredentialsUtils.updateBLEMeshLocalPreferences(RuntimeEnvironment.getApplication(), SwitchPairingTest.MESH, SwitchPairingTest.PASSWORD, "ltk");
        light = BleAir.add(TelinkMeshDevice.light("A4:C1:38:00:00:41", SwitchPairingTest.MESH, SwitchPairingTest.PASSWORD, 0x41));
        MeshHomeTest.store("room-1", "Kitchen", light, "Ceiling light", "SMLm-c9");
    }

    @Test
    public void updatedPebbleGetsTheHomeMeshBackFromThePendingDialog() throws Exception {
        SmartSwitchDevice pebble = BleAir.add(SmartSwitchDevice.pebble("C4:BE:84:10:20:32"));
        ContentValues values = new ContentValues();
        // The row's UUID comes from the MAC through the same helper the preference key uses below,
        // so the pending entry and the stored device match.
        values.put(HomeContract.Devices.UUID, HardwareUtils.getUuid(pebble.mac));
        values.put(HomeContract.Devices.FRIENDLY_NAME, "SMS-M");
        values.put(HomeContract.Devices.DISPLAY_NAME, "Hall pebble");
        values.put(HomeContract.Devices.MODEL_NAME, "SMS-M");
        values.put(HomeContract.Devices.MAC_ADDRESS, pebble.mac.toLowerCase());
        values.put(HomeContract.Devices.ROOM, "Kitchen");
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insert(HomeContract.Devices.TABLE_NAME, values);
        // left by the update screen: this Pebble still needs its settings
        RuntimeEnvironment.getApplication().getSharedPreferences(PebbleOTADialog.PREF_NAME, Context.MODE_PRIVATE)
                .edit().putString(HardwareUtils.getUuid(pebble.mac), pebble.mac).commit();
        LocationManager location = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Network location is turned on before the activity starts, so the flow runs with location
        // available.
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // setup() takes the activity through create, start and resume before the mesh is run.
        Robolectric.buildActivity(MainActivity.class).setup();
        MeshHomeTest.live(16);
        assertEquals(SwitchPairingTest.MESH, pebble.meshName());
        assertEquals(SwitchPairingTest.PASSWORD, pebble.meshPassword());
        // The exact commands the Pebble received, in order; a repeated, missing or reordered
        // command fails this.
        assertEquals(List.of(13, 14, 1), pebble.commands);
        // Once the settings are delivered the pending entry is removed, so later launches find
        // nothing left to do for this Pebble.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(PebbleOTADialog.PREF_NAME, Context.MODE_PRIVATE)
                .contains(HardwareUtils.getUuid(pebble.mac)));
    }

    @Test
    public void rescueIsSentToAMeshLight() throws Exception {
        // The home screen is set up and run before the rescue screen opens.
        Robolectric.buildActivity(MainActivity.class).setup();
        MeshHomeTest.live(2);
        Activity rescue = Robolectric.buildActivity(RescuePebbleActivity.class).setup().get();
        MeshHomeTest.live(1);
        // The start button sits inside a RecyclerView row, so it is looked up inside that view.
        View start = MeshHomeTest.find(rescue.getWindow().getDecorView(), androidx.recyclerview.widget.RecyclerView.class)
                .findViewById(R.id.start_rescue_pebble);
        // Checked before the click, so a disabled button fails here rather than making the click
        // do nothing.
        assertTrue(start.isEnabled());
        int power = light.power;
        // Counts the 0xD0 commands already received, so the check after the click is relative to
        // whatever setup sent.
        long before = light.commands.stream().filter(c -> c == 0xD0).count();
        start.performClick();
        MeshHomeTest.live(3);
        // Exactly one more 0xD0 must arrive; the full command list is the failure message.
        assertEquals(light.commands.toString(), before + 1, light.commands.stream().filter(c -> c == 0xD0).count());
        // The rescue must leave the light's power as it was.
        assertEquals(power, light.power);
        assertEquals(View.VISIBLE, rescue.findViewById(R.id.help).getVisibility());
    }
}
