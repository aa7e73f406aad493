/*
 * Builds the frame for a scene command addressed to a Zigbee group. getBytesArray picks the store
 * or recall opcode, puts it before the scene id, and passes it with the little-endian group id and
 * this cluster's id to ProtocolZigbeeMesh, asking for BYTES_ARRAY_SIZE bytes.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

import com.melmelio.core.impl.zigbeeble.ProtocolZigbeeMesh;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteOrder;

public class ClusterScene implements ClusterInterface {

    public static final COMMAND_TYPE commandType = COMMAND_TYPE.ZIGBEE;
    public static final byte[] CLUSTER_ID = {0x00, 0x05};
    public static final byte ZCL_CMD_STORE_SCENE = 0x04;
    public static final byte ZCL_CMD_RECALL_SCENE = 0x05;
    public static final int BYTES_ARRAY_SIZE = 10;

    @Override
    public COMMAND_TYPE getCommandType() {
        return commandType;
    }

    @Override
    public byte[] getClusterId() {
        return CLUSTER_ID;
    }

    @Override
    public byte[] getBytesArray(int groupId, Object... params) {
        // params[0] must be a Boolean and params[1] an Integer; a missing, null or other-typed
        // entry throws before any frame is built.
        boolean storeScene = (boolean) params[0];
        int sceneId = (int) params[1];
        byte[] value = null;
        if (storeScene) {
            // The cast keeps only the low 8 bits of sceneId, so 260 is sent as 4.
            value = new byte[]{ZCL_CMD_STORE_SCENE, 0x00, 0x00, (byte)sceneId};
        } else {
            value = new byte[]{ZCL_CMD_RECALL_SCENE, 0x00, 0x00, (byte)sceneId};
        }
        byte[] byteGroupId = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, groupId);
        return ProtocolZigbeeMesh.getValueFromCommandZigbee(byteGroupId, CLUSTER_ID, value, BYTES_ARRAY_SIZE);
    }

    @Override
    public int getBytesArraySize() {
        return BYTES_ARRAY_SIZE;
    }
}
