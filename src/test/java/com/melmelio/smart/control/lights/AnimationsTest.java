package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A colour sequence with smooth transitions, then candle mode, run on the light. */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

    @Test
    public void smoothYellowSequenceThenCandleMode() throws Exception {
        TelinkMeshDevice light = TelinkMeshDevice.genericLight("A4:C1:38:00:00:01", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 1);
        DeviceControlActivity activity = ControlScreens.meshOpen(ControlScreens.meshHome(light, "GENLm"), "GENLm").get();
        AnimationsFragment animations = ControlScreens.showPage(activity, AnimationsFragment.class);
        // A tick lets the page finish talking to the light before the first switch is touched.
        MeshHomeTest.live(1);

        ((SwitchCompat) animations.getView().findViewById(R.id.smooth_transition_switch)).setChecked(true);
        MeshHomeTest.live(1);
        // The smooth switch alone already sends the 2000 ms fade, before any sequence is chosen.
        assertEquals(2000, light.sequenceFadeDuration);

        ListView sequences = animations.getView().findViewById(R.id.list_sequences);
        // The list offers seven sequences; position 1 is picked below.
        assertEquals(7, sequences.getAdapter().getCount());
        sequences.performItemClick(null, 1, 1);
        MeshHomeTest.live(1);
        // the yellow sequence (the app's preset 4 goes out as 0x02), 8 s a colour, 2 s fades
        assertEquals(0x02, light.sequencePreset);
        assertEquals(8000, light.sequenceColorDuration);
        // The fade is still 2000 ms after the pick, so choosing a sequence keeps the
        // smooth-transition setting made first.
        assertEquals(2000, light.sequenceFadeDuration);

        animations.getView().findViewById(R.id.candle_mode_activation).performClick();
        MeshHomeTest.live(1);
        // Candle mode is a flag of its own on the light, set by one press.
        assertTrue(light.candle);
    }
}
