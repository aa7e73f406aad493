package com.melmelio.core.model.schedules;

import com.melmelio.core.util.Hour;

/**
 * Schedules with a start and an end hour (dawn simulator, nightlight, program), edited through
 * the same time picker.
 */
public interface StartAndEndTime {

    Hour getStartTime();

    void setStartTime(Hour startTime);

    Hour getEndTime();

    void setEndTime(Hour endTime);
}
