package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.GridView;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** An atmosphere picture is reduced to its tones and each light of the room gets one of them. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @Test
    public void eachLightOfTheRoomGetsAToneOfThePicture() throws Exception {
        BleAir.setUp();
        LegacyLight first = ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:01"), "Desk lamp");
        LegacyLight second = ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:02"), "Sofa lamp");
        // The room is opened by its label exactly as the list shows it, including the padding
        // spaces and the trailing symbol.
        ThemesFragment themes = ControlScreens.legacyOpen("Kitchen   \u27a4", ThemesFragment.class);
        GridView grid = themes.getView().findViewById(android.R.id.list);
        // The grid offers three pictures; position 1 is chosen below.
        assertEquals(3, grid.getAdapter().getCount());

        // The forest picture (res/drawable-nodpi/atmosphere_forest.png) holds three bands of colour.
        grid.performItemClick(null, 1, 1);
        // Up to ten ticks, stopping once neither light is still white, 0xffffff, which is the
        // colour they hold before the theme reaches them.
        for (int i = 0; i < 10 && (first.color == 0xffffff || second.color == 0xffffff); i++) {
            MeshHomeTest.live(1);
        }

        List<Integer> tones = new ArrayList<>();
        for (int rgb : new int[]{0xff228b22, 0xff6fff10, 0xff8b5a2b}) {
            float[] hsv = new float[3];
            Color.colorToHSV(rgb, hsv);
            // Value is raised to 1, so each band colour is scaled until its largest channel is
            // 255; the light is expected to receive the tone at full brightness.
            hsv[2] = 1;
            // The alpha byte is masked off so the tone compares with the light's 24-bit colour.
            tones.add(Color.HSVToColor(hsv) & 0xffffff);
        }
        assertTrue(Integer.toHexString(first.color), tones.contains(first.color));
        assertTrue(Integer.toHexString(second.color), tones.contains(second.color));
        // Two lights and three tones: the page must give the lights different ones.
        assertNotEquals(first.color, second.color);
    }
}
