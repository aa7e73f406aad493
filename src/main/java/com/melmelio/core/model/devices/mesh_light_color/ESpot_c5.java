/*
 * Describes a color mesh spot model whose display names are fixed strings rather than string
 * resources. The product ID and model name identify it, and new devices are opened through
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_c5 extends MeshLightColor {

	/**
	 * getProductId returns this array without copying it.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x77 };

	public static final String MODEL_NAME = "ESpot-c5";
	public static final String COMMERCIAL_NAME = "EGLO Spot";
	public static final String FRIENDLY_NAME = "ESpot";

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
	public String getCommercialName(Context context) {
		// The Context argument is ignored, so this text is the same in every locale.
		return COMMERCIAL_NAME;
	}

	@Override
	public String getFriendlyName(Context context) {
		// Like the commercial name, this is a constant and is not looked up through the Context.
		return FRIENDLY_NAME;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_spot;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_spot;
	}
}
