/*
 * Describes a frameless color mesh panel. It supplies a product ID and model name, stamps new
 * Device records with the name, shows generic color artwork and controls devices through
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EPanel_Frameless extends MeshLightColor {

	/**
	 * 0xAC is above 127, so the cast is required and keeps only the low eight bits.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, (byte) 0xAC };
	public static final String MODEL_NAME = "EPanel-Frameless";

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
		return R.drawable.ic_generic_rgb;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_generic_rgb;
	}

	@Override
	public String getCommercialName(Context context) {
		// Unlike the other panels, this model reads its own commercial and friendly string
		// resources.
		return context.getString(R.string.eglo_frameless_panel_commercial);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_frameless_panel_friendly);
	}
}
