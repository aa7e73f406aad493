package com.melmelio.smart.control.home_control_migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melmelio.core.util.DateUtils;

import java.util.Date;

/**
 * Stores three dates in the default SharedPreferences as epoch milliseconds. A stored -1 or a
 * missing key reads back as null.
 */
public class HomeControlMigrationDatesUtils {

    private final SharedPreferences preferences;
    /**
     * A single editor is created once and reused by every setter. Each setter commits right after
     * its put.
     */
    private final SharedPreferences.Editor preferencesEditor;
    private final String PREF_KEY_HOME_CONTROL_TUTORIAL_START_DATE = "home_control_tutorial_start_date";
    private final String PREF_KEY_HOME_CONTROL_TUTORIAL_LAST_DISPLAY_DATE = "home_control_tutorial_last_display_date";
    private final String PREF_KEY_SMART_CONTROL_FIRST_DEVICE_INSTALLATION_DATE = "smart_control_first_device_installation_date";

    public HomeControlMigrationDatesUtils(Context context){
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferencesEditor = preferences.edit();
    }

    /**
     * Sets and save the migration tutorial start date.
     * @param startDate
     *          The migration tutorial start date.
     */
    public void setTutorialStartDate(Date startDate){
        preferencesEditor.putLong(PREF_KEY_HOME_CONTROL_TUTORIAL_START_DATE, fromDate(startDate));
        // commit() persists synchronously before returning.
        preferencesEditor.commit();
    }

    /**
     * Gets the migration tutorial start date.
     * @return
     *          The migration tutorial start date.
     */
    public Date getTutorialStartDate(){
        // The -1 default makes an unset key come back as null through toDate.
        return toDate(preferences.getLong(PREF_KEY_HOME_CONTROL_TUTORIAL_START_DATE, -1));
    }

    /**
     * Sets and save the migration tutorial last display date.
     * @param lastDisplayDate
     *          The migration tutorial last display date.
     */
    public void setTutorialLastDisplayDate(Date lastDisplayDate){
        preferencesEditor.putLong(PREF_KEY_HOME_CONTROL_TUTORIAL_LAST_DISPLAY_DATE, fromDate(lastDisplayDate));
        preferencesEditor.commit();
    }

    /**
     * Gets the migration tutorial last display date.
     * @return
     *          The migration tutorial last display date.
     */
    public Date getTutorialLastDisplayDate(){
        return toDate(preferences.getLong(PREF_KEY_HOME_CONTROL_TUTORIAL_LAST_DISPLAY_DATE, -1));
    }

    /**
     * Sets and save the date of first detected device installation date.
     * @param firstDeviceInstallationDate
     *          Date of first detected device installation date.
     */
    public void setFirstDeviceInstallationDate(Date firstDeviceInstallationDate){
        preferencesEditor.putLong(PREF_KEY_SMART_CONTROL_FIRST_DEVICE_INSTALLATION_DATE, fromDate(firstDeviceInstallationDate));
        preferencesEditor.commit();
    }

    /**
     * Clears saved first installation date. With this in place, we guarantee that we
     * will only save the first device installation date if it hasn't been detected yet.
     */
    public void resetFirstDeviceInstallationDate(){
        // This writes -1 instead of removing the key. The getter maps any negative value to null,
        // so the result reads the same as never set.
        preferencesEditor.putLong(PREF_KEY_SMART_CONTROL_FIRST_DEVICE_INSTALLATION_DATE, -1);
        preferencesEditor.commit();
    }

    /**
     * Gets the date of first detected device installation date.
     * @return
     *          Date of first detected device installation date.
     */
    public Date getFirstDeviceInstallationDate(){
        return toDate(preferences.getLong(PREF_KEY_SMART_CONTROL_FIRST_DEVICE_INSTALLATION_DATE, -1));
    }

    /**
     * Transforms the received java.util.Date in milliseconds using the getTime method of the received date
     * which converts this Date to a long value, i.e. the number of milliseconds since
     * midnight (12:00 a.m.) January 1, 1970, UTC, represented by this date.
     * @param date
     *          Date to be formated.
     * @return
     *          Formated date.
     */
    private Long fromDate(Date date) {
        // A null date maps to the -1 "not set" marker.
        return date == null ? -1L : date.getTime();
    }

    /**
     * Transforms the received date in milliseconds to java.util.Date.
     * @param millis
     *          Long values in milliseconds to transform in java.util.Date.
     * @return
     *          Date from milliseconds passed, or null if the value is negative.
     */
    private Date toDate(long millis) {
        // Any negative value is the "not set" marker, so instants before 1970 also read back as
        // null.
        return millis < 0 ? null : new Date(millis);
    }

    /**
     * Checks whether at least one week (7 days) has passed since the first device installation.
     * @param firstDeviceInstallationDate
     *          Date of first detected device installation date.
     * @param today
     *          Today's date.
     * @return
     *          True if today is 7 days or more after the first device installation date.
     */
    public static boolean isFirstDeviceInstallationConditionOk(Date firstDeviceInstallationDate, Date today) {
        // if firstDeviceInstallationDate == null, that means that user hasn't installed any device yet.
        // Users that don't have any installed devices cannot use check for Home Control Tutorial.
        if (firstDeviceInstallationDate == null) return false;

        // return true if today is at least 7 days (one week) after firstDeviceInstallationDate
        Date sevenDaysAfterFirstDeviceInstall = DateUtils.addDays(firstDeviceInstallationDate, 7);
        // This is "not before": the exact instant seven days after installation already returns
        // true, as does any later moment.
        return today.equals(sevenDaysAfterFirstDeviceInstall) || today.after(sevenDaysAfterFirstDeviceInstall);
    }
}
