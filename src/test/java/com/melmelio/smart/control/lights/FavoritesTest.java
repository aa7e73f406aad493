package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlMeshTest;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** A colour is chosen on a white light, saved as a named favourite, listed on the favourites page and applied from there. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void savedColourIsListedAndAppliedAgain() throws Exception {
        BleAir.setUp();
        // The light is white (its mode after power-up), dimmed to 60 %.
        LegacyLight light = ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:01"), "Desk lamp");
        light.whiteBrightness = 77;
        PaletteFragment palette = ControlScreens.legacyOpen("Desk lamp", PaletteFragment.class);

        // Red is chosen on the palette's colour disc: the light turns to colour, at the brightness it had.
        ColorTemperaturePicker picker = palette.getView().findViewById(R.id.color_temperature);
        float disc = ReflectionHelpers.getField(picker, "mDiscRadius");
        DeviceControlMeshTest.tap(picker, picker.getWidth() / 2f + disc, picker.getHeight() / 2f);
        MeshHomeTest.live(1);
        assertEquals(1, light.lightMode);
        assertEquals(0xff0000, light.color);
        assertEquals(61, light.colorBrightness);

        palette.getView().findViewById(R.id.add_to_favorites).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ControlScreens.find(dialog.getWindow().getDecorView(), EditText.class)).setText("Reading");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        palette.getActivity().finish();

        // Someone turns the light back to white; the favourites page lists what the database holds when the screen is opened again.
        light.lightMode = 0;
        light.color = 0xffffff;
        light.colorBrightness = 100;
        FavoritesFragment favorites = ControlScreens.legacyOpen("Desk lamp", FavoritesFragment.class);
        RecyclerView list = favorites.getView().findViewById(R.id.list_favorites);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        View saved = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ControlScreens.texts(list.getChildAt(i)).contains("Reading")) {
                saved = list.getChildAt(i);
            }
        }
        assertTrue(ControlScreens.texts(list).toString(), saved != null);
        saved.performClick();
        MeshHomeTest.live(1);
        assertEquals(1, light.lightMode);
        assertEquals(0xff0000, light.color);
        assertEquals(61, light.colorBrightness);
    }
}
