/*
 * Builds ACTION_VIEW intents for this app's store pages by appending the running package name to a
 * store URL, so each build flavor links to its own listing.
 */
package com.melmelio.apprate;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The store pages of this app, opened by the rate dialog's positive button.
 */
final class IntentHelper {

	private static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";

	private static final String AMAZON_APPSTORE = "https://www.amazon.com/gp/mas/dl/android?p=";

	private IntentHelper() {
	}

	/**
	 * Only builds the intent; starting it is up to the caller.
	 */
	static Intent createIntentForGooglePlay(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_PLAY + context.getPackageName()));
	}

	static Intent createIntentForAmazonAppstore(Context context) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(AMAZON_APPSTORE + context.getPackageName()));
	}
}
