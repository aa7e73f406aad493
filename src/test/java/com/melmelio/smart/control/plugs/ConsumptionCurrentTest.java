/*
 * Opens the current-consumption page of two plugs, a Telink mesh plug and a Wi-Fi plug stored
 * through Gateware, and checks two things on each. The gauge must show a 60 W load, and a price of
 * 0,15 per kWh must give a yearly cost starting with 78.8. Both tests take the same path: open
 * DeviceControlActivity, switch to ConsumptionCurrentFragment and read the PowerConsumptionMeter.
 * They then tap the cost label, type the price into the dialog's EditText, confirm, idle the main
 * looper and read annual_consumption_value.
 */
package com.melmelio.smart.control.plugs;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DeviceManager;
import com.melmelio.gateware.GatewareTestSupport;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.graph.PowerConsumptionMeter;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** A plug's instant power is shown on the gauge, and its yearly cost follows the price per kWh. */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionCurrentTest {

    @Test
    public void instantPowerAndYearlyCost() throws Exception {
        TelinkMeshDevice plug = TelinkMeshDevice.plug("A4:C1:38:00:00:02", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 2);
        // This load is what the gauge must show and what the 78.84 yearly figure is built from.
        plug.load = 60;
        DeviceControlActivity activity = ControlScreens.meshOpen(ControlScreens.meshHome(plug, "ESMP-Bm10-FR"), "ESMP-Bm10-FR").get();
        ConsumptionCurrentFragment power = ControlScreens.showPage(activity, ConsumptionCurrentFragment.class);
        // One live round lets the page read the plug's power before the gauge is checked.
        MeshHomeTest.live(1);

        PowerConsumptionMeter gauge = power.getView().findViewById(R.id.speedometer);
        assertEquals(60f, gauge.getActualConsumption(), 0.001f);

        // 60 W all day long at 0.15 a kWh: 0.06 kW * 24 h * 365 days * 0.15 = 78.84 a year.
        power.getView().findViewById(R.id.average_kwh_cost_label).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText price = (EditText) ControlScreens.find(dialog.getWindow().getDecorView(), EditText.class);
        // The price is typed with a comma; the 78.8 check only passes if the page reads it as
        // 0.15.
        price.setText("0,15");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the looper lets the confirmed price reach the yearly label before its text is
        // read.
        ShadowLooper.idleMainLooper();
        String yearly = ((TextView) power.getView().findViewById(R.id.annual_consumption_value)).getText().toString();
        // The check uses startsWith rather than equality so it does not depend on how many
        // decimals of 78.84 are shown.
        assertTrue(yearly, yearly.startsWith("78.8"));
    }

    /** A Wi-Fi plug switched on from the screen: the simulated plug's 60 W load shows as 60 W, and its yearly cost. */
    @Test
    public void wifiPlugShowsItsLoadAndYearlyCost() throws Exception {
        GatewareTestSupport.signIn();
        GatewareTestSupport.startGateware();
        GatewareTestSupport.storeDevice("a4c138000002", "Heater", "SAct-P-FR");
        // The device appears in DeviceManager only after Gateware reports it, so the test waits on
        // that condition instead of reading it at once.
        await("the plug scanned", () -> DeviceManager.getInstance().getDeviceByUUID("a4c138000002") != null);
        DeviceControlActivity activity = ControlScreens.open(DeviceManager.getInstance().getDeviceByUUID("a4c138000002"));
        ConsumptionCurrentFragment power = ControlScreens.showPage(activity, ConsumptionCurrentFragment.class);
        // This click switches the plug on; the load is only reported once the plug is on.
        power.getView().findViewById(R.id.power_state).performClick();

        PowerConsumptionMeter gauge = power.getView().findViewById(R.id.speedometer);
        // The reading arrives later than the click, so the test waits for a non-zero value before
        // checking it is exactly 60.
        await("the plug's load shown", () -> gauge.getActualConsumption() > 0);
        assertEquals(60f, gauge.getActualConsumption(), 0.001f);
        power.getView().findViewById(R.id.average_kwh_cost_label).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ControlScreens.find(dialog.getWindow().getDecorView(), EditText.class)).setText("0,15");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        String yearly = ((TextView) power.getView().findViewById(R.id.annual_consumption_value)).getText().toString();
        assertTrue(yearly, yearly.startsWith("78.8"));
        // A second click switches the plug back off before the test ends.
        power.getView().findViewById(R.id.power_state).performClick();
    }
}
