/*
 * Turns a device's model-name string into the icon, cover image, product label and short display
 * name the app shows for it, and decides whether a firmware update should be offered. getIcon,
 * getCover and getModelName are parallel switches on device.modelName that give 0 or null for
 * names they do not list, so a new model has to be added to each switch to appear fully.
 * getFriendlyName, by contrast, falls back to the device's stored name. isUpdateAvailable combines
 * the stored firmware version with advertised versions and bundled firmware data, and takes one of
 * two lookups depending on the kind of device. resetPopupNewDevice deletes preference entries
 * whose keys have the shape of device identifiers.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DevicesHelper;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smartledrx.SmartLEDRx;

import java.io.IOException;
import java.util.Map;

/**
 * Static helpers built on the core DeviceUtils; isMeshDevice, isPlug, isSwitch, isEGLOSensorMesh,
 * getProductId and the advertised-version getters are called unqualified and are not defined in
 * this class, so they come from the superclass chain.
 */
public class DeviceUtils extends com.melmelio.core.util.DeviceUtils {
	/**
	 * Returns the list icon resource id for the device's model. Several names share one image; for
	 * example, all six plug names resolve to the same plug drawable. device and device.modelName
	 * must be non-null, because a switch on a null String throws NullPointerException.
	 */
	public static int getIcon(Device device) {
		int result = 0;

		switch (device.modelName) {
		case "SimpleBLEPeripheral":
		case "SML-w7":
			result = R.drawable.ic_smart_light_white;
			break;

		case "SML-c9":
		case "SML_c9":
			result = R.drawable.ic_smart_light_color;
			break;

		case "AWOXPLUG":
		case "VEMITER":
		case "SMP-B16-FR":
		case "SMP-B16-GR":
		case "SMP-B13-UK":
		case "KSMP-B16-FR":
			result = R.drawable.ic_smart_plug_nobranding;
			break;

		case "SML_w7":
		case "SML_w9":
		case "SML_w13":
			result = R.drawable.ic_smart_led_white;
			break;

		case "SML_c13":
			result = R.drawable.ic_smart_led_color;
			break;

		case "SML-w6-GU10":
		case "SML-w4-GU10":
			result = R.drawable.ic_smart_light_white_gu10;
			break;

		case "ELK_BLE":
		case "RGB1024":
		case "SSL_c362":
		case "KSL_c362":
		case "EStrip_3m":
		case "EStrip_5m":
			result = R.drawable.ic_strip_led_color;
			break;

		case "SML-c4-GU10":
			result = R.drawable.ic_smart_light_color_gu10;
			break;

		case "SML-w4-GU53":
			result = R.drawable.ic_smart_light_white_gu53;
			break;
		case "SML-c4-GU53":
			result = R.drawable.ic_smart_light_color_gu53;
			break;

		case "SML-CU40":
			result = R.drawable.ic_smart_light_ambiance_cube;
			break;

		case "SML-SP40":
			result = R.drawable.ic_smart_light_ambiance_sphere;
			break;

		case "AL-Bc7":
			result = R.drawable.ic_aroma_light;
			break;

		case "StriimLIGHT mini Color":
			result = R.drawable.ic_striim_light_mini_color;
			break;
		case "StriimLIGHT Color":
			result = R.drawable.ic_striim_light_color;
			break;

		case "SLW10":
			result = R.drawable.ic_striim_light_wifi_white;
			break;
		case "SLCW13":
			result = R.drawable.ic_striim_light_wifi_color;
			break;

		case "SMS-M":
			result = R.drawable.ic_smart_pebble;
			break;

		// This is the only model in this switch whose icon id comes from R.mipmap rather than
		// R.drawable. Moving or renaming that resource means changing this reference, not a
		// drawable.
		case "EPIRm":
			result = R.mipmap.ic_eglo_pir;
			break;

		case "SCH-D":
			result = R.drawable.ic_schneider_dimmer;
			break;

		// AWOX mesh lights:
		case "SMLm-w9":
		case "SMLm-w13":
		case "SMLm-w15":
		case "ESMLm-w9w":
		case "ESMLm-w9n":
		case "SSMLm-w9":
			result = R.drawable.ic_smart_light_white_mesh;
			break;

		case "SMLm-c9":
		case "SMLm-c13":
		case "SMLm-c15":
		case "SMLm-c9s":
		case "ESMLm-c9":
		case "ESMLm-c9s":
		case "SSMLm-c9":
		case "SMLm-c9i":
		case "ESMLm-c9i":
		case "SSMLm-c9i":
			result = R.drawable.ic_smart_light_color_mesh;
			break;
		case "SMLm-c13g":
		case "SMLm-c13gs":
		case "SMLm-c13gi":
		case "ESMLm-c13g":
		case "ESMLm-c13gs":
		case "ESMLm-c13gi":
			result = R.drawable.ic_smart_light_color_mesh_globe;
			break;
		case "SMLm-c5-E14":
		case "ESMLm-c5-E14":
		case "KSMLm-c5-E14":
			result = R.drawable.ic_smart_light_color_mesh_e14;
			break;
		case "SMLm-c5-GU10":
		case "ESMLm-c5-GU10":
		case "KSMLm-c5-GU10":
			result = R.drawable.ic_smart_light_color_mesh_gu10;
			break;

		case "EFueva_225r":
		case "EFueva_300r":
			result = R.drawable.ic_eglo_surface_round;
			break;

		case "EFueva_225s":
		case "EFueva_300s":
			result = R.drawable.ic_eglo_surface_square;
			break;

		case "RCUm":
		case "ERCUm":
			result = R.drawable.ic_rcu;
			break;

		case "EPanel_120":
			result = R.drawable.ic_eglo_panel_30x120;
			break;

		case "EPanel_300":
			result = R.drawable.ic_eglo_panel_30x30;
			break;

		case "EPanel_600":
		case "EPanel_620":
		case "EPanel_450":
			result = R.drawable.ic_eglo_panel_60x60;
			break;

		// ETriSpot_85 reuses the 120 W spot image here, while getModelName gives it its own
		// generic spot label.
		case "ESpot_120":
		case "ETriSpot_85":
			result = R.drawable.ic_eglo_spot_120w;
			break;

		case "ESpot_170":
			result = R.drawable.ic_eglo_spot_170w;
			break;

		case "ESpot_225":
			result = R.drawable.ic_eglo_spot_225w;
			break;

		case "ECeil_G30":
		case "ECeil_G60":
			result = R.drawable.ic_eglo_ceiling_300;
			break;

		case "ECeil_G38":
		case "EMod_Ceil":
			result = R.drawable.ic_eglo_ceiling_385;
			break;

		case "KSMLm-c9":
		case "KSMLm-c9s":
		case "KSMLm-c9i":
			result = R.drawable.ic_smart_light_color_mesh_keria;
			break;

		case "KSMLm-c13g":
		case "KSMLm-c13gs":
		case "KSMLm-c13gi":
			result = R.drawable.ic_smart_light_color_mesh_globe_keria;
			break;

		case "ECeiling_30":
			result = R.drawable.ic_eglo_ceiling_30;
			break;

		case "EPendant_30":
		case "EPendant_20":
			result = R.drawable.ic_eglo_pendant;
			break;

		case "EOutdoor_w14w":
			result = R.drawable.ic_eglo_outdoor;
			break;

		// GENLm has no drawable of its own and shares the color mesh bulb image with the SMLm-c9
		// family.
		case "GENLm":
			result = R.drawable.ic_smart_light_color_mesh;
			break;

		case "HueBridge":
			result = R.drawable.ic_philips_bridge;
			break;
		case "LightifyBridge":
			result = R.drawable.ic_osram_bridge;
			break;
		case "HueColor":
			result = R.drawable.ic_philips_hue_color;
			break;
		case "HueWhite":
			result = R.drawable.ic_philips_hue_white;
			break;
		case "LightifyColor":
			result = R.drawable.ic_osram_color;
			break;
		case "LightifyWhite":
			result = R.drawable.ic_osram_white;
			break;

		case "ESMP-Bm10-FR":
			result = R.drawable.ic_actuator_plug;
			break;
		case "ESMP-Bm10-GE":
			result = R.drawable.ic_actuator_plug_ge;
			break;

		case "ESMLFm-w6-G80":
			result = R.drawable.ic_g80;
			break;

		case "ESMLFm-w6-G95":
			result = R.drawable.ic_g95;
			break;

		case "ESMLFm-w6-A60":
			result = R.drawable.ic_a60;
			break;

		case "ESMLFm-w6-ST64":
			result = R.drawable.ic_st64;
			break;
		}

		// A model name that matches no case leaves result at 0, which Android does not use for any
		// real resource. Callers must check for 0 before loading an image.
		return result;
	}

