/*
 * Builds a Zigbee on/off command. The Integer in params[0] becomes a single state byte, passed
 * with the little-endian destination address and cluster id 0x00, 0x06 to
 * ProtocolZigbeeMesh.getValueFromCommandZigbee.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteOrder;

public class ClusterOnOff implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 7;
    public static final byte[] CLUSTER_ID = new byte[] {0x00, 0x06};
    public static final ClusterInterface.COMMAND_TYPE commandType = COMMAND_TYPE.ZIGBEE;

    @Override
    public byte[] getBytesArray(int address, Object... params) {
        // Only the low byte is kept, so 1 is sent as 0x01 and 256 as 0x00. A non-Integer params[0]
        // throws ClassCastException.
        byte[] stateBytes = new byte[] {(byte) ((Integer) params[0]).intValue()};

        byte[] addressDestBytes = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, address);

        return ProtocolZigbeeMesh.getValueFromCommandZigbee(addressDestBytes, CLUSTER_ID,
                stateBytes, BYTES_ARRAY_SIZE);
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
