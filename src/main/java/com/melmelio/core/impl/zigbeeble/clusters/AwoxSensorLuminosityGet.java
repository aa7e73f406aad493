/*
 * Builds the query for a node's luminosity threshold: command byte 0x13 followed by the node
 * address, wrapped under the AWOX_BLE type. The command carries no cluster id, so getClusterId
 * returns null.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Command AWOX Specific
 * Get Luminosity threshold from PIR sensor
 */
public class AwoxSensorLuminosityGet implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 3;

    //Awox Command
    public static final byte COMMAND_ID = (byte) 0x13;

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    @Override
    public byte[] getBytesArray(int nodeId, Object... params) {

        // Only the two low-order bytes of the little-endian int are sent, low byte first: node
        // 0x0205 becomes 0x05, 0x02.
        byte[] nodeAddressBytes = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, nodeId);

        ByteBuffer byteBuffer = ByteBuffer.allocate(BYTES_ARRAY_SIZE);
        byteBuffer.put(COMMAND_ID);

        byteBuffer.put(nodeAddressBytes[0]);
        byteBuffer.put(nodeAddressBytes[1]);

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
