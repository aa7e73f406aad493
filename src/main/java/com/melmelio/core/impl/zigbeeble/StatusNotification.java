/*
 * Decodes a light status notification into mesh address, MAC string, power, mode, brightness,
 * white temperature, an Android color and a provisioning state, and prints them for logging.
 * getInstanceFromByteValues fills every field from fixed offsets in one array. powerState also has
 * a setter for changing it afterwards.
 */
package com.melmelio.core.impl.zigbeeble;

import android.graphics.Color;

import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;

public class StatusNotification {

    byte[] clusterId;
    short meshAddress;
    String macAddress;
    byte endPoint;
    byte provisionState;
    byte[] productId;
    int onlineStatus;
    int powerState;
    int brightness;
    int lightMode;
    int whiteTemperature;
    int color;

    public int getPowerState() {
        return powerState;
    }

    public void setPowerState(int powerState) {
        this.powerState = powerState;
    }

    public int getBrightness() {
        return brightness;
    }

    public int getLightMode() {
        return lightMode;
    }

    public int getWhiteTemperature() {
        return whiteTemperature;
    }

    /**
     * The raw temperature byte (0..254, the scale of the other status bytes) as a percentage.
     */
    public int getWhiteTemperaturePercent() {
        return MathUtils.valueToPercentage(whiteTemperature, 0, 254);
    }

    public int getColor() {
        return color;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Needs at least 19 bytes. Bytes 1-2 are the mesh address, low byte first. Bytes 8 to 11 are
     * read in reverse order and appended after a fixed prefix to form the MAC string.
     */
    public static StatusNotification getInstanceFromByteValues(byte[] values) {
        StatusNotification statusNotification = new StatusNotification();

        byte[] meshAddressBytes = {values[1],values[2]};
        statusNotification.meshAddress = ByteUtils.bytesToShort(ByteOrder.LITTLE_ENDIAN,meshAddressBytes);

        statusNotification.macAddress = "A4:C1:" +
                ByteUtils.getByteAsHexString(values[11]) + ":" +
                ByteUtils.getByteAsHexString(values[10]) + ":" +
                ByteUtils.getByteAsHexString(values[9]) + ":" +
                ByteUtils.getByteAsHexString(values[8]);

        statusNotification.powerState = values[13] & 1 ;

        // Bit 0 => power : 0 the light switched off / 1 on
        // Bit 1 => mode  : 0 White mode / 1 Color mode
        statusNotification.lightMode = 0 ;
        if(ByteUtils.getBitInByte(values[13], 1)) {
            statusNotification.lightMode = 1 ;
        }

        // The raw byte is masked to 0..255 and passed to MathUtils as a percentage over the 2..254
        // range.
        statusNotification.brightness = MathUtils.valueToPercentage(values[14] & 0xFF , 2 , 254 );

        statusNotification.whiteTemperature = values[15] & 0xFF ;

        // Hue and saturation use the same 0..254 scale. Byte 127 becomes 180 degrees, and
        // saturation byte 254 becomes 1.0. Value is fixed at 1, so brightness is kept only in the
        // brightness field.
        float hue = (float) (ByteUtils.getValueFromBitToBit(values[16],0,8) * 360.0 / 254.0) ;
        float saturation = (float) (ByteUtils.getValueFromBitToBit(values[17],0,8) / 254.0) ;

        statusNotification.color = Color.HSVToColor(new float[]{hue , saturation , 1} );

        statusNotification.provisionState = (byte) values[18];

        return statusNotification;
    }

    public short getMeshAddress() {
        return meshAddress;
    }

    @Override
    public String toString() {
        String results =  ByteUtils.getBytesArrayAsString(ByteUtils.shortToBytes(ByteOrder.LITTLE_ENDIAN,meshAddress)) + "(" + macAddress + ")";

        results += " provisionState: " + DeviceConstants.ZigbeeProvisionState.getZigbeeProvisionState(provisionState) ;
        results += " powerState: " + powerState ;
        results += " brightness: " + brightness ;

        // Prints only the field that matches the mode: the color in color mode, otherwise the raw
        // temperature byte.
        if(lightMode==1) {
            results += " COLOR MODE color : " + color;
        } else {
            results += " WHITE MODE temperature : " + whiteTemperature;
        }
        return results;
    }

    public byte getProvisionState() {
        return provisionState;
    }
}
