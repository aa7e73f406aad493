/*
 * Describes a color mesh panel model. The product ID and model name identify it, new Device
 * records are stamped with the name, and control goes through a fresh MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_r450 extends MeshLightColor {

	/**
	 * The array is shared and returned without copying, so it must not be modified.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x7C };
	public static final String MODEL_NAME = "EPanel-r450";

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
		// Same drawable as r300 and r600, so only the ID and name separate these models.
		return R.drawable.ic_eglo_panel_sarsina;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_sarsina;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_panel_color_mesh_r450);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
