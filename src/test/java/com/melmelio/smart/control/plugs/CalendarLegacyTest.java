package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.core.model.AutoActivationRule;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Job 54 (legacy plug calendar): the plug's rules are listed, a rule is added and timed, and the list written back. */
@RunWith(RobolectricTestRunner.class)
public class CalendarLegacyTest {

    @Test
    public void ruleAddedAndTimedIsWrittenToThePlug() throws Exception {
        RecordingDeviceController plug = ControlScreens.connectedDevice("SMP-B16-FR");
        ArrayList<AutoActivationRule> rules = new ArrayList<>();
        rules.add(new AutoActivationRule("Morning", new Hour(7, 0), new Hour(8, 0),
                new boolean[]{false, true, false, false, false, false, false}, true));
        plug.hold("plug_schedule", rules);
        plug.hold("power_state", 1);
        plug.hold("power_consumption_mesh", 0);
        DeviceControlActivity activity = ControlScreens.open(plug.getDevice());
        CalendarLegacyFragment calendar = ControlScreens.showPage(activity, CalendarLegacyFragment.class);
        plug.connect();
        ShadowLooper.idleMainLooper();
        assertEquals(1, plug.writesOf("time").size());
        ExpandableListView list = calendar.getView().findViewById(android.R.id.list);
        layout(list);
        assertTrue(ControlScreens.texts(list).toString(), ControlScreens.texts(list).contains("Morning"));

        calendar.getView().findViewById(R.id.fab_add_rule).performClick();
        ShadowLooper.idleMainLooper();
        layout(list);
        View added = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1)));
        added.findViewById(R.id.val_power_on).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getTimePicker().setHour(18);
        picker.getTimePicker().setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));

        List<List<Object>> saved = plug.writesOf("plug_schedule");
        assertEquals(1, saved.size());
        List<AutoActivationRule> written = (List<AutoActivationRule>) saved.get(0).get(0);
        assertEquals(2, written.size());
        assertEquals("Morning", written.get(0).name);
        assertEquals("18:30", written.get(1).showHour(true));
        assertEquals("23:00", written.get(1).showHour(false));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }
}
