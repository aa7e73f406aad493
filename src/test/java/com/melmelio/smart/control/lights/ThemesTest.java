package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.GridView;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Job 24: an atmosphere picture is reduced to its tones and each light of the group gets one of them. */
@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    @Test
    public void eachLightOfTheGroupGetsAToneOfThePicture() throws Exception {
        RecordingDeviceController first = ControlScreens.connectedDevice("SML_c9");
        RecordingDeviceController second = ControlScreens.connectedDevice("SML_c9");
        DeviceControlActivity activity = ControlScreens.openGroup(first.getDevice(), second.getDevice());
        ThemesFragment themes = ControlScreens.showPage(activity, ThemesFragment.class);
        GridView grid = themes.getView().findViewById(android.R.id.list);
        assertEquals(3, grid.getAdapter().getCount());

        // The forest picture (res/drawable-nodpi/atmosphere_forest.png) holds three bands of colour.
        grid.performItemClick(null, 1, 1);
        for (int i = 0; i < 100 && second.writesOf("color").isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        List<Integer> tones = new ArrayList<>();
        for (int rgb : new int[]{0xff228b22, 0xff6fff10, 0xff8b5a2b}) {
            float[] hsv = new float[3];
            Color.colorToHSV(rgb, hsv);
            hsv[2] = 1;
            tones.add(Color.HSVToColor(hsv));
        }
        assertEquals(1, first.writesOf("color").size());
        assertEquals(1, second.writesOf("color").size());
        int firstColor = (Integer) first.writesOf("color").get(0).get(0);
        int secondColor = (Integer) second.writesOf("color").get(0).get(0);
        assertTrue(Integer.toHexString(firstColor), tones.contains(firstColor));
        assertTrue(Integer.toHexString(secondColor), tones.contains(secondColor));
        assertNotEquals(firstColor, secondColor);
    }
}
