/*
 * Describes an outdoor white mesh light whose white temperature is fixed. The constructor stores
 * the fixed value in an inherited field. The overrides supply resources, the model name and the
 * product id, open a MeshController, and build Device records tagged with the model name.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class EOutdoor_w14w extends MeshLightWhiteFixedTemperature {

	public static final String MODEL_NAME = "EOutdoor_w14w";

	public EOutdoor_w14w() {
		// Stores 20 in the inherited fixedWhiteTemperature field. ESMLFm_w6_Dimmable stores 100
		// there, and this assignment is the only per-instance state the constructor sets.
		fixedWhiteTemperature = 20;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_outdoor;
	}

	@Override
	public int getIconResource() {
		return R.drawable.ic_eglo_outdoor;
	}

	/**
	 * Although declared between methods, this static array is built once when the class loads,
	 * before any instance exists.
	 */
	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0x50};
	@Override
	public String getFriendlyName(Context context) {
		// Friendly and commercial names resolve the same string resource, so both labels show
		// identical text.
		return context.getString(R.string.eglo_outdoor);
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_outdoor);
	}
	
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
		// The model name set here matches what getModelName returns, since both use MODEL_NAME.
		Device d = new Device();
		d.setModelName(MODEL_NAME);
		return d;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}
}
