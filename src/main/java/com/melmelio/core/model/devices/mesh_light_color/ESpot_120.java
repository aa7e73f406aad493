/*
 * Describes a color mesh spot model. The product ID and model name identify it, new Device records
 * carry the name, and each device is driven by a newly created MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_120 extends MeshLightColor {

	/**
	 * The spot IDs run in sequence: this model, the 170 model and the 225 model use consecutive
	 * second bytes.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x32 };
	public static final String MODEL_NAME = "ESpot_120";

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
		return R.drawable.ic_eglo_spot_120w;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_spot_120w;
	}

	@Override
	public String getCommercialName(Context context) {
		// Commercial text is localized per model, while the friendly name is the shared spot
		// string.
		return context.getString(R.string.eglo_spot_mesh_120w);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_spot);
	}

}
