/*
 * Describes a color mesh spot model. It supplies its product ID and model name, stamps Device
 * records with the name and opens each device with a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class ESpot_170 extends MeshLightColor {

	/**
	 * getProductId returns this shared array as is, so its contents must not change.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x33 };
	public static final String MODEL_NAME = "ESpot_170";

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
		// Keeping MODEL_NAME here and in getModelName ties created records back to this class.
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_eglo_spot_170w;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_spot_170w;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_spot_mesh_170w);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_spot);
	}
}
