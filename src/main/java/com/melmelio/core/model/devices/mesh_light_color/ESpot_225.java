/*
 * Describes a color mesh spot model. The product ID and model name identify it, getNewDevice
 * stamps new Device records with the name, and control runs through MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_225 extends MeshLightColor {

	/**
	 * The same array is returned on every call, so a change made by any caller would affect all of
	 * them.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x34 };
	public static final String MODEL_NAME = "ESpot_225";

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
		return R.drawable.ic_eglo_spot_225w;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_spot_225w;
	}

	@Override
	public String getCommercialName(Context context) {
		// The string is resolved using the locale of the passed Context.
		return context.getString(R.string.eglo_spot_mesh_225w);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_spot);
	}
}
