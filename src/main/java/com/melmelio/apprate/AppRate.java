package com.melmelio.apprate;

import android.content.Context;

import java.util.Date;

/**
 * Decides when the user is asked to rate the app. monitor() counts the launches and keeps the
 * first install date; shouldShowRateDialog() is true once the app has been installed long enough,
 * launched often enough, the last "later" is old enough and the user has not rated or declined.
 */
public final class AppRate {

	private static AppRate singleton;

	private final Context context;

	private final DialogOptions options = new DialogOptions();

	private int installDate = 10;

	private int launchTimes = 10;

	private int remindInterval = 1;

	private boolean isDebug = false;

	private AppRate(Context context) {
		this.context = context.getApplicationContext();
	}

	public static AppRate with(Context context) {
		if (singleton == null) {
			synchronized (AppRate.class) {
				if (singleton == null) {
					singleton = new AppRate(context);
				}
			}
		}
		return singleton;
	}

	public AppRate setInstallDays(int installDate) {
		this.installDate = installDate;
		return this;
	}

	public AppRate setLaunchTimes(int launchTimes) {
		this.launchTimes = launchTimes;
		return this;
	}

	public AppRate setRemindInterval(int remindInterval) {
		this.remindInterval = remindInterval;
		return this;
	}

	public AppRate setShowLaterButton(boolean isShowNeutralButton) {
		options.setShowNeutralButton(isShowNeutralButton);
		return this;
	}

	/**
	 * In debug mode the conditions are skipped and the dialog is always due.
	 */
	public AppRate setDebug(boolean isDebug) {
		this.isDebug = isDebug;
		return this;
	}

	/**
	 * Called on each start of the main screen: stores the install date on the first launch and
	 * counts this launch.
	 */
	public void monitor() {
		if (PreferenceHelper.isFirstLaunch(context)) {
			PreferenceHelper.setInstallDate(context);
		}
		PreferenceHelper.setLaunchTimes(context, PreferenceHelper.getLaunchTimes(context) + 1);
	}

	public boolean shouldShowRateDialog() {
		return isDebug || (PreferenceHelper.getIsAgreeShowDialog(context)
				&& PreferenceHelper.getLaunchTimes(context) >= launchTimes
				&& isOverDate(PreferenceHelper.getInstallDate(context), installDate)
				&& isOverDate(PreferenceHelper.getRemindInterval(context), remindInterval));
	}

	/**
	 * Forgets the launches, dates and the user's answer, as for a new install.
	 */
	public void clearSettingsParam() {
		PreferenceHelper.clearSharedPreferences(context);
	}

	private static boolean isOverDate(long targetDate, int threshold) {
		return new Date().getTime() - targetDate >= threshold * 24L * 60 * 60 * 1000;
	}
}
