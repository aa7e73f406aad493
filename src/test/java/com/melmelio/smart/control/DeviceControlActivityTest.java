/*
 * Checks that the control screen picks its tabs from the device. tabs builds a DeviceItem, opens
 * the control screen with it as the "item" extra and returns every pager title. The test expects a
 * light model to get favorites, palette and atmospheres but no power tab, and a plug model to get
 * power as its first tab and no palette.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The control screen of a device shows the tabs its properties call for. */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    @Before
    public void signIn() throws Exception {
        // The control screen is opened for a signed-in user, so sign-in runs before each test.
        Home.signIn();
    }

    @Test
    public void lightGetsLightTabsAndPlugGetsPowerTabFirst() {
        // The light and the plug differ only in name, model and MAC, so the model decides the
        // tabs.
        List<String> light = tabs(Home.scanned("light-1", "Ceiling", "SMLm-c9", "A4:C1:38:00:00:11"));
        assertTrue(light.toString(), light.containsAll(List.of(string(R.string.favorites), string(R.string.palette), string(R.string.atmospheres))));
        assertFalse(light.toString(), light.contains(string(R.string.power)));

        List<String> plug = tabs(Home.scanned("plug-1", "Heater", "ESMP-Bm10-FR", "A4:C1:38:00:00:12"));
        assertEquals(plug.toString(), string(R.string.power), plug.get(0));
        assertFalse(plug.toString(), plug.contains(string(R.string.palette)));
    }

    private static List<String> tabs(Device device) {
        DeviceItem item = new DeviceItem(device);
        // The item's display name is set from the device's friendly name before it goes into the
        // intent.
        item.displayName = device.friendlyName;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceControlActivity.class).putExtra("item", item);
        DeviceControlActivity activity = Robolectric.buildActivity(DeviceControlActivity.class, intent).setup().get();
        Home.idle();
        // The screen must not close itself on this item, or there would be no tabs to read.
        assertFalse(activity.isFinishing());
        PagerAdapter adapter = ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // String.valueOf turns a null title into "null" instead of throwing.
            titles.add(String.valueOf(adapter.getPageTitle(i)));
        }
        return titles;
    }

    /**
     * Resolves strings from the app's resources, so comparisons use the same text the screen
     * shows.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
