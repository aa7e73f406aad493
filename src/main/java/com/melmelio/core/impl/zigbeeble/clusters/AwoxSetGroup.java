/*
 * Builds the payload that assigns nodes to a group, in two forms chosen by the type of params[0].
 * A Boolean selects a fixed six-byte form for the single node in params[1]. Anything else is taken
 * as a list of node ids, and the payload grows by two bytes per node. Both forms start with
 * command 0x0C and the group address, low byte first.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Command AWOX Specific
 */
public class AwoxSetGroup implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 6;

    //Awox Command
    public static final byte COMMAND_ID = 0x0C;

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    @Override
    public byte[] getBytesArray(int groupId, Object... params) {

        byte[] groupAddressBytes = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short) groupId);

        ByteBuffer byteBuffer;
        // Only the type of params[0] is checked; its true or false value is never read.
        if (params[0] instanceof Boolean) {
            byteBuffer = ByteBuffer.allocate(6);
            byteBuffer.put(COMMAND_ID);

            byteBuffer.put(groupAddressBytes[0]);
            byteBuffer.put(groupAddressBytes[1]);

            int nodeId = (Integer) params[1];

            byteBuffer.put((byte) 0x01); // Number of node
            byteBuffer.put((byte) 0x80); // Type of command

            // Only the low byte of the node id is sent, so node 0x0105 goes out as 0x05.
            byteBuffer.put((byte) nodeId);

        } else {

            // Any non-Boolean params[0] is cast to ArrayList, and another type throws
            // ClassCastException.
            ArrayList<Integer> nodesIDsList = (ArrayList<Integer>) params[0];

            // command id, group address (2 bytes), node count, then 2 bytes per node
            byteBuffer = ByteBuffer.allocate(nodesIDsList.size() * 2 + 4);
            byteBuffer.put(COMMAND_ID);

            byteBuffer.put(groupAddressBytes[0]);
            byteBuffer.put(groupAddressBytes[1]);

            // The count is a single byte, so a list of 256 nodes is sent with a count of 0.
            byteBuffer.put((byte) nodesIDsList.size());
            for (int i = 0; i < nodesIDsList.size(); i++) {

                // Each id is cut to 16 bits and sent high byte first: node 0x1234 becomes 0x12,
                // 0x34. Three nodes give a 3*2+4 = 10 byte buffer.
                short ownerStuffId = (short) (int) nodesIDsList.get(i);

                byte[] ownerStuffIdBytes = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, ownerStuffId);
                //make sure to write in big endian
                byteBuffer.put(ownerStuffIdBytes[1]);
                byteBuffer.put(ownerStuffIdBytes[0]);
            }
        }

        byte[] bytesArray = byteBuffer.array();

        return ProtocolZigbeeMesh.getBytesArrayFromAwoxCommand(getCommandType().typeId, bytesArray);
    }

    @Override
    public int getBytesArraySize() {
        // Reports 6, the length of the single-node form, whatever the list length.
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
