/*
 * Runs against a simulated Wi-Fi plug through GatewareTestSupport. openPlug signs in, starts the
 * gateware, stores the plug under PLUG, wraps it in a DeviceItem named "Heater" and opens
 * DeviceControlActivity with it. The first test presses the power button twice and waits for the
 * plug's state to change, then change back. The second test switches the plug on directly, lets it
 * run for a while, connects the cloud and opens the control screen. It then waits for the history
 * fragment's hourly consumption to show a positive value.
 */
package com.melmelio.smart.control;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.plugs.ConsumptionHistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** A Wi-Fi plug switched from its control screen, and its consumption history. */
@RunWith(RobolectricTestRunner.class)
public class WifiPlugControlTest {

    /**
     * Uuid under which the plug is stored and then looked up, written as lowercase hex without
     * separators.
     */
    private static final String PLUG = "a4c138000002";

    @Test
    public void powerButtonSwitchesTheWifiPlug() throws Exception {
        DeviceControlActivity control = openPlug();
        IActuatorDevice plug = (IActuatorDevice) GatewareTestSupport.device("wifi-plug");
        View power = control.findViewById(R.id.power_state);
        // Comparing against the captured state makes the test work whichever state the plug starts
        // in.
        SwitchBinaryState before = plug.getPowerState();

        power.performClick();
        await("plug switched", () -> plug.getPowerState() != before);
        power.performClick();
        await("plug switched back", () -> plug.getPowerState() == before);
    }

    @Test
    public void historyTabShowsTheHoursThePlugWasOn() throws Exception {
        GatewareTestSupport.startGateware();
        IActuatorDevice plug = (IActuatorDevice) GatewareTestSupport.device("wifi-plug");
        plug.powerOn(null);
        await("plug on", () -> plug.getPowerState() == SwitchBinaryState.On);
        // 60 W for 7 s is 60 × 7 / 3600 ≈ 0.117 Wh, just over one tenth.
        Thread.sleep(7000);   // a tenth of a Wh at the simulated plug's 60 W
        GatewareTestSupport.connectCloud();

        DeviceControlActivity control = openPlug();
        ConsumptionHistoryFragment history = (ConsumptionHistoryFragment) control.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConsumptionHistoryFragment).findFirst().get();
        // The private field is read by reflection, and the await keeps polling this same list
        // object. It therefore sees values only if the fragment adds them to this list rather than
        // assigning a new one.
        List<Float> hourly = ReflectionHelpers.getField(history, "consumptionHourlyData");
        await("consumption loaded", () -> hourly.stream().anyMatch(tenthsOfWh -> tenthsOfWh > 0));
        // The plug is left switched off after the check.
        plug.powerOff(null);
    }

    private static DeviceControlActivity openPlug() throws Exception {
        GatewareTestSupport.signIn();
        GatewareTestSupport.startGateware();
        GatewareTestSupport.storeDevice(PLUG, "Heater", "SAct-P-FR");
        // The Device is fetched from DeviceManager after it has been stored. Its DeviceItem is
        // given the display name explicitly and is passed as the "item" extra.
        Device plug = DeviceManager.getInstance().getDeviceByUUID(PLUG);
        DeviceItem item = new DeviceItem(plug);
        item.displayName = "Heater";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("item", item);
        return Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
    }
}
