/*
 * Builds a three-byte payload: command 0x0F, the fixed byte 0x80 and the low byte of the id in
 * params[1], wrapped under the AWOX_BLE type. Neither the groupId argument nor params[0] is read.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;

import java.nio.ByteBuffer;

/**
 * Command AWOX Specific : able to handle RCUs
 */
public class AwoxSetGroupRCU implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 4;

    //Awox Command
    public static final byte COMMAND_ID = 0x0F;

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    // params[1] : int

    @Override
    public byte[] getBytesArray(int groupId, Object... params) {

        ByteBuffer byteBuffer;

        // BYTES_ARRAY_SIZE minus one gives the three bytes actually written, while
        // getBytesArraySize still reports 4.
        byteBuffer = ByteBuffer.allocate(BYTES_ARRAY_SIZE - 1);
        byteBuffer.put(COMMAND_ID);

        // params needs at least two entries, with an Integer at index 1. An rcuId of 260 (0x104)
        // is sent as 0x04.
        int rcuId = (Integer) params[1];

        byteBuffer.put((byte) 0x80);
        byteBuffer.put((byte) rcuId);

        byte[] bytesArray = byteBuffer.array();

        return ProtocolZigbeeMesh.getBytesArrayFromAwoxCommand(getCommandType().typeId, bytesArray);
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
