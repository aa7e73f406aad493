/*
 * Builds and serves a process-wide registry of device descriptors, the per-model objects that
 * report capability flags, a property list, icons, names and the controller and Device factories
 * for one hardware model. initDescriptorMap fills the model-name map, and every descriptor's base
 * constructor registers itself in the legacy-id map as it is built. Callers then resolve a
 * descriptor by model string, by the leading two bytes of a product id, or by legacy id, and ask
 * it for flags or a new Device. The static maps and GENERIC_ZIGBEE_MESH_DESCRIPTOR are shared
 * mutable state, so initialization must come before any lookup.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.connect_wifi.ActuatorAlarm;
import com.melmelio.core.model.devices.connect_wifi.ActuatorBulb;
import com.melmelio.core.model.devices.connect_wifi.ActuatorRollingShutter;
import com.melmelio.core.model.devices.connect_wifi.ActuatorWallSwitch;
import com.melmelio.core.model.devices.connect_wifi.AirWiFiLight;
import com.melmelio.core.model.devices.connect_wifi.AirWifiLightWhite;
import com.melmelio.core.model.devices.connect_wifi.AirWifiPlugFR;
import com.melmelio.core.model.devices.connect_wifi.AirWifiPlugGE;
import com.melmelio.core.model.devices.connect_wifi.SensorDoor;
import com.melmelio.core.model.devices.connect_wifi.SensorMotion;
import com.melmelio.core.model.devices.connect_wifi.SensorWater;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_Ceiling;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_Fueva;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_Panel;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_Stripe;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_c13g_E27;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_c14g_E27;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_c5_E14;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_c5_GU10;
import com.melmelio.core.model.devices.connect_wifi.WifiLight_ESMLw_c9_E27;
import com.melmelio.core.model.devices.connect_wifi.Wifi_DIO1_Light;
import com.melmelio.core.model.devices.dio.DIO1_Bridge;
import com.melmelio.core.model.devices.dio.DIO1_Light_Color;
import com.melmelio.core.model.devices.dio.DIO1_Light_White;
import com.melmelio.core.model.devices.dio.DIO1_Mock_Device;
import com.melmelio.core.model.devices.dio.DIO1_Plug;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_CE;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_FR;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_In10A;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_In10A_FR;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_In16A;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_In16A_FR;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_Out16A;
import com.melmelio.core.model.devices.dio.WiFi_DIO1_Plug_Out16A_FR;
import com.melmelio.core.model.devices.dio.Wifi_DIO1_Plug;
import com.melmelio.core.model.devices.legacy.SML_c9;
import com.melmelio.core.model.devices.mesh_controller.EPIRm;
import com.melmelio.core.model.devices.mesh_controller.ERCU_Wm;
import com.melmelio.core.model.devices.mesh_controller.ERCUm;
import com.melmelio.core.model.devices.mesh_controller.RCUm;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G30;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G38;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G60;
import com.melmelio.core.model.devices.mesh_light_color.ECeil_G80;
import com.melmelio.core.model.devices.mesh_light_color.ECeiling_24W_square;
import com.melmelio.core.model.devices.mesh_light_color.ECeiling_30;
import com.melmelio.core.model.devices.mesh_light_color.EFraioli_c17;
import com.melmelio.core.model.devices.mesh_light_color.EFrattina_c18;
import com.melmelio.core.model.devices.mesh_light_color.EFrattina_c27;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_225r;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_225s;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_300r;
import com.melmelio.core.model.devices.mesh_light_color.EFueva_300s;
import com.melmelio.core.model.devices.mesh_light_color.EGLO_RGB_TW;
import com.melmelio.core.model.devices.mesh_light_color.EGLO_RGB_TW_IPSU;
import com.melmelio.core.model.devices.mesh_light_color.ELedPlus;
import com.melmelio.core.model.devices.mesh_light_color.ELedRelax;
import com.melmelio.core.model.devices.mesh_light_color.ELedStripe;
import com.melmelio.core.model.devices.mesh_light_color.EMod_Ceil;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_120;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_120_10;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_300;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_36W_square;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_450;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_600;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_620;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_Frameless;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_r300;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_r450;
import com.melmelio.core.model.devices.mesh_light_color.EPanel_r600;
import com.melmelio.core.model.devices.mesh_light_color.EPendant_20;
import com.melmelio.core.model.devices.mesh_light_color.EPendant_30;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c13g;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c13gi;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c13gs;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c5_E14;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c5_GU10;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_color.ESMLm_c9s;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_120;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_170;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_225;
import com.melmelio.core.model.devices.mesh_light_color.ESpot_c5;
import com.melmelio.core.model.devices.mesh_light_color.EStrip_3m;
import com.melmelio.core.model.devices.mesh_light_color.EStrip_5m;
import com.melmelio.core.model.devices.mesh_light_color.ETriSpot_85;
import com.melmelio.core.model.devices.mesh_light_color.JBT_Gen_Full;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c13g;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c13gi;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c13gs;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c5_E14;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c5_GU10;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_color.KSMLm_c9s;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13g;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13gi;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c13gs;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c15;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c5_E14;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c5_GU10;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_color.SMLm_c9s;
import com.melmelio.core.model.devices.mesh_light_color.SSMLm_c9;
import com.melmelio.core.model.devices.mesh_light_color.SSMLm_c9i;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentA60;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentA60_warm_white;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentG80;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentG95;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentG95_warm_white;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentST64;
import com.melmelio.core.model.devices.mesh_light_white.BulbFilamentST64_warm_white;
import com.melmelio.core.model.devices.mesh_light_white.ECeiling_white;
import com.melmelio.core.model.devices.mesh_light_white.EDoubleWhite;
import com.melmelio.core.model.devices.mesh_light_white.EDoubleWhite_IPSU;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_Dimmable;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_Dimmable_IPSU;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_TW;
import com.melmelio.core.model.devices.mesh_light_white.EGLO_TW_IPSU;
import com.melmelio.core.model.devices.mesh_light_white.ELedPlus_Dimm;
import com.melmelio.core.model.devices.mesh_light_white.ELedPlus_TW;
import com.melmelio.core.model.devices.mesh_light_white.EOutdoor_francari;
import com.melmelio.core.model.devices.mesh_light_white.EOutdoor_marchesa;
import com.melmelio.core.model.devices.mesh_light_white.EOutdoor_w14w;
import com.melmelio.core.model.devices.mesh_light_white.EPanel_white_rectangle;
import com.melmelio.core.model.devices.mesh_light_white.EPanel_white_round;
import com.melmelio.core.model.devices.mesh_light_white.EPanel_white_square;
import com.melmelio.core.model.devices.mesh_light_white.ESMLFm_w6_Dimmable;
import com.melmelio.core.model.devices.mesh_light_white.ESMLFm_w6_TW;
import com.melmelio.core.model.devices.mesh_light_white.ESMLm_w9n;
import com.melmelio.core.model.devices.mesh_light_white.ESMLm_w9w;
import com.melmelio.core.model.devices.mesh_light_white.JBT_Gen_CCT;
import com.melmelio.core.model.devices.mesh_light_white.JBT_Gen_Dim;
import com.melmelio.core.model.devices.mesh_light_white.SMLm_w13;
import com.melmelio.core.model.devices.mesh_light_white.SMLm_w15;
import com.melmelio.core.model.devices.mesh_light_white.SMLm_w9;
import com.melmelio.core.model.devices.mesh_light_white.SSMLm_w9;
import com.melmelio.core.model.devices.mesh_plug.BridgeUSB;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeAUS;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeAUSb;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeCH;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeCHb;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeFR;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeFRa;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeFRb;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeGE;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeGEa;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeGEb;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeUK;
import com.melmelio.core.model.devices.mesh_plug.PlugBridgeUKb;
import com.melmelio.core.model.devices.mesh_plug.PlugMeshAUS;
import com.melmelio.core.model.devices.mesh_plug.PlugMeshCH;
import com.melmelio.core.model.devices.mesh_plug.PlugMeshFR;
import com.melmelio.core.model.devices.mesh_plug.PlugMeshGE;
import com.melmelio.core.model.devices.mesh_plug.PlugMeshUK;
import com.melmelio.core.model.devices.zigbeeble.EBF_RGB_Zm_CLP;
import com.melmelio.core.model.devices.zigbeeble.EGLO_ZM_Dimmable;
import com.melmelio.core.model.devices.zigbeeble.EGLO_ZM_RGBTW_CLP;
import com.melmelio.core.model.devices.zigbeeble.EGLO_ZM_RGB_TW;
import com.melmelio.core.model.devices.zigbeeble.EGLO_ZM_RGB_W;
import com.melmelio.core.model.devices.zigbeeble.EGLO_ZM_TW;
import com.melmelio.core.model.devices.zigbeeble.EGLO_ZM_TW_CLP;
import com.melmelio.core.model.devices.zigbeeble.EPIR_Zm;
import com.melmelio.core.model.devices.zigbeeble.ERCU_3groups_Zm;
import com.melmelio.core.model.devices.zigbeeble.ERCU_WS_ZM;
import com.melmelio.core.model.devices.zigbeeble.ERCU_ZM;
import com.melmelio.core.model.devices.zigbeeble.ESMLFzm_w6_Dimmable;
import com.melmelio.core.model.devices.zigbeeble.ESMLFzm_w6_TW;
import com.melmelio.core.model.devices.zigbeeble.ESMLzm_c13g;
import com.melmelio.core.model.devices.zigbeeble.ESMLzm_c5_E14;
import com.melmelio.core.model.devices.zigbeeble.ESMLzm_c5_GU10;
import com.melmelio.core.model.devices.zigbeeble.ESMLzm_c9;
import com.melmelio.core.model.devices.zigbeeble.GENLzm;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply the abstract identity, icon and factory methods and set the public flags and
 * properties. Cloning is allowed through the Cloneable marker and the overridden clone below.
 */
