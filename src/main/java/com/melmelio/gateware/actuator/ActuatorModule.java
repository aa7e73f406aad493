/*
 * Turns switch, blind and mesh-group resource descriptions into devices and registers them with
 * the gateware manager. A mesh group becomes a single MeshGroupDevice handed to the manager. Every
 * other type becomes an ActuatorDevice, which is stored in this module's devices map under its
 * reference and also added to the manager.
 */
package com.melmelio.gateware.actuator;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.MeshGroupDevice;

import org.json.JSONObject;

/**
 * {@inheritDoc}
 * <br>ActuatorModule is a Module that creates controllable devices (switch and blind) and mesh group devices.
 * <br>The devices it creates are added to the {@link GatewareManager}.
 */
public class ActuatorModule extends Module {

    /**
     * The mesh and blind types are listed alongside the primary switch type; blinds take the else
     * branch of addDevice and also become ActuatorDevice.
     */
    public ActuatorModule() {
        mResourceType = "oic.d.switch";
        TAG = "AGWModuleActuator";
        resourceTypeList.add("gw.g.tlmesh");
        resourceTypeList.add("oic.d.blind");
    }

    @Override
    protected void addDevice(JSONObject resourceObject) {
        String resourceType = getResourceType(resourceObject);
        // Both addDevice variants require mGatewareManager to be a GatewareManager, since the cast
        // throws otherwise.
        if ("gw.g.tlmesh".equals(resourceType)) {
            Log.i(TAG, "Mesh group device found : " + resourceType);
            MeshGroupDevice meshGroupDevice = new MeshGroupDevice(resourceObject, null, mGatewareManager);
            ((GatewareManager) mGatewareManager).setMeshGroupDevice(meshGroupDevice);
        } else {
            IGWDevice device = new ActuatorDevice(resourceObject, null, mGatewareManager);
            devices.put(device.getReference(), device);
            ((GatewareManager) mGatewareManager).addDevice(device);
        }
    }

    @Override
    protected void addDevice(JSONObject resourceObject, JSONObject resources) {
        String resourceType = getResourceType(resourceObject);
        // Same split as the one-argument variant; only the actuator path uses the extra resources
        // object.
        if ("gw.g.tlmesh".equals(resourceType)) {
            MeshGroupDevice meshGroupDevice = new MeshGroupDevice(resourceObject, null, mGatewareManager);
            ((GatewareManager) mGatewareManager).setMeshGroupDevice(meshGroupDevice);
        } else {
            IGWDevice device = new ActuatorDevice(resourceObject, null, mGatewareManager, resources);
            devices.put(device.getReference(), device);
            ((GatewareManager) mGatewareManager).addDevice(device);
        }
    }

}
