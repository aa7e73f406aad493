/*
 * Stores two motion sensors whose firmware versions are written straight into the devices table,
 * then starts the main activity. It expects a drawer badge of 1 and an update prompt listing only
 * the 1.2.9 sensor. For that to hold, the bundled firmware must be newer than 1.2.9 but not newer
 * than 1.3.0. After "ask me later" closes the prompt, a second start must launch no activity
 * carrying a DEVICES extra.
 */
package com.melmelio.smart.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.melmelio.core.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.List;

/**
 * At start the home screen finds the stored devices whose bundled firmware is newer and
 * opens the update prompt with them; "ask me later" keeps it closed for the next starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePromptTest {

    @Test
    @SuppressWarnings("unchecked")
    public void olderFirmwareIsPromptedOnceAndAskMeLaterPausesThePrompt() throws Exception {
        Home.signIn();
        Home.device("pir-old", "Hall motion", "EPIRm", "A4:C1:38:00:00:51", 0x51, "Hall");
        Home.device("pir-new", "Garage motion", "EPIRm", "A4:C1:38:00:00:52", 0x52, "Garage");
        Home.db().getWritableDatabase().execSQL("UPDATE devices SET version = '1.2.9' WHERE uuid = 'pir-old'");
        Home.db().getWritableDatabase().execSQL("UPDATE devices SET version = '1.3.0' WHERE uuid = 'pir-new'");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        // The drawer's update badge counts only the single outdated device.
        assertEquals("1", ((TextView) main.findViewById(R.id.drawer_update_nb)).getText().toString());
        Intent prompt = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(UpdatePopUpActivity.class.getName(), prompt.getComponent().getClassName());
        // The DEVICES extra is a serializable map from device to display name. Comparing its
        // values as a list works because the map has exactly one entry.
        HashMap<Device, String> devices = (HashMap<Device, String>) prompt.getSerializableExtra("DEVICES");
        assertEquals(List.of("Hall motion"), List.copyOf(devices.values()));

        UpdatePopUpActivity popUp = Robolectric.buildActivity(UpdatePopUpActivity.class, prompt).setup().get();
        Home.idle();
        assertTrue(Home.texts(popUp.findViewById(android.R.id.list)).contains("Hall motion"));
        popUp.findViewById(R.id.ask_me_later).performClick();
        assertTrue(popUp.isFinishing());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Home.idle();
        // Drains every activity the second start launched and fails on any intent that carries
        // DEVICES. The assertion message is the target class name, or null when the intent has no
        // component.
        for (Intent next; (next = Shadows.shadowOf(again).getNextStartedActivity()) != null; ) {
            assertNull(next.getComponent() == null ? null : next.getComponent().getClassName(),
                    next.getSerializableExtra("DEVICES"));
        }
    }
}