public abstract class DeviceDescriptor implements Cloneable{
    /**
     * Stays null until initDescriptorMap runs, and each run assigns a fresh HashMap. Any lookup by
     * model name before that throws NullPointerException. Keys are exact, case-sensitive model
     * strings.
     */
    public static HashMap<String, DeviceDescriptor> modelNameToDescriptorMap;
    /**
     * Starts empty and is read by getDeviceDescriptorByProductId. Its keys are the int built from
     * the first two product-id bytes.
     */
    public static Map<Integer, DeviceDescriptor> productIdToDescriptorMap = new HashMap<>();
    /**
     * Filled from the DeviceDescriptor constructor, so it grows as descriptors are instantiated,
     * including those created in initDescriptorMap. A second descriptor reporting the same legacy
     * id replaces the first entry.
     */
    public static Map<String, DeviceDescriptor> legacyProductIdToDescriptorMap = new HashMap<>();
    /**
     * Set in initDescriptorMap. It is the fallback answer for product ids whose first byte matches
     * the GENLzm family byte, and it remains null if the map was never initialized.
     */
    public static DeviceDescriptor GENERIC_ZIGBEE_MESH_DESCRIPTOR;
    /**
     * Application context captured once at construction. It is shared by reference with any clone,
     * because clone copies fields shallowly.
     */
    public Context context;

