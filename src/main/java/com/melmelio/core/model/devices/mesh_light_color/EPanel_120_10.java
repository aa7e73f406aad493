/*
 * Defines one color mesh light model for the device catalog. A two-byte product ID and a
 * model-name string identify it, every new Device record is stamped with that name, and each
 * opened device is driven through a new MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_120_10 extends MeshLightColor {

	/**
	 * getProductId returns this same array rather than a copy, so writing into it would change the
	 * ID that every caller sees.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x7E };
	public static final String MODEL_NAME = "EPanel-120-10";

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
		// Setting the name here keeps a created Device matched to getModelName, because both read
		// MODEL_NAME.
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_eglo_panel_30x120;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_30x120;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_panel_color_mesh_120_10);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
