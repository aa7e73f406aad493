/*
 * Builds outgoing byte frames for the light mesh and holds the table that maps property names to
 * cluster handlers. Framed commands go through one of two builders that write opcode, CRC, length
 * byte and payload in that order, and both use the same CRC-8 routine. The getValue helpers write
 * address, endpoint, payload and transaction id with no CRC. The cluster table is one static map
 * shared by all callers. It is built on the first getPropertyToClusterMap call, or rebuilt
 * whenever initClusterMap runs.
 */
package com.melmelio.core.impl.zigbeeble;

import com.melmelio.core.impl.zigbeeble.clusters.AwoxGetStatus;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxKickOut;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxProvisionNetwork;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxSensorLuminosityGet;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxSensorSettingsGet;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxSensorSettingsSet;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxSetGroup;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxSetGroupRCU;
import com.melmelio.core.impl.zigbeeble.clusters.AwoxSetNetworkKey;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterBrightness;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterColorOrTemperature;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterInterface;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterOnOff;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterScene;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterZigbeeNetworkCreate;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterZigbeeNetworkJoin;
import com.melmelio.core.impl.zigbeeble.clusters.ClusterZigbeeNetworkOpen;
import com.melmelio.core.util.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.UUID;

public class ProtocolZigbeeMesh {

    public static final String CHARACTERISTIC_MESH_LIGHT_FAST_OTA = "00010203-0405-0607-0809-0a0b0c0d1915";
    public static final UUID CHARACTERISTIC_MESH_LIGHT_FAST_OTA_UUID = UUID.fromString(CHARACTERISTIC_MESH_LIGHT_FAST_OTA);
    public static final byte MESH_NETWORK_ADDRESS_NOTIFICATION = 0x0b;

    public static final byte GENERIC_LIGHT_ENDPOINT =  0x01;

    public static final int OPCODE_AWOX_MESH_PAIRING_SUCCESS = 0x0d;
    public static final int OPCODE_AWOX_MESH_ONBOARDING_SUCCESS = 0x07;
    public static final int OPCODE_AWOX_MESH_CREDENTIALS_REJECTED_BY_DEVICE = 0x0e;
    public static final int OPCODE_ZIGBEE_PROVISIONING_SUCCESS = 0x83;


    /**
     * Null until the first getPropertyToClusterMap or initClusterMap call.
     */
    static HashMap<String, ClusterInterface> propertyToClusterMap;

    static byte[] getValue(short meshAddress, byte[] payload, byte[] tID) {
        // Writes the mesh address as two little-endian bytes, so 0x1234 becomes {0x34, 0x12}, then
        // reuses the byte-array overload.
        byte[] macAddress = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(meshAddress).array();
        return getValue(macAddress, payload, tID);
    }

    static byte[] getValue(byte[] macAddress, byte[] payload, byte[] tID)
    {
        // The frame is always 20 bytes long. Unused trailing bytes are left zero, and inputs that
        // total more than 20 bytes throw BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);
        byteBuffer.put(macAddress);
        byteBuffer.put(GENERIC_LIGHT_ENDPOINT);
        byteBuffer.put(payload);
        byteBuffer.put(tID);

        return byteBuffer.array();
    }

    @Deprecated
    public static byte[] getValueFromCommand(byte[] commandPayload,byte[] macAddress,byte[] tID, int nbOfBytesPerCommand)
    {
        // The caller sets the buffer size. The address goes in reversed, byte 1 before byte 0,
        // after the endpoint. A buffer too small for all parts throws BufferOverflowException, and
        // leftover bytes stay zero.
        ByteBuffer byteBufferResult = ByteBuffer.allocate(nbOfBytesPerCommand);
        byteBufferResult.put(commandPayload);
        byteBufferResult.put(GENERIC_LIGHT_ENDPOINT);
        byteBufferResult.put(macAddress[1]);
        byteBufferResult.put(macAddress[0]);
        byteBufferResult.put(tID);

        return byteBufferResult.array();
    }

    /**
     * @return byte array from a given command , it has the following format :
     * byte 0 : Zigbee Opcode (group opcode when commandPayload[1] is 0x80),
     * byte 1 : crc
     * byte 2 : the length of the rest of the payload
     * byte 3 ... byte N the command
     */
    public static byte[] getValueFromCommandZigbee(byte[] commandPayload,byte[] macAddress,byte[] tID, int nbOfBytesPerCommand)
    {

        // Payload length = 2 command bytes + 1 byte : state change + 2 bytes : device Address + tID
        byte payloadLength = 5;
        byte powerControl = 1;

        // The length byte counts only the bytes after itself. With a 1-byte tID it is 6, while the
        // buffer is 7 bytes because it also holds the length byte.
        payloadLength += tID.length;
        ByteBuffer payloadByteBufferResult = ByteBuffer.allocate(tID.length +6);

        payloadByteBufferResult.put(payloadLength);
        // Both the command bytes and the address bytes are written swapped, index 1 before index
        // 0.
        payloadByteBufferResult.put(commandPayload[1]);
        payloadByteBufferResult.put(commandPayload[0]);
        payloadByteBufferResult.put(powerControl);
        payloadByteBufferResult.put(macAddress[1]);
        payloadByteBufferResult.put(macAddress[0]);
        payloadByteBufferResult.put(tID);


        byte[] payloadResult = payloadByteBufferResult.array();

        // The CRC covers the length byte as well as the payload. The result then puts opcode and
        // CRC in front, so a 1-byte tID gives a 9-byte frame.
        int crc = getCRC(payloadResult);

        byte[] result = new byte[payloadResult.length +2];

        byte opCode = ClusterInterface.COMMAND_TYPE.ZIGBEE.typeId;
        // -128 is 0x80 read as a signed byte, the value the Javadoc names for the group opcode.
        if(commandPayload[1] == -128) {
            opCode = ClusterInterface.COMMAND_TYPE.ZIGBEE_GROUP.typeId;
        }

        result[0] = opCode;
        result[1] = (byte) crc;
        System.arraycopy(payloadResult, 0, result, 2, payloadResult.length);

        return result;

    }

