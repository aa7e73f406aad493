package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;

public interface LocationServiceListener {

    /**
     * Called when the location service state (enable/disable) updated
     * @param newState the new state of the location service
     */
    void onLocationServiceStateUpdated(boolean newState);

    /**
     * Supplies the BroadcastReceiver tied to this listener; implementations decide what to keep.
     */
    void setLocationReceiver(BroadcastReceiver broadcastReceiver);
}
