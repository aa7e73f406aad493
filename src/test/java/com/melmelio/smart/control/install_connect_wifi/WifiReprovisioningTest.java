/*
 * Stores a light, opens its settings screen with that light as the item, and clicks the change
 * Wi-Fi entry to get the intent that starts WifiDiscoveryActivity. That intent goes to
 * WifiAccessPointSetupTest.setUp, which runs the discovery steps from it. The test then waits for
 * the activity's OK result. It checks that the activity shows the congratulations message and
 * starts no further activity, and that the gateware device and the stored device keep the same
 * UUID.
 */
package com.melmelio.smart.control.install_connect_wifi;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.melmelio.core.model.Device;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A stored Wi-Fi ESP light is moved onto another network from its settings ("change Wi-Fi"):
 * the access point flow runs for that light, which comes back on the new network as the same device.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiReprovisioningTest {

    /**
     * The UUID shared by the stored light, the settings item and the light the gateware reports
     * after the move.
     */
    private static final String LIGHT = "a4c138020203";

    @Test
    public void storedLightMovesToTheHomeNetworkAsTheSameDevice() throws Exception {
        GatewareTestSupport.startGateware();
        GatewareTestSupport.storeDevice(LIGHT, "Desk light", "ESMLw-c9-E27");
        Intent item = new Intent(RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class)
                .putExtra("item", new DeviceItem(new Device(LIGHT, "Desk light", "ESMLw-c9-E27")));
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, item).setup().get();
        settings.findViewById(R.id.change_wifi_aps).performClick();
        Intent start = shadowOf(settings).getNextStartedActivity();
        assertEquals(WifiDiscoveryActivity.class.getName(), start.getComponent().getClassName());

        // Passing the settings intent makes setUp build the activity from it, so the flow runs for
        // this stored light.
        WifiDiscoveryActivity activity = WifiAccessPointSetupTest.setUp("HomeNetwork", "APConfig_0203", "home-secret-1", start).get();

        // Here the flow ends with a result rather than starting the install wizard, as it does for
        // a new light.
        await("the light back on the new network", () -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertEquals(activity.getString(R.string.wizard_congratulations_device),
                ((TextView) activity.findViewById(R.id.info_message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The gateware id carries the L4HActuator_ prefix; once that is stripped, the id must
        // equal the stored UUID, which shows the light came back as the same device.
        assertEquals(LIGHT, GatewareTestSupport.device("esp-0203").getID().replace("L4HActuator_", ""));
        Device light = DeviceManager.getInstance().getDeviceByUUID(LIGHT);
        assertTrue(light.isWifiESPDevice() && light.isLight());
    }
}
