/*
 * Builds the payload that changes the mesh network key: command byte 0x04 followed by the key
 * bytes from params[0], wrapped under the AWOX_BLE type. nodeId is not written.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;

import java.nio.ByteBuffer;

/**
 * Command AWOX Specific
 * Change Network Key
 */
public class AwoxSetNetworkKey implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 18;

    //Awox Command
    public static final byte COMMAND_ID = 0x04;

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    @Override
    public byte[] getBytesArray(int nodeId, Object... params) {

        byte[] networkKeyBytes = (byte[]) params[0];

        // Eighteen bytes leave room for a 17-byte key. A shorter key is followed by zero bytes,
        // and a longer one throws BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(BYTES_ARRAY_SIZE);
        byteBuffer.put(COMMAND_ID);

        byteBuffer.put(networkKeyBytes);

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
