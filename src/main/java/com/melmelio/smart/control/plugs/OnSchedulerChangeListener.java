package com.melmelio.smart.control.plugs;

import com.melmelio.core.model.schedules.PlugSchedule;

/**
 * Receives an edited schedule. CalendarFragment stores it in row schedule.index.
 */
interface OnSchedulerChangeListener {
    void onScheduleChange(PlugSchedule schedule);
}
