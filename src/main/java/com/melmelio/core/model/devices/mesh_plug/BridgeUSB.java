/*
 * Describes a USB bridge model in the mesh catalog. Its constructor sets inherited capability
 * flags and registers two property keys. It opens a BluefiController rather than a MeshController,
 * and it creates BluefiDevice records tagged with the model name.
 */
package com.melmelio.core.model.devices.mesh_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

public class BridgeUSB extends MeshDevice {

	public static final String MODEL_NAME = "BridgeUSB";

	/**
	 * Flags all go to inherited fields. This bridge is marked as a Bluefi gateway and actuator
	 * that needs internet access, cannot be reset from the app, and is excluded from home control.
	 */
	public BridgeUSB() {
		isBluefiDevice = true;
		isGatewareDevice = true;
		isActuator = true;
		doNeedInternetAccess = true;
		canBeResetFromApp = false;
		isBluefiBridge = true;

		isHomeControlCompatible = false;
		
		// Registers only the friendly name and time keys. The plug bridges in this package add
		// power and scheduling keys as well.
		properties.add("friendly_name");
		properties.add("time");
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.plug_bridge_wifi_usb);
	}
	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.commercial_name_eglo_bridge_usb);
	}

	@Override
	public int getIconResource() {
		return R.mipmap.ic_plug_bridge_usb;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_plug_bridge_usb;
	}
	
	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0x86};
	
	@Override
	public DeviceController openController(Device device) {
		return new BluefiController(device);
	}

	@Override
	public byte[] getProductId() {
		return PRODUCT_ID;
	}

	@Override
	public Device getNewDevice() {
		// Builds the BluefiDevice subtype, so the returned Device matches the BluefiController
		// opened above.
		Device device = new BluefiDevice();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

}
