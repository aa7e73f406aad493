package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

/**
 * Sensor device (door, motion, presence or water sensor).
 */
public interface ISensorDevice extends IGWHardwareDevice {
    /**
     * @return On when the sensor detects (door open, motion, ...), Off otherwise.
     */
    SwitchBinaryState getState();

    /**
     * @return the battery level in percent.
     */
    int getBatteryLevel();
}
