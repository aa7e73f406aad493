/*
 * Describes a square color mesh panel. It pairs a product ID and model name, stamps new Device
 * records with the name, uses generic color-light artwork and routes control through
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_36W_square extends MeshLightColor {

	/**
	 * The cast is needed because 0x92 is 146, which is above the byte maximum of 127, so the
	 * stored byte value is -110 and only the bit pattern is kept.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, (byte) 0x92 };
	public static final String MODEL_NAME = "EPanel-36W-square";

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
		// Uses the generic color-light icon rather than artwork specific to this model.
		return R.drawable.ic_generic_rgb;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_generic_rgb;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.EPanel_36W_square);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
