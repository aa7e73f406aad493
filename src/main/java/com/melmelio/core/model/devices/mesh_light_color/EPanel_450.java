/*
 * Describes a color mesh panel model. The product ID and model name identify it, getNewDevice
 * stamps Device records with the name, and MeshController handles control of each opened device.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_450 extends MeshLightColor {

	/**
	 * Only this ID sets the model apart from the 600 and 620 panels. All three use the same icon,
	 * cover and friendly name.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x57 };
	public static final String MODEL_NAME = "EPanel_450";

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
		return R.drawable.ic_eglo_panel_60x60;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_60x60;
	}

	@Override
	public String getCommercialName(Context context) {
		// getString resolves the text for the locale of the given Context.
		return context.getString(R.string.eglo_panel_color_mesh_450);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