    /**
     * @return byte array containing the final command, it has the following format:
     * byte 0 : Opcode,
     * byte 1 : crc
     * byte 2 : the length of the command values
     * byte 3 ... byte N the command values
     */
    public static byte[] getBytesArrayFromAwoxCommand(byte oPCode, byte[] commandValues)
    {
        // The length is cast to one byte, so more than 255 command values wrap around. Example:
        // values {a,b,c} give the payload {3,a,b,c} and the result {oPCode, crc, 3, a, b, c}.
        int payloadLength=commandValues.length;

        ByteBuffer payloadByteBufferResult = ByteBuffer.allocate(commandValues.length +1);

        payloadByteBufferResult.put((byte) payloadLength);
        payloadByteBufferResult.put(commandValues);

        byte[] payloadResult = payloadByteBufferResult.array();

        int crc = getCRC(payloadResult);

        byte[] result = new byte[payloadResult.length +2];

        result[0] = oPCode;
        result[1] = (byte) crc;
        System.arraycopy(payloadResult, 0, result, 2, payloadResult.length);

        return result;
    }

    // Bitwise reflected CRC-8 (reversed polynomial 0x6c)
    private static int getCRC(byte[] values){
        // An empty array returns 0. Each step keeps crc within 0..255, so the byte cast done by
        // callers loses nothing. Worked example: the single byte 0x01 passes through 0x6c, 0x36,
        // 0x1b, 0x61, 0x5c, 0x2e, 0x17 and 0x67 over its eight bits, giving 0x67.
        int crc = 0;
        for (int i = 0; i < values.length; i++) {
            crc ^= ByteUtils.byteToUnsignedInt(values[i]);
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0x6c;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc;
    }



    /**
     * Builds the map on first use and returns that same instance afterwards, so a caller that
     * changes it changes it for every caller.
     */
    public static HashMap<String, ClusterInterface> getPropertyToClusterMap() {
        if(propertyToClusterMap == null) {
            initClusterMap();
        }
        return propertyToClusterMap;
    }

    public static void initClusterMap() {
        // Each call replaces the whole map with new handler instances. Anyone holding the earlier
        // map keeps the old entries.
        propertyToClusterMap = new HashMap<>();

        propertyToClusterMap.put("power_state", new ClusterOnOff());
        // The two brightness properties get separate ClusterBrightness instances. Color and white
        // temperature share one class and are told apart by the boolean argument, which is true
        // for temperature.
        propertyToClusterMap.put("white_brightness", new ClusterBrightness());
        propertyToClusterMap.put("color_brightness", new ClusterBrightness());
        propertyToClusterMap.put("color", new ClusterColorOrTemperature(false));
        propertyToClusterMap.put("white_temperature", new ClusterColorOrTemperature(true));
        propertyToClusterMap.put("kick_out_of_mesh_network", new AwoxKickOut());
        propertyToClusterMap.put("get_status_notification", new AwoxGetStatus());
        propertyToClusterMap.put("zigbee_provision_network", new AwoxProvisionNetwork());
        propertyToClusterMap.put("zigbee_set_network_key", new AwoxSetNetworkKey());
        propertyToClusterMap.put("mesh_groups", new AwoxSetGroup());
        propertyToClusterMap.put("scenes", new ClusterScene());
        propertyToClusterMap.put("mesh_groups_rcu", new AwoxSetGroupRCU());

        // Sensor clusters
        propertyToClusterMap.put("pir_settings", new AwoxSensorSettingsGet());
        propertyToClusterMap.put("pir_current_luminosity", new AwoxSensorLuminosityGet());
        propertyToClusterMap.put("pir_settings_set", new AwoxSensorSettingsSet());

        // Zigbee clusters
        propertyToClusterMap.put(ClusterZigbeeNetworkCreate.getPropertyName(), new ClusterZigbeeNetworkCreate());
        propertyToClusterMap.put(ClusterZigbeeNetworkJoin.getPropertyName(), new ClusterZigbeeNetworkJoin());
        propertyToClusterMap.put(ClusterZigbeeNetworkOpen.getPropertyName(), new ClusterZigbeeNetworkOpen());
    }
}
