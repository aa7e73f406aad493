package com.melmelio.smart.control.plugs;

import com.melmelio.core.model.MeshSchedule;
import com.melmelio.core.model.schedules.PlugSchedule;

/**
 * Receives an edited schedule. CalendarFragment stores it in row schedule.index; the mesh
 * generation (MeshSchedule) goes to CalendarMeshFragment.
 */
interface OnSchedulerChangeListener {
    default void onScheduleChange(PlugSchedule schedule) {}

    default void onScheduleChange(MeshSchedule schedule) {}
}
