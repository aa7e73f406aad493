package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Job 23: the palette's colour is saved as a named favourite, listed on the favourites page and applied from there. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    @Test
    public void savedColourIsListedAndAppliedAgain() throws Exception {
        RecordingDeviceController light = ControlScreens.connectedDevice("SML_c9");
        DeviceControlActivity activity = ControlScreens.open(light.getDevice());
        PaletteFragment palette = ControlScreens.showPage(activity, PaletteFragment.class);
        light.report("color", 0xff20c040);
        light.report("color_brightness", 60);
        ShadowLooper.idleMainLooper();

        palette.getView().findViewById(R.id.add_to_favorites).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ControlScreens.find(dialog.getWindow().getDecorView(), EditText.class)).setText("Reading");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity.finish();

        // The favourites page lists what the database holds when the screen is opened again.
        activity = ControlScreens.open(light.getDevice());
        FavoritesFragment favorites = ControlScreens.showPage(activity, FavoritesFragment.class);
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
        light.writes.clear();
        saved.performClick();
        assertEquals(Arrays.asList(Arrays.asList(0xff20c040)), light.writesOf("color"));
        assertEquals(Arrays.asList(Arrays.asList(60)), light.writesOf("color_brightness"));
    }
}
