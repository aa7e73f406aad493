/*
 * Reads fields from a Bluetooth LE manufacturer-specific data block at fixed byte offsets. Most
 * fields are read only when bytes 0 and 1 match AdvertisingPacket's vendor ID. Bytes 2 to 7 hold
 * the hardware address in reverse order, bytes 9 and 8 the product ID, and bytes 10 to 12 the
 * firmware version, with later offsets depending on device kind and firmware. Every reader is
 * static and independent. All except getHardwareVersionZigbeeRCU catch an array that is too short
 * and return a default, null or empty value instead.
 */
package com.melmelio.core.bluetooth;

import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.FirmwareUtils;
import com.melmelio.smart.control.common.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class ManufacturerSpecificData {
    
    /**
     * Prints at most two fraction digits and drops trailing zeros, e.g. 3.14159 as 3.14 and 2.0 as
     * 2.
     */
    public static NumberFormat twoDecimalsFormat = new DecimalFormat("#.##");

	/**
	 * Formats bytes 7 down to 2 as colon-separated uppercase hex; negative bytes print as their
	 * unsigned value. Example: bytes 2 to 7 of 01 02 03 04 05 06 give 06:05:04:03:02:01.
	 */
	public static String getHardwareAddress(byte[] manufacturerData, String defautlValue) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
                return String
                         .format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", manufacturerData[7],
                                 manufacturerData[6], manufacturerData[5], manufacturerData[4], manufacturerData[3],
                                 manufacturerData[2]);
			}
		} catch (IndexOutOfBoundsException e) {
			
		}
		return defautlValue;
	}
	
	public static boolean isAwoxData(byte byte0, byte byte1) {
		return (byte0 == AdvertisingPacket.AWOX_VENDOR_BLE_ID[0] && byte1 == AdvertisingPacket.AWOX_VENDOR_BLE_ID[1]);
	}

	public static String getFirmwareVersion(byte[] manufacturerData, boolean isPlug, String defaultValue) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
                                int firstValue = ByteUtils.byteToUnsignedInt(manufacturerData[10]);
                                int secondValue = ByteUtils.byteToUnsignedInt(manufacturerData[11]);
                                int thirdValue =  ByteUtils.byteToUnsignedInt(manufacturerData[12]);
				return String.format(Locale.US, "%d.%d.%d", firstValue, secondValue, thirdValue);
			} else if (isPlug) {
                return String.format(Locale.US, "%d.%d.%d",
						manufacturerData[0],
						(0xFF & manufacturerData[1]) / 10, (0xFF & manufacturerData[1]) % 10);
			}
		} catch (IndexOutOfBoundsException e) {
			
		}
		return defaultValue;
	}

	public static String getFirmwareVersionBluefiDevice(byte[] manufacturerData) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
				// Bytes 14 to 16 are printed as signed values. Non-vendor or short data yields
				// null rather than a default.
				return String.format(Locale.US, "%d.%d.%d", manufacturerData[14], manufacturerData[15], manufacturerData[16]);
			}
		} catch (IndexOutOfBoundsException e) {

		}
		return null;
	}

	public static int getPowerState(byte[] manufacturerData, int defaultValue) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
				// Only bit 0 of byte 13 counts, so the result is 0 or 1.
				return manufacturerData[13] & 0x01;
			}
		} catch (IndexOutOfBoundsException e) {
			
		}
		return defaultValue;
	}
	
	public static int getBatteryLevel(byte[] manufacturerData, int defaultValue) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
				// The battery offset depends on device kind, with RCU checked first. RCU devices
				// use byte 13, and so do sensors whose descriptor is missing or not Zigbee mesh.
				// Zigbee mesh sensors use byte 16. Other non-mesh products use byte 18, except the
				// two excluded IDs. Mesh devices and those two IDs fall through to defaultValue.
				byte[] productId = new byte[] { manufacturerData[9], manufacturerData[8]};
				if (DeviceDescriptor.isRCUDevice(productId)) {
					return manufacturerData[13] & 0xFF;
                } else if (DeviceDescriptor.isEGLOSensor(productId)) {
                    DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(productId);
                    if (deviceDescriptor != null && deviceDescriptor.isZigbeeMeshDevice) {
                        return manufacturerData[16] & 0xFF;
                    } else {
                        return manufacturerData[13] & 0xFF;
                    }
                } else if (!DeviceDescriptor.isMeshDevice(productId) &&
                        !Arrays.equals(productId, new byte[] { 0x00, 0x19 }) &&
                        !Arrays.equals(productId, new byte[] { 0x00, 0x1A })) {
                    return manufacturerData[18] & 0xFF;
                }
			}
		} catch (IndexOutOfBoundsException e) {
			
		}

		return defaultValue;
	}
	
	public static byte[] getProductId(byte[] manufacturerData, byte[] defaultValue) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
				return new byte[] { manufacturerData[9], manufacturerData[8]};
			}
		} catch (IndexOutOfBoundsException e) {
			
		}
		return defaultValue;
	}
	
	public static String getHardwareVersion(byte[] manufacturerData, String defaultValue, boolean isRCU, String modelNumber) {
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
				int firstValue = ByteUtils.byteToUnsignedInt(manufacturerData[10]);
				int secondValue = ByteUtils.byteToUnsignedInt(manufacturerData[11]);
				int thirdValue = ByteUtils.byteToUnsignedInt(manufacturerData[12]);
                String firmware = String.format(Locale.US, "%d.%d.%d", firstValue, secondValue, thirdValue);
                String [] arrayVersion = firmware.split("\\.");
				if (isRCU) {
					String version = "1.0";
                    // Joins the three components into one number, e.g. 1.1.2 gives 112 and 1.2.3
                    // gives 123. RCU firmware up to 112 maps to 1.0 and 123 maps to 2.0; anything
                    // else is read from bytes 14 and 15.
                    int versionInteger = Integer.parseInt(arrayVersion[0] + arrayVersion[1] + arrayVersion[2]);
					if (versionInteger > 112) {
						if (versionInteger == 123) {
							version = "2.0";
						} else {
							version = String.format(Locale.US, "%d.%d", manufacturerData[14], manufacturerData[15]);
						}
					}
					return version;
				} else {
					// Firmware 1.0.2, or a 0.0 value in bytes 18 and 19, falls back to 1.0. That
					// fallback becomes 1.1 when modelNumber contains "SMLm".
					String hardwareValue;
					String defaultHardware = "1.0";
                    if (firmware.equals("1.0.2")) {
                        if (modelNumber.indexOf("SMLm") > -1) {
                            defaultHardware = "1.1";
                        }
                        hardwareValue = defaultHardware;
                    } else {
                        hardwareValue = String.format(Locale.US, "%d.%d", manufacturerData[18], manufacturerData[19]);
                        if (hardwareValue.equals("0.0")) {
                            if (modelNumber.indexOf("SMLm") > -1) {
                                defaultHardware = "1.1";
                            }
                            hardwareValue = defaultHardware;
                        }
                    }
                    return hardwareValue;
				}

			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("ManufacturerSpecificData", "getHardwareVersion() IndexOutOfBoundsException : " + e.getMessage());
		} catch (NumberFormatException e) {
			Log.e("ManufacturerSpecificData", "getHardwareVersion() NumberFormatException : " + e.getMessage());
		}
		return defaultValue;
	}

	public static String getHardwareVersionZigbee(byte[] manufacturerData) {
		String hardwareValue = "";
		try {
			if (isAwoxData(manufacturerData[0], manufacturerData[1])) {
				int firstValue = ByteUtils.byteToUnsignedInt(manufacturerData[10]);
				int secondValue = ByteUtils.byteToUnsignedInt(manufacturerData[11]);
				int thirdValue = ByteUtils.byteToUnsignedInt(manufacturerData[12]);
				String firmware = String.format(Locale.US, "%d.%d.%d", firstValue, secondValue, thirdValue);
				// When FirmwareUtils reports 2.0.27 as higher than the advertised firmware, the
				// version comes from bytes 18 and 19; otherwise it comes from bytes 19 and 20.
				// Non-vendor or short data gives an empty string.
				if (FirmwareUtils.isFirmwareVersionLeftHigherThanRight("2.0.27", firmware)) {
					hardwareValue = String.format(Locale.US, "%d.%d", manufacturerData[18], manufacturerData[19]);
				} else {
					hardwareValue = String.format(Locale.US, "%d.%d", manufacturerData[19], manufacturerData[20]);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			Log.e("ManufacturerSpecificData", "getHardwareVersion() IndexOutOfBoundsException : " + e.getMessage());
		} catch (NumberFormatException e) {
			Log.e("ManufacturerSpecificData", "getHardwareVersion() NumberFormatException : " + e.getMessage());
		}
		return hardwareValue;
	}

	public static String getHardwareVersionZigbeeRCU(byte[] manufacturerData) {
		String hardwareValue = "";
		// There is no try block here, so a too-short array throws IndexOutOfBoundsException to the
		// caller. Non-vendor data gives an empty string.
		if (isAwoxData(manufacturerData[0], manufacturerData[1])){
			hardwareValue = String.format(Locale.US, "%d.%d", manufacturerData[13], manufacturerData[14]);
		}
		return hardwareValue;
	}
}
