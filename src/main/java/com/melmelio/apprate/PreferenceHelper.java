/*
 * Reads and writes the rate state in one private SharedPreferences file: the install time, the
 * launch count, the agree flag and the time of the last "later". Each setter saves with apply(),
 * which updates memory at once and writes to disk in the background, so a read right after a write
 * sees the new value. A missing key reads as 0 or true, so a fresh file means no launches and
 * still willing to ask.
 */
package com.melmelio.apprate;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The rate state, kept in its own preference file. SnackbarCallbackManager writes the same file
 * and keys ("android_rate_is_agree_show_dialog", "android_rate_remind_interval").
 */
final class PreferenceHelper {

	private static final String PREF_FILE_NAME = "android_rate_pref_file";

	private static final String PREF_KEY_INSTALL_DATE = "android_rate_install_date";

	private static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";

	private static final String PREF_KEY_IS_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";

	private static final String PREF_KEY_REMIND_INTERVAL = "android_rate_remind_interval";

	private PreferenceHelper() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
	}

	static void clearSharedPreferences(Context context) {
		// Removes every key, so isFirstLaunch becomes true again and the next monitor() stores a
		// new install date.
		getPreferences(context).edit().clear().apply();
	}

	/**
	 * false once the user has rated or declined: the dialog is then never due again.
	 */
	static void setAgreeShowDialog(Context context, boolean isAgree) {
		getPreferences(context).edit().putBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, isAgree).apply();
	}

	static boolean getIsAgreeShowDialog(Context context) {
		return getPreferences(context).getBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, true);
	}

	/**
	 * Restarts the reminder interval from now (the user chose "later").
	 */
	static void setRemindInterval(Context context) {
		getPreferences(context).edit().putLong(PREF_KEY_REMIND_INTERVAL, new Date().getTime()).apply();
	}

	static long getRemindInterval(Context context) {
		// Holds a time in milliseconds, not a length. It reads 0 until "later" is first chosen,
		// and now minus 0 passes AppRate's reminder check for any usual threshold.
		return getPreferences(context).getLong(PREF_KEY_REMIND_INTERVAL, 0);
	}

	static void setInstallDate(Context context) {
		getPreferences(context).edit().putLong(PREF_KEY_INSTALL_DATE, new Date().getTime()).apply();
	}

	static long getInstallDate(Context context) {
		return getPreferences(context).getLong(PREF_KEY_INSTALL_DATE, 0);
	}

	/**
	 * Stores the count as given; monitor() reads it, adds one and writes it back as two separate
	 * calls.
	 */
	static void setLaunchTimes(Context context, int launchTimes) {
		getPreferences(context).edit().putInt(PREF_KEY_LAUNCH_TIMES, launchTimes).apply();
	}

	static int getLaunchTimes(Context context) {
		return getPreferences(context).getInt(PREF_KEY_LAUNCH_TIMES, 0);
	}

	static boolean isFirstLaunch(Context context) {
		// The install date doubles as the first launch marker: 0 means no date has been stored
		// yet.
		return getPreferences(context).getLong(PREF_KEY_INSTALL_DATE, 0) == 0;
	}
}
