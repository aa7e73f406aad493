package com.melmelio.smart.control.home_control_migration;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melmelio.smart.control.Constants;

/**
 * Opens the Home Control app's page in the Play Store app, or in a browser when no store app is
 * there.
 */
public class GoToGooglePlayStore {

    private static final String HOMECONTROL_PACKAGE_NAME = "com.melmelio.homecontrol";

    private final Context mContext;

    public GoToGooglePlayStore(Context context) {
        mContext = context;
    }

    public void startPlayStoreActivity() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + HOMECONTROL_PACKAGE_NAME));
        // Started from outside an activity, the store needs a task of its own.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(intent.setData(Uri.parse(Constants.HOMECONTROL_APP_URL)));
        }
    }
}
