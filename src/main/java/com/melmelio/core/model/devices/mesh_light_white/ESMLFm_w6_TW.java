/*
 * Describes a tunable-white mesh light model with its two-byte product id, model name, drawables
 * and display names, plus factories for a blank Device and a MeshController. Every method returns
 * a constant or a new object, and no per-instance state is kept.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhite;

/**
 * Tunable white sibling of ESMLFm_w6_Dimmable (same drawables and names); the mesh twin of
 * ESMLFzm_w6_TW (0x20A6).
 */
public class ESMLFm_w6_TW extends MeshLightWhite {

	public static final String MODEL_NAME = "ESMLFm-w6-TW";

	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0xA6};
	/**
	 * Both name getters return these constants and ignore the Context, so unlike resource-based
	 * names they read the same in every locale.
	 */
	public static final String COMMERCIAL_NAME = "EGLOBulb";
	public static final String FRIENDLY_NAME = "EGLOBulb";

	@Override
	public int getIconResource() {
		return R.mipmap.ic_a60_4s_53;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_a60_4s_53;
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
		// A fresh Device on each call, stamped with MODEL_NAME so it matches getModelName.
		Device d = new Device();
		d.setModelName(MODEL_NAME);
		return d;
	}

	@Override
	public String getCommercialName(Context context) {
		return COMMERCIAL_NAME;
	}

	@Override
	public String getFriendlyName(Context context) {
		return FRIENDLY_NAME;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}
}
