/*
 * Describes the rectangular white mesh panel. It maps the model to its 30x120 panel drawables,
 * localized names, a model name and a two-byte product id. It opens a MeshController for control
 * and creates Device records tagged with the model name.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EPanel_white_rectangle extends MeshLightWhite {

	public static final String MODEL_NAME = "EPanel-w-rect";
	/**
	 * Only the second byte separates this id from the round and square panels in this package.
	 */
	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0x82};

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
		return context.getString(R.string.eglo_panel_white_rectangle);
	}

	@Override
	public String getFriendlyName(Context context) {
		// Shares the generic panel friendly name with the round and square panels, so only the
		// commercial name tells them apart.
		return context.getString(R.string.eglo_panel);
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
		Device d = new Device();
		// The new Device carries MODEL_NAME, the same value getModelName reports.
		d.setModelName(MODEL_NAME);
		return d;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}
}
