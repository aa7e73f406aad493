package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.impl.ProtocolTelink;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.MainActivity;
import com.melmelio.smart.control.MeshHomeTest;
import com.melmelio.smart.control.R;
import com.melmelio.standin.ble.TelinkMeshDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A timer and a nightlight saved on the light's Schedule page are kept by the light and read back
 * on the next open. The scene picker's sequence becomes the nightlight's scene.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningLightTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets a fresh light with no
     * schedules from another test.
     */
    private final TelinkMeshDevice light = TelinkMeshDevice.genericLight("A4:C1:38:00:00:01", MeshHomeTest.MESH, MeshHomeTest.PASSWORD, 1);

    @Test
    public void nightlightEditedWithASequenceIsKeptByTheLight() throws Exception {
        ActivityController<MainActivity> home = ControlScreens.meshHome(light, "GENLm");
        ActivityController<DeviceControlActivity> control = ControlScreens.meshOpen(home, "GENLm");
        // The page is returned only after its read of the light's schedules, so the rows below
        // reflect the light.
        PlanningLightFragment planning = schedulePage(control.get());
        // Row 1 of the list is the nightlight; row 0 is the timer, as the second test uses.
        list(planning).getChildAt(1).performClick();
        MeshHomeTest.live(1);

        // The default nightlight, 20:00 to 8:00, on day 1, with the blue sequence fading smoothly.
        ScheduleDialogFragment dialog = (ScheduleDialogFragment) child(planning, ScheduleDialogFragment.class);
        dialog.getView().findViewById(R.id.day_1).performClick();
        // The colour row opens the scene picker as a child dialog of the schedule dialog.
        dialog.getView().findViewById(R.id.schedule_color).performClick();
        MeshHomeTest.live(1);
        SceneDialogFragment scenes = (SceneDialogFragment) child(dialog, SceneDialogFragment.class);
        // Smooth transition is switched on before a sequence is picked, which is how the 2000 ms
        // fade ends up in the saved scene.
        scenes.getView().findViewById(R.id.smooth_transition_switch).performClick();
        ListView sequences = scenes.getView().findViewById(R.id.list_sequences);
        // Without measure and layout the ListView has no child views and getChildAt would return
        // null.
        layout(sequences);
        sequences.getChildAt(4).findViewById(R.id.sequence).performClick();
        MeshHomeTest.live(1);
        // Saving goes through the dialog's toolbar menu item, the same path a tap on it takes.
        dialog.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        MeshHomeTest.live(1);

        // The stored record is looked up under the key 1 | 8 << 3, that is 1 | 64 = 65, and
        // decoded by the app's own parser, so the check covers both the written bytes and their
        // reading.
        Nightlight kept = (Nightlight) ProtocolTelink.getScheduleFromData(light.schedules.get(1 | 8 << 3));
        assertTrue(kept.enabled && kept.daysOfWeek[1]);
        assertEquals(2, kept.mode);
        assertEquals(Sequence.COLOR_SEQUENCE_BLUE, ((Sequence) kept.scene).colors);
        assertEquals(2000, ((Sequence) kept.scene).fadeDuration);
        // The control screen is torn down and home resumed, so the reopened page must read the
        // nightlight from the light rather than keep it in memory.
        control.pause().stop().destroy();
        home.resume();
        RecyclerView list = list(schedulePage(ControlScreens.meshOpen(home, "GENLm").get()));
        // The row text is built from the same string resource with hours and minutes 20, 00 and 8,
        // 00, matching the default 20:00 to 8:00 span.
        assertTrue(ControlScreens.texts(list.getChildAt(1)).contains(
                home.get().getString(R.string.nightlight_detail, "20", "00", "8", "00")));
    }

    @Test
    public void timerSetInItsDialogIsListedAndKeptByTheLight() throws Exception {
        ActivityController<MainActivity> home = ControlScreens.meshHome(light, "GENLm");
        ActivityController<DeviceControlActivity> control = ControlScreens.meshOpen(home, "GENLm");
        PlanningLightFragment planning = schedulePage(control.get());
        list(planning).getChildAt(0).performClick();
        MeshHomeTest.live(1);

        // Switched on, 20 minutes, turning the light off.
        TimerDialogFragment dialog = (TimerDialogFragment) child(planning, TimerDialogFragment.class);
        ((SwitchCompat) dialog.getView().findViewById(R.id.alarm_switch)).setChecked(true);
        ((SwitchCompat) dialog.getView().findViewById(R.id.power_state_switch)).setChecked(false);
        // Setting the value in code does not raise the change listener, so the picker's listener
        // is then called by hand with an old value of 2 and the new 20, as a scroll would.
        NumberPicker minutes = dialog.getView().findViewById(R.id.time_picker);
        minutes.setValue(20);
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 2, 20);
        ((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_save, 0);
        MeshHomeTest.live(1);

        // The row counts down from the chosen 20 minutes (it used to read "0 min" here).
        String row = home.get().getString(R.string.timer_remaining, home.get().getString(R.string.turn_off), 20);
        assertTrue(ControlScreens.texts(list(planning).getChildAt(0)).contains(row));
        // The timer record is kept under key 3.
        ScheduleTimer kept = (ScheduleTimer) ProtocolTelink.getScheduleFromData(light.schedules.get(3));
        assertTrue(kept.enabled && !kept.turnOn);
        // The light keeps the timeout in seconds: 20 minutes × 60 = 1200.
        assertEquals(1200, kept.timeout);
        control.pause().stop().destroy();
        home.resume();
        RecyclerView list = list(schedulePage(ControlScreens.meshOpen(home, "GENLm").get()));
        assertTrue(ControlScreens.texts(list.getChildAt(0)).contains(row));
        // After the reopen, the row's enable switch reflects the enabled flag read back from the
        // light.
        assertTrue(((SwitchCompat) list.getChildAt(0).findViewById(R.id.enable)).isChecked());
    }

    @Test
    public void timerTypeScheduleDialogOpensWithTheDefaultTimeout() throws Exception {
        ActivityController<MainActivity> home = ControlScreens.meshHome(light, "GENLm");
        ActivityController<DeviceControlActivity> control = ControlScreens.meshOpen(home, "GENLm");
        PlanningLightFragment planning = schedulePage(control.get());
        // The dialog is made for the TIMER type with no schedule and shown in the page's child
        // fragment manager, where child() looks for it.
        ScheduleDialogFragment.instantiate(ScheduleDialogFragment.SCHEDULE_TYPE.TIMER, null)
                .show(planning.getChildFragmentManager(), null);
        MeshHomeTest.live(1);

        // With no schedule given, the dialog edits a default timer and shows its timeout.
        ScheduleDialogFragment dialog = (ScheduleDialogFragment) child(planning, ScheduleDialogFragment.class);
        // The start-time field shows 120, the timeout of the default timer the dialog creates when
        // given none.
        assertEquals("120", ((TextView) dialog.getView().findViewById(R.id.start_time)).getText().toString());
    }

    /** The Schedule page, once it has read the five schedules from the light. */
    private static PlanningLightFragment schedulePage(DeviceControlActivity activity) throws Exception {
        PlanningLightFragment planning = ControlScreens.showPage(activity, PlanningLightFragment.class);
        // Up to ten ticks are given for mReadProgram to turn true; if it never does, the page is
        // returned anyway and the row lookups that follow fail.
        for (int i = 0; i < 10 && !planning.mReadProgram; i++) {
            MeshHomeTest.live(1);
        }
        return planning;
    }

    /** The page's list of schedules, laid out. */
    private static RecyclerView list(PlanningLightFragment planning) {
        // The schedules sit in the platform's standard list id, not an app-defined one.
        RecyclerView list = planning.getView().findViewById(android.R.id.list);
        layout(list);
        return list;
    }

    /**
     * Returns the first child fragment of the given type; an AssertionError naming the type is
     * thrown if none is attached, which fails the test at once.
     */
    private static Fragment child(Fragment parent, Class<?> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void layout(ViewGroup view) {
        // An exact 1080 × 4000 size is tall enough for every row to get a view, so getChildAt
        // works for any row the tests use.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }
}
