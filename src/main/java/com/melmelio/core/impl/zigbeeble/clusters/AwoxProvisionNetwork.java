/*
 * Builds the payload that provisions network settings: command byte 0x03 followed by five
 * caller-supplied byte arrays in a fixed order, wrapped under the AWOX_BLE type.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;

import java.nio.ByteBuffer;

/**
 * Command AWOX Specific
 */
public class AwoxProvisionNetwork implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 17;

    //Awox Command
    public static final byte COMMAND_ID = 0x03;

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    @Override
    public byte[] getBytesArray(int nodeId, Object... params) {

        // params must hold five byte arrays in the order SSID, user name, password, LTK, NMK. A
        // missing entry throws ArrayIndexOutOfBoundsException, and a wrong type throws
        // ClassCastException.
        byte[] SSIDBytes = (byte[]) params[0];
        byte[] UserNameBytes = (byte[]) params[1];
        byte[] PasswordBytes = (byte[]) params[2];
        byte[] LTKBytes = (byte[]) params[3];
        byte[] NMKBytes = (byte[]) params[4];

        // The buffer is 17 bytes, so the five arrays may total at most 16 bytes. More throws
        // BufferOverflowException, and fewer leave trailing zero bytes from the fresh buffer.
        ByteBuffer byteBuffer = ByteBuffer.allocate(BYTES_ARRAY_SIZE);
        byteBuffer.put(COMMAND_ID);

        byteBuffer.put(SSIDBytes);
        byteBuffer.put(UserNameBytes);
        byteBuffer.put(PasswordBytes);
        byteBuffer.put(LTKBytes);
        byteBuffer.put(NMKBytes);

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