	/**
	 * Returns the larger cover image resource id for the model, with a grouping of names that
	 * mirrors getIcon and cover_ drawables in place of ic_ ones. The non-null modelName
	 * requirement applies here as well.
	 */
	public static int getCover(Device device) {
		int result = 0;

		switch (device.modelName) {
		case "SimpleBLEPeripheral":
		case "SML-w7":
			result = R.drawable.cover_smart_light_white;
			break;

		case "SML-c9":
		case "SML_c9":
			result = R.drawable.cover_smart_light_color;
			break;

		case "AWOXPLUG":
		case "VEMITER":
		case "SMP-B16-FR":
		case "SMP-B16-GR":
		case "SMP-B13-UK":
		case "KSMP-B16-FR":
			result = R.drawable.cover_smart_plug_nobranding;
			break;

		case "SML_w7":
		case "SML_w9":
		case "SML_w13":
			result = R.drawable.cover_smart_led_white;
			break;

		case "SML_c13":
			result = R.drawable.cover_smart_led_color;
			break;

		case "SML-w6-GU10":
		case "SML-w4-GU10":
			result = R.drawable.cover_smart_light_white_gu10;
			break;

		case "ELK_BLE":
		case "RGB1024":
		case "SSL_c362":
		case "KSL_c362":
		case "EStrip_3m":
		case "EStrip_5m":
			result = R.drawable.cover_strip_led_color;
			break;

		case "SML-c4-GU10":
			result = R.drawable.cover_smart_light_color_gu10;
			break;

		case "SML-w4-GU53":
			result = R.drawable.cover_smart_light_white_gu53;
			break;
		case "SML-c4-GU53":
			result = R.drawable.cover_smart_light_color_gu53;
			break;

		case "SML-CU40":
			result = R.drawable.cover_smart_light_ambiance_cube;
			break;

		case "SML-SP40":
			result = R.drawable.cover_smart_light_ambiance_sphere;
			break;

		case "AL-Bc7":
			result = R.drawable.cover_aroma_light;
			break;

		case "StriimLIGHT mini Color":
			result = R.drawable.cover_striim_light_mini_color;
			break;
		case "StriimLIGHT Color":
			result = R.drawable.cover_striim_light_color;
			break;

		case "SLW10":
			result = R.drawable.cover_striim_light_wifi_white;
			break;

		case "SLCW13":
			result = R.drawable.cover_striim_light_wifi_color;
			break;

		case "SCH-D":
			result = R.drawable.cover_schneider_dimmer;
			break;

		case "SMS-M":
			result = R.drawable.cover_smart_pebble;
			break;

		case "EPIRm":
			result = R.drawable.cover_blem_pir_sensor;
			break;

		// AWOX mesh lights:
		case "SMLm-w9":
		case "SMLm-w13":
		case "SMLm-w15":
		case "ESMLm-w9w":
		case "ESMLm-w9n":
		case "SSMLm-w9":
			result = R.drawable.cover_smart_light_white_mesh;
			break;

		case "SMLm-c9":
		case "SMLm-c13":
		case "SMLm-c15":
		case "SMLm-c9s":
		case "ESMLm-c9":
		case "ESMLm-c9s":
		case "SSMLm-c9":
		case "SMLm-c9i":
		case "ESMLm-c9i":
		case "SSMLm-c9i":
			result = R.drawable.cover_smart_light_color_mesh;
			break;
		case "SMLm-c13g":
		case "SMLm-c13gs":
		case "ESMLm-c13g":
		case "ESMLm-c13gs":
		case "ESMLm-c13gi":
		case "SMLm-c13gi":
			result = R.drawable.cover_smart_light_color_mesh_globe;
			break;

		case "SMLm-c5-E14":
		case "ESMLm-c5-E14":
		case "KSMLm-c5-E14":
			result = R.drawable.cover_smart_light_color_mesh_e14;
			break;
		case "SMLm-c5-GU10":
		case "ESMLm-c5-GU10":
		case "KSMLm-c5-GU10":
			result = R.drawable.cover_smart_light_color_mesh_gu10;
			break;

		case "EFueva_225r":
		case "EFueva_300r":
			result = R.drawable.cover_eglo_surface_round;
			break;

		case "EFueva_225s":
		case "EFueva_300s":
			result = R.drawable.cover_eglo_surface_square;
			break;

		case "RCUm":
		case "ERCUm":
			result = R.drawable.cover_smart_rcu;
			break;

		case "EPanel_120":
			result = R.drawable.cover_eglo_panel_30x120;
			break;

		case "EPanel_300":
			result = R.drawable.cover_eglo_panel_30x30;
			break;

		case "EPanel_600":
		case "EPanel_620":
		case "EPanel_450":
			result = R.drawable.cover_eglo_panel_60x60;
			break;

		case "ESpot_120":
		case "ETriSpot_85":
			result = R.drawable.cover_eglo_spot_120w;
			break;

		case "ESpot_170":
			result = R.drawable.cover_eglo_spot_170w;
			break;

		case "ESpot_225":
			result = R.drawable.cover_eglo_spot_225w;
			break;

		case "ECeil_G30":
		case "ECeil_G60":
			result = R.drawable.cover_eglo_ceiling_300;
			break;

		case "ECeil_G38":
		case "EMod_Ceil":
			result = R.drawable.cover_eglo_ceiling_385;
			break;

		case "KSMLm-c9":
		case "KSMLm-c9s":
		case "KSMLm-c9i":
			result = R.drawable.cover_smart_light_color_mesh_keria;
			break;

		case "KSMLm-c13g":
		case "KSMLm-c13gs":
		case "KSMLm-c13gi":
			result = R.drawable.cover_smart_light_color_mesh_globe_keria;
			break;

		case "ECeiling_30":
			result = R.drawable.cover_eglo_ceiling_30;
			break;

		case "EPendant_30":
		case "EPendant_20":
			result = R.drawable.cover_eglo_pendant;
			break;

		case "EOutdoor_w14w":
			result = R.drawable.cover_eglo_outdoor;
			break;

		case "GENLm":
			result = R.drawable.cover_smart_light_color_mesh;
			break;

		case "HueBridge":
			result = R.drawable.cover_philips_bridge;
			break;
		case "LightifyBridge":
			result = R.drawable.cover_osram_bridge;
			break;
		case "HueColor":
			result = R.drawable.cover_philips_hue_color;
			break;
		case "HueWhite":
			result = R.drawable.cover_philips_hue_white;
			break;
		case "LightifyColor":
			result = R.drawable.cover_osram_color;
			break;
		case "LightifyWhite":
			result = R.drawable.cover_osram_white;
			break;

		case "ESMP-Bm10-FR":
			result = R.drawable.cover_actuator_plug;
			break;
		case "ESMP-Bm10-GE":
			result = R.drawable.cover_actuator_plug_ge;
			break;

		case "ESMLFm-w6-G80":
			result = R.drawable.cover_g80;
			break;

		case "ESMLFm-w6-ST64":
			result = R.drawable.cover_st64;
			break;

		case "ESMLFm-w6-A60":
			result = R.drawable.cover_a60;
			break;

		case "ESMLFm-w6-G95":
			result = R.drawable.cover_g95;
			break;
		}

		// Unlisted models return 0 here too. A model added to getIcon but not to this switch would
		// get an icon and no cover.
		return result;
	}

