package com.melmelio.smart.control.plugs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.RecordingDeviceController;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.util.Hour;
import com.melmelio.smart.control.ControlScreens;
import com.melmelio.smart.control.DeviceControlActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.PlanningPlugFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Job 54 (mesh plug): the plug's seven programs and its presence simulator are read into the
 * plug's planning page, and switching the presence simulator on is written to the plug.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningPlugTest {

    @Test
    public void programsAreCountedAndPresenceSimulatorSwitchedOn() throws Exception {
        RecordingDeviceController plug = ControlScreens.connectedDevice("ESMP-Bm10-FR");
        plug.hold("power_state", 1);
        plug.hold("power_consumption_mesh", 0);
        plug.hold("presence_simulator", PresenceSimulator.getDefaultPresenceSimulatorForPlug());
        boolean[] weekdays = {false, true, true, true, true, true, false};
        for (int i = 0; i < 7; i++) {
            PlugSchedule program = i < 2
                    ? new PlugSchedule(true, new Hour(7 + i, 0), new Hour(8 + i, 0), weekdays, i, true, true)
                    : new PlugSchedule(false, new Hour(0, 0), new Hour(0, 0), new boolean[7], i, false, false);
            plug.holdAs("plug_mesh_schedule_index_" + i, "plug_mesh_schedule", program);
        }
        DeviceControlActivity activity = ControlScreens.open(plug.getDevice());
        PlanningPlugFragment planning = ControlScreens.showPage(activity, PlanningPlugFragment.class);
        RecyclerView list = planning.getView().findViewById(android.R.id.list);
        for (int i = 0; i < 50 && !ControlScreens.texts(laidOut(list)).contains("2 active programs"); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        List<String> texts = ControlScreens.texts(laidOut(list));
        assertTrue(texts.toString(), texts.contains("2 active programs"));

        ((SwitchCompat) list.getChildAt(0).findViewById(R.id.enable)).setChecked(true);
        List<List<Object>> written = plug.writesOf("presence_simulator");
        assertEquals(1, written.size());
        assertTrue(((PresenceSimulator) written.get(0).get(0)).enabled);
    }

    private static View laidOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2000);
        return view;
    }
}
