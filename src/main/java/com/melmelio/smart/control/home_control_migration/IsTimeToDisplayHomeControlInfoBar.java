package com.melmelio.smart.control.home_control_migration;

import java.util.Date;

/**
 * Condition checks to display HomeControl info bar.
 * Rule to display the info bar:
 * It will be displayed from the HomeControl Tutorial end date.
 */

public class IsTimeToDisplayHomeControlInfoBar extends IsTimeToDisplayHomeControlTutorial {

    /**
     * Rule to display the info bar:
     * - The Date today should be after (not included) the tutorial end date
     * @param tutorialStartDate
     *              HomeControl Tutorial start date.
     * @param today
     *              Date of today.
     * @return
     *             Returns true if it's at time to display the info bar.
     */
    public boolean handle(Date tutorialStartDate, Date today){
        // The comparison is strict, so the deadline instant itself does not show the bar. For
        // example, with a start on day 0 the bar shows only after day 35.
        return today.after(getTutorialDeadline(tutorialStartDate));
    }
}
