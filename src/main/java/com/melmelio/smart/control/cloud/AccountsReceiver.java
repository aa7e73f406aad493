package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melmelio.core.cloud.AccountManager;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;

/**
 * On the "authtoken" action, logs the Parse user out when the device holds no "com.melmelio" account
 * named after the user's email.
 */
public class AccountsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("authtoken".equals(intent.getAction())) {
            final ParseUser parseUser = ParseUser.getCurrentUser();
            if (parseUser != null) {
                if (TextUtils.isEmpty(parseUser.getEmail())) {
                    // No account can be named after an empty email.
                    return;
                }
                final Account cloudAccount = new Account(parseUser.getEmail(), "com.melmelio");
                final Account[] accounts = AccountManager.getInstance(context).getAccountsByType("com.melmelio");
                List<Account> list = Arrays.asList(accounts);
                // Account equality compares both name and type.
                if (!list.contains(cloudAccount)) {
                    ParseUser.logOutInBackground();
                }
            }
        }
    }
}
