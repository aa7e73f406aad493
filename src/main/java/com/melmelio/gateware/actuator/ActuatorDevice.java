/*
 * Wraps one controllable switch or blind as a device and forwards each operation to the first
 * resource of the matching class found in the inherited resource map. Commands take a GWListener
 * and either pass it on to that resource or, when no such resource exists, report an error to it
 * at once. Getters instead fall back to a default such as Off, 0, Unknown or null. Power commands
 * differ: they use the inherited switchBinaryResource field rather than scanning the map, and are
 * synchronized on the device.
 */
package com.melmelio.gateware.actuator;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.rswitch.EnergyOverloadResource;
import com.melmelio.gateware.resource.rswitch.EnergyUsageResource;
import com.melmelio.gateware.resource.rswitch.MovementAllowed;
import com.melmelio.gateware.resource.rswitch.MovementLinearResource;
import com.melmelio.gateware.resource.rswitch.QuietModeResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryResource;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.schedule.SchedulesResource;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {@inheritDoc}
 * <br>ActuatorDevice is a controllable device (a switch or blind controller)
 * <br>The resources used by this device are : {@link SwitchBinaryResource}, {@link MovementLinearResource}, {@link ConnectionResource}, {@link SchedulesResource}, {@link EnergyOverloadResource}, {@link EnergyUsageResource} and {@link QuietModeResource}.
 * @see ActuatorModule
 */
public class ActuatorDevice extends GWHardwareDevice implements IActuatorDevice {

    private final static String TAG = "AGWActuatorDevice";

    /**
     * Delegates to the three-argument superclass constructor, for when no separate resources
     * object is supplied.
     */
    public ActuatorDevice(JSONObject resource, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(resource, parent, gatewareManager);
    }

    /**
     * The superclass takes the resources object second, ahead of parent, unlike the parameter
     * order of this constructor.
     */
    public ActuatorDevice(JSONObject resourceObject, IGWDevice parent, GatewareManagerInterface gatewareManager, JSONObject resources) {
        super(resourceObject, resources, parent, gatewareManager);
    }

    @Override
    public void connect(GWListener listener) {
        Log.d(TAG, "connect");
        IGWResource connectionResource;
        boolean found = false;
        // The !found test in the loop condition stops iteration after the first
        // ConnectionResource, so only one resource receives connect even if the map held several;
        // which one comes first depends on the map's iteration order.
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            connectionResource = iterator.next();
            if (connectionResource instanceof ConnectionResource) {
                found = true;
                Log.d(TAG, "connect sent");
                ((ConnectionResource) connectionResource).connect(listener);
            }
        }
        // Without a connection resource the listener still gets a callback, with code -10001, so
        // the caller always hears back.
        if (!found) {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");
            listener.onError(-10001, "Connection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public void disconnect(GWListener listener) {
        Log.d(TAG, "disconnect");
        IGWResource connectionResource;
        boolean found = false;
        // Same first-match scan as connect; disconnect reaches at most one resource.
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            connectionResource = iterator.next();
            if (connectionResource instanceof ConnectionResource) {
                found = true;
                Log.d(TAG, "disconnect sent");
                ((ConnectionResource) connectionResource).disconnect(listener);
            }
        }
        // Same failure path and -10001 code as connect.
        if (!found) {
            Log.e(TAG, "Disconnection on " + getName() + ": unable to find connection resource");
            listener.onError(-10001, "Disconnection on " + getName() + ": unable to find connection resource");
        }
    }

