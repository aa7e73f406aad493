/*
 * Encodes a PIRConfig into the payload that writes a sensor's settings: command byte 0x11 followed
 * by nine packed bytes, wrapped under the AWOX_BLE type. Mode types, sensitivity, timeout and the
 * enable flags are squeezed into single bytes or bit fields. Each of the two scenes becomes three
 * bytes taken from ProtocolTelink.encodeSceneConfigIntoBytes. The nodeId argument is not written
 * into this payload.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.ProtocolTelink;
import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.model.PIRConfig;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.common.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Command AWOX Specific
 * Set settings of PIR sensor
 */
public class AwoxSensorSettingsSet implements ClusterInterface {

    /**
     * One command byte plus the nine-byte settings block.
     */
    public static final int BYTES_ARRAY_SIZE = 10;

    //Awox Command
    public static final byte COMMAND_ID = 0x11;

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    @Override
    public byte[] getBytesArray(int nodeId, Object... params) {

        ByteBuffer byteBuffer = ByteBuffer.allocate(BYTES_ARRAY_SIZE);
        byteBuffer.put(COMMAND_ID);

        byte[] motionSensorAllValues = new byte[9];

        // params[0] must be a PIRConfig; anything else throws ClassCastException.
        PIRConfig pirConfig = (PIRConfig) params[0];
        int luminosityThreshold = pirConfig.luminosityThreshold;
        int nightlightModeEnable = pirConfig.nightLightEnabled;
        int nightlightModeType = pirConfig.nightLightModeType;
        int nightlightModeIntensity = pirConfig.nightlightBrightness;
        Object nightLightScene = pirConfig.nightLightScene;
        int motionSensorEnabled = pirConfig.motionSensorEnabled;
        int motionSensorModeType = pirConfig.motionSensorModeType;
        int motionSensorModeIntensity = pirConfig.motionSensorBrightness;
        Object motionSensorScene = pirConfig.motionSensorScene;
        int motionDetectionSensitivity = pirConfig.motionSensorSensitivity;
        int motionDetectionSpeed = pirConfig.motionSensorTimeout;

        // Byte 0 is built up from zero. nightlightModeType goes in with position and width
        // arguments 0 and 2, motionSensorModeType with 2 and 2, and sensitivity with 4 and 4, so
        // together the three fields span all eight bits.
        motionSensorAllValues[0] = ByteUtils.setValueFromBitToBit(motionSensorAllValues[0], 0, 2, nightlightModeType, 0); //mode id
        motionSensorAllValues[0] = ByteUtils.setValueFromBitToBit(motionSensorAllValues[0], 2, 2, motionSensorModeType, 0);
        motionSensorAllValues[0] = ByteUtils.setValueFromBitToBit(motionSensorAllValues[0], 4, 4, motionDetectionSensitivity, 0);
        // The timeout is narrowed to one byte, so 300 is sent as 44 (0x2C).
        motionSensorAllValues[1] = (byte) motionDetectionSpeed;

        // Slots 2 to 4 take the first three bytes of the night-light encoding, and slots 5 to 7
        // take those of the motion encoding. Each returned array must hold at least three bytes.
        byte[] nightLightBytes = ProtocolTelink.encodeSceneConfigIntoBytes(nightlightModeType, nightlightModeIntensity, nightLightScene);
        motionSensorAllValues[2] = nightLightBytes[0];
        motionSensorAllValues[3] = nightLightBytes[1];
        motionSensorAllValues[4] = nightLightBytes[2];

        byte[] motionSensorBytes = ProtocolTelink.encodeSceneConfigIntoBytes(motionSensorModeType, motionSensorModeIntensity, motionSensorScene);
        motionSensorAllValues[5] = motionSensorBytes[0];
        motionSensorAllValues[6] = motionSensorBytes[1];
        motionSensorAllValues[7] = motionSensorBytes[2];

        // Byte 8 holds the motion-enabled flag, the night-light flag and the luminosity threshold,
        // at position arguments 0, 1 and 2 with widths 1, 1 and 3.
        motionSensorAllValues[8] = ByteUtils.setValueFromBitToBit(motionSensorAllValues[8], 0, 1, motionSensorEnabled, 0);
        motionSensorAllValues[8] = ByteUtils.setValueFromBitToBit(motionSensorAllValues[8], 1, 1, nightlightModeEnable, 0);
        motionSensorAllValues[8] = ByteUtils.setValueFromBitToBit(motionSensorAllValues[8], 2, 3, luminosityThreshold, 0);

        String sceneString;
        // A float[] scene is printed element by element, since an array's own toString shows only
        // its type and hash. Any other scene must be non-null at this point.
        if(nightLightScene instanceof float[]){
            sceneString = Arrays.toString((float[]) nightLightScene);
        }
        else sceneString = nightLightScene.toString();
        Log.w(getClass().getName(), "getBytesArray() ENCODING nightlight_mode_scene = " + sceneString
                + " => 0x" + ByteUtils.getByteAsHexString(nightLightBytes[0]) + " "
                + ByteUtils.getByteAsHexString(nightLightBytes[1]) + " " + ByteUtils.getByteAsHexString(nightLightBytes[2]) +
                " nightlight_mode_type = " + nightlightModeType + " sensitivity = "
                + motionDetectionSensitivity + " => 0x" + ByteUtils.getByteAsHexString(motionSensorAllValues[0])
        );

        // The nine bytes after the command byte fill the ten-byte buffer exactly.
        byteBuffer.put(motionSensorAllValues);

        return ProtocolZigbeeMesh.getBytesArrayFromAwoxCommand(getCommandType().typeId, byteBuffer.array());
    }

    @Override
    public int getBytesArraySize() {
        return BYTES_ARRAY_SIZE;
    }

    @Override
    public COMMAND_TYPE getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getClusterId() {
        return null;
    }
}
