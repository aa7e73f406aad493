/*
 * Switches on a mesh plug's presence simulator, saves a first program from its calendar, and
 * checks both in the plug's schedule slots. It then closes and reopens the control screen and
 * checks the Schedule page reads them back. readPrograms waits until the page shows a given
 * active-program count. child finds a fragment nested in a parent, and laidOut sizes a
 * RecyclerView so its rows exist. The same MainActivity controller is used to open the control
 * screen both times.
 */
package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.impl.ProtocolTelink;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.CalendarDialogFragment;
import com.melmelio.smart.control.lights.PlanningPlugFragment;
import com.melmelio.smart.control.lights.ScheduleDialogFragment;
import com.melmelio.smart.control.lights.TimePickerDialog;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * On a mesh plug, a program saved in the plug's calendar and its presence simulator switched on
 * are kept by the plug, and the Schedule page counts and shows them on its next open.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningPlugTest {

    @Test
    public void programAndPresenceSimulatorAreKeptByThePlug() throws Exception {
        TelinkMeshDevice plug = TelinkMeshDevice.plug("A4:C1:38:00:00:02", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 2);
        ActivityController<MainActivity> home = ControlScreens.meshHome(plug, "ESMP-Bm10-FR");
        ActivityController<DeviceControlActivity> control = ControlScreens.meshOpen(home, "ESMP-Bm10-FR");
        PlanningPlugFragment planning = ControlScreens.showPage(control.get(), PlanningPlugFragment.class);
        // Before any change, the page must count zero active programs.
        RecyclerView list = readPrograms(planning, 0);

        // The presence simulator, switched on.
        list.getChildAt(0).performClick();
        MeshHomeTest.live(1);
        ScheduleDialogFragment presence = child(planning, ScheduleDialogFragment.class);
        presence.getView().findViewById(R.id.enable_switch).performClick();
        ((Toolbar) presence.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        MeshHomeTest.live(1);

        // The first program: on at 7:30 on day 1, never off.
        list.getChildAt(1).performClick();
        MeshHomeTest.live(1);
        // The CalendarFragment is nested in a CalendarDialogFragment held by the activity's
        // fragment manager, not by the planning page, so it is searched for there.
        CalendarFragment calendar = child(control.get().getSupportFragmentManager().getFragments().stream()
                .filter(CalendarDialogFragment.class::isInstance).findFirst().get(), CalendarFragment.class);
        RecyclerView programs = calendar.getView().findViewById(android.R.id.list);
        // Without this layout pass the list has no rows for getChildAt.
        laidOut(programs);
        programs.getChildAt(0).performClick();
        MeshHomeTest.live(1);
        SchedulePlugDialogFragment program = child(calendar, SchedulePlugDialogFragment.class);
        // The asserts below expect this program to be enabled, to run on day 1, and to switch on
        // at 7:30 with no switch-off time.
        program.getView().findViewById(R.id.alarm_switch).performClick();
        program.getView().findViewById(R.id.day_1).performClick();
        program.getView().findViewById(R.id.start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.getTimePicker().setHour(7);
        picker.getTimePicker().setMinute(30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the chosen time reach the program dialog before it is saved.
        ShadowLooper.idleMainLooper();
        program.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        MeshHomeTest.live(1);

        // Slot 6 holds the presence simulator's data.
        assertTrue(((PresenceSimulator) ProtocolTelink.getScheduleFromData(plug.schedules.get(6))).enabled);
        // The slot key 0 << 3 | 4 evaluates to 4; that slot must hold the first program.
        PlugSchedule kept = ProtocolTelink.getMeshScheduleFromData(plug.schedules.get(0 << 3 | 4));
        assertTrue(kept.enabled && kept.daysOfWeek[1] && kept.startOn && !kept.stopOn);
        // The minute is not padded, so 7 and 30 give "7:30".
        assertEquals("7:30", kept.startTime.hourOfDay + ":" + kept.startTime.minute);
        // The control screen is destroyed and reopened from the resumed home, so the count checked
        // next comes from a new page.
        control.pause().stop().destroy();
        home.resume();
        planning = ControlScreens.showPage(ControlScreens.meshOpen(home, "ESMP-Bm10-FR").get(), PlanningPlugFragment.class);
        list = readPrograms(planning, 1);
        // Row 0 is the presence simulator, and its enable switch must be checked after the reopen.
        assertTrue(((SwitchCompat) list.getChildAt(0).findViewById(R.id.enable)).isChecked());
    }

    /** The page's list, once it counts this many active programs read from the plug. */
    private static RecyclerView readPrograms(PlanningPlugFragment planning, int active) throws Exception {
        RecyclerView list = planning.getView().findViewById(android.R.id.list);
        // getQuantityString picks the plural text for this count and inserts the number into it.
        String count = planning.getResources().getQuantityString(R.plurals.active_program_count, active, active);
        // "0" shows before any read: let the page's polling of the plug's slots run first
        MeshHomeTest.live(2);
        // Up to ten more live rounds run, stopping as soon as the count text appears; the assert
        // after the loop reports the texts found.
        for (int i = 0; i < 10 && !ControlScreens.texts(laidOut(list)).contains(count); i++) {
            MeshHomeTest.live(1);
        }
        List<String> texts = ControlScreens.texts(laidOut(list));
        assertTrue(texts.toString(), texts.contains(count));
        return list;
    }

    /**
     * Returns the first child fragment of the given type, or fails the test with an AssertionError
     * naming that type.
     */
    private static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static RecyclerView laidOut(RecyclerView view) {
        // An exact 1080 by 2000 measure and layout gives the list child rows for getChildAt and
        // for reading texts.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2000);
        return view;
    }
}
