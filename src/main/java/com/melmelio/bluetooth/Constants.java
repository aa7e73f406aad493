/*
 * Holds a MAC address prefix string and a vendor id.
 */
package com.melmelio.bluetooth;

public class Constants {

	public static final String AWOX_MAC_ADDRESS_PREFIX = "A4:C1";
	public static final int AWOX_VENDOR_ID = 0x0160;
}
