/*
 * Shows a splash screen while a sync runs, then opens the main screen when the sync-finished
 * broadcast arrives. Each resume registers that receiver and, when online, shows the wait dialog
 * and requests a sync; when offline it opens the internet-access screen instead. Each pause
 * dismisses the dialog and unregisters the receiver.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.AccountUtils;

public class PendingActionActivity extends ToolbarActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_splash_screen);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"BLE_SCANNER"};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered with the global broadcast system, unlike the local broadcasts used for the
        // wait dialog.
        registerReceiver(mReceiverSyncFinished, new IntentFilter("com.melmelio.smart.control.action.SYNC_FINISHED"));
        if (AccountUtils.hasNetworkConnection(PendingActionActivity.this)) {
            // Sent after super.onResume, so the local receiver for this class's name is already
            // registered.
            notify(this, KEY_PROGRESS_MESSAGE);
            SyncAdapter.requestSync(PendingActionActivity.this, false);
        } else {
            // Offline, no sync is requested; returning here resumes the activity and checks the
            // network again.
            startActivity(new Intent(PendingActionActivity.this, InternetAccessActivity.class));
        }
    }

    @Override
    protected void onPause() {
        // Sent before super.onPause, while the local receiver is still registered.
        notify(this, KEY_SUCCEED_MESSAGE);
        super.onPause();
        unregisterReceiver(mReceiverSyncFinished);
    }

    private BroadcastReceiver mReceiverSyncFinished = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Leaves this screen for the main screen as soon as a sync-finished broadcast arrives.
            finish();
            startActivity(new Intent(PendingActionActivity.this, MainActivity.class));
        }
    };

    @Override
    public void onBackPressed() {

    }

}
