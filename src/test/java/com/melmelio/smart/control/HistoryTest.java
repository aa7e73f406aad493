/*
 * Opens HistoryActivity for a door sensor and checks what it shows when the gateware's L4H cloud
 * answers and when it refuses. GatewareTestSupport starts the gateware and sets the cloud state,
 * open builds the activity with a fixed device uuid and name, and await polls until loading ends
 * or a toast appears. On success the list must hold both state labels taken from the sensor's
 * descriptor; on refusal it stays empty and an error toast is shown.
 */
package com.melmelio.smart.control;

import static com.melmelio.gateware.GatewareTestSupport.await;
import static com.melmelio.gateware.GatewareTestSupport.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.connect_wifi.Sensor;
import com.melmelio.gateware.GatewareTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** A Wi-Fi sensor's history, read from the L4H cloud. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void doorSensorHistoryListsItsOpenings() throws Exception {
        GatewareTestSupport.startGateware();
        GatewareTestSupport.connectCloud();

        HistoryActivity history = open();
        RecyclerView items = history.findViewById(R.id.items_list);
        // Loading finishes asynchronously, and the loading icon turning GONE is the sign that the
        // adapter is filled.
        await("history loaded", () -> history.findViewById(R.id.loading_icon).getVisibility() == View.GONE);

        assertTrue(items.getAdapter().getItemCount() >= 2);
        // A RecyclerView creates its row views only during layout, so it is measured and laid out
        // at 1000 by 3000 pixels before the row texts are collected.
        items.measure(0, 0);
        items.layout(0, 0, 1000, 3000);
        List<String> texts = GatewareTestSupport.texts(items);
        // The expected labels come from the SSns-D descriptor instead of literal strings, so the
        // test follows whatever open and closed labels the app defines.
        Sensor door = (Sensor) DeviceDescriptor.getDeviceDescriptor("SSns-D");
        assertTrue(texts.toString(), texts.contains(door.getLabelForState(true)));
        assertTrue(texts.toString(), texts.contains(door.getLabelForState(false)));
        assertEquals(View.GONE, history.findViewById(R.id.empty_list_layout).getVisibility());
    }

    @Test
    public void historyRefusedByTheCloudIsShownAsAnError() throws Exception {
        GatewareTestSupport.signIn();
        GatewareTestSupport.startGateware();
        // The cloud is disconnected, and the disconnection awaited, before the screen opens, so
        // the history request is made without a connection.
        manager().l4hCloudDisconnect(null);
        await("cloud disconnected", () -> !manager().isL4HCloudConnected());

        HistoryActivity history = open();
        await("history refused", () -> ShadowToast.getLatestToast() != null);

        assertEquals("not connected to the L4H cloud", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, history.findViewById(R.id.loading_icon).getVisibility());
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.items_list)).getAdapter().getItemCount());
    }

    private static HistoryActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class)
                .putExtra("device_uuid", "a4c138000004")
                .putExtra("device_name", "Front door");
        return Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
    }
}
