/*
 * Describes a dimmable mesh bulb with a fixed white temperature. Unlike the other lights here, its
 * names are string constants rather than resources. It opens a MeshController and creates Device
 * records tagged with the model name.
 */
package com.melmelio.core.model.devices.mesh_light_white;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshLightWhiteFixedTemperature;

public class ESMLFm_w6_Dimmable extends MeshLightWhiteFixedTemperature {

	public static final String MODEL_NAME = "ESMLFm-w6-Dimm";

	public ESMLFm_w6_Dimmable() {
		// Stores 100 in the inherited fixedWhiteTemperature field, where EOutdoor_w14w stores 20.
		fixedWhiteTemperature = 100;
	}

	@Override
	public int getIconResource() {
		// The icon comes from the mipmap folder, while the cover below comes from drawables.
		return R.mipmap.ic_a60_4s_53;
	}

	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0xA7};
	/**
	 * Both names are fixed literals. getCommercialName and getFriendlyName ignore their Context,
	 * so the text stays the same in every locale.
	 */
	public static final String COMMERCIAL_NAME = "EGLOBulb";
	public static final String FRIENDLY_NAME = "EGLOBulb";
	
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
		// The model name set here matches getModelName, since both read MODEL_NAME.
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
