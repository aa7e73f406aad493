/*
 * Represents a bridge, forwarding connect, power and DIO pairing commands to its resources and
 * listing the light devices among them. handleResource caches the pairing and connection resources
 * by type string as each resource is handled. Those commands work only after the matching resource
 * has been handled; before that, each one reports error -10001 or 10004 to the listener. Power and
 * unpairing rely on inherited fields.
 */
package com.melmelio.gateware.bridge;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.dio.DIOPairingResource;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * {@inheritDoc}
 * <br>BridgeDevice is a bridge device handling connection, power switching, DIO pairing and the lights it exposes.
 * <br>The resources used by this device are : SwitchBinaryResource, {@link ConnectionResource}, DIOPairedResource and {@link DIOPairingResource}.
 * @see BridgeModule
 */
public class BridgeDevice extends GWHardwareDevice implements IBridgeDevice {

    private final static String TAG = "AGWBridgeDevice";

    /**
     * Set by handleResource and null until a resource of type oic.r.connection is handled.
     */
    ConnectionResource connectionResource;
    /**
     * Set by handleResource when a gw.r.dio1.pairing resource is handled; read only by
     * pairDIODevice.
     */
    DIOPairingResource dioPairingResource;

    public BridgeDevice(JSONObject resourceObj, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(resourceObj, parent, gatewareManager);
    }

    @Override
    public void connect(GWListener listener) {
        // Unlike ActuatorDevice, this uses the cached field rather than scanning the resource map.
        if (connectionResource != null) {
            connectionResource.connect(listener);
        } else {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");
            listener.onError(-10001, "Connection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public void disconnect(GWListener listener) {
        if (connectionResource != null) {
            connectionResource.disconnect(listener);
        } else {
            Log.e(TAG, "Disconnection on " + getName() + ": unable to find connection resource");
            listener.onError(-10001, "Disconnection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        // Unknown is the fallback when the field is null; a cached resource that reports Unknown
        // is logged the same way.
        ConnectionState connectionState = ConnectionState.Unknown;
        if (connectionResource != null) {
            connectionState = connectionResource.getState();
        } else {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");
        }

        if (ConnectionState.Unknown.equals(connectionState)) {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");
        }
        return connectionState;
    }

    @Override
    public List<ILightDevice> getLights() {
         // A new list is built on each call. It is empty rather than null when no resource
         // implements ILightDevice.
         List<ILightDevice> result = new ArrayList<>();
        for (IGWResource resourceDevice : getResourceList().values()) {
            if (resourceDevice instanceof ILightDevice) result.add((ILightDevice) resourceDevice);
        }
        return result;
    }

    /**
     * synchronized on this device, as in ActuatorDevice; switchBinaryResource is inherited and
     * never assigned in this class.
     */
    @Override
    public synchronized void powerOn(GWListener listener) {
        if (switchBinaryResource != null) {
            switchBinaryResource.powerOn(listener);
        } else {
            listener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
        }
    }

    @Override
    public synchronized void powerOff(GWListener listener) {
        if (switchBinaryResource != null) {
            switchBinaryResource.powerOff(listener);
        } else {
            listener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
        }
    }

    @Override
    protected void handleResource(IGWResource resource) {
        // The superclass handles the resource first, then the type string decides which field to
        // cache. Each cast assumes a resource with that type string is of the matching class and
        // throws ClassCastException otherwise.
        super.handleResource(resource);
        if ("gw.r.dio1.pairing".equals(resource.getResourceType())) {
            dioPairingResource = (DIOPairingResource) resource;
        } else if ("oic.r.connection".equals(resource.getResourceType())) {
            connectionResource = (ConnectionResource) resource;
        }
    }

    public void pairDIODevice(String clientId, GWListener listener) {
        // clientId goes unchanged to the cached pairing resource; without one, the listener gets
        // error 10004.
        if (dioPairingResource != null) {
            dioPairingResource.pairing(clientId, listener);
        } else {
            listener.onError(10004, "pairDIODevice() resource DIOPairingResource not found");
        }
    }

    public void unpairDIODevice(String clientId, GWListener listener) {
        // Unpairing uses the inherited dioPairedResource, not the pairing resource cached here, so
        // pairing and unpairing can fail independently.
        if (dioPairedResource != null) {
            dioPairedResource.unpair(clientId, listener);
        } else {
            listener.onError(10004, "unpairDIODevice() resource DIOPairedResource not found");
        }
    }
}
