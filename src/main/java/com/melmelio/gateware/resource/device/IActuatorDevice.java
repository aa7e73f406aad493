/*
 * Declares the contract for an actuator device, joining the hardware-device and switchable-device
 * interfaces with power state, energy readings, connection control, monitoring duration,
 * schedules, quiet mode and shutter movement. Each operation that changes state or connection
 * takes a GWListener, while the reads return values directly.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.rswitch.MovementAllowed;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IActuatorDevice extends IGWHardwareDevice, ISwitchableDevice
{
    int getEnergyUsage();

    SwitchBinaryState getPowerState();

    /**
     * Redeclares getRoutePath, which is inherited from a parent interface.
     */
    @Override
    String getRoutePath();

    void connect(GWListener listener);

    void disconnect(GWListener listener);

    ConnectionState getConnectionState();

    int getActiveMonitoringDuration();

    void setActiveMonitoringDuration(int durationInSecond, GWListener listener);

    int getEnergyOverload();

    void setSchedule(String cron, boolean status, JSONObject value, GWListener listener);

    /**
     * Unlike setSchedule, which takes a cron string, this method and getSchedule take an icon
     * string.
     */
    void setPlugSchedule(String icon, boolean enable, JSONObject value, GWListener listener);

    JSONObject getSchedule(String icon);

    boolean supportSchedules();

    JSONArray getSchedulesArray();

    int getQuietMode();

    void setQuietMode(int mode, GWListener listener);

    void doRequestedAction(MovementAllowed state, GWListener listener);

    MovementAllowed getShutterState();
}
