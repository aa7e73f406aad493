package com.melmelio.smart.control.home_control_migration;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Class to define what logic should be used when is supposed to display the tutorial and info bar
 * of migration to HomeControl App.
 */
public class IsTimeToDisplayHomeControlTutorial {
    protected final int numberOfDaysOfAWeek = 7;
    /**
     * 5 weeks of 7 days gives a 35-day period. It sets both the deadline and the weekly slots
     * checked by subclasses.
     */
    protected final int numberOfWeeksToDisplayTutorial = 5;

    /**
     * Method to define what day the tutorial should not be displayed anymore because the time
     * to display it has passed.
     * Beyond the 5 weeks period, the tutorial is no longer displayed.
     * @param referenceDate
     *              Tutorial start date or first device installation date.
     * @return
     *              35th date, i.e. tutorial deadline.
     */
    protected Date getTutorialDeadline(Date referenceDate) {
        // Reference day 0 gives deadline day 35. A null reference date gives a null deadline.
        return addDaysToDate(referenceDate,  numberOfDaysOfAWeek * numberOfWeeksToDisplayTutorial);
    }

    /**
     * Adds the received number of days to the received date.
     * @param date
     *              the received date
     * @param numberDaysToAdd
     *              number of days to be added to the received date
     * @return
     *              returns the received date with the number of days incremented, or null if the date is null.
     */
    protected Date addDaysToDate(Date date, int numberDaysToAdd){
        Date dateToAddDays = null;
        if (date != null) {
            // Works on a copy, so the caller's Date is never modified.
            dateToAddDays = new Date(date.getTime());
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTime(dateToAddDays);
            // Adds calendar days in the default time zone, keeping the wall-clock time. A day may
            // therefore not be exactly 24 hours across daylight-saving changes. A negative count
            // moves backwards.
            calendar.add(Calendar.DAY_OF_MONTH, numberDaysToAdd);
            Date newDate = calendar.getTime();
            dateToAddDays.setTime(newDate.getTime());
        }
        return dateToAddDays;
    }
}
