package com.melmelio.gateware.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.sensor.DoorResource;
import com.melmelio.gateware.resource.sensor.EnergyBatteryResource;
import com.melmelio.gateware.resource.sensor.SensorResource;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Implements the device interface for sensor devices.
 */
public class SensorDevice extends GWHardwareDevice implements ISensorDevice {
    private static final String TAG = "AGWSensorDevice";

    /**
     * Constructor for the SensorDevice.
     * @param device JSONObject describing the device and its typed resource.
     * @param parentDevice Parent device or null if device is a root device
     * @param gatewareManager Gateware manager
     */    
    public SensorDevice(JSONObject device, IGWDevice parentDevice, GatewareManagerInterface gatewareManager) {
        super(device, parentDevice, gatewareManager);
    }

	/**
	 * Called to link device session. This method needs to be called before any get/set request.
	 * When done, use {@link #disconnect} to unlock device session.
	 * @param listener A GWListener instance
	 */
    public void connect(GWListener listener) {
        // Only the first ConnectionResource in the resource map's iteration order is used. When
        // there is none, the listener gets onError(-10001) synchronously, so it must not be null.
        IGWResource res;
        boolean connected = false;
        Iterator<IGWResource> iterator = getResourceList().values().iterator();
        while(iterator.hasNext()) {
            res = iterator.next();
            if(res instanceof ConnectionResource) {
                ConnectionResource connectionResource = (ConnectionResource) res;
                connectionResource.connect(listener);
                connected = true;
                break;
            }
        }
        if(false==connected) {
            String errorMessage = "Connection on "+getName()+": unable to find connection resource";
            Log.e(TAG,errorMessage);
            listener.onError(-10001, errorMessage);
        }
    }

	/**
	 * Called to unlink device session. This method needs to be called to unlock
	 * a previously linked device.
	 * @param listener A GWListener instance
	 */
    public void disconnect(GWListener listener) {
        // Mirrors connect: the first ConnectionResource found handles it, and a missing one
        // reports -10001 to the listener at once.
        IGWResource res;
        boolean disconnected = false;
        Iterator<IGWResource> iterator = getResourceList().values().iterator();
        while(iterator.hasNext()) {
            res = iterator.next();
            if(res instanceof ConnectionResource) {
                ConnectionResource connectionResource = (ConnectionResource) res;
                connectionResource.disconnect(listener);
                disconnected = true;
                break;
            }
        }
        if(false==disconnected) {
            String errorMessage = "Disconnection on "+getName()+": unable to find connection resource";
            Log.e(TAG,errorMessage);
            listener.onError(-10001, errorMessage);
        }
    }

	/**
	 * Return the device connection state
	 * @return {@link com.melmelio.gateware.resource.connection.ConnectionState} value describing the device connection state
	 */
    public ConnectionState getConnectionState() {
        // Unknown also stands for "no connection resource". A resource that itself reports Unknown
        // logs the same error.
        ConnectionState state = ConnectionState.Unknown;
        Iterator<IGWResource> iterator = getResourceList().values().iterator();
        while(iterator.hasNext()) {
            IGWResource res = iterator.next();
            if(res instanceof ConnectionResource) {
                state = ((ConnectionResource)res).getState();
                break;
            }
        }
        
        if(true==ConnectionState.Unknown.equals(state)) {
            String errorMessage = "Connection on "+getName()+": unable to find connection resource";
            Log.e(TAG,errorMessage);
        }

        return state;
    }

    /* (non-Javadoc)
     * @see com.melmelio.gateware.resource.device.ISensorDevice#getState()
     */
    @Override
    public SwitchBinaryState getState() {
        // The first DoorResource or SensorResource in iteration order decides. A door maps "Open"
        // to On and any other state to Off. With neither resource the result is Off.
        IGWResource res;
        SwitchBinaryState output = SwitchBinaryState.Off;
        Iterator<IGWResource> iterator = getResourceList().values().iterator();
        while(iterator.hasNext()) {
            res = iterator.next();
            if(res instanceof DoorResource) {
                DoorResource doorResource = (DoorResource) res;
                if (doorResource.getOpenState().equals("Open")) {
                    output = SwitchBinaryState.On;
                }
                break;
            } else if(res instanceof SensorResource) {
                SensorResource sensorResource = (SensorResource) res;
                output = sensorResource.getState();
                break;
            }
        }
        return output;
    }

    /* (non-Javadoc)
     * @see com.melmelio.gateware.resource.device.ISensorDevice#getBatteryLevel()
     */
    @Override
    public int getBatteryLevel() {
        IGWResource res;
        // 0 when no EnergyBatteryResource exists, which looks the same as an empty battery.
        int output = 0;
        Iterator<IGWResource> iterator = getResourceList().values().iterator();
        while(iterator.hasNext()) {
            res = iterator.next();
            if(res instanceof EnergyBatteryResource) {
                EnergyBatteryResource energyBatteryResource = (EnergyBatteryResource) res;
                output = energyBatteryResource.getBatteryLevel();
                break;
            }
        }
        return output;
    }


}
