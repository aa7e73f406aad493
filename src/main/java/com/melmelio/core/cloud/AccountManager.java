package com.melmelio.core.cloud;

import android.accounts.Account;
import android.content.Context;

/**
 * The app's access to the system accounts. It keeps the application context, so it may be got
 * from any activity.
 */
public class AccountManager {

    private static AccountManager sInstance;

    private final Context mContext;
    private final android.accounts.AccountManager mAccountManager;

    private AccountManager(Context context) {
        mContext = context;
        mAccountManager = android.accounts.AccountManager.get(context);
    }

    public static synchronized AccountManager getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new AccountManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public Account[] getAccountsByType(String type) {
        return mAccountManager.getAccountsByType(type);
    }

    public android.accounts.AccountManager getAccountManager() {
        return mAccountManager;
    }
}
