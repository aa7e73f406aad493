package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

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
import java.util.Calendar;
import java.util.List;

/** Job 55: a wake-up timer with a five-minute fade is set on a light and shown as its end time. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsLegacyTest {

    @Test
    public void onTimerWithFadeIsWrittenAndShown() throws Exception {
        RecordingDeviceController light = ControlScreens.connectedDevice("SML_c9");
        light.hold("timer_on_delay", 0);
        light.hold("timer_off_delay", 0);
        light.hold("timer_on_fade_duration", 0);
        light.hold("timer_off_fade_duration", 0);
        DeviceControlActivity activity = ControlScreens.open(light.getDevice());
        AlarmsLegacyFragment alarms = ControlScreens.showPage(activity, AlarmsLegacyFragment.class);
        light.connect();
        ShadowLooper.idleMainLooper();
        TextView shown = alarms.getView().findViewById(R.id.timer_on_text_view);
        assertEquals(activity.getString(R.string.disabled), shown.getText().toString());

        alarms.getView().findViewById(R.id.timer_on_delay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        picker.getTimePicker().setHour(inAnHour.get(Calendar.HOUR_OF_DAY));
        picker.getTimePicker().setMinute(inAnHour.get(Calendar.MINUTE));
        picker.getSeekBar().setProgress(50);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<List<Object>> delays = light.writesOf("timer_on_delay");
        assertEquals(1, delays.size());
        int delay = (Integer) delays.get(0).get(0);
        assertTrue(String.valueOf(delay), delay > 3_500_000 && delay <= 3_600_000);
        assertEquals(Arrays.asList(Arrays.asList((Object) 300_000)), light.writesOf("timer_on_fade_duration"));
        assertEquals(String.format("%02d:%02d", inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE)),
                shown.getText().toString());
        assertTrue(alarms.getView().findViewById(R.id.timer_on_clear).isEnabled());
    }
}
