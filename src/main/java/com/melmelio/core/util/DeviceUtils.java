/*
 * Classifies devices by model name, descriptor, advertised scan data and controller, and derives
 * advertised names, versions and product ids from them. The checks build on each other: isSwitch
 * uses isRCUDevice, isMeshDevice excludes RCU and sensor descriptors, isEligibleAsMeshEntryPoint
 * falls back to isMeshDevice, and getHardwareVersionAdvertised picks its parser through isSwitch.
 * The advertised helpers parse the device's scan record with AdvertisingPacket and pass its data
 * to ManufacturerSpecificData. Name prefixes built by getAdvertisedNameIfPairedToSwitch are read
 * back by isLegacyRemoteController and getSwitchModelName.
 */
package com.melmelio.core.util;

import android.content.SharedPreferences;
import android.util.Log;

import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.devices.DeviceDescriptor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Fallback table from name to product id, the only mutable static state; it stays null until
     * getProductId first misses the descriptor lookup.
     */
    private static Map<String, Integer> productID_SKU_map;


    /**
     * True for the two fixed model names, any sensor, or any device whose descriptor marks it as
     * RCU; modelName must be non-null because equals is called on it first.
     */
    public static boolean isSwitch(Device device) {
        boolean result = false;
        if (device.modelName.equals("SMS-M") || device.modelName.equals("SCH-D")) {
            result = true;
        }else if(device.isSensor()){
            result = true;
        }else if (isRCUDevice(device)) {
            result = true;
        }
        return result;
    }

    /**
     * A descriptor decides when present and excludes RCU and sensor types even when they are
     * flagged as mesh; without one, the product id lookup or the fixed model name decides.
     */
    public static boolean isMeshDevice(Device device) {
        if (device == null) {
            return false;
        }
        DeviceDescriptor descr = device.getDeviceDescriptor();
        if (descr != null) {
            return descr.isMeshDevice && !descr.isRCU && !descr.isSensor;
        }

        // Fallback
        return DeviceDescriptor.isMeshDevice(device.productId) || device.modelName.equals("GENLm");
    }

    public static boolean isMeshDevice(byte[] productId) {
        DeviceDescriptor descr = DeviceDescriptor.getDeviceDescriptorByProductId(productId);
        if (descr != null) {
            return descr.isMeshDevice;
        }
        return false;
    }

    /**
     * Uses the descriptor found by model name rather than device.getDeviceDescriptor(); a null
     * device or an unknown name gives false.
     */
    public static boolean isRCUDevice(Device device) {
        boolean result;
        if (device == null) {
            result = false;
        } else {
            DeviceDescriptor descr = DeviceDescriptor.getDeviceDescriptor(device.modelName);
            result = (descr != null) ? descr.isRCU() : false;
        }
        return result;
    }

    /**
     * Checks run in order: a device outside the user database, or a ZigBee device that is not yet
     * meshable, is rejected before any descriptor is read; then the descriptor's flag decides, and
     * isMeshDevice applies only when there is no descriptor.
     */
    public static boolean isEligibleAsMeshEntryPoint(Device device) {
        if (!device.isInUserDatabase()) {
            Log.w(TAG, "isEligibleAsMeshEntryPoint() " + device + " is not in the user database => it cannot be the entry point into the mesh network");
            return false;
        }

        if (device.isZigbeeMesh() && !device.isZigbeeMeshable()) {
            Log.w(TAG, "isEligibleAsMeshEntryPoint() ZigBee A ZigBee device is not meshable (provisionState = " + DeviceConstants.ZigbeeProvisionState.getZigbeeProvisionState(device.getZigbeeProvisionState()) + ") => not eligible as entry point");
            return false;
        }

        DeviceDescriptor descr = DeviceDescriptor.getDeviceDescriptor(device.modelName);
        if (descr != null) {
            return descr.isEligibleAsMeshEntryPoint();
        }

        return DeviceUtils.isMeshDevice(device);
    }

    /**
     * Builds a prefix plus the last six characters of the hardware address with colons removed, so
     * AA:BB:CC:DD:EE:FF on an RCU gives R-DDEEFF. RCU is tested before sensor, so a device
     * matching both gets R-; any other device gets an empty string. The stripped address needs at
     * least six characters or substring throws.
     */
    public static String getAdvertisedNameIfPairedToSwitch(Device device) {
        if (DeviceUtils.isRCUDevice(device)) {
            String hw = device.hardwareAddress.replace(":", "");
            return "R-" + hw.substring(hw.length() - 6);
        }else if (device.isSensor()) {
            String hw = device.hardwareAddress.replace(":", "");
            return "I-" + hw.substring(hw.length() - 6);
        } else if (device.modelName.equals("SCH-D")) {
            String hw = device.hardwareAddress.replace(":", "");
            return "S-" + hw.substring(hw.length() - 6);
        } else if (device.modelName.equals("SMS-M")) {
            String hw = device.hardwareAddress.replace(":", "");
            return "P-" + hw.substring(hw.length() - 6);
        }
        return "";
    }

    /**
     * A host address or gateware status is enough; otherwise a hardware address and a scan record
     * are both needed, and the record must hold a packet of type 0xFF.
     */
    public static boolean isSyncable(Device device) {
        if (device.hostAddress != null || isGatewareDevice(device)) {
            return true;
        } else if (device.hardwareAddress == null || device.scanRecord == null) {
            return false;
        }
        AdvertisingPacket advertisingPacket = AdvertisingPacket.from(device.scanRecord,
                (byte) 0xFF);
        return advertisingPacket != null;
    }

    /**
     * Returns null when there is no scan record or no 0xFF packet; the legacy plug flag is passed
     * to the parser along with the packet data.
     */
    public static String getFirmwareVersionAdvertised(Device device) {
        String firmware = null;
        if (device.scanRecord != null) {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(device.scanRecord,
                    (byte) 0xFF);
            if (advertisingPacket != null) {
                firmware = ManufacturerSpecificData.getFirmwareVersion(advertisingPacket.data,
                        isPlugLegacy(device.modelName), null);
            }
        }
        return firmware;
    }

    /**
     * Wi-Fi devices and legacy plugs get a fixed 1.0 without reading the scan record. ZigBee mesh
     * devices use the RCU or plain ZigBee parser depending on isSwitch, the rest use the generic
     * parser with isSwitch and the model name, and null is returned when no 0xFF packet is found.
     */
    public  static String getHardwareVersionAdvertised(Device device) {
        String hardwareVersion = null;
        if (device.isWifiDevice() || isPlugLegacy(device.modelName)){
            hardwareVersion = "1.0";
        }else if (device.scanRecord != null) {
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(device.scanRecord, (byte) 0xFF);

            if (advertisingPacket != null) {
                boolean isSwitch = isSwitch(device);
                return device.isZigbeeMesh()
                        ? isSwitch
                        ? ManufacturerSpecificData.getHardwareVersionZigbeeRCU(advertisingPacket.data)
                        : ManufacturerSpecificData.getHardwareVersionZigbee(advertisingPacket.data)
                        : ManufacturerSpecificData.getHardwareVersion(advertisingPacket.data, null, isSwitch, device.modelName);
            }
        }
        return hardwareVersion;
    }

    public  static boolean isBle(Device device) {
        return device.getConnectionType() ==EConnectionType.BLE;
    }

    /**
     * Stops at the first device that is not a switch; an empty list gives false.
     */
    public static boolean containsLight(List<Device> deviceList) {
        for (Device device : deviceList) {
            if (!isSwitch(device)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPlugLegacy(String switchModelName) {
        return switchModelName != null &&
                (switchModelName.equals("AWOXPLUG") || switchModelName.equals("VEMITER") || switchModelName.equals("SMP-B16-FR") || switchModelName.equals("SMP-B16-GR") || switchModelName.equals("SMP-B13-UK") || switchModelName.equals("KSMP-B16-FR"));
    }

    public static boolean isPlug(String modelName) {
        return isPlugLegacy(modelName) || isPlugMesh(modelName);
    }

    public static boolean isPlugMesh(String switchModelName) {
        return switchModelName != null &&
                (switchModelName.equals("ESMP-Bm10-FR") || switchModelName.equals("ESMP-Bm10-GE") || switchModelName.equals("ESMP-Bm10-AUS") || switchModelName.equals("ESMP-Bm10-CH") || switchModelName.equals("ESMP-Bm10-UK"));

    }

    /**
     * Covers RCU devices and one fixed model name, but not SCH-D or sensors as isSwitch does.
     */
    public static boolean isSmartPebble(Device device) {
        return isRCUDevice(device) || device.modelName.equals("SMS-M");
    }

    public static boolean isEGLOSensorMesh(Device device){
        return device.modelName.equals("EPIRm");
    }

    /**
     * Reads the packet of type 0x07 and compares its first data byte, taken unsigned, with 0x20 +
     * 3, which is 0x23.
     */
    public static boolean isSwitchInDfu(Device device) {
        AdvertisingPacket p = AdvertisingPacket.from(device.scanRecord, (byte) 0x07);
        return p != null && (p.data[0] & 0xFF) == ((0x20 & 0xFF) + 3);
    }

    /**
     * Because && binds tighter than ||, the last three terms form one case: a MeshController
     * controller that holds a gateware controller. The fixed names and the descriptor flag are
     * checked before it.
     */
    public static boolean isGatewareDevice(Device device) {
        return device.modelName.equals("HueBridge") || device.modelName.equals("LightifyBridge")||
                device.modelName.equals("LightifyColor") ||
                device.modelName.equals("LightifyWhite") ||
                device.modelName.equals("HueColor") ||
                device.modelName.equals("HueWhite") ||
                device.modelName.equals("SLCW13") ||
                device.modelName.equals("SLW10") ||
                (device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isGatewareDevice)||
                device.getController() != null && device.getController() instanceof MeshController
                        && ((MeshController) device.getController()).getGatewareController() != null;
    }

    public static boolean isLegacyBridgeDevice(Device device) {
        return device.modelName.equals("HueBridge") || device.modelName.equals("LightifyBridge");
    }

    public static boolean isPureBridgeDevice(Device device) {
        return device.modelName.equals("BridgeUSB");
    }

    public static boolean isBridgeDevice(Device device) {
        return isLegacyBridgeDevice(device) || isPureBridgeDevice(device);
    }

    /**
     * Matches the R-, S- and P- prefixes produced by getAdvertisedNameIfPairedToSwitch, but not
     * I-.
     */
    public static boolean isLegacyRemoteController(Device device) {
        return device.friendlyName != null &&
                (device.friendlyName.startsWith("R-") || device.friendlyName.startsWith("S-") || device.friendlyName.startsWith("P-"));
    }

    /**
     * Maps those prefixes back to a model name, with R- and I- choosing the ZigBee variant when
     * the device is ZigBee mesh; a null friendly name or any other prefix gives null.
     */
    public static String getSwitchModelName(Device d) {
        if (d.friendlyName == null) {
            return null;
        }
        String modelName = null;
        if (d.friendlyName.startsWith("R-")) {
            modelName = d.isZigbeeMesh() ? "ERCU-Zm" : "RCUm";
        } else if (d.friendlyName.startsWith("S-")) {
            modelName = "SCH-D";
        } else if (d.friendlyName.startsWith("P-")) {
            modelName = "SMS-M";
        } else if (d.friendlyName.startsWith("I-")){
            modelName = (d.isZigbeeMesh()) ? "EPIR-Zm" : "EPIRm";
        }
        return modelName;
    }
    /**
     * Must run only after the map exists; getProductId creates the map and calls this together.
     */
    private static void initProductId(){
        productID_SKU_map.put("ALm_Bc7", 57);
        productID_SKU_map.put("SchneiderDIMMERm", 62);
        productID_SKU_map.put("ESMPm_B10_FR", 82);
    }

    /**
     * A descriptor's product id takes priority; otherwise the map, built on the first miss, is
     * consulted, and 0 is returned when neither knows the name.
     */
    public static int getProductId(String name){
        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(name);
        if(deviceDescriptor!=null){
            return deviceDescriptor.getProductIdAsInteger();
        }
        if(productID_SKU_map==null){
            productID_SKU_map = new HashMap<>();
            initProductId();
        }
        if(productID_SKU_map.containsKey(name)){
            return productID_SKU_map.get(name);
        }
        return 0;
    }

    /**
     * Only the part before the first dot is parsed: 1.9.3 gives major 1 and false, while 2.0 gives
     * true. A null version, one with no dot, or one starting with a dot passes; a non-numeric
     * major part makes parseInt throw NumberFormatException.
     */
    public static boolean isDiscoModeCompatible(String firmwareVersion) {
        if (firmwareVersion == null) {
            return true;
        }
        int index = firmwareVersion.indexOf(".");
        if (index > 0) {
            int majorVersion = Integer.parseInt(firmwareVersion.substring(0, index));
            if (majorVersion < 2) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes keys shaped like 8-4-4-4-12 hex identifiers, keys with one of the listed prefixes,
     * and keys with a switch prefix known to DeviceDescriptor; each removal is applied through its
     * own editor.
     */
    public static void resetPopupNewDevice(SharedPreferences sharedPreferences) {
        // Delete all SharedPreference values related to pop-up windows of new Device
        for (String key : sharedPreferences.getAll().keySet()) {
            if (key != null && (key.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                    || key.startsWith("S-") || key.startsWith("P-") || key.startsWith("Hue_") || key.startsWith("Lightify_") || key.startsWith("UPnPLight_") || DeviceDescriptor.isPrefixedForSwitch(key))) {
                sharedPreferences.edit().remove(key).apply();
            }
        }
    }
}
