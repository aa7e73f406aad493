package com.melmelio.gateware.resource.device;

/**
 * Device that describes its hardware (the "oic.wk.p" platform resource). Each getter gives "" when
 * the device has no such resource.
 */
public interface IGWHardwareDevice extends IGWDevice {
    String getFirmwareVersion();

    String getManufacturerName();

    String getModelName();

    String getHwVersion();

    String getFwDate();
}
