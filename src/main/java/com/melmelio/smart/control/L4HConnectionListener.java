/*
 * Callbacks reporting the outcome of an L4H cloud connection attempt.
 */
package com.melmelio.smart.control;

public interface L4HConnectionListener {
    public void onConnectedToL4H();

    public void onL4HConnectionError(String message);
}
