package com.melmelio.smart.control;

/**
 * Told by NewsHandler when the news have been fetched. Called on the UI thread.
 */
public interface NewsHandlerListener {
    void onNewsReceived();
}
