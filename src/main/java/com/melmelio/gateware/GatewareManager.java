package com.melmelio.gateware;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;

import java.util.Map;

/**
 * Gateware manager interface to some high level functions for the caller, such as access to the known devices.
 */
public interface GatewareManager {

    //Config file names
    public static final String kConfigFileName_Gateware = "Gateware.ini";
    /**
     * The .pem names are the CA certificate, client certificate and client key files.
     */
    public static final String kConfigFileName_Ca_Cert = "ca-cert.pem";
    public static final String kConfigFileName_Client_Cert = "client-cert.pem";
    public static final String kConfigFileName_Client_Key = "client-key.pem";
    public static final String kConfigFileName_Path = "ConfigPath.ini";
    public static final String kConfigFileName_GatewareServer = "GatewareServer.ini";

    /**
     * GatewareManagerImpl keeps one listener: a new one replaces the old, and null stops add,
     * remove and update notifications.
     */
    void setGWDeviceListener(GWDeviceListener listener);
    /**
     * return the devices known by this gateware, keyed by reference
     * @return a map of GWDevice by reference
     */
    Map<String, IGWDevice> getDeviceList();

    /**
     * return the GWDevice which corresponds to the reference
     * @param aIDevice the reference to search for
     * @return the matching GWDevice, or null
     */
    IGWDevice getDeviceByReference(String aIDevice);

    /**
     * Stop Gateware framework
     * @param listener the listener of callback and error
     */
    void stopFramework(GWListener listener);
}
