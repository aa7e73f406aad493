package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyLight;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** With disco mode on, the light's colour follows the microphone's level until disco mode stops. */
@RunWith(RobolectricTestRunner.class)
public class DiscoTest {

    /**
     * The fake audio source is static in Robolectric's shadow, so it is removed after the test to
     * keep it out of later tests in the same run.
     */
    @After
    public void silence() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void colourFollowsTheSoundLevelUntilDiscoModeStops() throws Exception {
        // The microphone hears a quiet, a middle and a loud sound in turn (about -44, -30 and -12 dB).
        short[] levels = {200, 1000, 8000};
        // A one-element array lets the anonymous source below advance its counter, since a
        // captured local must be effectively final.
        int[] turn = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                // Each read fills the whole requested buffer with one level, cycling by modulo:
                // reads 0, 1, 2, 3 get 200, 1000, 8000, 200.
                Arrays.fill(audioData, offset, offset + size, levels[turn[0]++ % levels.length]);
                return size;
            }
        });
        BleAir.setUp();
        LegacyLight light = ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:01"), "Desk lamp");
        DiscoFragment disco = ControlScreens.legacyOpen("Desk lamp", DiscoFragment.class);
        // The recording permission is granted before the button is pressed, so the page can open
        // the microphone.
        Shadows.shadowOf(disco.getActivity()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        disco.getView().findViewById(R.id.enable_microphone_button).performClick();
        Set<Integer> colours = new HashSet<>();
        // At most 100 rounds of 50 ms (about 5 s) of real time; the sleep gives the recording side
        // time to read, and idling the looper runs the colour updates it posted, stopping early
        // once three distinct colours are seen.
        for (int i = 0; i < 100 && colours.size() < 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // White, 0xffffff, is the colour the light holds before sound drives it, so it is left
            // out of the count.
            if (light.color != 0xffffff) {
                colours.add(light.color);
            }
        }
        // At least two different colours must appear, not all three, since a poll can miss a level
        // between two idles.
        assertTrue(colours.toString(), colours.size() >= 2);

        // The same button pressed again stops disco mode.
        disco.getView().findViewById(R.id.enable_microphone_button).performClick();
        MeshHomeTest.live(1);
        // The colour is sampled after one tick and compared after a second, so any update still in
        // flight at the press is allowed to land first.
        int last = light.color;
        MeshHomeTest.live(1);
        assertEquals(last, light.color);
    }
}