    @Override
    public ConnectionState getConnectionState() {
        // Unknown doubles as the not-found default, so a missing resource and a resource reporting
        // Unknown return the same value.
        ConnectionState connectionState = ConnectionState.Unknown;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof ConnectionResource) {
                connectionState = ((ConnectionResource) resource).getState();
                break;
            }
        }

        // The check is on the value, not on whether a resource was found, so this error is logged
        // in both of those cases.
        if (ConnectionState.Unknown.equals(connectionState)) {
            Log.e(TAG, "Connection on " + getName() + ": unable to find connection resource");
        }
        return connectionState;
    }

    /**
     * synchronized locks this device, so powerOn and powerOff calls on the same device do not
     * overlap while the command is handed to the resource.
     */
    @Override
    public synchronized void powerOn(GWListener listener) {
        Log.d(TAG, "powerOn");
        // Uses the inherited switchBinaryResource field instead of scanning the map as
        // getPowerState does; when that field is null the listener gets error 10004.
        if (switchBinaryResource != null) {
            Log.d(TAG, "powerOn sent");
            switchBinaryResource.powerOn(listener);
        } else {
            listener.onError(10004, "powerOn, resource SwitchBinaryResource not found");
        }
    }

    @Override
    public synchronized void powerOff(GWListener listener) {
        Log.d(TAG, "powerOff");
        // Same null check and 10004 error as powerOn.
        if (switchBinaryResource != null) {
            Log.d(TAG, "powerOff sent");
            switchBinaryResource.powerOff(listener);
        } else {
            listener.onError(10004, "powerOff, resource SwitchBinaryResource not found");
        }
    }

    @Override
    public SwitchBinaryState getPowerState() {
        // Off is returned when no SwitchBinaryResource is present, so an absent switch reads as
        // powered off.
        SwitchBinaryState powerState = SwitchBinaryState.Off;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SwitchBinaryResource) {
                powerState = ((SwitchBinaryResource) resource).getState();
                break;
            }
        }
        return powerState;
    }

    @Override
    public int getEnergyUsage() {
        // 0 is both the not-found default and a possible reading, so callers cannot tell a missing
        // resource from zero usage.
        int result = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyUsageResource) {
                result = ((EnergyUsageResource) resource).getEnergyUsage();
                break;
            }
        }
        return result;
    }

    @Override
    public int getActiveMonitoringDuration() {
        // Reads the same EnergyUsageResource as getEnergyUsage, with the same 0 fallback.
        int result = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyUsageResource) {
                result = ((EnergyUsageResource) resource).getActiveDuration();
                break;
            }
        }
        return result;
    }

    @Override
    public void setActiveMonitoringDuration(int duration, GWListener listener) {
        IGWResource energyUsageResource;
        boolean found = false;
        // First-match scan: only one EnergyUsageResource gets the new duration, and a missing one
        // yields error 10004.
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            energyUsageResource = iterator.next();
            if (energyUsageResource instanceof EnergyUsageResource) {
                found = true;
                ((EnergyUsageResource) energyUsageResource).setActiveDuration(duration, listener);
            }
        }
        if (!found) {
            listener.onError(10004, "setActiveMonitoringDuration, resource EnergyUsageResource not found");
        }
    }

    @Override
    public int getEnergyOverload() {
        // Returns 0 when no EnergyOverloadResource exists.
        int result = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyOverloadResource) {
                result = ((EnergyOverloadResource) resource).getEnergyOverload();
                break;
            }
        }
        return result;
    }

    @Override
    public void setSchedule(String tag, boolean state, JSONObject schedule, GWListener listener) {
        IGWResource schedulesResource;
        boolean found = false;
        // The tag, state and schedule JSON go unchanged to the first SchedulesResource; if there
        // is none, the listener gets error 10004.
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            schedulesResource = iterator.next();
            if (schedulesResource instanceof SchedulesResource) {
                found = true;
                ((SchedulesResource) schedulesResource).setSchedule(tag, state, schedule, listener);
            }
        }
        if (!found) {
            listener.onError(10004, "setSchedule(), resource SchedulesResource not found");
        }

    }

    /**
     * Same lookup as setSchedule, but calls setPlugSchedule with an update object instead of a
     * full schedule.
     */
    @Override
    public void setPlugSchedule(String tag, boolean state, JSONObject update, GWListener listener) {
        IGWResource schedulesResource;
        boolean found = false;
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            schedulesResource = iterator.next();
            if (schedulesResource instanceof SchedulesResource) {
                found = true;
                ((SchedulesResource) schedulesResource).setPlugSchedule(tag, state, update, listener);
            }
        }
        if (!found) {
            listener.onError(10004, "setPlugSchedule(), resource SchedulesResource not found");
        }
    }

    @Override
    public JSONObject getSchedule(String tag) {
        // null is returned when no SchedulesResource exists; otherwise the resource's own result
        // for the tag is passed through as is.
        JSONObject schedule = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                schedule = ((SchedulesResource) resource).getSchedule(tag);
                break;
            }
        }
        return schedule;
    }

    @Override
    public boolean supportSchedules() {
        // True as soon as one SchedulesResource is found; checking this first lets callers avoid
        // the 10004 error from setSchedule and setPlugSchedule.
        boolean found = false;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public JSONArray getSchedulesArray() {
        // Returns null, not an empty array, when no SchedulesResource exists.
        JSONArray schedulesArray = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SchedulesResource) {
                schedulesArray = ((SchedulesResource) resource).getSchedulesArray();
                break;
            }
        }
        return schedulesArray;
    }

    @Override
    public int getQuietMode() {
        // Returns 0 when no QuietModeResource exists.
        int result = 0;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof QuietModeResource) {
                result = ((QuietModeResource) resource).getQuietMode();
                break;
            }
        }
        return result;
    }

    @Override
    public void setQuietMode(int state, GWListener listener) {
        IGWResource quietModeResource;
        boolean found = false;
        // First-match scan: the int state goes to the resource without any check here, and a
        // missing resource yields error 10004.
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            quietModeResource = iterator.next();
            if (quietModeResource instanceof QuietModeResource) {
                found = true;
                ((QuietModeResource) quietModeResource).setQuietMode(state, listener);
            }
        }
        if (!found) {
            listener.onError(10004, "setQuietMode, resource QuietModeResource not found");
        }
    }

    @Override
    public void doRequestedAction(MovementAllowed state, GWListener listener) {
        IGWResource movementLinearResource;
        boolean found = false;
        // Sends the requested MovementAllowed action to the first MovementLinearResource; a device
        // without one reports error 10004.
        for (Iterator<IGWResource> iterator = getResourceList().values().iterator(); iterator.hasNext() && !found; ) {
            movementLinearResource = iterator.next();
            if (movementLinearResource instanceof MovementLinearResource) {
                found = true;
                ((MovementLinearResource) movementLinearResource).doRequestedAction(state, listener);
            }
        }
        if (!found) {
            listener.onError(10004, "doRequestedAction, resource MovementLinearResource not found");
        }
    }

    @Override
    public MovementAllowed getShutterState() {
        // Returns null when the device has no MovementLinearResource, so callers must check the
        // result before using it.
        MovementAllowed result = null;
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof MovementLinearResource) {
                result = ((MovementLinearResource) resource).getState();
                break;
            }
        }
        return result;
    }

}
