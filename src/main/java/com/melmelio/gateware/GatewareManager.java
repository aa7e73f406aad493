package com.melmelio.gateware;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWDeviceListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;

import java.util.Map;

import org.json.JSONObject;

/**
 * Gateware manager interface to some high level functions for the caller, such as access to the known devices.
 */
public interface GatewareManager extends GatewareManagerInterface {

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

    /**
     * @return true once the framework has started, until it stops or is reset.
     */
    boolean isStarted();

    /**
     * Drop the handler, the devices and the listener, so that a new manager can be started.
     */
    void reset();

    void addDevice(IGWDevice aDevice);

    void removeDevice(String reference);

    /**
     * The mesh group device is kept apart from the device list.
     */
    void setMeshGroupDevice(MeshGroupDevice meshGroupDevice);

    MeshGroupDevice getMeshGroupDevice();

    // L4H: the MQTT link and the cloud session of the gateware

    /**
     * @return true when the MQTT link is connected.
     */
    boolean isL4HConnected();

    boolean isL4HCloudConnected();

    boolean isL4HProvisioned();

    void setL4HCloudDisconnected();

    String l4hCloudAccountType();

    String l4hMQTTAccountType();

    void handleL4HProvisioningAction(String sessionToken, String cloudAccountType, GWListener listener);

    void handleL4HCloudConnectAction(String sessionToken, String cloudAccountType, GWListener listener);

    void l4hMQTTUnprovision(GWListener listener);

    void l4hCloudDisconnect(GWListener listener);

    // Wi-Fi provisioning: each reply is {"action", "step":{"current"}, "parameters"}

    void handleESPWifiProvisioningAction(String actionCode, JSONObject parameters, GWListener listener);

    void handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE actionType, JSONObject parameters, GWListener listener);

    // Cloud queries: a JSON array result is given as {"array_response": [...]}

    void unprovisionDevice(String deviceId, GWListener listener);

    void loadRules(String filterParameters, GWListener listener);

    void setEnableRule(String ruleId, boolean enabled, GWListener listener);

    void loadHistory(String deviceId, String type, GWListener listener);

    void loadConsumptionHistory(String deviceId, String type, GWListener listener);

    void loadGDPR(boolean report, GWListener listener);
}
