/*
 * Describes a color mesh panel model. It gives its product ID and model name, creates Device
 * records carrying that name, and opens a MeshController for each device passed in.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_600 extends MeshLightColor {

	/**
	 * Returned directly by getProductId, so this array is shared by all callers.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x26 };
	public static final String MODEL_NAME = "EPanel_600";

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
		// The 450 and 620 panels use the same drawable, so the icon alone cannot tell these models
		// apart.
		return R.drawable.ic_eglo_panel_60x60;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_60x60;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_panel_color_mesh_600);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
