package com.melmelio.smart.control.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;

/**
 * Job 53: the light's schedules are read into the planning list, and a nightlight edited in the
 * schedule dialog is written back. Job 26: the scene picker's sequence becomes the schedule's scene.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningLightTest {

    @Test
    public void nightlightEditedWithASequenceIsWrittenToTheLight() throws Exception {
        RecordingDeviceController light = ControlScreens.connectedDevice("GENLm");
        boolean[] noDay = new boolean[7];
        light.hold("timer", ScheduleTimer.getDefaultProgram());
        light.hold("nightlight", new Nightlight(false, new Hour(22, 30), new Hour(6, 0), noDay, 0, 50, 25));
        light.hold("dawn_simulator", DawnSimulator.getDefaultDawnSimulator(true, -1));
        light.hold("presence_simulator", PresenceSimulator.getDefaultPresenceSimulator(true, -1));
        light.hold("program", Program.getDefaultProgram(true, -1));
        DeviceControlActivity activity = ControlScreens.open(light.getDevice());
        PlanningLightFragment planning = ControlScreens.showPage(activity, PlanningLightFragment.class);
        for (int i = 0; i < 60 && !readAll(light); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = planning.getView().findViewById(android.R.id.list);
        layout(list);
        assertEquals(5, list.getAdapter().getItemCount());
        List<String> nightlightRow = ControlScreens.texts(list.getChildAt(1));
        assertTrue(nightlightRow.toString(), nightlightRow.stream().anyMatch(text -> text.contains("22") && text.contains("30")));

        list.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        ScheduleDialogFragment dialog = (ScheduleDialogFragment) child(planning, ScheduleDialogFragment.class);
        View dialogView = dialog.getView();
        dialogView.findViewById(R.id.enable_switch).performClick();
        dialogView.findViewById(R.id.day_1).performClick();
        dialogView.findViewById(R.id.schedule_color).performClick();
        ShadowLooper.idleMainLooper();

        SceneDialogFragment scenes = (SceneDialogFragment) child(dialog, SceneDialogFragment.class);
        scenes.getView().findViewById(R.id.smooth_transition_switch).performClick();
        ListView sequences = scenes.getView().findViewById(R.id.list_sequences);
        layout(sequences);
        sequences.getChildAt(4).findViewById(R.id.sequence).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(scenes.isRemoving() || scenes.getDialog() == null || !scenes.getDialog().isShowing());

        dialog.mToolbar.getMenu().performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(1, light.writesOf("nightlight").size());
        Nightlight written = (Nightlight) light.writesOf("nightlight").get(0).get(0);
        assertTrue(written.enabled);
        assertTrue(written.daysOfWeek[1]);
        assertEquals(2, written.mode);
        assertEquals(Sequence.COLOR_SEQUENCE_BLUE, ((Sequence) written.scene).colors);
        assertEquals(2000, ((Sequence) written.scene).fadeDuration);
        assertEquals(new Hour(22, 30).toString(), written.startTime.toString());
        assertTrue(dialog.isRemoving() || dialog.getDialog() == null || !dialog.getDialog().isShowing());
    }

    @Test
    public void timerSetInItsDialogIsWrittenAndListed() throws Exception {
        RecordingDeviceController light = ControlScreens.connectedDevice("GENLm");
        light.hold("timer", new ScheduleTimer(false, 1800, new boolean[7], true));
        light.hold("nightlight", Nightlight.getDefaultNightlight(true, -1));
        light.hold("dawn_simulator", DawnSimulator.getDefaultDawnSimulator(true, -1));
        light.hold("presence_simulator", PresenceSimulator.getDefaultPresenceSimulator(true, -1));
        light.hold("program", Program.getDefaultProgram(true, -1));
        DeviceControlActivity activity = ControlScreens.open(light.getDevice());
        PlanningLightFragment planning = ControlScreens.showPage(activity, PlanningLightFragment.class);
        for (int i = 0; i < 60 && !readAll(light); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        RecyclerView list = planning.getView().findViewById(android.R.id.list);
        layout(list);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();

        // Switched on, 45 minutes, turning the light off.
        TimerDialogFragment dialog = (TimerDialogFragment) child(planning, TimerDialogFragment.class);
        ((androidx.appcompat.widget.SwitchCompat) dialog.getView().findViewById(R.id.alarm_switch)).setChecked(true);
        ((androidx.appcompat.widget.SwitchCompat) dialog.getView().findViewById(R.id.power_state_switch)).setChecked(false);
        android.widget.NumberPicker minutes = dialog.getView().findViewById(R.id.time_picker);
        minutes.setValue(45);
        shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 30, 45);
        ((androidx.appcompat.widget.Toolbar) dialog.getView().findViewById(R.id.toolbar)).getMenu()
                .performIdentifierAction(R.id.menu_save, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(1, light.writesOf("timer").size());
        ScheduleTimer written = (ScheduleTimer) light.writesOf("timer").get(0).get(0);
        assertTrue(written.enabled);
        assertEquals(false, written.turnOn);
        assertEquals(2700, written.timeout);
        layout(list);
        assertTrue(((androidx.appcompat.widget.SwitchCompat) list.getChildAt(0).findViewById(R.id.enable)).isChecked());
    }

    private static boolean readAll(RecordingDeviceController light) {
        return light.getValues("program") != null;
    }

    private static Fragment child(Fragment parent, Class<?> type) {
        for (Fragment fragment : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void layout(ViewGroup view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }
}
