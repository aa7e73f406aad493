package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Job 27: with disco mode on, the light keeps disco mode alive and its colour follows the microphone's level. */
@RunWith(RobolectricTestRunner.class)
public class DiscoTest {

    @After
    public void silence() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void colourFollowsTheSoundLevelUntilDiscoModeStops() throws Exception {
        // The microphone hears a quiet, a middle and a loud sound in turn (about -44, -30 and -12 dB).
        short[] levels = {200, 1000, 8000};
        int[] turn = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                Arrays.fill(audioData, offset, offset + size, levels[turn[0]++ % levels.length]);
                return size;
            }
        });
        RecordingDeviceController light = ControlScreens.connectedDevice("SML_c9");
        DeviceControlActivity activity = ControlScreens.open(light.getDevice());
        Shadows.shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DiscoFragment disco = ControlScreens.showPage(activity, DiscoFragment.class);
        light.writes.clear();

        disco.getView().findViewById(R.id.enable_microphone_button).performClick();
        Set<Object> colours = new HashSet<>();
        for (int i = 0; i < 100 && colours.size() < 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            colours.clear();
            for (List<Object> write : light.writesOf("color")) {
                colours.add(write.get(0));
            }
        }
        assertEquals(Arrays.asList(30), light.writesOf("set_disco_mode").get(0));
        assertTrue(colours.toString(), colours.size() >= 2);

        disco.getView().findViewById(R.id.enable_microphone_button).performClick();
        List<List<Object>> discoWrites = light.writesOf("set_disco_mode");
        assertEquals(Arrays.asList(0), discoWrites.get(discoWrites.size() - 1));
    }
}
