/*
 * Produces the 6-byte frame for cluster 0xFF11 from one zero parameter byte and the caller's id as
 * a little-endian 16-bit value, assembled by ProtocolZigbeeMesh.getValueFromCommand;
 * getPropertyName returns this class's fully qualified name.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteOrder;

public class ClusterZigbeeNetworkCreate implements ClusterInterface {

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.ZIGBEE;
    public static final byte[] CLUSTER_ID = {(byte) 0xFF, (byte) 0x11};
    public static final int BYTES_ARRAY_SIZE = 6;

    @Override
    public COMMAND_TYPE getCommandType() {
        return commandType;
    }

    public static String getPropertyName() {
        return ClusterZigbeeNetworkCreate.class.getName();
    }

    @Override
    public byte[] getClusterId() {
        return CLUSTER_ID;
    }

    @Override
    public byte[] getBytesArray(int sourceId, Object... params) {
        byte[] commandParams = new byte[] {0x00};
        // The cast keeps the low 16 bits of sourceId, so 0x12345 becomes 0x2345; params is
        // ignored.
        byte[] byteGwId = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short)sourceId);
        return ProtocolZigbeeMesh.getValueFromCommand(byteGwId, CLUSTER_ID, commandParams, BYTES_ARRAY_SIZE);
    }

    @Override
    public int getBytesArraySize() {
        return BYTES_ARRAY_SIZE;
    }
}
