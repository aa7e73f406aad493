package com.melmelio.gateware.resource.uri;

import com.melmelio.gateware.resource.IGWResource;

/**
 * Local address of a device: ip, port and message port of its uri.
 */
public interface IUriResource extends IGWResource {
    String getIP();

    String getPort();

    String getMessagePort();
}
