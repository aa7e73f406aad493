/*
 * Round-trips each kind of schedule through ProtocolTelink's encoder and decoder and checks that
 * the decoded object carries the same fields. The cases use edge values: an interval crossing
 * midnight, a start equal to its end, a start just after midnight, a sequence scene, hourly
 * presence flags with gaps, and plug slots with switches off.
 */
package com.melmelio.core.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelio.core.model.Sequence;
import com.melmelio.core.model.schedules.DawnSimulator;
import com.melmelio.core.model.schedules.Nightlight;
import com.melmelio.core.model.schedules.PlugSchedule;
import com.melmelio.core.model.schedules.PresenceSimulator;
import com.melmelio.core.model.schedules.Program;
import com.melmelio.core.model.schedules.ScheduleTimer;
import com.melmelio.core.util.Hour;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The schedule records the light and plug screens write (ProtocolTelink) read back as written. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleEncodingTest {
    /**
     * Two of the seven day flags are set, at indexes 1 and 5, so a day order shifted on the way
     * shows up in the comparison.
     */
    private static final boolean[] MONDAY_FRIDAY = {false, true, false, false, false, true, false};

    /**
     * Returns Object, and each test casts to the class it wrote, so a decoder that yields another
     * schedule type fails with a ClassCastException.
     */
    private static Object roundTrip(Object schedule) {
        return ProtocolTelink.getScheduleFromData(ProtocolTelink.getDataForSchedule(schedule));
    }

    @Test
    public void nightlightAcrossMidnightKeepsTimesDaysAndColour() {
        // The end 6:15 falls before the start 22:45 on the clock, and Hour prints the hour without
        // a leading zero.
        Nightlight read = (Nightlight) roundTrip(new Nightlight(true, new Hour(22, 45), new Hour(6, 15),
                MONDAY_FRIDAY, 1, new float[]{301, 0.5f, 1}, 100));
        assertTrue(read.enabled);
        assertEquals("22:45", read.startTime.toString());
        assertEquals("6:15", read.endTime.toString());
        assertArrayEquals(MONDAY_FRIDAY, read.daysOfWeek);
        assertEquals(1, read.mode);
        assertArrayEquals(new float[]{301, 0.5f, 1}, (float[]) read.scene, 0f);
        assertEquals(100, read.brightness);
    }

    @Test
    public void nightlightOverAWholeDayEndsWhereItStarts() {
        // Start and end are both 7:00 and the scene is the int 40 rather than a float array; the
        // end must read back unchanged.
        Nightlight read = (Nightlight) roundTrip(new Nightlight(false, new Hour(7, 0), new Hour(7, 0),
                new boolean[7], 0, 40, 50));
        assertFalse(read.enabled);
        assertEquals("7:00", read.endTime.toString());
        assertEquals(40, read.scene);
        assertEquals(50, read.brightness);
    }

    @Test
    public void dawnSimulatorStartingBeforeMidnightWakesAtItsTime() {
        // The start 0:10 lies just past midnight, and both times, dawnDuration 30 and endOn false
        // must read back as written.
        DawnSimulator read = (DawnSimulator) roundTrip(new DawnSimulator(true, new Hour(0, 10), new Hour(1, 0),
                false, 30, MONDAY_FRIDAY, 0, 100, 100));
        assertEquals("0:10", read.startTime.toString());
        assertEquals("1:00", read.endTime.toString());
        assertEquals(30, read.dawnDuration);
        assertFalse(read.endOn);
        assertEquals(100, read.scene);
    }

    @Test
    public void programTurningOffAndSequenceScene() {
        Sequence blue = new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3);
        blue.fadeDuration = 2000;
        blue.colorDuration = 5000;
        // A start minute of 59 and turnOn false check that the minute and the off action survive,
        // along with the Sequence's colours and both durations.
        Program read = (Program) roundTrip(new Program(true, new Hour(18, 59), MONDAY_FRIDAY, false, 2, blue, 60));
        assertEquals("18:59", read.startTime.toString());
        assertFalse(read.turnOn);
        assertEquals(Sequence.COLOR_SEQUENCE_BLUE, ((Sequence) read.scene).colors);
        assertEquals(2000, ((Sequence) read.scene).fadeDuration);
        assertEquals(5000, ((Sequence) read.scene).colorDuration);
        assertEquals(60, read.brightness);
    }

    @Test
    public void timerAndPresenceSimulator() {
        // A timer with no day set still reads back as enabled, with turnOn false and timeout 5400.
        ScheduleTimer timer = (ScheduleTimer) roundTrip(new ScheduleTimer(true, 5400, new boolean[7], false));
        assertTrue(timer.enabled);
        assertFalse(timer.turnOn);
        assertEquals(5400, timer.timeout);

        boolean[] evenings = new boolean[24];
        // Hours 19, 20 and 23 are set while 21 and 22 are clear, so each hour flag must survive on
        // its own rather than as a range.
        evenings[19] = evenings[20] = evenings[23] = true;
        PresenceSimulator presence = (PresenceSimulator) roundTrip(new PresenceSimulator(true, evenings, true,
                MONDAY_FRIDAY, 0, 50, 80));
        assertArrayEquals(evenings, presence.schedule);
        assertTrue(presence.randomSchedule);
        assertArrayEquals(MONDAY_FRIDAY, presence.daysOfWeek);
    }

    @Test
    public void plugScheduleWithoutStartAndEmptySlot() {
        // Slot index 3 has only the stop switched on, at 23:59, the last minute of the day.
        PlugSchedule stopOnly = (PlugSchedule) roundTrip(new PlugSchedule(true, new Hour(8, 0), new Hour(23, 59),
                MONDAY_FRIDAY, 3, false, true));
        assertFalse(stopOnly.startOn);
        assertTrue(stopOnly.stopOn);
        assertEquals("23:59", stopOnly.stopTime.toString());
        assertEquals(3, stopOnly.index);

        // A disabled slot reads back with both startOn and stopOn false, although both were given
        // as true.
        PlugSchedule empty = (PlugSchedule) roundTrip(new PlugSchedule(false, new Hour(0, 0), new Hour(0, 0),
                new boolean[7], 1, true, true));
        assertFalse(empty.startOn);
        assertFalse(empty.stopOn);
    }
}
