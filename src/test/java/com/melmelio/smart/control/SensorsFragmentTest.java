/*
 * Stores two motion sensors and one lamp, opens the sensors screen from MainActivity's drawer and
 * checks its texts, then hands a scanned device to the fragment's scan callback and checks that
 * sensor's row. The helpers search the fragment's views: find returns the first ListView
 * depth-first, and row the first list child whose texts include the name.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The drawer's sensors screen lists the stored sensors by room and shows a scanned sensor's battery. */
@RunWith(RobolectricTestRunner.class)
public class SensorsFragmentTest {

    @Test
    public void sensorsListedByRoomWithBatteryOfScannedSensor() throws Exception {
        Home.signIn();
        Home.device("pir-1", "Hall motion", "EPIRm", "A4:C1:38:00:00:41", 0x41, "Hall");
        Home.device("pir-2", "Garage motion", "EPIR-Zm", "A4:C1:38:00:00:42", 0x42, "Garage");
        // A lamp in Hall, so the check below shows the screen leaves non-sensors out.
        Home.device("lamp-1", "Hall lamp", "SMLm-c9", "A4:C1:38:00:00:43", 0x43, "Hall");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Drawer positions count the header views, so the sensors entry is item 2 after the
        // headers.
        drawer.performItemClick(null, drawer.getHeaderViewsCount() + 2, 0);
        Home.idle();
        SensorsFragment sensors = (SensorsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        List<String> texts = Home.texts(sensors.getView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Hall motion", "Garage motion", "Hall", "Garage")));
        // Room headers come before their sensors: Garage precedes Garage motion.
        assertTrue(texts.toString(), texts.indexOf("Garage") < texts.indexOf("Garage motion"));
        assertFalse(texts.toString(), texts.contains("Hall lamp"));

        Device scanned = new Device("pir-1", "Hall motion", "EPIRm");
        scanned.setHardwareAddress("A4:C1:38:00:00:41");
        // Marked as found by a scan and matched to pir-1 by uuid and address, carrying a battery
        // level of 85.
        scanned.setLinkedByScan(true);
        scanned.setBatteryLevel(85);
        sensors.onScan(DeviceScanner.getInstance(), scanned);
        Home.idle();
        View row = row(sensors.getView(), "Hall motion");
        // the row shows the sensor's name and, below it, its model's commercial name
        assertEquals("Hall motion", ((TextView) row.findViewById(R.id.friendly_name)).getText().toString());
        assertEquals(main.getString(R.string.eglo_pir), ((TextView) row.findViewById(R.id.model_name)).getText().toString());
        ImageView battery = row.findViewById(R.id.battery);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // The row sets the battery drawable's level, not the percent: 85 shows as level 2.
        assertEquals(2, battery.getDrawable().getLevel());
    }

    private static View row(View root, String name) {
        ListView list = find(root);
        // Only rows the ListView has created are children, so the wanted row must be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Home.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the name when no created row shows it.
        throw new AssertionError(name);
    }

    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
