package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/** Job 25: a colour sequence with smooth transitions, then candle mode, are written to the light. */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

    @Test
    public void smoothYellowSequenceThenCandleMode() throws Exception {
        RecordingDeviceController light = ControlScreens.connectedDevice("GENLm");
        DeviceControlActivity activity = ControlScreens.open(light.getDevice());
        AnimationsFragment animations = ControlScreens.showPage(activity, AnimationsFragment.class);
        light.report("color_sequence_fade_duration", 0);
        ShadowLooper.idleMainLooper();
        light.writes.clear();

        ((SwitchCompat) animations.getView().findViewById(R.id.smooth_transition_switch)).setChecked(true);
        assertEquals(Arrays.asList("color_sequence_fade_duration=[2000]"), light.writes);

        light.writes.clear();
        ListView sequences = animations.getView().findViewById(R.id.list_sequences);
        assertEquals(7, sequences.getAdapter().getCount());
        sequences.performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("color_sequence_preset=[4]",
                "color_sequence_colors=[" + Sequence.COLOR_SEQUENCE_YELLOW + "]",
                "color_sequence_color_duration=[8000]",
                "color_sequence_fade_duration=[2000]"), light.writes);

        light.writes.clear();
        animations.getView().findViewById(R.id.candle_mode_activation).performClick();
        assertEquals(Arrays.asList("set_candle_mode=[]"), light.writes);
    }
}
