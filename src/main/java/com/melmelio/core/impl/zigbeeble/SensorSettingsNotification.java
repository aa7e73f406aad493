/*
 * Decodes a sensor settings notification. Modes, sensitivity and timeout come from bytes 1-2, two
 * scene configurations from bytes 3-8, and the activity flags and luminosity threshold from byte
 * 9. The mode types must be read before the scene bytes, because ProtocolTelink.decodeSceneConfig
 * reads each scene together with its mode.
 */
package com.melmelio.core.impl.zigbeeble;

import com.melmelio.core.impl.ProtocolTelink;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.common.Log;

public class SensorSettingsNotification {

    int nightlight_mode_type; // bit [0-1]
    int motionsensor_mode_type; // bit [2-3]
    int motion_sensor_sensitivity; // bit [4-7]
    int pir_timeout; // byte [2]
    ProtocolTelink.SceneConfig nightlightSceneConfig;//3bytes
    ProtocolTelink.SceneConfig motionSensorSceneConfig;//3bytes
    int motion_sensor_active; // bit[9 0]
    int nightlight_mode_active; // bit[9 1]
    int luminosity_thresold; // bit[9 2-4]

    public static SensorSettingsNotification getInstanceFromByteValues(byte[] values) {
        SensorSettingsNotification sensorSettingsNotification = new SensorSettingsNotification();

        // Needs at least ten bytes. As the field comments say, byte 1 packs three fields starting
        // from the low bit. For example, 0x5E (0101 1110) gives nightlight mode 2, motion sensor
        // mode 3 and sensitivity 5.
        sensorSettingsNotification.nightlight_mode_type = ByteUtils.getValueFromBitToBit(values[1],0,2);
        sensorSettingsNotification.motionsensor_mode_type = ByteUtils.getValueFromBitToBit(values[1],2,2);
        sensorSettingsNotification.motion_sensor_sensitivity = ByteUtils.getValueFromBitToBit(values[1],4,4);
        sensorSettingsNotification.pir_timeout = ByteUtils.getValueFromBitToBit(values[2],0,8);

        sensorSettingsNotification.nightlightSceneConfig = ProtocolTelink.decodeSceneConfig(sensorSettingsNotification.nightlight_mode_type, values[3], values[4], values[5]);
        sensorSettingsNotification.motionSensorSceneConfig = ProtocolTelink.decodeSceneConfig(sensorSettingsNotification.motionsensor_mode_type, values[6], values[7], values[8]);

        // Logs at warning level on every decode.
        Log.w("SensorSettingsNotification","getInstanceFromByteValues() DECODING nightlightSceneConfig as Hex = " + "0x" + ByteUtils.getByteAsHexString(values[3])+ " " + ByteUtils.getByteAsHexString(values[4])+ " " + ByteUtils.getByteAsHexString(values[5]) + " => nightlightSceneConfig = " + sensorSettingsNotification.nightlightSceneConfig + " motion_sensor_sensitivity :" + ByteUtils.getByteAsHexString(values[1]) + " => motion_sensor_sensitivity = " + sensorSettingsNotification.motion_sensor_sensitivity);

        sensorSettingsNotification.motion_sensor_active = ByteUtils.getValueFromBitToBit(values[9],0,1);
        sensorSettingsNotification.nightlight_mode_active = ByteUtils.getValueFromBitToBit(values[9],1,1);
        // Three bits starting at bit 2, so the threshold is 0..7.
        sensorSettingsNotification.luminosity_thresold = ByteUtils.getValueFromBitToBit(values[9],2,3);

        return sensorSettingsNotification;
    }

    @Override
    public String toString() {
        // Prints only the two scene configurations and leaves out the other decoded fields.
        String results =  getClass().getSimpleName();
        results += " nightlightSceneConfig: " + nightlightSceneConfig;
        results += " motionSensorSceneConfig: " + motionSensorSceneConfig;
        return results;
    }

}
