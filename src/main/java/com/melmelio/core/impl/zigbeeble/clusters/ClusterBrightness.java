/*
 * Builds a Zigbee level-control command that sets a light's brightness. The percentage in
 * params[0] is converted using the 2 to 254 bounds and placed after command 0x04. The result is
 * passed with the destination address and cluster id to
 * ProtocolZigbeeMesh.getValueFromCommandZigbee.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;

public class ClusterBrightness implements ClusterInterface {

    public static final int BRIGHTNESS_MIN = 2;
    public static final int BRIGHTNESS_MAX = 254;

    public static final int BRIGHTNESS_TRANSITION_DURATION = 250;   // 1/10th seconds
    public static final int BYTES_ARRAY_SIZE = 13;

    //ZigBee General Command (Level Control)
    public static final byte ZCL_CMD_LEVEL_MOVE_TO_LEVEL_WITH_ON_OFF = 0x04;

    public static final byte[] CLUSTER_ID = new byte[] {0x00, 0x08};
    public static final ClusterInterface.COMMAND_TYPE commandType = COMMAND_TYPE.ZIGBEE;

    @Override
    public byte[] getBytesArray(int address, Object... params) {

        // The percentage is converted with BRIGHTNESS_MIN and BRIGHTNESS_MAX as bounds. The level
        // is then narrowed to one byte, so 254 goes out as 0xFE.
        int brightness = MathUtils.percentageToValue((Integer) params[0], BRIGHTNESS_MIN, BRIGHTNESS_MAX);
        byte[] brightnessBytes = {ZCL_CMD_LEVEL_MOVE_TO_LEVEL_WITH_ON_OFF, (byte)brightness,
                (byte)0x02, 0x00, 0x00, 0x00, 0x00};

        // The address is passed as little-endian int bytes, while CLUSTER_ID goes in its declared
        // order, 0x00 then 0x08.
        byte[] addressDestBytes = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, address);

        return ProtocolZigbeeMesh.getValueFromCommandZigbee(addressDestBytes, CLUSTER_ID,
                brightnessBytes, BYTES_ARRAY_SIZE);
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
