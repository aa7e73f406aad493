package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** Job 28: the aroma diffuser's fan is started, given a start timer with its speed, and the timer cleared. */
@RunWith(RobolectricTestRunner.class)
public class DiffuserTest {

    @Test
    public void fanStartsThenTimerIsSetAndCleared() throws Exception {
        RecordingDeviceController diffuser = ControlScreens.connectedDevice("AL-Bc7");
        diffuser.hold("fan_speed", 0);
        diffuser.hold("fan_timer_on_delay", 0, 0);
        diffuser.hold("fan_timer_off_delay", 0);
        DeviceControlActivity activity = ControlScreens.open(diffuser.getDevice());
        DiffuserFragment diffuserPage = ControlScreens.showPage(activity, DiffuserFragment.class);
        diffuser.connect();
        ShadowLooper.idleMainLooper();
        diffuser.writes.clear();

        diffuserPage.getView().findViewById(R.id.image_button).performClick();
        assertEquals(Arrays.asList("fan_speed=[50]"), diffuser.writes);

        diffuserPage.getView().findViewById(R.id.timer_on_delay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        picker.getTimePicker().setHour(inTwoHours.get(Calendar.HOUR_OF_DAY));
        picker.getTimePicker().setMinute(inTwoHours.get(Calendar.MINUTE));
        picker.getSeekBar().setProgress(70);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        List<List<Object>> timers = diffuser.writesOf("fan_timer_on_delay");
        assertEquals(1, timers.size());
        long delay = ((Number) timers.get(0).get(0)).longValue();
        assertTrue(String.valueOf(delay), delay > 7_000_000 && delay <= 7_200_000);
        assertEquals(70, timers.get(0).get(1));
        TextView shown = diffuserPage.getView().findViewById(R.id.timer_on_text_view);
        assertEquals(String.format("%02d:%02d", inTwoHours.get(Calendar.HOUR_OF_DAY), inTwoHours.get(Calendar.MINUTE)),
                shown.getText().toString());
        assertTrue(diffuserPage.getView().findViewById(R.id.timer_on_clear).isEnabled());

        diffuserPage.getView().findViewById(R.id.timer_on_clear).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(0, 0), diffuser.writesOf("fan_timer_on_delay").get(1));
        assertEquals(activity.getString(R.string.disabled), shown.getText().toString());
        assertFalse(diffuserPage.getView().findViewById(R.id.timer_on_clear).isEnabled());
    }
}
