/*
 * Describes a color mesh pendant model. It pairs a product ID with a model name, stamps new Device
 * records with that name and controls them through MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPendant_30 extends MeshLightColor {

	/**
	 * Returned directly by getProductId, so this is the one array every caller sees and it must
	 * stay unchanged.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x4C };
	public static final String MODEL_NAME = "EPendant_30";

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
		// Same resource as getFriendlyName, so the two names always match.
		return context.getString(R.string.eglo_pendant);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_pendant);
	}
}
