/*
 * Produces the 6-byte frame for cluster 0xFF13, whose single parameter byte is
 * OPEN_NETWORK_DURATION, with the caller's id as a little-endian 16-bit value, via
 * ProtocolZigbeeMesh.getValueFromCommand.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteOrder;

public class ClusterZigbeeNetworkOpen implements ClusterInterface {

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.ZIGBEE;
    public static final byte[] CLUSTER_ID = {(byte) 0xFF, (byte) 0x13};
    public static final int BYTES_ARRAY_SIZE = 6;
    public static final int OPEN_NETWORK_DURATION = 60;

    @Override
    public COMMAND_TYPE getCommandType() {
        return commandType;
    }

    public static String getPropertyName() {
        return ClusterZigbeeNetworkOpen.class.getName();
    }

    @Override
    public byte[] getClusterId() {
        return CLUSTER_ID;
    }

    @Override
    public byte[] getBytesArray(int sourceId, Object... params) {
        // The constant 60 fits in a byte, so no cast is needed; a value above 127 would no longer
        // compile without an explicit cast.
        byte[] commandParams = new byte[] {OPEN_NETWORK_DURATION};
        // As in the other network clusters, sourceId is truncated to 16 bits and params is
        // ignored.
        byte[] byteGwId = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short)sourceId);
        return ProtocolZigbeeMesh.getValueFromCommand(byteGwId, CLUSTER_ID, commandParams, BYTES_ARRAY_SIZE);

    }

    @Override
    public int getBytesArraySize() {
        return BYTES_ARRAY_SIZE;
    }
}
