package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Job 23: the light's colour is saved as a named favourite, listed on the favourites page and applied from there. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void savedColourIsListedAndAppliedAgain() throws Exception {
        BleAir.setUp();
        LegacyLight light = ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:01"), "Desk lamp");
        light.lightMode = 1;
        light.color = 0x20c040;
        light.colorBrightness = 61;
        PaletteFragment palette = ControlScreens.legacyOpen("Desk lamp", PaletteFragment.class);

        palette.getView().findViewById(R.id.add_to_favorites).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ControlScreens.find(dialog.getWindow().getDecorView(), EditText.class)).setText("Reading");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        palette.getActivity().finish();

        // Someone changes the light; the favourites page lists what the database holds when the screen is opened again.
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
        assertEquals(0x20c040, light.color);
        assertEquals(61, light.colorBrightness);
    }
}
