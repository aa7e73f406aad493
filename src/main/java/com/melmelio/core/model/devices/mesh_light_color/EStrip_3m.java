/*
 * Describes a color mesh LED strip model. The product ID and model name identify it, getNewDevice
 * stamps Device records with that name, and each device is controlled through a new
 * MeshController.
 */
package com.melmelio.core.model.devices.mesh_light_color;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightColor;

public class EStrip_3m extends MeshLightColor {

	/**
	 * Only this ID and the model name set this strip apart from the 5m strip, whose second byte is
	 * one higher.
	 */
	public static final byte[] PRODUCT_ID = { 0x00, 0x4E };
	public static final String MODEL_NAME = "EStrip_3m";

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
		return R.drawable.ic_strip_led_color;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_strip_led_color;
	}

	@Override
	public String getCommercialName(Context context) {
		// Both the commercial and the friendly name read the same resource.
		return context.getString(R.string.eglo_strip);
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.eglo_strip);
	}
}
