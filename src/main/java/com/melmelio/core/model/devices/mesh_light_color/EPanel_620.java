/*
 * Describes a color mesh panel model. The product ID and model name identify it, new Device
 * records carry the name, and each opened device gets its own MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_620 extends MeshLightColor {

	/**
	 * The second byte is the only part of the ID that differs from the neighbouring panel models.
	 * getProductId hands out this very array.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x56 };
	public static final String MODEL_NAME = "EPanel_620";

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
		// The name set here is how a stored Device is tied back to this model class.
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_eglo_panel_60x60;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_60x60;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_panel_color_mesh_620);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
