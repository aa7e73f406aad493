/*
 * Describes a color mesh pendant model. The product ID and model name identify it, getNewDevice
 * stamps Device records with the name, and a MeshController is built for each opened device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPendant_20 extends MeshLightColor {

	/**
	 * The 30 pendant differs from this model only in the second byte of its ID and in its model
	 * name.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x4D };
	public static final String MODEL_NAME = "EPendant_20";

	@Override
	public DeviceController openController(Device device) {
		return new MeshController(device);
	}

	@Override
	public byte[] getProductId() {
		return PRODUCT_ID;
	}

	@Override
	public Device getNewDevice() {
		Device device = new Device();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_eglo_pendant;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_pendant;
	}

	@Override
	public String getCommercialName(Context context) {
		// Commercial and friendly names come from the same string resource, so both methods return
		// identical text.
		return context.getString(R.string.eglo_pendant);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_pendant);
	}
}
