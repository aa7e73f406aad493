package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.SeekBar;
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

/** The aroma diffuser's fan is started, set to a speed with its bar, stopped and started again, given a start timer with its speed, and the timer cleared. */
@RunWith(RobolectricTestRunner.class)
public class DiffuserTest {

    @Test
    public void fanStartsThenTimerIsSetAndCleared() throws Exception {
        BleAir.setUp();
        LegacyLight diffuser = ControlScreens.legacyDevice(LegacyLight.aroma("C4:BE:84:00:20:01"), "Aroma");
        DiffuserFragment diffuserPage = ControlScreens.legacyOpen("Aroma", DiffuserFragment.class);

        // The first press starts the fan at speed 3, before any speed has been chosen on the bar.
        diffuserPage.getView().findViewById(R.id.image_button).performClick();
        MeshHomeTest.live(1);
        assertEquals(3, diffuser.fanSpeed);

        // The user drags the speed bar to its end (100 %), stops the fan and starts it again at that speed.
        SeekBar speed = diffuserPage.getView().findViewById(R.id.speed);
        speed.setProgress(100);
        // Setting the progress in code raises no touch callback, so the end of a drag is played by
        // calling the listener's onStopTrackingTouch by hand; the speed is sent only then.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        MeshHomeTest.live(1);
        // The bar's end, 100, becomes speed 5 on the device.
        assertEquals(5, diffuser.fanSpeed);
        diffuserPage.getView().findViewById(R.id.image_button).performClick();
        MeshHomeTest.live(1);
        // A second press stops the fan, reported as speed 0.
        assertEquals(0, diffuser.fanSpeed);
        diffuserPage.getView().findViewById(R.id.image_button).performClick();
        MeshHomeTest.live(1);
        // Started again, the fan returns at 5, the last speed chosen, not at the first-press speed
        // of 3.
        assertEquals(5, diffuser.fanSpeed);

        diffuserPage.getView().findViewById(R.id.timer_on_delay).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        Calendar inTwoHours = Calendar.getInstance();
        inTwoHours.add(Calendar.HOUR_OF_DAY, 2);
        picker.getTimePicker().setHour(inTwoHours.get(Calendar.HOUR_OF_DAY));
        picker.getTimePicker().setMinute(inTwoHours.get(Calendar.MINUTE));
        picker.getSeekBar().setProgress(70);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeshHomeTest.live(1);

        int left = diffuser.fanTimerOnLeft();
        // Two hours is 7,200,000 ms; the 7,000,000 floor leaves room for the dropped seconds of
        // the picked time and for the test's own run time.
        assertTrue(String.valueOf(left), left > 7_000_000 && left <= 7_200_000);
        assertEquals(4, diffuser.fanStartSpeed);
        TextView shown = diffuserPage.getView().findViewById(R.id.timer_on_text_view);
        assertEquals(String.format("%02d:%02d", inTwoHours.get(Calendar.HOUR_OF_DAY), inTwoHours.get(Calendar.MINUTE)),
                shown.getText().toString());
        assertTrue(diffuserPage.getView().findViewById(R.id.timer_on_clear).isEnabled());

        // Clearing undoes all three effects of the timer: the device's countdown drops to 0, the
        // row goes back to the disabled text, and the clear button is disabled again.
        diffuserPage.getView().findViewById(R.id.timer_on_clear).performClick();
        MeshHomeTest.live(1);
        assertEquals(0, diffuser.fanTimerOnLeft());
        assertEquals(diffuserPage.getString(R.string.disabled), shown.getText().toString());
        assertFalse(diffuserPage.getView().findViewById(R.id.timer_on_clear).isEnabled());
    }
}
