/*
 * Opens the history page of a Telink mesh plug that draws 10 W and checks that its 24-hour total
 * label reads 240 Wh, formatted the way the page formats it.
 */
package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.NumberFormat;

/** On a mesh plug, the last 24 hours, read from the plug in six buckets, add up on the history page. */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionHistoryTest {

    @Test
    public void lastDayTotalFromTheHourlyBuckets() throws Exception {
        TelinkMeshDevice plug = TelinkMeshDevice.plug("A4:C1:38:00:00:02", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 2);
        plug.load = 10;
        DeviceControlActivity activity = ControlScreens.meshOpen(ControlScreens.meshHome(plug, "ESMP-Bm10-FR"), "ESMP-Bm10-FR").get();
        ConsumptionHistoryFragment history = ControlScreens.showPage(activity, ConsumptionHistoryFragment.class);
        // Two live rounds let the page read the six buckets from the plug before the label is
        // checked.
        MeshHomeTest.live(2);

        // 10 W for 24 hours: 240 Wh.
        NumberFormat oneDecimal = NumberFormat.getInstance();
        // The default-locale NumberFormat with exactly one decimal matches the label in any
        // locale, for example 240 becomes "240.0" or "240,0".
        oneDecimal.setMinimumFractionDigits(1);
        oneDecimal.setMaximumFractionDigits(1);
        TextView total = history.getView().findViewById(R.id.total_consumption_label);
        assertEquals(activity.getString(R.string.format_consumption_24h, oneDecimal.format(240) + " Wh"),
                total.getText().toString());
    }
}
