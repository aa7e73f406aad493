/*
 * Callback reporting that an internal state field changed, with its new string value.
 */
package com.melmelio.smart.control;

public interface InternalStateChanged {

    public enum STATE_FIELD {
        NOTIF_TIMESTAMP_FIELD
        ;
        private STATE_FIELD() {
        }
    }

    public void onInternalStateChanged(STATE_FIELD field, String state);
}
