/*
 * Builds the payload that asks a mesh node for its status, and recognises the two notification
 * type bytes that carry status replies. getBytesArray writes command 0x0A followed by the 16-bit
 * node address. It then hands the three bytes to ProtocolZigbeeMesh.getBytesArrayFromAwoxCommand
 * under the AWOX_BLE type id 0x02.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Command AWOX Specific
 */
public class AwoxGetStatus implements ClusterInterface {

    public static final int BYTES_ARRAY_SIZE = 3;

    //Awox Command
    public static final byte COMMAND_ID = 0x0A;

    public static final byte[] CLUSTER_ID = new byte[] {(byte) 0xFF, (byte) 0x22};
    public static final ClusterInterface.COMMAND_TYPE commandType = COMMAND_TYPE.AWOX_BLE;

    public static final byte STATUS_NOTIFICATION_TYPE_ID = (byte) 0x80;
    public static final byte STATUS_NODE_NOTIFICATION_TYPE_ID = (byte) 0x82;

    @Override
    public byte[] getClusterId() {
        // The shared static array itself is returned, so a caller that writes into it changes the
        // id every later caller sees.
        return CLUSTER_ID;
    }

    @Override
    public byte[] getBytesArray(int nodeId, Object... params) {
        // The cast keeps only the low 16 bits, and they are written low byte first: node 0x0123
        // becomes 0x23, 0x01.
        byte[] nodeAddressBytes = ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN, (short) nodeId);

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

    /**
     * Returns true only for 0x80 or 0x82; any other byte, including 0x81, gives false.
     */
    public static boolean isStatusNotification(byte notificationType) {
        return (notificationType == STATUS_NOTIFICATION_TYPE_ID) ||
                ( notificationType == STATUS_NODE_NOTIFICATION_TYPE_ID);
    }
}
