/*
 * Describes a color mesh panel model. Its product ID and model name identify it, getNewDevice
 * stamps fresh Device records with that name, and openController wraps a device in a
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_300 extends MeshLightColor {

	/**
	 * Shared array handed out as is by getProductId, so its contents must stay unchanged.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x25 };
	public static final String MODEL_NAME = "EPanel_300";

	@Override
	public DeviceController openController(Device device) {
		// A new controller is built on every call, and nothing here caches or reuses one.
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
		return R.drawable.ic_eglo_panel_30x30;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_eglo_panel_30x30;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_panel_color_mesh_300);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_panel);
	}
}
