/*
 * Stand-in for the HelpStack library's HappyFox gear (see com.melnerix.helpstack.HSHelpStack):
 * keeps the signed-in user that the app hands over after login, in its own preference file, so
 * that the help screen can show who is asking.
 */
package com.melnerix.helpstack.gears;

import android.content.Context;
import android.content.SharedPreferences;

public class HSHappyfoxGear {

    private static final String PREFS_NAME = "com.melnerix.helpstack.gear";
    private static final String KEY_USER_ID = "parse_user_id";
    private static final String KEY_EMAIL = "parse_user_email";
    private static final String KEY_FIRST_NAME = "parse_user_first_name";
    private static final String KEY_LAST_NAME = "parse_user_last_name";

    private final SharedPreferences preferences;

    public HSHappyfoxGear(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setParseUserId(String userId) {
        preferences.edit().putString(KEY_USER_ID, userId).apply();
    }

    public void setParseUserEmail(String email) {
        preferences.edit().putString(KEY_EMAIL, email).apply();
    }

    public void setParseUserFirstName(String firstName) {
        preferences.edit().putString(KEY_FIRST_NAME, firstName).apply();
    }

    public void setParseUserLastName(String lastName) {
        preferences.edit().putString(KEY_LAST_NAME, lastName).apply();
    }

    public String getParseUserId() {
        return preferences.getString(KEY_USER_ID, null);
    }

    public String getParseUserEmail() {
        return preferences.getString(KEY_EMAIL, null);
    }

    /**
     * First and last name joined by a space; null when neither is set.
     */
    public String getParseUserFullName() {
        String first = preferences.getString(KEY_FIRST_NAME, null);
        String last = preferences.getString(KEY_LAST_NAME, null);
        if (first == null && last == null) {
            return null;
        }
        return ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
    }
}
