/*
 * Starts the gateway test support, connects it to the cloud and stores a door sensor with an
 * image, then opens DeviceSettingsActivity for it and checks the single rule listed. Switching the
 * rule is checked against the cloud by loading the rules again through the gateway manager, not by
 * reading the screen. Both waits poll: the list is laid out by hand on each try, and the cloud
 * read fills an AtomicReference from its callback.
 */
package com.melmelio.smart.control;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.gateware.resource.GWListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The rules a Wi-Fi sensor triggers are listed in its settings and switched on or off. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * The sensor's uuid as lower-case hex without separators; ruleActive builds the rule query's
     * device id from it.
     */
    private static final String DOOR = "a4c138000004";

    @Test
    public void doorSensorRuleIsListedAndSwitched() throws Exception {
        GatewareTestSupport.startGateware();
        GatewareTestSupport.connectCloud();
        GatewareTestSupport.storeDevice(DOOR, "Front door", "SSns-D");
        // the door sensor has an image, which its rules show too
        ContentValues image = new ContentValues();
        // An android.resource URI to a drawable of this package, written into the device row so
        // the rule row has an image to load.
        image.put("image", "android.resource://" + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.drawable.cover_sensor_door);
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).update("devices", image, "uuid = ?", new String[]{DOOR});
        Device door = DeviceManager.getInstance().getDeviceByUUID(DOOR);
        // The settings screen is opened for the device DeviceManager returns, so the stored row
        // must be found there.
        assertNotNull(door);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class)
                .putExtra("item", new DeviceItem(door));
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, intent).setup().get();
        RecyclerView rules = settings.findViewById(R.id.items_list);
        await("rules listed", () -> {
            // Measures and lays out the list in a 1000 by 2000 box on each poll, so rows are bound
            // and appear as children once the adapter has items.
            rules.measure(0, 0);
            rules.layout(0, 0, 1000, 2000);
            return rules.getChildCount() > 0;
        });

        assertEquals(1, rules.getAdapter().getItemCount());
        assertEquals("Light on when the door opens",
                ((TextView) rules.getChildAt(0).findViewById(R.id.rule_description_text_view)).getText().toString());
        assertNotNull(((ImageView) rules.getChildAt(0).findViewById(R.id.image_view)).getDrawable());
        CompoundButton active = rules.getChildAt(0).findViewById(R.id.rule_switch);
        // Whatever the switch's state, the click must flip it, so the expected cloud state is its
        // opposite.
        boolean wanted = !active.isChecked();
        active.performClick();

        // Checks the cloud rather than the switch, so the change must have been sent.
        await("rule switched", () -> ruleActive() == wanted);
    }

    /** The rule's state as the cloud holds it. */
    private static Boolean ruleActive() {
        // Stays null until onSuccess sets it; the await below polls for that.
        AtomicReference<Boolean> active = new AtomicReference<>();
        manager().loadRules("deviceID=L4HSensor_" + DOOR + ",lang=en", new GWListener() {
            @Override
            public void onSuccess(JSONObject data) {
                JSONArray rules = data.optJSONArray("array_response");
                // Reads the first rule only; the settings list held exactly one.
                active.set(rules.optJSONObject(0).optBoolean("active"));
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        await("rules read", () -> active.get() != null);
        return active.get();
    }
}
