/*
 * Describes a color mesh LED strip model. It pairs a product ID with a model name, stamps new
 * Device records with the name and opens each device with a MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EStrip_5m extends MeshLightColor {

	/**
	 * The array is handed out directly by getProductId, so callers must treat it as read-only.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x4F };
	public static final String MODEL_NAME = "EStrip_5m";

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
		// Shares its icon and cover with the 3m strip, so the artwork cannot tell the two strips
		// apart.
		return R.drawable.ic_strip_led_color;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_strip_led_color;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_strip);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_strip);
	}
}