	/**
	 * Returns the localized, specific product label for the model. It splits groups that the image
	 * methods merge; for example, SML_w7, SML_w9 and SML_w13 each get their own wattage string,
	 * although getIcon gives all three one image.
	 */
	public static String getModelName(Device device) {
		// Strings are resolved through the context that SmartControlApplication.getContext
		// returns, not through a context passed in by the caller.
		Context context = SmartControlApplication.getContext();
		String result = null;

		switch (device.modelName) {
		case "SimpleBLEPeripheral":
		case "SML-w7":
			result = context.getString(R.string.smart_light_white);
			break;

		case "SML-c9":
		case "SML_c9":
			result = context.getString(R.string.smart_light_color);
			break;

		case "AWOXPLUG":
		case "VEMITER":
		case "SMP-B16-FR":
		case "SMP-B16-GR":
		case "SMP-B13-UK":
		case "KSMP-B16-FR":
			result = context.getString(R.string.smart_plug);
			break;

		case "SML_w7":
			result = context.getString(R.string.smart_led_7w);
			break;

		case "SML_w9":
			result = context.getString(R.string.smart_led_9w);
			break;

		case "SML_w13":
			result = context.getString(R.string.smart_led_13w);
			break;

		case "SML_c13":
			result = context.getString(R.string.smart_led_color_13w);
			break;

		case "SML-w6-GU10":
			result = context.getString(R.string.smart_led_6w_gu10);
			break;

		// Unlike in getIcon and getCover, EStrip_3m and EStrip_5m are not part of this group; they
		// get their own strip label further down.
		case "ELK_BLE":
		case "RGB1024":
		case "SSL_c362":
		case "KSL_c362":
			result = context.getString(R.string.strip_led_color);
			break;

		case "SML-w4-GU10":
			result = context.getString(R.string.smart_light_white_gu10);
			break;
		case "SML-c4-GU10":
			result = context.getString(R.string.smart_light_color_gu10);
			break;

		case "SML-w4-GU53":
			result = context.getString(R.string.smart_light_white_gu5_3);
			break;
		case "SML-c4-GU53":
			result = context.getString(R.string.smart_light_color_gu5_3);
			break;

		case "SML-CU40":
			result = context.getString(R.string.smart_light_ambiance_cube);
			break;

		case "SML-SP40":
			result = context.getString(R.string.smart_light_ambiance_sphere);
			break;

		case "AL-Bc7":
			result = context.getString(R.string.aroma_light);
			break;

		case "StriimLIGHT mini Color":
			result = context.getString(R.string.striim_light_mini_color);
			break;

		case "StriimLIGHT Color":
			result = context.getString(R.string.striim_light_color);
			break;

		case "SLW10":
			result = context.getString(R.string.striim_light_wifi_white);
			break;

		case "SLCW13":
			result = context.getString(R.string.striim_light_wifi_color);
			break;

		case "SMS-M":
			result = context.getString(R.string.smart_pebble);
			break;
		case "SCH-D":
			result = context.getString(R.string.schneider_dimmer_commercial);
			break;

		// AWOX mesh lights:
		case "SMLm-w9":
		// Mesh naming is finer than mesh imagery. The 9 W white names share one label, but
		// SMLm-w13 and SMLm-w15 each get their own, even though all of them use one white mesh
		// icon.
		case "SSMLm-w9":
			result = context.getString(R.string.smart_light_white_mesh_9w);
			break;
		case "SMLm-c9":
		case "SMLm-c9s":
		case "SSMLm-c9":
		case "SMLm-c9i":
		case "SSMLm-c9i":
			result = context.getString(R.string.smart_light_color_mesh_9w);
			break;
		case "SMLm-w13":
			result = context.getString(R.string.smart_light_white_mesh_13w);
			break;
		case "SMLm-c13":
			result = context.getString(R.string.smart_light_color_mesh_13w);
			break;
		case "SMLm-c13g":
		case "SMLm-c13gs":
		case "SMLm-c13gi":
			result = context.getString(R.string.smart_light_color_mesh_13w_globe);
			break;

		case "SMLm-w15":
			result = context.getString(R.string.smart_light_white_mesh_15w);
			break;
		case "SMLm-c15":
			result = context.getString(R.string.smart_light_color_mesh_15w);
			break;
		case "SMLm-c5-E14":
		case "ESMLm-c5-E14":
		case "KSMLm-c5-E14":
			result = context.getString(R.string.smart_light_color_mesh_5w_e14);
			break;
		case "SMLm-c5-GU10":
		case "ESMLm-c5-GU10":
		case "KSMLm-c5-GU10":
			result = context.getString(R.string.smart_light_color_mesh_5w_gu10);
			break;

		case "EFueva_225r":
		case "EFueva_300r":
			result = context.getString(R.string.eglo_surface_round);
			break;

		case "EFueva_225s":
		case "EFueva_300s":
			result = context.getString(R.string.eglo_surface_square);
			break;

		case "RCUm":
			result = context.getString(R.string.remote_control_commercial);
			break;

		// These E-prefixed 9 W color names get a label separate from the plain SMLm-c9 group
		// above, although both groups share the same icon and cover.
		case "ESMLm-c9":
		case "ESMLm-c9s":
		case "ESMLm-c9i":
			result = context.getString(R.string.eglo_smart_light_color_mesh_9w);
			break;

		case "ESMLm-w9w":
			result = context.getString(R.string.eglo_smart_light_white_warm_mesh_9w);
			break;

		case "ESMLm-w9n":
			result = context.getString(R.string.eglo_smart_light_white_neutral_mesh_9w);
			break;

		case "ESMLm-c13g":
		case "ESMLm-c13gs":
		case "ESMLm-c13gi":
			result = context.getString(R.string.eglo_smart_light_color_mesh_13w);
			break;

		case "EPanel_120":
			result = context.getString(R.string.eglo_panel_color_mesh_120);
			break;

		case "EPanel_300":
			result = context.getString(R.string.eglo_panel_color_mesh_300);
			break;

		case "EPanel_600":
			result = context.getString(R.string.eglo_panel_color_mesh_600);
			break;

		case "EPanel_620":
			result = context.getString(R.string.eglo_panel_color_mesh_620);
			break;

		case "EPanel_450":
			result = context.getString(R.string.eglo_panel_color_mesh_450);
			break;

		case "ESpot_120":
			result = context.getString(R.string.eglo_spot_mesh_120w);
			break;

		case "ESpot_170":
			result = context.getString(R.string.eglo_spot_mesh_170w);
			break;

		case "ESpot_225":
			result = context.getString(R.string.eglo_spot_mesh_225w);
			break;

		case "ECeil_G30":
			result = context.getString(R.string.eglo_ceiling_mesh_300mm);
			break;

		case "ECeil_G38":
			result = context.getString(R.string.eglo_ceiling_mesh_385mm);
			break;

		case "EMod_Ceil":
			result = context.getString(R.string.eglo_downlight_mesh);
			break;

		case "ECeil_G60":
			result = context.getString(R.string.eglo_ceiling_mesh_600mm);
			break;

		case "ERCUm":
			result = context.getString(R.string.eglo_smart_rcu);
			break;

		case "KSMLm-c9":
		case "KSMLm-c9s":
		case "KSMLm-c9i":
			result = context.getString(R.string.keria_smart_light_color_mesh_9w);
			break;

		case "KSMLm-c13g":
		case "KSMLm-c13gs":
		case "KSMLm-c13gi":
			result = context.getString(R.string.keria_smart_light_color_mesh_13w_globe);
			break;
		case "ECeiling_30":
			result = context.getString(R.string.eglo_ceiling);
			break;

		case "EPendant_30":
		case "EPendant_20":
			result = context.getString(R.string.eglo_pendant);
			break;
		case "EStrip_3m":
		case "EStrip_5m":
			result = context.getString(R.string.eglo_strip);
			break;

		case "EOutdoor_w14w":
			result = context.getString(R.string.eglo_outdoor);
			break;

		case "ETriSpot_85":
			result = context.getString(R.string.eglo_spot);
			break;

		case "GENLm":
			result = context.getString(R.string.generic_light_mesh);
			break;

		case "HueBridge":
			result = context.getString(R.string.gateware_bridge_hue);
			break;

		case "LightifyBridge":
			result = context.getString(R.string.gateware_bridge_osram);
			break;

		case "HueColor":
			result = context.getString(R.string.gateware_light_hue_color);
			break;

		case "HueWhite":
			result = context.getString(R.string.gateware_light_hue_white);
			break;

		case "LightifyColor":
			result = context.getString(R.string.gateware_light_osram_color);
			break;

		case "LightifyWhite":
			result = context.getString(R.string.gateware_light_osram_white);
			break;

		case "EPIRm":
			result = context.getString(R.string.eglo_pir);
			break;

		case "ESMP-Bm10-FR":
		case "ESMP-Bm10-GE":
			result = context.getString(R.string.smart_plug_mesh);
			break;

		case "ESMLFm-w6-G80":
			result = context.getString(R.string.eglo_bulb_g80);
			break;

		case "ESMLFm-w6-ST64":
			result = context.getString(R.string.eglo_bulb_st64);
			break;

		case "ESMLFm-w6-A60":
			result = context.getString(R.string.eglo_bulb_a60);
			break;

		case "ESMLFm-w6-G95":
			result = context.getString(R.string.eglo_bulb_g95);
			break;
		}

		// null means no label is defined for this model name, so callers showing it must handle a
		// missing value.
		return result;
	}

