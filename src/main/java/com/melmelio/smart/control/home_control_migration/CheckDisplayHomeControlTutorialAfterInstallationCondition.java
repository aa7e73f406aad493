package com.melmelio.smart.control.home_control_migration;

import java.util.Date;

/**
 * Condition checks after first device installation to display HomeControl tutorial.
 * The tutorial is displayed at most once in each week of the display period that starts
 * at the first device installation date, and never after the tutorial deadline.
 */

public class CheckDisplayHomeControlTutorialAfterInstallationCondition extends IsTimeToDisplayHomeControlTutorial {

    /**
     * If today and the last display date both fall inside the same week of the display period,
     * returns false, to prevent displaying the tutorial twice in the same week.
     * Otherwise, checks if it is still time to display it.
     * @param firstDeviceInstallationDate
     *             First device installation date, start of the display period.
     * @param lastDisplayMigrationTutorialDate
     *             Migration tutorial last display date.
     * @param today
     *             Today's date.
     * @return
     *             Returns true if it's at time to display the tutorial.
     */
    public boolean handle(Date firstDeviceInstallationDate, Date lastDisplayMigrationTutorialDate, Date today){

        // With no recorded display there is no weekly check; only the deadline below decides.
        if (lastDisplayMigrationTutorialDate != null){
            // Week i covers install date + 7*(i-1) days to install date + 7*i days, for i from 1
            // to 5. For example, week 2 runs from day 7 to day 14.
            for(int i = 1; i <= numberOfWeeksToDisplayTutorial; i++){

                //Checks if the tutorial was already displayed in the week today belongs to
                Date startDate = addDaysToDate(firstDeviceInstallationDate, numberOfDaysOfAWeek * (i - 1));
                Date endDate = addDaysToDate(firstDeviceInstallationDate, numberOfDaysOfAWeek * i);
                // Both bounds are strict, so a date exactly on a week boundary falls in no week.
                if(lastDisplayMigrationTutorialDate.after(startDate) && lastDisplayMigrationTutorialDate.before(endDate)
                        && today.after(startDate) && today.before(endDate)) {
                    return false;
                }
            }
        }

        //Displays the tutorial only if today is less than the last day of the last week to display it.
        return today.before(getTutorialDeadline(firstDeviceInstallationDate));
    }
}
