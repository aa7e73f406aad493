/*
 * Controls a DIO1 device by delegating reads, writes and connection state to a GatewareController,
 * created the first time a gateware device is attached; subscribe, connect and provisioning calls
 * do nothing and Wi-Fi always reports disconnected. Pairing and unpairing go through a master
 * bridge device: its controller is fetched from DeviceManager, cast to DIO1Controller, and its
 * gateware device cast to BridgeDevice, which receives the request. A gateware device or
 * controller must be set before reads, writes, isConnected or getFirmwareVersion, since those
 * dereference gatewareController directly.
 */
package com.melmelio.core;

import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.L4HUnprovisioningListener;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.dio.DIO1_Light_Color;
import com.melmelio.core.model.devices.dio.DIO1_Light_White;
import com.melmelio.core.model.devices.dio.DIO1_Plug;
import com.melmelio.gateware.bridge.BridgeDevice;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IDIOPairedDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class DIO1Controller extends DeviceController implements GatewareControllerInterface, GatewareControllable {

    GatewareController gatewareController;
    Device masterBridge;

    public DIO1Controller(Device d) {
        super(d);
    }


    @Override
    public void setGatewareDevice(IGWDevice device) {
        // Created once and reused; later calls only swap the gateware device on the same
        // controller.
        if (gatewareController == null) {
            gatewareController = new GatewareController(mDevice);
        }
        gatewareController.setGatewareDevice(device);
    }

    @Override
    protected void writeInternal(String property, Object... values) {
        gatewareController.writeInternal(property, values);
    }

    @Override
    protected void readInternal(String property) {
        gatewareController.readInternal(property);
    }

    @Override
    protected void subscribeInternal(String property) {
    }

    @Override
    protected void unsubscribeInternal(String property) {
    }

    @Override
    protected void connectInternal() {
    }

    @Override
    protected void disconnectInternal() {
    }

    @Override
    public boolean isWifiConnected() {
        return false;
    }

    @Override
    public void completeWifiProvisioning(WifiProvisioningListener provisioningListener) {
    }

    @Override
    public void resetProvisioningListener() {
    }

    @Override
    public GatewareController getGatewareController() {
        return gatewareController;
    }

    @Override
    public void setGatewareController(GatewareController gatewareController) {
        // Replaces any controller built by setGatewareDevice.
        this.gatewareController = gatewareController;
    }

    @Override
    public void unprovision(L4HUnprovisioningListener unProvisioningListener) {
    }


    @Override
    public Device getMasterBridgeDevice() {
        return masterBridge;
    }

    public void setMasterBridge(Device bridgeDevice) {
        this.masterBridge = bridgeDevice;
    }

    public void pairWithDIOBridge(final DIOPairingListener listener) {

        //retrieve requested DIO type
        String s = "light dio1";
        // Unknown model names are logged but still paired with the default "light dio1" type.
        if (DIO1_Light_Color.MODEL_NAME.equals(mDevice.modelName)) {
            s = "color light dio1";
        } else if (DIO1_Light_White.MODEL_NAME.equals(mDevice.modelName)) {
            s = "light dio1";
        } else if (DIO1_Plug.MODEL_NAME.equals(mDevice.modelName)) {
            s = "plug dio1";
        } else {
            Log.e(getClass().getName(), "pairWithDIOBridge() DIO PAIRING NOT SUPPORTED FOR MODEL NAME " + mDevice.modelName);
        }


        // Needs masterBridge set through setMasterBridge first, and the bridge's controller must
        // be a DIO1Controller holding a BridgeDevice, or the casts throw ClassCastException.
        BridgeDevice bridgeDevice = ((BridgeDevice) ((DIO1Controller) DeviceManager.getInstance().getController(masterBridge, true)).getGatewareController().getGatewareDevice());

        bridgeDevice.pairDIODevice(s, new GWListener() {

            @Override
            public void onSuccess(JSONObject args) {
                listener.onPairingSuccess();
            }

            @Override
            public void onError(int code, String s) {
                Log.e(getClass().getName(), "pairDIODevice() onError() s = " + s);

                // Only the error text reaches the listener; the numeric code is not passed on.
                listener.onPairingError(s);
            }
        });


    }

    @Override
    public boolean isConnected() {
        // Connection state comes from the gateware controller, not from connectInternal, which
        // does nothing.
        return gatewareController.isConnected();
    }

    public String getFirmwareVersion() {
        // Assumes the attached gateware device is a GWHardwareDevice.
        GWHardwareDevice hardwareDevice = (GWHardwareDevice) gatewareController.getGatewareDevice();
        return hardwareDevice.getFirmwareVersion();
    }

    public void unpairFromDIOBridge() {
        String dioId = null;
        // Only the first paired id is used; a JSONException below leaves dioId null and ends in
        // the log and early return.
        JSONArray pairedDIOIds = ((IDIOPairedDevice) gatewareController.getGatewareDevice()).getPairedDIO1IdArray();
        if (pairedDIOIds != null && pairedDIOIds.length() > 0) {
            try {
                dioId = pairedDIOIds.getString(0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(dioId == null) {
            // Without a paired id nothing is sent to any bridge.
            Log.e(getClass().getName(), "unpairFromDIOBridge() DIO id not found => Cannot unpair");
            return;
        }

        if (masterBridge == null) {
            // no bridge known yet: fall back to the first known DIO1 wifi bridge, if any
            Iterator<?> bridges = DeviceManager.getInstance().getBridgeWifiDIO1Set().iterator();
            // The chosen bridge is stored in masterBridge, so later pair and unpair calls reuse
            // it; with several bridges the set's iteration order decides which.
            masterBridge = bridges.hasNext() ? (Device) bridges.next() : null;
            if (masterBridge == null) {
                Log.e(getClass().getName(), "unpairFromDIOBridge() DIO id not found => Cannot unpair");
                return;
            }
        }

        BridgeDevice bridgeDevice = ((BridgeDevice) ((DIO1Controller) DeviceManager.getInstance().getController(masterBridge, true)).getGatewareController().getGatewareDevice());
        // Success is ignored and errors are only logged, so the caller gets no result.
        bridgeDevice.unpairDIODevice(dioId, new GWListener() {
            @Override
            public void onSuccess(JSONObject args) {

            }

            @Override
            public void onError(int code, String s) {
                Log.e(getClass().getName(), "unpairFromDIOBridge() onError() s = " + s);
            }
        });
    }
}
