/*
 * Describes one white mesh light model for the device catalog. It supplies drawable and string
 * resources for display, a model name and a two-byte product id for matching, and a MeshController
 * to drive the light. It also creates blank Device records tagged with that model name.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

public class EOutdoor_marchesa extends MeshLightWhite {

	public static final String MODEL_NAME = "EMarchesa-C";
	/**
	 * Two-byte id returned by getProductId. The other white panels in this package share the
	 * leading zero byte and differ only in the second byte.
	 */
	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0x89};

	@Override
	public int getIconResource() {
		return R.drawable.ic_marchesa;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_marchesa;
	}

	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.eglo_outdoor_marchesa);
	}

	@Override
	public String getFriendlyName(Context context) {
		// The friendly name reuses the generic panel string, so it differs from the model-specific
		// commercial name above.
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
		// Tagging the new Device with MODEL_NAME keeps it in step with getModelName, because both
		// read the same constant.
		Device d = new Device();
		d.setModelName(MODEL_NAME);
		return d;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}
}
