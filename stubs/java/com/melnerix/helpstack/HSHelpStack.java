/*
 * Stand-in for the HelpStack help-desk library (com.melnerix.helpstack, HappyFox gear), which no
 * registry serves. Only the members the app calls: getInstance, getGear, showHelp and
 * showHelpConnectWifi. Instead of the library's FAQ and ticket screens it opens HSHelpActivity,
 * a plain screen that shows what the app handed over (the user set on the gear, the article asked
 * for). The app's own com.melnerix.helpstack.Constants gives the action, extra and article ids.
 */
package com.melnerix.helpstack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melnerix.helpstack.gears.HSHappyfoxGear;

import java.util.Locale;

public class HSHelpStack {

    private static HSHelpStack singleton;

    private final Context context;
    private final HSHappyfoxGear gear;

    private HSHelpStack(Context context) {
        this.context = context.getApplicationContext();
        this.gear = new HSHappyfoxGear(this.context);
    }

    public static synchronized HSHelpStack getInstance(Context context) {
        if (singleton == null) {
            singleton = new HSHelpStack(context);
        }
        return singleton;
    }

    public HSHappyfoxGear getGear() {
        return gear;
    }

    /**
     * Opens the help home screen.
     */
    public void showHelp(Activity activity) {
        activity.startActivity(newHelpIntent(activity, null));
    }

    /**
     * Opens the article about connecting the device to the Wi-Fi router, in the user's language.
     */
    public void showHelpConnectWifi(Activity activity) {
        boolean french = Constants.FRENCH_LANGUAGE_CODE.equalsIgnoreCase(Locale.getDefault().getLanguage());
        activity.startActivity(newHelpIntent(activity,
                french ? Constants.WIFI_ROUTER_ARTICLE_ID_FR : Constants.WIFI_ROUTER_ARTICLE_ID_EN));
    }

    private Intent newHelpIntent(Activity activity, String articleId) {
        Intent intent = new Intent(Constants.SHOW_HELP_ACTION);
        intent.setClass(activity, HSHelpActivity.class);
        if (articleId != null) {
            intent.putExtra(Constants.EXTRA_TARGET_ARTICLE_ID, articleId);
        }
        intent.putExtra(HSHelpActivity.EXTRA_USER_ID, gear.getParseUserId());
        intent.putExtra(HSHelpActivity.EXTRA_USER_EMAIL, gear.getParseUserEmail());
        intent.putExtra(HSHelpActivity.EXTRA_USER_NAME, gear.getParseUserFullName());
        return intent;
    }
}