    //Define here default values.
    public boolean isHomeControlCompatible=false;
    /**
     * The block below holds capability defaults that subclasses overwrite in their own
     * constructors or initializers. Every flag except canBeResetFromApp starts false. Several
     * flags are read only through the getters below, while isMeshDevice is read directly by the
     * static isMeshDevice helper.
     */
    public boolean requiresHomeControl=false;
    public boolean isBluefiDevice=false;
    public boolean isWifiESPDevice=false;
    public boolean isWifiDIO1Device=false;
    public boolean isDIO1Device=false;
    public boolean isMockDiO1Device=false;
    public boolean isBridgeRequired=false;
    public boolean isGatewareDevice=false;
    public boolean isSensor=false;
    public boolean isActuator=false;
    public boolean isMeshDevice=false;
    public boolean isZigbeeMeshDevice=false;
    public boolean isBluefiBridge=false;
    public boolean isDIO1WifiBridge=false;
    public boolean doNeedInternetAccess=false;
    public boolean rulesSupported=false;
    public boolean isRCU=false;
    public boolean hasPropertiesOffline=false; //Indicate if device properties can be set offline (in upgrade step for example)
    public boolean isEligibleAsMeshEntryPoint=false;
    public boolean doRequireInternetAccess=false;
    /**
     * This is the only flag that defaults to true, so a subclass must clear it explicitly to hide
     * reset from the app.
     */
    public boolean canBeResetFromApp=true;
    /**
     * Holds -1 unless a subclass assigns another value, and getFixedWhiteTemperature returns it
     * unchanged.
     */
    public int fixedWhiteTemperature=-1;

    /**
     * List of capability keywords per descriptor. isScheduleSupported matches entries against
     * fixed strings, so spelling and case of added entries matter.
     */
    protected ArrayList<String> properties = new ArrayList<>();

    /**
     * Runs for every subclass instance, before the subclass's own field initializers and
     * constructor body. getLegacyProductId is therefore dispatched to the override while subclass
     * instance fields still hold default values, so an override should not depend on them. The
     * context is fetched from SingletonApplication.INSTANCE, which must already be set, otherwise
     * a NullPointerException is thrown here.
     */
    public DeviceDescriptor(){
        context= SingletonApplication.INSTANCE.getApplicationContext();
        // LEGACY: store mapping between device Id and it's device descriptor
        if (getLegacyProductId() != null) {
            // Registers this instance under its legacy id. A clone made through clone() does not
            // run this constructor, so clones are never registered here.
            legacyProductIdToDescriptorMap.put(getLegacyProductId(), this);
        }
    }

