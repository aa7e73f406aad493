/*
 * Decodes a group notification frame into a mesh address and an error status, and prints them for
 * logging.
 */
package com.melmelio.core.impl.zigbeeble;

import com.melmelio.core.util.ByteUtils;

import java.nio.ByteOrder;

public class GroupNotification {

    byte errorStatus;
    short deviceMeshAddress;

    /**
     * Needs at least four bytes. Bytes 1-2 are the device address, low byte first, and byte 3 is
     * the error status. Byte 0 is not read, and a shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GroupNotification getInstanceFromByteValues(byte[] values) {
        GroupNotification groupNotification = new GroupNotification();
        byte[] deviceMeshAddressBytes = {values[1],values[2]};
        groupNotification.deviceMeshAddress = ByteUtils.bytesToShort(ByteOrder.LITTLE_ENDIAN,deviceMeshAddressBytes);
        groupNotification.errorStatus = values[3];
        return groupNotification;
    }

    @Override
    public String toString() {
        String results =  getClass().getSimpleName() + " for " + ByteUtils.getBytesArrayAsString(ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN,deviceMeshAddress)) ;
        // Java bytes are signed, so only statuses 1 to 127 are appended.
        if(errorStatus >0) {
            results += " ERROR: " + errorStatus;
        }
        return results;
    }


    public short getDeviceMeshAddress() {
        return deviceMeshAddress;
    }

    public byte getErrorStatus() {
        return errorStatus;
    }
}
