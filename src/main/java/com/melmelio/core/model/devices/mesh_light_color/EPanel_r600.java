/*
 * Describes a color mesh panel model. It provides its product ID and model name, creates Device
 * records carrying that name, and opens each device with a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_r600 extends MeshLightColor {

	/**
	 * getProductId returns this exact array, so every caller reads the same bytes.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x7D };
	public static final String MODEL_NAME = "EPanel-r600";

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
		return R.drawable.ic_eglo_panel_sarsina;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_sarsina;
	}

	@Override
	public String getCommercialName(Context context) {
		// The commercial name is localized through the Context, while the friendly name is the
		// generic panel string shared with the other panels.
		return context.getString(R.string.eglo_panel_color_mesh_r600);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
