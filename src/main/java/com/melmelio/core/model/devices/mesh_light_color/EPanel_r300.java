/*
 * Describes a color mesh panel model. Its product ID and model name identify it, getNewDevice
 * stamps Device records with the name, and openController wraps each device in a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_r300 extends MeshLightColor {

	/**
	 * This ID is one step below the r450 and r600 IDs. All three models share the same artwork, so
	 * the product ID is what distinguishes them.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x7B };
	public static final String MODEL_NAME = "EPanel-r300";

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
		// Using MODEL_NAME keeps the new record in agreement with getModelName.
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
		return context.getString(R.string.eglo_panel_color_mesh_r300);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