	/**
	 * Returns a short category name. Listed models map to a generic localized name whatever the
	 * user stored, four models keep a user-chosen name, and every other model falls back to the
	 * stored friendlyName unless it looks like a placeholder.
	 */
	public static String getFriendlyName(Device device) {
		Context context = SmartControlApplication.getContext();
		String result = null;

		switch (device.modelName) {
		// Older non-mesh light models of every color and base collapse into the single smart_light
		// name here, although getModelName tells them apart.
		case "SimpleBLEPeripheral":
		case "SML-w7":
		case "SML-c9":
		case "SML_c9":
		case "SML-w4-GU10":
		case "SML-c4-GU10":
		case "SML-w4-GU53":
		case "SML-c4-GU53":
		case "SML-CU40":
		case "SML-SP40":
			result = context.getString(R.string.smart_light);
			break;

		case "AWOXPLUG":
		case "VEMITER":
		case "SMP-B16-FR":
		case "SMP-B16-GR":
		case "SMP-B13-UK":
		case "KSMP-B16-FR":
			result = context.getString(R.string.smart_plug);
			break;

		case "SML_w7":
		case "SML_w9":
		case "SML_w13":
		case "SML_c13":
		case "SML-w6-GU10":
			result = context.getString(R.string.smart_led);
			break;

		case "ELK_BLE":
		case "RGB1024":
		case "SSL_c362":
		case "KSL_c362":
			result = context.getString(R.string.strip_led);
			break;

		case "AL-Bc7":
			result = context.getString(R.string.aroma_light);
			break;

		case "StriimLIGHT mini Color":
		case "StriimLIGHT Color":
		case "SLW10":
		case "SLCW13":
			// For these four models the stored name wins unless it still equals the model name.
			// For example, modelName SLW10 with friendlyName SLW10 gives the striim_light string,
			// while friendlyName Kitchen is returned unchanged. friendlyName must be non-null,
			// since equals is called on it.
			result = (device.friendlyName.equals(device.modelName) ? context.getString(R.string.striim_light) : device.friendlyName);
			break;

		case "SMS-M":
			result = context.getString(R.string.smart_pebble);
			break;
		case "SCH-D":
			result = context.getString(R.string.schneider_dimmer);
			break;

		case "SMLm-w9":
		case "SMLm-c9":
		case "SMLm-w13":
		case "SMLm-c13":
		case "SMLm-c13g":
		case "SMLm-w15":
		case "SMLm-c15":
		case "SMLm-c5-E14":
		case "SMLm-c9s":
		case "SMLm-c13gs":
		case "SMLm-c5-GU10":
		case "SSMLm-c9":
		case "SSMLm-w9":
		case "SMLm-c9i":
		case "SSMLm-c9i":
		case "SMLm-c13gi":
			result = context.getString(R.string.smart_light_mesh);
			break;

		case "RCUm":
			result = context.getString(R.string.remote_control);
			break;

		// The ESMLFm bulbs join the ESMLm mesh bulbs under one eglo_bulb name here, while
		// getModelName gives each ESMLFm shape its own label.
		case "ESMLm-c9":
		case "ESMLm-c13g":
		case "ESMLm-c5-E14":
		case "ESMLm-c5-GU10":
		case "ESMLm-c9s":
		case "ESMLm-c13gs":
		case "ESMLm-w9w":
		case "ESMLm-w9n":
		case "ESMLm-c9i":
		case "ESMLm-c13gi":
		case "ESMLFm-w6-G80":
		case "ESMLFm-w6-ST64":
		case "ESMLFm-w6-A60":
		case "ESMLFm-w6-G95":
			result = context.getString(R.string.eglo_bulb);
			break;

		case "EPanel_120":
		case "EPanel_300":
		case "EPanel_600":
		case "EPanel_620":
		case "EPanel_450":
			result = context.getString(R.string.eglo_panel);
			break;

		case "ESpot_120":
		case "ESpot_170":
		case "ESpot_225":
		case "ETriSpot_85":
			result = context.getString(R.string.eglo_spot);
			break;

		case "ECeil_G30":
		case "ECeil_G38":
		case "EMod_Ceil":
		case "ECeil_G60":
			result = context.getString(R.string.eglo_ceiling);
			break;

		case "EFueva_225r":
		case "EFueva_300r":
		case "EFueva_225s":
		case "EFueva_300s":
			result = context.getString(R.string.eglo_surface);
			break;

		case "ERCUm":
			result = context.getString(R.string.eglo_rcu);
			break;

		case "KSMLm-c9":
		case "KSMLm-c13g":
		case "KSMLm-c5-E14":
		case "KSMLm-c5-GU10":
		case "KSMLm-c9s":
		case "KSMLm-c13gs":
		case "KSMLm-c9i":
		case "KSMLm-c13gi":
			result = context.getString(R.string.keria_smart_light);
			break;

		case "ECeiling_30":
			result = context.getString(R.string.eglo_ceiling);
			break;

		case "EPendant_30":
		case "EPendant_20":
			result = context.getString(R.string.eglo_pendant);
			break;

		case "EStrip_3m":
		case "EStrip_5m":
			result = context.getString(R.string.eglo_strip);
			break;

		case "EOutdoor_w14w":
			result = context.getString(R.string.eglo_outdoor);
			break;

		case "GENLm":
			result = context.getString(R.string.generic_light_mesh);
			break;

		case "EPIRm":
			result = context.getString(R.string.eglo_pir);
			break;

		case "ESMP-Bm10-FR":
		case "ESMP-Bm10-GE":
			result = context.getString(R.string.smart_plug_mesh);
			break;

		// Model names not listed above, including several that getModelName does list, return the
		// stored friendlyName only when it is not a placeholder. A placeholder is a name equal to
		// the model name, the literal unpaired, or a name starting with R-, S- or P-. For example,
		// R-12 yields null and Living room is returned as is. friendlyName must be non-null here.
		default:
			result = ((device.friendlyName.equals(device.modelName) || device.friendlyName.equals("unpaired")
					|| device.friendlyName.startsWith("R-")
					|| device.friendlyName.startsWith("S-")
					|| device.friendlyName.startsWith("P-")) ? null : device.friendlyName);
		}

		return result;
	}

