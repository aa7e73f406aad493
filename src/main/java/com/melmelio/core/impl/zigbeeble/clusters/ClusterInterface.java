/*
 * Contract for command builders: each reports a COMMAND_TYPE whose typeId byte tags the command,
 * builds bytes from an address and loose params, and gives a size and a possibly null cluster id.
 */
package com.melmelio.core.impl.zigbeeble.clusters;

public interface ClusterInterface {

    enum COMMAND_TYPE {

        ZIGBEE((byte)0x00),
        ZIGBEE_GROUP ((byte)0x01),
        AWOX_BLE((byte)0x02);

        public byte typeId;

        COMMAND_TYPE(byte id) {
            typeId = id;
        }
    }

    byte[] getBytesArray(int address, Object... params);

    int getBytesArraySize();

    byte[] getClusterId();

    COMMAND_TYPE getCommandType();
}