    // Creates static map between device model name and appropriate DeviceDescriptor
    // Further used to retrieve DeviceDescriptor object for devices encapsulated in scan result
    public static void initDescriptorMap() {
        // Replacing the map, rather than clearing it, means a repeated call builds every
        // descriptor again. Each new instance also re-registers its legacy id, overwriting the
        // earlier entries. Within one run, a later put with a key equal to an earlier one replaces
        // that entry.
        modelNameToDescriptorMap = new HashMap<String, DeviceDescriptor>();

        // Created first, so the generic fallback exists as soon as the rest of the registry is
        // populated.
        GENERIC_ZIGBEE_MESH_DESCRIPTOR = new GENLzm();
        // Use device model name as key for DeviceDescriptor map
        modelNameToDescriptorMap.put("GENLzm", (GENLzm) GENERIC_ZIGBEE_MESH_DESCRIPTOR);

        // Entries from the mesh_plug package. Key spelling is independent of class names: the key
        // here carries no hyphen or underscore pattern taken from the class.
        modelNameToDescriptorMap.put("SMPWBm10FR", new PlugBridgeFR());
        modelNameToDescriptorMap.put("SMPWBm10GE", new PlugBridgeGE());
        modelNameToDescriptorMap.put("SMPWBm10FRa", new PlugBridgeFRa());
        modelNameToDescriptorMap.put("SMPWBm10GEa", new PlugBridgeGEa());
        modelNameToDescriptorMap.put("SMPWBm10UK", new PlugBridgeUK());
        modelNameToDescriptorMap.put("SMPWBm10AUS", new PlugBridgeAUS());
        modelNameToDescriptorMap.put("SMPWBm10CH", new PlugBridgeCH());

        // These "b" variants are separate keys and separate descriptor instances from the plain
        // and "a" variants above. A scan result must carry the exact suffix to resolve to them.
        modelNameToDescriptorMap.put("SMPWBm10FRb", new PlugBridgeFRb());
        modelNameToDescriptorMap.put("SMPWBm10GEb", new PlugBridgeGEb());
        modelNameToDescriptorMap.put("SMPWBm10AUSb", new PlugBridgeAUSb());
        modelNameToDescriptorMap.put("SMPWBm10UKb", new PlugBridgeUKb());
        modelNameToDescriptorMap.put("SMPWBm10CHb", new PlugBridgeCHb());

        // Each put constructs a new descriptor, so any state a subclass constructor sets up exists
        // once per initDescriptorMap run.
        modelNameToDescriptorMap.put("BridgeUSB", new BridgeUSB());

        // Entries from the connect_wifi package, keyed by literal model strings rather than the
        // MODEL_NAME constants used further down.
        modelNameToDescriptorMap.put("SSns-D", new SensorDoor());
        modelNameToDescriptorMap.put("SSns-W", new SensorWater());
        modelNameToDescriptorMap.put("SSns-M", new SensorMotion());
        modelNameToDescriptorMap.put("SAct-A-FR", new ActuatorAlarm());

        modelNameToDescriptorMap.put("SAct-C9-E27", new ActuatorBulb());
        modelNameToDescriptorMap.put("SMLw-c9", new AirWiFiLight());
        modelNameToDescriptorMap.put("SMLw-w9w", new AirWifiLightWhite());

        modelNameToDescriptorMap.put("SAct-P-CE", new AirWifiPlugGE());
        modelNameToDescriptorMap.put("SAct-P-FR", new AirWifiPlugFR());

        // Keys for these mesh plugs use hyphens, so "ESMP-Bm10-UK" resolves but a variant with
        // underscores would return null from getDeviceDescriptor.
        modelNameToDescriptorMap.put("ESMP-Bm10-UK", new PlugMeshUK());
        modelNameToDescriptorMap.put("ESMP-Bm10-AUS", new PlugMeshAUS());
        modelNameToDescriptorMap.put("ESMP-Bm10-CH", new PlugMeshCH());
        modelNameToDescriptorMap.put("ESMP-Bm10-FR", new PlugMeshFR());
        modelNameToDescriptorMap.put("ESMP-Bm10-GE", new PlugMeshGE());

        // Light entries follow. Most keys replace the class name's underscores with hyphens
        // (SMLm_c9 is stored as "SMLm-c9"), but some keep underscores (EPanel_120, ECeil_G30).
        // Lookups must use the exact stored form.
        modelNameToDescriptorMap.put("EPanel_120", new EPanel_120());
        modelNameToDescriptorMap.put("SMLm-c9", new SMLm_c9());
        modelNameToDescriptorMap.put("SMLm-c5-GU10", new SMLm_c5_GU10());
        modelNameToDescriptorMap.put("ESMLm-c13g", new ESMLm_c13g());
        modelNameToDescriptorMap.put("ESMLm-c9", new ESMLm_c9());
        modelNameToDescriptorMap.put("SMLm-c9s", new SMLm_c9s());
        modelNameToDescriptorMap.put("SMLm-c5-E14", new SMLm_c5_E14());
        modelNameToDescriptorMap.put("SMLm-c13", new SMLm_c13());
        modelNameToDescriptorMap.put("SMLm-c13g", new SMLm_c13g());
        modelNameToDescriptorMap.put("SMLm-c13gs", new SMLm_c13gs());
        modelNameToDescriptorMap.put("SMLm-c15", new SMLm_c15());
        modelNameToDescriptorMap.put("EPanel_300", new EPanel_300());
        modelNameToDescriptorMap.put("EPanel_600", new EPanel_600());
        modelNameToDescriptorMap.put("ECeil_G30", new ECeil_G30());
        modelNameToDescriptorMap.put("ECeil_G38", new ECeil_G38());
        modelNameToDescriptorMap.put("EMod_Ceil", new EMod_Ceil());
        modelNameToDescriptorMap.put("ESpot_120", new ESpot_120());
        modelNameToDescriptorMap.put("ESpot_170", new ESpot_170());
        modelNameToDescriptorMap.put("ESpot_225", new ESpot_225());
        modelNameToDescriptorMap.put("KSMLm-c5-E14", new KSMLm_c5_E14());
        modelNameToDescriptorMap.put("KSMLm-c5-GU10", new KSMLm_c5_GU10());
        modelNameToDescriptorMap.put("KSMLm-c9s", new KSMLm_c9s());
        modelNameToDescriptorMap.put("KSMLm-c13g", new KSMLm_c13g());
        modelNameToDescriptorMap.put("KSMLm-c13gs", new KSMLm_c13gs());
        modelNameToDescriptorMap.put("ECeiling_30", new ECeiling_30());
        modelNameToDescriptorMap.put("EPendant_30", new EPendant_30());
        modelNameToDescriptorMap.put("EPendant_20", new EPendant_20());
        modelNameToDescriptorMap.put("EStrip_3m", new EStrip_3m());
        modelNameToDescriptorMap.put("EStrip_5m", new EStrip_5m());
        modelNameToDescriptorMap.put("ETriSpot_85", new ETriSpot_85());
        modelNameToDescriptorMap.put("SMLm-c9i", new SMLm_c9i());
        modelNameToDescriptorMap.put("ESMLm-c9i", new ESMLm_c9i());
        modelNameToDescriptorMap.put("KSMLm-c9i", new KSMLm_c9i());
        modelNameToDescriptorMap.put("SSMLm-c9i", new SSMLm_c9i());
        modelNameToDescriptorMap.put("SSMLm-c9", new SSMLm_c9());
        modelNameToDescriptorMap.put("KSMLm-c9", new KSMLm_c9());
        modelNameToDescriptorMap.put("EPanel_620", new EPanel_620());
        modelNameToDescriptorMap.put("EPanel_450", new EPanel_450());
        modelNameToDescriptorMap.put("EPanel-36W-square", new EPanel_36W_square());
        modelNameToDescriptorMap.put("SMLm-c13gi", new SMLm_c13gi());
        modelNameToDescriptorMap.put("KSMLm-c13gi", new KSMLm_c13gi());
        modelNameToDescriptorMap.put("ESMLm-c13gi", new ESMLm_c13gi());
        modelNameToDescriptorMap.put("ECeil_G60", new ECeil_G60());
        modelNameToDescriptorMap.put("ESMLm-c5-E14", new ESMLm_c5_E14());
        modelNameToDescriptorMap.put("ESMLm-c9s", new ESMLm_c9s());
        modelNameToDescriptorMap.put("ESMLm-c13gs", new ESMLm_c13gs());
        modelNameToDescriptorMap.put("ESMLm-c5-GU10", new ESMLm_c5_GU10());
        modelNameToDescriptorMap.put("EFueva_225r", new EFueva_225r());
        modelNameToDescriptorMap.put("EFueva_300r", new EFueva_300r());
        modelNameToDescriptorMap.put("EFueva_225s", new EFueva_225s());
        modelNameToDescriptorMap.put("EFueva_300s", new EFueva_300s());
        modelNameToDescriptorMap.put("ESpot-c5", new ESpot_c5());
        modelNameToDescriptorMap.put("EFraioli-c17", new EFraioli_c17());
        modelNameToDescriptorMap.put("EFrattina-c18", new EFrattina_c18());
        modelNameToDescriptorMap.put("EFrattina-c27", new EFrattina_c27());
        modelNameToDescriptorMap.put("ECeiling-24W-square", new ECeiling_24W_square());
        modelNameToDescriptorMap.put("EPanel-Frameless", new EPanel_Frameless());
        // Several filament-bulb keys map to classes whose names differ from the key, such as
        // "ESMLFm-w6-G80" to BulbFilamentG80. Resolution depends only on the key string.
        modelNameToDescriptorMap.put("ESMLFm-w6-G80", new BulbFilamentG80());
        modelNameToDescriptorMap.put("ESMLFm-w6-G95", new BulbFilamentG95());
        modelNameToDescriptorMap.put("ESMLFm-w6-A60", new BulbFilamentA60());
        modelNameToDescriptorMap.put("ESMLFm-w6-ST64", new BulbFilamentST64());
        modelNameToDescriptorMap.put("EPanel-120-10", new EPanel_120_10());
        modelNameToDescriptorMap.put("EPanel-r300", new EPanel_r300());
        modelNameToDescriptorMap.put("EPanel-r450", new EPanel_r450());
        modelNameToDescriptorMap.put("EPanel-r600", new EPanel_r600());
        modelNameToDescriptorMap.put("EPanel-w-round", new EPanel_white_round());
        modelNameToDescriptorMap.put("EPanel-w-square", new EPanel_white_square());
        modelNameToDescriptorMap.put("EPanel-w-rect", new EPanel_white_rectangle());
        modelNameToDescriptorMap.put("ECeiling-w", new ECeiling_white());
        modelNameToDescriptorMap.put("ECeil_G80", new ECeil_G80());
        // Outdoor models are stored under keys such as "EFrancari-C" that do not appear in the
        // class name, so searching by class name will not locate these entries.
        modelNameToDescriptorMap.put("EFrancari-C", new EOutdoor_francari());
        modelNameToDescriptorMap.put("EMarchesa-C", new EOutdoor_marchesa());
        modelNameToDescriptorMap.put("ESMLFm-w6w-G95", new BulbFilamentG95_warm_white());
        modelNameToDescriptorMap.put("ESMLFm-w6w-A60", new BulbFilamentA60_warm_white());
        modelNameToDescriptorMap.put("ESMLFm-w6w-ST64", new BulbFilamentST64_warm_white());
        modelNameToDescriptorMap.put("ELedRelax", new ELedRelax());
        modelNameToDescriptorMap.put("ELedPlus", new ELedPlus());
        modelNameToDescriptorMap.put("ELedStripe", new ELedStripe());
        modelNameToDescriptorMap.put("SMLm-w9", new SMLm_w9());
        modelNameToDescriptorMap.put("SMLm-w13", new SMLm_w13());
        modelNameToDescriptorMap.put("SMLm-w15", new SMLm_w15());
        modelNameToDescriptorMap.put("SSMLm-w9", new SSMLm_w9());
        modelNameToDescriptorMap.put("ESMLm-w9w", new ESMLm_w9w());
        modelNameToDescriptorMap.put("EOutdoor_w14w", new EOutdoor_w14w());
        modelNameToDescriptorMap.put("ESMLm-w9n", new ESMLm_w9n());
        modelNameToDescriptorMap.put("ELedPlus-TW", new ELedPlus_TW());
        modelNameToDescriptorMap.put("ELedPlus-Dimm", new ELedPlus_Dimm());
        modelNameToDescriptorMap.put("ESMLFm-w6-TW",new ESMLFm_w6_TW());
        modelNameToDescriptorMap.put("ESMLFm-w6-Dimm",new ESMLFm_w6_Dimmable());
        modelNameToDescriptorMap.put("EGLO-TW",new EGLO_TW());
        modelNameToDescriptorMap.put("EGLO-TW-IPSU",new EGLO_TW_IPSU());
        modelNameToDescriptorMap.put("EGLO-Dimmable",new EGLO_Dimmable());
        modelNameToDescriptorMap.put("EGLO-Dimmable-IPSU",new EGLO_Dimmable_IPSU());
        modelNameToDescriptorMap.put("EGLO-RGB-TW",new EGLO_RGB_TW());
        modelNameToDescriptorMap.put("EGLO-RGB-TW-IPSU",new EGLO_RGB_TW_IPSU());
        // Keys with a trailing "-1" must be matched including that suffix.
        modelNameToDescriptorMap.put("JBT-Gen-CCT-1",new JBT_Gen_CCT());
        modelNameToDescriptorMap.put("JBT-Gen-Dim-1",new JBT_Gen_Dim());
        modelNameToDescriptorMap.put("EGLO-RGB-TW",new JBT_Gen_Full());
        modelNameToDescriptorMap.put("EDoubleWhite",new EDoubleWhite());
        modelNameToDescriptorMap.put("EDoubleWhite-ipsu",new EDoubleWhite_IPSU());
        // Entries from the mesh_controller package. EPIRm registered here is also one of the two
        // ids isEGLOSensor compares against.
        modelNameToDescriptorMap.put("ERCU-Wm", new ERCU_Wm());
        modelNameToDescriptorMap.put("ERCUm", new ERCUm());
        modelNameToDescriptorMap.put("RCUm", new RCUm());
        modelNameToDescriptorMap.put("EPIRm", new EPIRm());
        // Keys from here on come from each class's static MODEL_NAME constant. Changing a constant
        // changes the lookup string without touching this method.
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c9_E27.MODEL_NAME,new WifiLight_ESMLw_c9_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c13g_E27.MODEL_NAME,new WifiLight_ESMLw_c13g_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c5_E14.MODEL_NAME,new WifiLight_ESMLw_c5_E14());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c5_GU10.MODEL_NAME,new WifiLight_ESMLw_c5_GU10());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_c14g_E27.MODEL_NAME,new WifiLight_ESMLw_c14g_E27());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Panel.MODEL_NAME,new WifiLight_ESMLw_Panel());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Fueva.MODEL_NAME,new WifiLight_ESMLw_Fueva());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Ceiling.MODEL_NAME,new WifiLight_ESMLw_Ceiling());
        modelNameToDescriptorMap.put(WifiLight_ESMLw_Stripe.MODEL_NAME,new WifiLight_ESMLw_Stripe());
        modelNameToDescriptorMap.put(Wifi_DIO1_Light.MODEL_NAME,new Wifi_DIO1_Light());
        modelNameToDescriptorMap.put(Wifi_DIO1_Plug.MODEL_NAME,new Wifi_DIO1_Plug());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_FR.MODEL_NAME,new WiFi_DIO1_Plug_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_CE.MODEL_NAME,new WiFi_DIO1_Plug_CE());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In10A.MODEL_NAME,new WiFi_DIO1_Plug_In10A());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In10A_FR.MODEL_NAME,new WiFi_DIO1_Plug_In10A_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In16A.MODEL_NAME,new WiFi_DIO1_Plug_In16A());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_In16A_FR.MODEL_NAME,new WiFi_DIO1_Plug_In16A_FR());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_Out16A.MODEL_NAME,new WiFi_DIO1_Plug_Out16A());
        modelNameToDescriptorMap.put(WiFi_DIO1_Plug_Out16A_FR.MODEL_NAME,new WiFi_DIO1_Plug_Out16A_FR());
        // These two actuators use literal keys while the neighbouring Wi-Fi entries use constants.
        // Either way the key string alone decides resolution.
        modelNameToDescriptorMap.put("CERSwd-3B", new ActuatorRollingShutter());
        modelNameToDescriptorMap.put("CWMSwd-2B", new ActuatorWallSwitch());

        // Entries from the dio package, including a mock device class, are registered alongside
        // real hardware. Any of them is returned by model-name lookup.
        modelNameToDescriptorMap.put(DIO1_Light_Color.MODEL_NAME, new DIO1_Light_Color());
        modelNameToDescriptorMap.put(DIO1_Light_White.MODEL_NAME, new DIO1_Light_White());
        modelNameToDescriptorMap.put(DIO1_Plug.MODEL_NAME, new DIO1_Plug());
        modelNameToDescriptorMap.put(DIO1_Bridge.MODEL_NAME, new DIO1_Bridge());
        modelNameToDescriptorMap.put(DIO1_Mock_Device.MODEL_NAME, new DIO1_Mock_Device());

        // Entry from the legacy package, keyed by its MODEL_NAME constant like the ones above.
        modelNameToDescriptorMap.put(SML_c9.MODEL_NAME, new SML_c9());

        // Entries from the zigbeeble package. A product id that matches none of the
        // productIdToDescriptorMap entries but shares GENLzm's first byte still resolves, through
        // the generic descriptor set at the top.
        modelNameToDescriptorMap.put("ESMLzm-c9", new ESMLzm_c9());
        modelNameToDescriptorMap.put("ESMLzm-c5-E14", new ESMLzm_c5_E14());
        modelNameToDescriptorMap.put("ESMLzm-c5-GU10", new ESMLzm_c5_GU10());
        modelNameToDescriptorMap.put("ESMLzm-c13g", new ESMLzm_c13g());
        modelNameToDescriptorMap.put("EGLO-ZM-RGB-TW", new EGLO_ZM_RGB_TW());
        modelNameToDescriptorMap.put("EGLO-ZM-TW", new EGLO_ZM_TW());
        modelNameToDescriptorMap.put("ESMLFzm-w6-TW",new ESMLFzm_w6_TW());
        modelNameToDescriptorMap.put("ESMLFzm-w6-Dimm",new ESMLFzm_w6_Dimmable());
        modelNameToDescriptorMap.put("EGLO-ZM-Dimmable", new EGLO_ZM_Dimmable());
        modelNameToDescriptorMap.put("ERCU-Zm", new ERCU_ZM());
        modelNameToDescriptorMap.put("EPIR-Zm", new EPIR_Zm());
        modelNameToDescriptorMap.put("ERCU-3groups-Zm", new ERCU_3groups_Zm());
        modelNameToDescriptorMap.put("ERCU-WS-Zm", new ERCU_WS_ZM());
        modelNameToDescriptorMap.put("EGLO-ZM-TW-CLP", new EGLO_ZM_TW_CLP());
        modelNameToDescriptorMap.put("EGLO-ZM-RGBTW-CLP", new EGLO_ZM_RGBTW_CLP());
        modelNameToDescriptorMap.put("EBF-RGB-Zm-CLP", new EBF_RGB_Zm_CLP());
        modelNameToDescriptorMap.put("EGLO-ZM-RGB-W", new EGLO_ZM_RGB_W());
    }

    // Retrieves a DeviceDescriptor given device Id (Bluetooth device model name)
    public static DeviceDescriptor getDeviceDescriptor(String modelName) {
        // Precondition: initDescriptorMap has run. Null input is handled, but a null map is not.
        DeviceDescriptor descriptor;

        if (modelName == null) {
            // A null name is logged and answered with null instead of throwing.
            // getNewDeviceFromModelName then logs a second error for the same call.
            Log.e("DeviceDescriptor","getDeviceDescriptor() modelName is null");
            return null;
        }

        // HashMap lookup is exact and case-sensitive, so "smlm-c9" does not find the "SMLm-c9"
        // entry. The if/else that follows returns the same value in both branches, so null means
        // the name is unknown.
        descriptor = modelNameToDescriptorMap.get(modelName);
        if (descriptor != null) {
            // Return found descriptor object
            return descriptor;
        } else {
            return null;}
    }

    // Retrieves a DeviceDescriptor given device Id (coded on 2bytes)
    public static DeviceDescriptor getDeviceDescriptorByProductId(byte[] productId) {
        // Only the first two bytes count. For example, {X, Y, Z} and {X, Y} give the same key, and
        // a one-byte or null array goes straight to the final null.
        DeviceDescriptor descriptor;
        if (productId != null && productId.length>=2) {
            // ByteUtils.bytesToInt builds the map key from byte 0 and byte 1, in that argument
            // order. Swapping the bytes yields a different key.
            int id = ByteUtils.bytesToInt(productId[0], productId[1]);
            // An exact match in productIdToDescriptorMap always wins over the generic fallback
            // below.
            descriptor = productIdToDescriptorMap.get(id);
            if (descriptor != null) {
                return descriptor;
            }else if(productId[0] == GENLzm.PRODUCT_ID[0]){
                return GENERIC_ZIGBEE_MESH_DESCRIPTOR;
            }
        }
        return null;
    }

    /**
     * Returns null for an unknown id. It reflects only descriptors already constructed, since
     * registration happens in the constructor.
     */
    public static DeviceDescriptor getDeviceDescriptorByLegacyProductId(String legacyProductId) {
        return legacyProductIdToDescriptorMap.get(legacyProductId);
    }

    /**
     * Combines the model-name lookup with the descriptor's getNewDevice factory. The returned
     * Device is whatever that subclass method produces.
     */
    public static Device getNewDeviceFromModelName(String modelName){
        DeviceDescriptor descriptor =  getDeviceDescriptor(modelName);
        if (descriptor != null) {
            // Return found descriptor object
            return descriptor.getNewDevice();
        } else {
            // Reached both for unknown names and for null names, so a null name is logged twice:
            // once here and once inside getDeviceDescriptor.
            Log.e("DeviceDescriptor","getNewDeviceFromModelName() modelName unknown. modelName = " + modelName);
            return null;
        }
    }


    ////////////////////////////////////////////////////////////
    //  Device Identification/Naming/Metadata
    ////////////////////////////////////////////////////////////

    /**
     * Get friendly device name
     * Used if device does not provide name. Should indicate type such as : Color light bulb
     */
    public abstract String getFriendlyName(Context context);

    /**
     * Get device driver unique identifier as an instance String. Must be corresponding to hardware device Id.
     * Returns null if device driver has no corresponding hardware device (virtual device)
     */
    public abstract String getModelName();

    /**
     * Get L4H device type. Empty by default.
     */
    public String getL4HDeviceType() {
        // The empty string is the default answer for descriptors that do not override this method.
        return "";
    }

    /**
     * Get product Id as an instance byte[2]
     * Returns null if device driver has no corresponding hardware device (virtual device), or it's is not a mesh/gateway device product Id
     */
    public byte[] getProductId() {
        // Subclasses with a mesh or gateway id override this to return their two-byte id.
        return null;
    }

    /**
     * Get product Id as an instance int. Must be corresponding to internal product Id coded on 2 bytes.
     * Returns null if device driver has no corresponding hardware device (virtual device), or it's is not a mesh/gateway device product Id (does not have internal product Id)
     */
    public Integer getProductIdAsInteger() {
        // Boxed Integer so null can mean "no internal product id".
        return null;
    }

    /**
     * Get legacy device driver unique identifier as an instance String. Must be corresponding to hardware legacy device Id.
     * Returns null if device driver has no corresponding hardware legacy device
     */
    public String getLegacyProductId() { return null; }

    /**
     * Delegates to getModelName, so a descriptor's text form is its model string and follows that
     * method's null contract.
     */
    @Override
    public String toString() {
        return getModelName();
    }


    ////////////////////////////////////////////////////////////
    //  Associated controller instantiation
    ////////////////////////////////////////////////////////////

    /**
     * Return the DeviceController associated with this class of devices
     *
     * @return device controller
     */
    public abstract DeviceController openController(Device device);



    /**
     * Get Icon resource id drawable to show for this device driver
     *
     * @return icon resource id drawable
     */
    public abstract int getIconResource();

    /**
     * Get Cover resource id drawable to show for this device driver
     *
     * @return cover resource id drawable
     */
    public abstract int getCoverResource();

    /**
     * Use to retrieve an empty device instance from this device driver
     */
    public abstract Device getNewDevice();

    /**
     * Returns whether device driver requires home control
     */
    public boolean isRequiresHomeControl() {
        // Returns the public requiresHomeControl field, so assigning that field directly changes
        // this result.
        return requiresHomeControl;
    }

    /**
     * Returns the internal list itself, not a copy. Additions made by a caller change this
     * descriptor's isScheduleSupported answer and are also visible through any clone, which shares
     * the same list.
     */
    public ArrayList<String> getProperties(){
        return properties;
    }

    /**
     * Returns commercial name of the given device class. Used in marketing documentation (for example "Bulb color ESMLm")
     *
     * @param context context used to resolve the name string
     * @return device commercial name
     */
    public String getCommercialName(Context context) {
        // Default text shared by every descriptor that does not override this method. The passed
        // context resolves it, not the context field.
        return context.getString(R.string.commercial_name_awox_wifi_product);
    }

    /** Shallow copy: the clone shares referenced objects with the original. **/
    @Override
    public DeviceDescriptor clone() {
        // super.clone copies every field, including the properties list reference and the context.
        try {
            return (DeviceDescriptor) super.clone();
        } catch (CloneNotSupportedException e) {
            // DeviceDescriptor implements Cloneable, so Object.clone does not throw here and the
            // null return is not reached in practice.
            return null;
        }
    }

    ///////////////////////////////////////////////
    // Public Getters
    //////////////////////////////////////////////

    public boolean isDoNeedInternetAccess(){
        // Reads doNeedInternetAccess. The separate doRequireInternetAccess field is not consulted
        // by this getter.
        return doNeedInternetAccess;
    }

    public boolean isRulesSupported(){
        return rulesSupported;
    }

    /**
     * Defaults to true through the field initializer unless a subclass clears it.
     */
    public boolean canBeResetFromApp() {
        return canBeResetFromApp;
    }

    /**
     * Also used by the static isRCUDevice after the product-id lookup.
     */
    public boolean isRCU() {
        return isRCU;
    }


    public boolean hasPropertiesOffline(){
        return hasPropertiesOffline;
    }

    /**
     * Plain accessor for a flag that subclasses set. It defaults to false.
     */
    public boolean isEligibleAsMeshEntryPoint(){
        return isEligibleAsMeshEntryPoint;
    }

    public boolean isBluefiBridge(){
        return isBluefiBridge;
    }

    public boolean isBridgeRequired(){
        // Returns the public field, so subclasses control it simply by assigning isBridgeRequired.
        return this.isBridgeRequired;
    }

    /**
     * -1 when the subclass never assigns a value.
     */
    public int getFixedWhiteTemperature() {
        return fixedWhiteTemperature;
    }

    /**
     * True when any listed keyword is present in properties, using exact, case-sensitive equals
     * matching. Example: a list of ["nightlight"] returns true, while an empty list or ["Timer"]
     * returns false.
     */
    public boolean isScheduleSupported() {
        return properties.contains("timer")
                  || properties.contains("dawn_simulator")
                  || properties.contains("presence_simulator")
                  || properties.contains("nightlight")
                  || properties.contains("program")
                  || properties.contains("timer");
    }


    ///////////////////////////////////////////////
    // Static helper methods
    //////////////////////////////////////////////

    public static boolean isRCUDevice(byte[] productId) {
        // Bit 4 of byte 0 is passed through ByteUtils.setBitInByte(..., 4, false) and written back
        // into the caller's own array, so the caller sees that byte changed after the call. A
        // non-null array must hold at least one byte, or indexing throws
        // ArrayIndexOutOfBoundsException.
        if (productId != null) {
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        }
        // Resolution then follows getDeviceDescriptorByProductId. A null array, or one with fewer
        // than two bytes, yields null and therefore false.
        DeviceDescriptor descriptor = getDeviceDescriptorByProductId(productId);
        if (descriptor != null) {
            return descriptor.isRCU();
        } else {
            return false;
        }
    }

    /**
     * Unlike isRCUDevice, the bytes are looked up unchanged and the public isMeshDevice field is
     * read directly. An id that matches only the GENLzm fallback reports the generic descriptor's
     * flag.
     */
    public static boolean isMeshDevice(byte[] productId) {
        DeviceDescriptor descriptor = getDeviceDescriptorByProductId(productId);
        if (descriptor != null) {
            return descriptor.isMeshDevice;
        } else {
            return false;
        }
    }

    public static boolean isEGLOSensor(byte[] productId) {
        // Same in-place clearing of bit 4 in byte 0 as in isRCUDevice, done before comparing. An
        // input differing from a sensor id only in that bit therefore still matches.
        if (productId != null) {
            productId[0] = ByteUtils.setBitInByte(productId[0], 4, false);
        }
        // Arrays.equals compares length and every byte, so an array with extra trailing bytes does
        // not match even when its first two bytes agree. A null input matches only if one of the
        // constants is itself null.
        return Arrays.equals(productId, EPIRm.PRODUCT_ID) || Arrays.equals(productId, EPIR_Zm.PRODUCT_ID);
    }

    /**
     * meshName must be non-null, because startsWith on null throws NullPointerException. Matching
     * is case-sensitive and needs the hyphen: "R-Hall" returns true, "r-Hall" and "R" return
     * false, and any other leading letter returns false.
     */
    public static boolean isPrefixedForSwitch(String meshName) {
        if (meshName.startsWith("R-") || meshName.startsWith("I-") || meshName.startsWith("G-") || meshName.startsWith("W-")) {
            return true;
        }
        return false;
    }
}
