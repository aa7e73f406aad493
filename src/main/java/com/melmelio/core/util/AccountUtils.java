/*
 * Handles sign-out and full local reset, plus a network check and a currency lookup. logOut logs
 * the current Parse user out in the background, turns off automatic sync for the matching device
 * account, then calls resetApp. With no current user it resets at once. resetApp stops device
 * scanning, resets device state, clears the database and several preference files, and relaunches
 * the app's launch activity in a fresh task. The static mIsLoggedOut flag, set at the start of
 * resetApp, makes any later logOut call a no-op.
 */
package com.melmelio.core.util;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Currency;
import java.util.Locale;

/**
 * Utility class to access, manage and remove accounts.
 */
public class AccountUtils {

    public static boolean mIsLoggedOut = false;
    public static boolean mDeletedAccount = false;
    /**
     * Check if there is an Internet connection
     *
     * @return true if networkInfo is not null and connected.
     */
    public static boolean hasNetworkConnection(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // A null active network gives false; a network that is still connecting already counts as
        // connected.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    public static void logOut(final Context context) {
        // Guards against a second reset once resetApp has run.
        if (!mIsLoggedOut) {
            ParseUser user = ParseUser.getCurrentUser();
            if (user != null) {
                // The email is read before logging out so the callback can match it against the
                // device accounts.
                final String email = user.getEmail();
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {
                        // The callback ignores e, so the account handling and reset run even when
                        // the logout reports an error.
                        Account[] accounts = AccountManager.getInstance(context).getAccountsByType(ConfigHelper.ACCOUNT_TYPE);
                        for (Account account : accounts) {
                            // Only the first account whose name equals the email has its automatic
                            // sync turned off; with no match, sync settings are left unchanged.
                            if (account.name.equals(email)) {
                                ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                                break;
                            }
                        }

                        resetApp(context);
                    }
                });
            } else {
                resetApp(context);
            }
        }
    }

    private static void resetApp(Context context) {
        // The flag is set before the slow steps, so a logOut call made during the reset is already
        // ignored.
        mIsLoggedOut = true;

        //Stop scan
        DeviceScanner.getInstance().resetL4HConnexion();
        DeviceScanner.getInstance().stopScanAll();

        DeviceManager.getInstance().reset();

        DatabaseHelper.getInstance(context).clear();

        clearSharedPreferences(context);

        // The app's own launch intent is started with NEW_TASK and CLEAR_TASK. This discards the
        // existing activity stack, and CLEAR_TASK only takes effect together with NEW_TASK.
        Intent i = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);

    }

    /**
     * Each editor uses apply, so the writes reach disk asynchronously. The operations held by
     * DelayedMeshOperationManager are cleared last.
     */
    public static void clearSharedPreferences(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.melmelio.core.model.Mesh", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        //Delete migration preference
        sharedPref = context.getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        // Only this key is removed; the other entries in this preference file are kept, unlike the
        // files cleared in full.
        editor.remove("room_migration");
        editor.apply();

        sharedPref = context.getSharedPreferences("UPDATE_POP_UP", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        sharedPref = context.getSharedPreferences("com.melmelio.core.DelayedMeshOperationManager$Operation", Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        sharedPref = context.getSharedPreferences(DelayedMeshOperationManager.PREFS_NAME, Context.MODE_PRIVATE);
        editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPref.edit();
        editor.clear();
        editor.apply();

        //Remove operation
        DelayedMeshOperationManager.clearOperations();
    }

    /**
     * Tries the default locale first, then the same language with country GB, then en_GB. For
     * example, a locale with language "en" and no country throws, is retried as en_GB, and yields
     * GBP.
     */
    public static Currency getCurrency() {
        Currency currency = null;
        Locale locale = Locale.getDefault();

        try {
            currency = Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            try {
                Locale tempLocal = new Locale(locale.getLanguage(), "GB");
                currency = Currency.getInstance(tempLocal);
            } catch (IllegalArgumentException e1) {
                Locale fallback = new Locale("en", "GB");
                currency = Currency.getInstance(fallback);
            }
        }
        return currency;
    }
}
