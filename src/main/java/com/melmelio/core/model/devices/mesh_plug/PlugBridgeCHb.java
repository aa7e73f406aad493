/*
 * Describes the CHb variant of the Wi-Fi plug bridge. It carries the same flags, ten property
 * keys, localized names and drawables as PlugBridgeCH, and differs only in product id, legacy id
 * and model name. Control goes through a BluefiController, and new records are BluefiDevice
 * instances tagged with the model name.
 */
package com.melmelio.core.model.devices.mesh_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.MeshDevice;

public class PlugBridgeCHb extends MeshDevice {

	public PlugBridgeCHb() {
		// Each assignment targets an inherited field, so every instance reports identical
		// capabilities regardless of the device it will later describe.
		isBluefiDevice = true;
		isGatewareDevice = true;
		isActuator = true;
		doNeedInternetAccess = true;
		canBeResetFromApp = false;
		isBluefiBridge = true;

		isHomeControlCompatible = false;
		
		// The keys are appended to the inherited properties collection once per instance, after
		// the superclass has been built. They must stay in step with the other plug bridges to
		// keep features aligned.
		properties.add("friendly_name");
		properties.add("power_state");
		properties.add("plidge_power_consumption");
		properties.add("power_consumption_mesh");
		properties.add("power_consumption_history_mesh");
		properties.add("plug_mesh_schedule");
		properties.add("power_consumption_hourly");
		properties.add("power_consumption_daily");
		properties.add("time");
		properties.add("presence_simulator");
	}

	@Override
	public String getFriendlyName(Context context) {
		return context.getString(R.string.plug_bridge_wifi);
	}
	@Override
	public String getCommercialName(Context context) {
		return context.getString(R.string.commercial_name_eglo_plug_plus);
	}

	@Override
	public int getIconResource() {
		return R.mipmap.ic_actuator_plug_plus_ge;
	}

	@Override
	public int getCoverResource() {
		return R.drawable.cover_actuator_plug_plus_ge;
	}
	/**
	 * These three constants are the only values that separate this class from PlugBridgeCH.
	 */
	public static final byte[] PRODUCT_ID = new byte[] {(byte) 0, (byte) 0xA0};
	public static final String LEGACY_PRODUCT_ID = "0x040d";
	public static final String MODEL_NAME = "SMPWBm10CHb";
	@Override
	public DeviceController openController(Device device) {
		return new BluefiController(device);
	}

	@Override
	public byte[] getProductId() {
		return PRODUCT_ID;
	}

	@Override
	public Device getNewDevice() {
		// Returns a BluefiDevice so it pairs with BluefiController, with the model name tying the
		// record back to this class.
		Device device = new BluefiDevice();
		device.setModelName(MODEL_NAME);
		return device;
	}

	@Override
	public String getLegacyProductId() {
		return LEGACY_PRODUCT_ID;
	}

	@Override
	public String getModelName() {
		return MODEL_NAME;
	}

}
