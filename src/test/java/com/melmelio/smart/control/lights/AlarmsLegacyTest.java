package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** A wake-up timer with a five-minute fade (shown in minutes and seconds in the dialog) is set on a light and shown as its end time. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsLegacyTest {

    @Test
    public void onTimerWithFadeIsWrittenAndShown() throws Exception {
        BleAir.setUp();
        LegacyLight light = ControlScreens.legacyDevice(LegacyLight.bulb("C4:BE:84:00:10:01"), "Desk lamp");
        AlarmsLegacyFragment alarms = ControlScreens.legacyOpen("Desk lamp", AlarmsLegacyFragment.class);
        TextView shown = alarms.getView().findViewById(R.id.timer_on_text_view);
        // Before any timer is set, the row shows the disabled string; this is the baseline the
        // later end-time text replaces.
        assertEquals(alarms.getString(R.string.disabled), shown.getText().toString());

        alarms.getView().findViewById(R.id.timer_on_delay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The target is taken from the current clock plus one hour, so the test runs at any time
        // of day; near midnight HOUR_OF_DAY wraps to 0 and the picker simply gets the wrapped
        // hour.
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        picker.getTimePicker().setHour(inAnHour.get(Calendar.HOUR_OF_DAY));
        picker.getTimePicker().setMinute(inAnHour.get(Calendar.MINUTE));
        picker.getSeekBar().setProgress(50);
        assertEquals("Turn on over 5 min 0 s", picker.getTextView().getText().toString());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // One simulated tick lets the confirmed dialog's write reach the bulb before its state is
        // read.
        MeshHomeTest.live(1);

        int left = light.timerOnLeft();
        // One hour is 3,600,000 ms. The picker keeps only hour and minute, so the seconds of now
        // are dropped and the countdown can fall up to about a minute short; the 3,500,000 floor
        // allows that and the time the test itself takes.
        assertTrue(String.valueOf(left), left > 3_500_000 && left <= 3_600_000);
        assertEquals(300_000, light.fadeOn);
        // The page shows the end time as zero-padded hours and minutes, for example 09:05, built
        // here from the same Calendar the picker was fed.
        assertEquals(String.format("%02d:%02d", inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE)),
                shown.getText().toString());
        // Once a timer is set, its clear button becomes usable.
        assertTrue(alarms.getView().findViewById(R.id.timer_on_clear).isEnabled());
    }
}
