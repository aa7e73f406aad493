package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.TimePickerDialog;
import com.melmelio.standin.ble.BleAir;
import com.melmelio.standin.ble.LegacyPlug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;

/** The legacy plug calendar: the plug's clock is set, its rules listed, a rule added and timed, and the list written back. */
@RunWith(RobolectricTestRunner.class)
public class CalendarLegacyTest {

    @Test
    public void ruleAddedAndTimedIsWrittenToThePlug() throws Exception {
        BleAir.setUp();
        LegacyPlug plug = ControlScreens.legacyDevice(new LegacyPlug("C4:BE:84:00:30:01"), "Kettle plug");
        // A rule the plug holds: "Morning", on Mondays, on at 07:00, off at 08:00, active (one 22-byte slot).
        System.arraycopy("\u0001Morning".getBytes(StandardCharsets.US_ASCII), 0, plug.calendar, 0, 8);
        plug.calendar[17] = (byte) 0x82;
        plug.calendar[18] = 7;
        plug.calendar[20] = 8;
        CalendarLegacyFragment calendar = ControlScreens.legacyOpen("Kettle plug", CalendarLegacyFragment.class);
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), plug.clock[3]);
        ExpandableListView list = calendar.getView().findViewById(android.R.id.list);
        layout(list);
        assertTrue(ControlScreens.texts(list).toString(), ControlScreens.texts(list).contains("Morning"));

        calendar.getView().findViewById(R.id.fab_add_rule).performClick();
        ShadowLooper.idleMainLooper();
        layout(list);
        View added = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
        added.findViewById(R.id.val_power_on).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The calendar's time dialog offers no check box.
        assertTrue(picker.getTimePicker().isShown());
        assertFalse(picker.getCheckBox().isShown());
        picker.getTimePicker().setHour(18);
        picker.getTimePicker().setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MeshHomeTest.live(1);

        assertEquals("\u0001Morning", new String(plug.calendar, 0, 8, StandardCharsets.US_ASCII));
        assertArrayEquals(new byte[]{18, 30, 23, 0}, Arrays.copyOfRange(plug.calendar, 22 + 18, 22 + 22));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }
}
