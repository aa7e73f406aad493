/*
 * Builds a Zigbee light command that sets either white temperature or colour, as chosen by the
 * isTemperature flag given to the constructor. Temperature mode converts a percentage with 250 and
 * 454 as bounds. Colour mode turns an ARGB int into hue and saturation scaled to 0..254. Either
 * way, a five-byte payload goes with the address and the byte-swapped cluster id to
 * ProtocolZigbeeMesh.getValueFromCommandZigbee.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import android.graphics.Color;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;
import com.melmelio.smart.control.common.Log;

import java.nio.ByteOrder;

public class ClusterColorOrTemperature implements ClusterInterface {

    public static final int WHITE_TEMPERATURE_MIN = 250;
    public static final int WHITE_TEMPERATURE_MAX = 454;

    public static final int TRANSITION_DURATION = 0;
    public static final int BYTES_ARRAY_SIZE = 11;

    //ZigBee General Command (Light Color Control)
    public static final byte ZCL_CMD_LIGHT_COLOR_CONTROL_MOVE_TO_COLOR_TEMPERATURE = 0x0A;
    public static final byte ZCL_CMD_LIGHT_COLOR_CONTROL_MOVE_TO_HUE_AND_SATURATION = 0x06;

    public static final byte[] CLUSTER_ID = new byte[] {0x00, 0x03};
    public static final ClusterInterface.COMMAND_TYPE commandType = COMMAND_TYPE.ZIGBEE;
    /**
     * Set by the constructor and read on each call to pick the branch.
     */
    boolean isTemperature;

    public ClusterColorOrTemperature(boolean isTemperature){
        this.isTemperature = isTemperature;
    }

    @Override
    public byte[] getBytesArray(int address, Object... params) {

        byte[] temperatureBytes;
        if(isTemperature) {
            short temperature = (short) MathUtils.percentageToValue((Integer) params[0], WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);

            temperatureBytes = new byte[5];
            temperatureBytes[0] = ZCL_CMD_LIGHT_COLOR_CONTROL_MOVE_TO_COLOR_TEMPERATURE;

            // little endian
            byte[] temperatureMinBytes = {(byte) (temperature & 0xff), (byte) (temperature >> 8 & 0xff)};
            temperatureBytes[1] = temperatureMinBytes[0];
            temperatureBytes[2] = temperatureMinBytes[1];
            temperatureBytes[3] = (byte)TRANSITION_DURATION;
            temperatureBytes[4] = 0x00;   // option mask
        }
        else{
            int color = (Integer)params[0];
            float[] hsv = new float[3];
            // colorToHSV fills in hue in degrees from 0 to 360, and saturation and value from 0 to
            // 1. The value component is not sent.
            Color.colorToHSV(color, hsv);

            // Both results are truncated to whole bytes. Pure green 0xFF00FF00 has hue 120 and
            // saturation 1, giving 84.67 -> 0x54 and 254 -> 0xFE.
            float hueInRange = hsv[0] * 254 / 360;
            float saturationInRange = hsv[1] * 254;

            temperatureBytes = new byte[5];
            temperatureBytes[0] = ZCL_CMD_LIGHT_COLOR_CONTROL_MOVE_TO_HUE_AND_SATURATION;
            temperatureBytes[1] = (byte) hueInRange;
            temperatureBytes[2] = (byte) saturationInRange;
            temperatureBytes[3] = (byte)TRANSITION_DURATION;
            temperatureBytes[4] = 0x00;   // option mask

            Log.w(getClass().getName(), "COLOR TO WRITE = " + color + " => hsv = " + "[" + hsv[0] + " " + hsv[1] + " " + hsv[2] + "]"
                    + " => hueInRange = " + hueInRange + " saturationInRange = " + saturationInRange
                    + " Hexa [" + String.format("%02X ", temperatureBytes[1]) + " " + String.format("%02X", temperatureBytes[2]) + "]");
        }

        byte[] addressDestBytes = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, address);

        // The two CLUSTER_ID bytes are swapped, so 0x03 then 0x00 is passed.
        byte[] clusterIdBytes = new byte[]{CLUSTER_ID[1], CLUSTER_ID[0]};

        return ProtocolZigbeeMesh.getValueFromCommandZigbee(addressDestBytes, clusterIdBytes,
                temperatureBytes, BYTES_ARRAY_SIZE);
    }

    @Override
    public int getBytesArraySize() {
        return BYTES_ARRAY_SIZE;
    }

    @Override
    public byte[] getClusterId() {
        return CLUSTER_ID;
    }

    @Override
    public COMMAND_TYPE getCommandType() {
        return commandType;
    }
}
