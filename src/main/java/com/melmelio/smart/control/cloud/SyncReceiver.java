/*
 * Handles Parse push broadcasts by either logging the account out or requesting a sync. The push's
 * JSON payload supplies the changed class name and an event type. A "removal" event for the "User"
 * class triggers AccountUtils.logOut, but only while the application is visible and no account
 * deletion is flagged. Every other push, including one with no readable payload, calls
 * SyncAdapter.requestSync with that class name, which may then be null.
 */
package com.melmelio.smart.control.cloud;

import android.content.Context;
import android.content.Intent;

import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncReceiver extends ParsePushBroadcastReceiver {

    static final String KEY_EVENT_TYPE = "eventType";
    static final String KEY_EVENT_TYPE_REMOVAL = "removal";
    static final String KEY_PARSE_DATA = "com.parse.Data";
    static final String KEY_PARSE_CLASS = "model";

    @Override
    public void onReceive(Context context, Intent intent) {
        String model = null;
        String eventType = null;

        if (intent.hasExtra(KEY_PARSE_DATA)) {
            try {
                // getString throws when a key is absent, so model can be set while eventType stays
                // null; that combination still leads to the sync branch.
                JSONObject json =
                        new JSONObject(String.valueOf(intent.getExtras().get(KEY_PARSE_DATA)));
                model = json.getString(KEY_PARSE_CLASS);
                eventType = json.getString(KEY_EVENT_TYPE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Do not synchronize for user removal; log out instead.
        if ((model != null && model.equals("User")) &&
                (eventType != null && eventType.equals(KEY_EVENT_TYPE_REMOVAL)) &&
                LifecycleHandler.isApplicationVisible() && !AccountUtils.mDeletedAccount) {
            AccountUtils.logOut(context);
        } else {
            SyncAdapter.requestSync(context, false, model);
        }
    }
}
