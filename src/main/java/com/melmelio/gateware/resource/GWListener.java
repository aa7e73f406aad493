package com.melmelio.gateware.resource;

public interface GWListener {
    void onSuccess();

    /**
     * nStatus is the response status, or -10000 when no URL could be built.
     */
    void onError(int nStatus, String sMessage);
}