	/**
	 * Mesh devices are checked through SmartLEDRx using a product id and resolved firmware and
	 * hardware versions. Devices passing isPlug, isSwitch or isEGLOSensorMesh compare bundled
	 * firmware info against the stored version, and any other device gets false. The mesh test
	 * comes first, so a device that would pass both tests takes the mesh path. The declared
	 * IOException is not caught here and reaches the caller.
	 */
	public static boolean isUpdateAvailable(Device device) throws IOException {
		boolean result = false;

		// The version stored in the database for this uuid. It is the fallback on the mesh path
		// and the only version used on the other path.
		String version = DevicesHelper.getFirmwareVersionOfDevice(device.uuid);

		if (isMeshDevice(device)) {
			// The advertised firmware version takes priority. The stored one is used only when the
			// advertised value is null or empty.
			String firmwareVersion = getFirmwareVersionAdvertised(device);
			if (TextUtils.isEmpty(firmwareVersion)) {
				firmwareVersion = version;
			}

			// The product id depends only on the model name, not on anything the device
			// advertises.
			int productId = getProductId(device.modelName);
			// The asset manager comes from the core SingletonApplication instance, which is a
			// different accessor from the SmartControlApplication context used by the label
			// methods.
			AssetManager assetManager = SingletonApplication.INSTANCE.getApplicationContext().getAssets();
			// The advertised hardware version is only a starting point; each of the three checks
			// below can replace it.
			String hardwareVersion = getHardwareVersionAdvertised(device);

			// Firmware 1.0.2 overrides whatever hardware version was advertised and sets it from
			// the model name alone.
			if ("1.0.2".equals(firmwareVersion)) {
				// indexOf looks for SMLm anywhere in the name, so ESMLm, KSMLm and SSMLm names
				// also match. On firmware 1.0.2, ESMLm-c9 therefore gets hardware 1.1, and a name
				// without that substring, such as EPanel_600, gets 1.0.
				int index = device.modelName.indexOf("SMLm");
				if (index > -1) {
					hardwareVersion = "1.1";
				} else {
					hardwareVersion = "1.0";
				}
			} else if (TextUtils.isEmpty(hardwareVersion)) {
				// With no advertised hardware version, the device record's hardwareVersion is
				// used. If that is empty as well, the value defaults to 1.1.
				hardwareVersion = device.hardwareVersion;
				if (TextUtils.isEmpty(hardwareVersion)) {
					hardwareVersion = "1.1";
				}
			} else if (hardwareVersion.equals("0.0")) {
				// An advertised 0.0 is replaced by the same SMLm rule used for firmware 1.0.2, so
				// 0.0 itself is never passed to SmartLEDRx.
				int index = device.modelName.indexOf("SMLm");
				if (index > -1) {
					hardwareVersion = "1.1";
				} else {
					hardwareVersion = "1.0";
				}
			}

			// With no firmware version from either source, no update is reported.
			if (firmwareVersion != null) {
				// The answer comes entirely from SmartLEDRx, given the asset manager, the product
				// id and the two resolved version strings.
				result = SmartLEDRx.isUpdateAvailable(assetManager, productId, firmwareVersion, hardwareVersion);
			}
		} else if (isPlug(device.modelName) || isSwitch(device) || isEGLOSensorMesh(device)) {
			Context context = SingletonApplication.INSTANCE.getApplicationContext();
			// Looks up the bundled firmware info for this device. A null result skips the
			// comparison and leaves the answer false.
			FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(context, device);

			if (firmwareInfo != null) {
				String availableVersion = firmwareInfo.version;
				// A missing stored version is replaced by 0, so the comparison always runs against
				// a concrete value rather than an empty string.
				if (TextUtils.isEmpty(version)) {
					version = "0";
				}
				// Only a strictly positive result from compare(available, stored) sets true; zero
				// or a negative result leaves false.
				if (FirmwareInfoRawResource.compare(availableVersion, version) > 0) {
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Deletes every entry whose key is shaped like a UUID or starts with one of the six listed
	 * prefixes, and leaves all other keys alone. An empty preferences file leads to no edits at
	 * all.
	 */
	public static void resetPopupNewDevice(SharedPreferences sharedPreferences) {
		// Keys are read from this map, while removals go through an editor and never through the
		// map itself.
		Map<String, ?> keys = sharedPreferences.getAll();
		// Matches the 8-4-4-4-12 hexadecimal UUID layout in either letter case. String.matches
		// requires the whole key to fit, so a key with extra text around a UUID is kept unless a
		// prefix rule catches it.
		String uuidPattern = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
		for (String key : keys.keySet()) {
			// Prefix checks are case-sensitive: UPnPLight_1 is removed but upnplight_1 is not. R-,
			// S- and P- are the same prefixes that getFriendlyName treats as placeholder names.
			if (key.matches(uuidPattern) ||
					key.startsWith("R-") ||
					key.startsWith("S-") ||
					key.startsWith("P-") ||
					key.startsWith("Hue_") ||
					key.startsWith("Lightify_") ||
					key.startsWith("UPnPLight_")
					) {
				// Each removal uses its own editor and apply, which updates the in-memory
				// preferences at once and writes them to disk asynchronously.
				sharedPreferences.edit().remove(key).apply();
			}
		}
	}
}
