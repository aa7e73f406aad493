/*
 * Handles sensor devices: the constructor sets the device type and the door, motion, presence and
 * water resource types, and addDevice wraps each device message in a SensorDevice, stored by
 * reference and passed to the gateware manager.
 */
package com.melmelio.gateware.sensor;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

public class SensorModule extends Module {
    public SensorModule() {
        mResourceType = "oic.d.sensor";
        TAG = "AGWModuleSensor";
        resourceTypeList.add("oic.r.door");
        resourceTypeList.add("oic.r.sensor.motion");
        resourceTypeList.add("oic.r.sensor.presence");
        resourceTypeList.add("oic.r.sensor.water");
    }

    @Override
    protected void addDevice(JSONObject message){
        // A null parent makes each sensor a root device.
        IGWDevice d = new SensorDevice(message, null, mGatewareManager);
        devices.put(d.getReference(), d);
        ((GatewareManager) mGatewareManager).addDevice(d);
    }
}
