package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.text.NumberFormat;

/** Job 57 (mesh plug): the last 24 hours, read from the plug in six buckets, add up on the history page. */
@RunWith(RobolectricTestRunner.class)
public class ConsumptionHistoryTest {

    @Test
    public void lastDayTotalFromTheHourlyBuckets() throws Exception {
        RecordingDeviceController plug = ControlScreens.connectedDevice("ESMP-Bm10-FR");
        plug.hold("power_state", 1);
        plug.hold("power_consumption_mesh", 0);
        // Each bucket: its index, then four hours in tenths of a Wh, newest first. 23 hours of
        // 10 Wh and a last hour of 25 Wh make 255 Wh.
        Object[][] buckets = new Object[6][];
        for (int b = 0; b < 6; b++) {
            buckets[b] = new Object[]{new int[]{b, b == 0 ? 250 : 100, 100, 100, 100}};
        }
        plug.holdReplies("power_consumption_hourly", buckets);
        DeviceControlActivity activity = ControlScreens.open(plug.getDevice());
        ConsumptionHistoryFragment history = ControlScreens.showPage(activity, ConsumptionHistoryFragment.class);
        plug.connect();
        ShadowLooper.idleMainLooper();

        NumberFormat oneDecimal = NumberFormat.getInstance();
        oneDecimal.setMinimumFractionDigits(1);
        oneDecimal.setMaximumFractionDigits(1);
        TextView total = history.getView().findViewById(R.id.total_consumption_label);
        assertEquals(activity.getString(R.string.format_consumption_24h, oneDecimal.format(255) + " Wh"),
                total.getText().toString());
    }
}
