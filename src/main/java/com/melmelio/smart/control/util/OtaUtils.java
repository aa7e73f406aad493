/*
 * Maps a device to its display resources (cover image, icon, friendly name, commercial name),
 * decides whether a firmware update is available, and compares dotted firmware version strings.
 * Each lookup first asks the device's DeviceDescriptor and falls back to a hard-coded switch on
 * the model name when the descriptor gives nothing usable. The update check sends the device down
 * one of three paths by kind. Each path collects the firmware and hardware versions from live
 * device state, then from the local database, and passes them to a library or packaged-resource
 * comparison. All members are static, and the only shared state is reached through application
 * singletons.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smartledrx.SmartLEDRx;
import com.melmelio.smartlightz.SmartLightZ;

import java.io.IOException;

/**
 * Extending DeviceUtils lets the unqualified static helpers used below (isMeshDevice,
 * getProductId, getFirmwareVersionAdvertised, getHardwareVersionAdvertised, isPlugLegacy,
 * isSwitch, isEGLOSensorMesh) resolve to the superclass.
 */
public class OtaUtils extends DeviceUtils {

    /**
     * Returns a drawable id for the device's cover, or 0 when neither the descriptor nor the
     * switch knows the model. Callers must treat 0 as "no image". The device and its modelName
     * must be non-null, because a switch on a null String throws NullPointerException.
     */
    public static int getCover(Device device) {
        DeviceDescriptor descriptor = device.getDeviceDescriptor();

        // A descriptor cover of 0 counts as unset, so the model-name switch still gets a chance.
        // For example, a descriptor with no cover plus modelName "SCH-D" still yields the dimmer
        // cover.
        if (descriptor != null && descriptor.getCoverResource() != 0)
            return descriptor.getCoverResource();

        // Several labels share one drawable because different spellings of a model (dash versus
        // underscore, such as "SML-c9" and "SML_c9") belong to the same product family.
        switch (device.modelName) {
            case "HueBridge":
                return R.drawable.cover_philips_bridge;
            case "SLCW13":
                return R.drawable.cover_striim_light_wifi_color;
            case "SML-c9":
            case "SML_c9":
                return R.drawable.cover_smart_light_color;
            case "SML-w7":
            case "SimpleBLEPeripheral":
                return R.drawable.cover_smart_light_white;
            case "SML_w7":
            case "SML_w9":
            case "SML_w13":
                return R.drawable.cover_smart_led_white;
            case "KSMP-B16-FR":
            case "AWOXPLUG":
            case "SMP-B13-UK":
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "VEMITER":
                return R.drawable.cover_smart_plug_nobranding;
            case "StriimLIGHT mini Color":
                return R.drawable.cover_striim_light_mini_color;
            case "SML_c13":
                return R.drawable.cover_smart_led_color;
            case "ELK_BLE":
            case "KSL_c362":
            case "SSL_c362":
            case "RGB1024":
                return R.drawable.cover_strip_led_color;
            case "LightifyColor":
                return R.drawable.cover_osram_color;
            case "LightifyWhite":
                return R.drawable.cover_osram_white;
            case "LightifyBridge":
                return R.drawable.cover_osram_bridge;
            case "SML-c4-GU10":
                return R.drawable.cover_smart_light_color_gu10;
            case "SML-c4-GU53":
                return R.drawable.cover_smart_light_color_gu53;
            case "StriimLIGHT Color":
                return R.drawable.cover_striim_light_color;
            case "SML-w4-GU10":
            case "SML-w6-GU10":
                return R.drawable.cover_smart_light_white_gu10;
            case "SML-w4-GU53":
                return R.drawable.cover_smart_light_white_gu53;
            case "GENLm":
                return R.drawable.cover_smart_light_color_mesh;
            case "SCH-D":
                return R.drawable.cover_schneider_dimmer;
            case "SLW10":
                return R.drawable.cover_striim_light_wifi_white;
            case "SMS-M":
                return R.drawable.cover_smart_pebble;
            case "HueColor":
                return R.drawable.cover_philips_hue_color;
            case "HueWhite":
                return R.drawable.cover_philips_hue_white;
            case "SML-CU40":
                return R.drawable.cover_smart_light_ambiance_cube;
            case "SML-SP40":
                return R.drawable.cover_smart_light_ambiance_sphere;
            case "AL-Bc7":
                return R.drawable.cover_aroma_light;
            default:
                return 0;
        }
    }

    /**
     * Unlike the Device overload, this one returns whatever the descriptor holds once a descriptor
     * is found, even 0, with no switch fallback. Without a descriptor, only "SCH-D" and "SMS-M"
     * are recognised, and every other name gives 0.
     */
    public static int getCover(String modelName) {
        DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(modelName);

        if (descriptor != null) {
            return descriptor.getCoverResource();
        }

        if ("SCH-D".equals(modelName)) {
            return R.drawable.cover_schneider_dimmer;
        }

        if ("SMS-M".equals(modelName)) {
            return R.drawable.cover_smart_pebble;
        }

        return 0;
    }

    /**
     * Same lookup order and zero-means-unset rule as getCover(Device). The case labels match that
     * switch one for one, so a model added to one switch needs the same entry in the other, or the
     * model would get a cover but no icon.
     */
    public static int getIcon(Device device) {
        DeviceDescriptor descriptor = device.getDeviceDescriptor();

        if (descriptor != null && descriptor.getIconResource() != 0)
            return descriptor.getIconResource();

        switch (device.modelName) {
            case "HueBridge":
                return R.drawable.ic_philips_bridge;
            case "SLCW13":
                return R.drawable.ic_striim_light_wifi_color;
            case "SML-c9":
            case "SML_c9":
                return R.drawable.ic_smart_light_color;
            case "SML-w7":
            case "SimpleBLEPeripheral":
                return R.drawable.ic_smart_light_white;
            case "SML_w7":
            case "SML_w9":
            case "SML_w13":
                return R.drawable.ic_smart_led_white;
            case "KSMP-B16-FR":
            case "AWOXPLUG":
            case "SMP-B13-UK":
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "VEMITER":
                return R.drawable.ic_smart_plug_nobranding;
            case "StriimLIGHT mini Color":
                return R.drawable.ic_striim_light_mini_color;
            case "SML_c13":
                return R.drawable.ic_smart_led_color;
            case "ELK_BLE":
            case "KSL_c362":
            case "SSL_c362":
            case "RGB1024":
                return R.drawable.ic_strip_led_color;
            case "LightifyColor":
                return R.drawable.ic_osram_color;
            case "LightifyWhite":
                return R.drawable.ic_osram_white;
            case "LightifyBridge":
                return R.drawable.ic_osram_bridge;
            case "SML-c4-GU10":
                return R.drawable.ic_smart_light_color_gu10;
            case "SML-c4-GU53":
                return R.drawable.ic_smart_light_color_gu53;
            case "StriimLIGHT Color":
                return R.drawable.ic_striim_light_color;
            case "SML-w4-GU10":
            case "SML-w6-GU10":
                return R.drawable.ic_smart_light_white_gu10;
            case "SML-w4-GU53":
                return R.drawable.ic_smart_light_white_gu53;
            case "GENLm":
                return R.drawable.ic_smart_light_color_mesh;
            case "SCH-D":
                return R.drawable.ic_schneider_dimmer;
            case "SLW10":
                return R.drawable.ic_striim_light_wifi_white;
            case "SMS-M":
                return R.drawable.ic_smart_pebble;
            case "HueColor":
                return R.drawable.ic_philips_hue_color;
            case "HueWhite":
                return R.drawable.ic_philips_hue_white;
            case "SML-CU40":
                return R.drawable.ic_smart_light_ambiance_cube;
            case "SML-SP40":
                return R.drawable.ic_smart_light_ambiance_sphere;
            case "AL-Bc7":
                return R.drawable.ic_aroma_light;
            default:
                return 0;
        }
    }

    /**
     * Resolves a human-readable name. A non-null descriptor name wins. Otherwise the model-name
     * switch picks a localized generic string, and for unknown models the stored friendlyName is
     * returned if it looks user-chosen. May return null, so callers need their own fallback text.
     */
    public static String getFriendlyName(Device device) {
        Context context = MainApplication.getContext();
        DeviceDescriptor descriptor = device.getDeviceDescriptor();

        if (descriptor != null) {
            String result = descriptor.getFriendlyName(context);

            if (result != null)
                return result;
        }

        switch (device.modelName) {
            case "SLCW13":
            case "StriimLIGHT mini Color":
            case "StriimLIGHT Color":
            case "SLW10":
                // For this family, a stored name that differs from the model name is treated as
                // one the user set and is kept. Only a name equal to the model name is replaced by
                // the generic string.
                if (!device.friendlyName.equals(device.modelName))
                    return device.friendlyName;
                return context.getString(R.string.striim_light);
            case "SML-c9":
            case "SML-w7":
            case "SML_c9":
            case "SimpleBLEPeripheral":
            case "SML-c4-GU10":
            case "SML-c4-GU53":
            case "SML-w4-GU10":
            case "SML-w4-GU53":
            case "SML-CU40":
            case "SML-SP40":
                // These families never show the stored friendlyName and always get the same
                // generic localized string, whatever name the device carries.
                return context.getString(R.string.smart_light);
            case "SML_w7":
            case "SML_w9":
            case "SML_c13":
            case "SML_w13":
            case "SML-w6-GU10":
                return context.getString(R.string.smart_led);
            case "KSMP-B16-FR":
            case "AWOXPLUG":
            case "SMP-B13-UK":
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "VEMITER":
                return context.getString(R.string.smart_plug);
            case "ELK_BLE":
            case "KSL_c362":
            case "SSL_c362":
            case "RGB1024":
                return context.getString(R.string.strip_led);
            case "GENLm":
                return context.getString(R.string.generic_light_mesh);
            case "SCH-D":
                return context.getString(R.string.schneider_dimmer);
            case "SMS-M":
                return context.getString(R.string.smart_pebble);
            case "AL-Bc7":
                return context.getString(R.string.aroma_light);
            default:
                // Unknown models keep their stored name only if it is non-null, differs from the
                // model name, is not "unpaired", and does not start with "S-" or "P-" or a switch
                // prefix known to DeviceDescriptor. For example, "Kitchen" is returned, while
                // "S-0042" or "unpaired" give null.
                if (device.friendlyName != null && !device.friendlyName.equals(device.modelName)
                        && !device.friendlyName.equals("unpaired")
                        && !device.friendlyName.startsWith("S-")
                        && !device.friendlyName.startsWith("P-")
                        && !DeviceDescriptor.isPrefixedForSwitch(device.friendlyName))
                    return device.friendlyName;
                return null;
        }
    }

    /**
     * Works like getFriendlyName, but never falls back to the stored device name. Unknown models
     * with no descriptor name return null. Some families resolve to the same string resource as in
     * getFriendlyName, such as the plug and pebble cases.
     */
    public static String getCommercialName(Device device) {
        Context context = MainApplication.getContext();
        DeviceDescriptor descriptor = device.getDeviceDescriptor();

        if (descriptor != null) {
            String result = descriptor.getCommercialName(context);

            if (result != null)
                return result;
        }

        switch (device.modelName) {
            case "HueBridge":
                return context.getString(R.string.gateware_bridge_hue);
            case "SLCW13":
                return context.getString(R.string.striim_light_wifi_color);
            case "SML-c9":
            case "SML_c9":
                return context.getString(R.string.smart_light_color);
            case "SML-w7":
            case "SimpleBLEPeripheral":
                return context.getString(R.string.smart_light_white);
            case "SML_w7":
                return context.getString(R.string.smart_led_7w);
            case "SML_w9":
                return context.getString(R.string.smart_led_9w);
            case "KSMP-B16-FR":
            case "AWOXPLUG":
            case "SMP-B13-UK":
            case "SMP-B16-FR":
            case "SMP-B16-GR":
            case "VEMITER":
                return context.getString(R.string.smart_plug);
            case "StriimLIGHT mini Color":
                return context.getString(R.string.striim_light_mini_color);
            case "SML_c13":
                return context.getString(R.string.smart_led_color_13w);
            case "SML_w13":
                return context.getString(R.string.smart_led_13w);
            case "ELK_BLE":
            case "KSL_c362":
            case "SSL_c362":
            case "RGB1024":
                return context.getString(R.string.strip_led_color);
            case "LightifyColor":
                return context.getString(R.string.gateware_light_osram_color);
            case "LightifyWhite":
                return context.getString(R.string.gateware_light_osram_white);
            case "LightifyBridge":
                return context.getString(R.string.gateware_bridge_osram);
            case "SML-c4-GU10":
                return context.getString(R.string.smart_light_color_gu10);
            case "SML-c4-GU53":
                return context.getString(R.string.smart_light_color_gu5_3);
            case "StriimLIGHT Color":
                return context.getString(R.string.striim_light_color);
            case "SML-w4-GU10":
                return context.getString(R.string.smart_light_white_gu10);
            case "SML-w4-GU53":
                return context.getString(R.string.smart_light_white_gu5_3);
            case "SML-w6-GU10":
                return context.getString(R.string.smart_led_6w_gu10);
            case "GENLm":
                return context.getString(R.string.generic_light_mesh);
            case "SCH-D":
                return context.getString(R.string.schneider_dimmer_commercial);
            case "SLW10":
                return context.getString(R.string.striim_light_wifi_white);
            case "SMS-M":
                return context.getString(R.string.smart_pebble);
            case "HueColor":
                return context.getString(R.string.gateware_light_hue_color);
            case "HueWhite":
                return context.getString(R.string.gateware_light_hue_white);
            case "SML-CU40":
                return context.getString(R.string.smart_light_ambiance_cube);
            case "SML-SP40":
                return context.getString(R.string.smart_light_ambiance_sphere);
            case "AL-Bc7":
                return context.getString(R.string.aroma_light);
            default:
                return null;
        }
    }

    /**
     * Routes by kind in a fixed order. Mesh devices go to SmartLEDRx, Zigbee mesh devices to
     * SmartLightZ, and legacy plugs, switches and sensor-mesh devices to a packaged firmware
     * resource. Because isMeshDevice is tested first, a device matching more than one test takes
     * the first path. Any other device, or a missing version, yields false. IOException from the
     * library checks propagates to the caller.
     */
    public static boolean isUpdateAvailable(Device device) throws IOException {
        if (isMeshDevice(device)) {

            // The copy held by DeviceManager under the same uuid is preferred for the advertised
            // firmware, because it reflects the latest scan. The DeviceManager ignore flag forces
            // the passed-in device to be used instead.
            Device lastDevice = DeviceManager.getInstance().getDeviceByUUID(device.uuid);
            String firmwareVersionOnDevice;
            if (!DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE() && lastDevice != null) {
                firmwareVersionOnDevice = getFirmwareVersionAdvertised(lastDevice);
            } else {
                firmwareVersionOnDevice = getFirmwareVersionAdvertised(device);
            }
            // An empty advertised version falls back to the version stored in the database for
            // this uuid, which may itself be null.
            if (TextUtils.isEmpty(firmwareVersionOnDevice)) {
                firmwareVersionOnDevice = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
            }
            int deviceType = getProductId(device.modelName);
            AssetManager assetManager = SingletonApplication.INSTANCE.getApplicationContext().getAssets();
            String hardwareVersion;
            // Hardware version is read from the passed-in device, not from the DeviceManager copy
            // used for firmware above.
            hardwareVersion = getHardwareVersionAdvertised(device);

            // A null firmware version is only logged, and control falls through to the final
            // return false.
            if (firmwareVersionOnDevice == null) {
                Log.e(DeviceUtils.class.getSimpleName(),"isUpdateAvailable() firmware version not found for device " + device);
            } else {
                // Hardware version is normalised before the check. With firmware "1.0.2" it is
                // forced from the model name: "1.1" when the name contains "SMLm", else "1.0",
                // overriding any advertised value. An empty advertised value becomes
                // device.hardwareVersion, or "1.1" if that is empty too. An advertised "0.0" gets
                // the same model-name rule as "1.0.2". For example, firmware "1.0.5" with nothing
                // advertised and no stored hardware version gives "1.1".
                if (firmwareVersionOnDevice.equals("1.0.2")) {
                    if (device.modelName.indexOf("SMLm") > -1) {
                        hardwareVersion = "1.1";
                    } else
                        hardwareVersion = "1.0";
                } else if (TextUtils.isEmpty(hardwareVersion)) {
                    hardwareVersion = device.hardwareVersion;
                    if (TextUtils.isEmpty(hardwareVersion)) {
                        hardwareVersion = "1.1";
                    }
                } else if (hardwareVersion.equals("0.0")) {
                    if (device.modelName.indexOf("SMLm") > -1) {
                        hardwareVersion = "1.1";
                    } else
                        hardwareVersion = "1.0";
                }
                // The decision is made by SmartLEDRx from the app's assets, the product id derived
                // from the model name, and the two versions.
                return SmartLEDRx.isUpdateAvailable(assetManager, deviceType, firmwareVersionOnDevice, hardwareVersion);
            }
        } else if (device.isZigbeeMesh()) {
            // In this branch, firmware and hardware versions are both read from the same source,
            // the DeviceManager copy or the passed-in device. Each then falls back to the database
            // on its own when empty.
            Device updatedDevice = DeviceManager.getInstance().getDeviceByUUID(device.uuid);
            String firmwareVersionOnDevice;
            String hardwareVersion;
            if (!DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE() && updatedDevice != null) {
                firmwareVersionOnDevice = getFirmwareVersionAdvertised(updatedDevice);
                hardwareVersion = getHardwareVersionAdvertised(updatedDevice);
            } else {
                firmwareVersionOnDevice = getFirmwareVersionAdvertised(device);
                hardwareVersion = getHardwareVersionAdvertised(device);
            }
            if (TextUtils.isEmpty(firmwareVersionOnDevice)) {
                firmwareVersionOnDevice = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
            }
            if (TextUtils.isEmpty(hardwareVersion)) {
                hardwareVersion = DevicesDbHelper.getHardwareVersionOfDevice(device.uuid);
            }
            int deviceType = getProductId(device.modelName);
            AssetManager assetManager = SingletonApplication.INSTANCE.getApplicationContext().getAssets();
            // Both versions are required here. If either is still null after the database
            // fallback, the problem is logged and the method ends with false.
            if (firmwareVersionOnDevice == null) {
                Log.e(DeviceUtils.class.getSimpleName(),"isUpdateAvailable() firmware version not found for device " + device);
            } else if (hardwareVersion == null) {
                Log.e(DeviceUtils.class.getSimpleName(),"isUpdateAvailable() hardwareVersion not found for device " + device);
            } else {
                return SmartLightZ.isUpdateAvailable(assetManager, deviceType, firmwareVersionOnDevice, hardwareVersion);
            }
        } else if (isPlugLegacy(device.modelName) || isSwitch(device) || isEGLOSensorMesh(device)) {
            // The packaged resource gives the newest firmware version for this device. A null
            // resource means no update is known, so the result is false.
            FirmwareInfoRawResource firmwareInfoRawResource = FirmwareInfoRawResource.get(SingletonApplication.INSTANCE.getApplicationContext(), device);
            if (firmwareInfoRawResource != null) {
                String newFirmwareVersion = firmwareInfoRawResource.version;
                String currentVersion = DevicesDbHelper.getFirmwareVersionOfDevice(device.uuid);
                // A missing or empty stored version is compared as "0", so a device with no
                // recorded version is offered any packaged version that compares greater than "0".
                // Only a positive compare result counts as an update.
                if (FirmwareInfoRawResource.compare(newFirmwareVersion, TextUtils.isEmpty(currentVersion) ? "0" : currentVersion) > 0) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Both strings must be dot-separated runs of digits, such as "2.0.28". The first component
     * that differs decides the result, and missing trailing components count as 0. Worked cases:
     * "2.0.28" vs "2.0.3" compares 28 > 3 and gives true. "1.2" vs "1.2.0" is equal and gives
     * false. "v1.0" fails the pattern, is logged, and gives false. A component too large for an
     * int makes Integer.parseInt throw NumberFormatException.
     */
    public static boolean isFirmwareVersionLeftHigherThanRight(String leftFirmwareVersionStr, String rightFirmwareVersionStr) {
        if (leftFirmwareVersionStr.matches("[0-9]+(\\.[0-9]+)*") && rightFirmwareVersionStr.matches("[0-9]+(\\.[0-9]+)*")) {
            String[] leftVersionSplit = leftFirmwareVersionStr.split("\\.");
            String[] rightVersionSplit = rightFirmwareVersionStr.split("\\.");
            int componentNb = Math.max(leftVersionSplit.length, rightVersionSplit.length);
            for (int i = 0; i < componentNb; i++) {
                int leftVersion = ((i < leftVersionSplit.length) ? Integer.parseInt(leftVersionSplit[i]) : 0);
                int rightVersion = ((i < rightVersionSplit.length) ? Integer.parseInt(rightVersionSplit[i]) : 0);
                if (leftVersion < rightVersion)
                    return false;
                else if (leftVersion > rightVersion)
                    return true;
            }
        } else {
            // Malformed input is reported in the log rather than thrown, so callers get false and
            // cannot tell "not higher" from "invalid".
            Log.e(OtaUtils.class.getSimpleName(), "INVALID FIRMWARE VERSION : " + leftFirmwareVersionStr + ", " + rightFirmwareVersionStr);
        }
        return false;
    }

    /**
     * Get minimum firmware version from which an update of the specified device is not mandatory.
     */
    public static String getMinFirmwareVersionForUpdateNotMandatory(Device device) {
        if (device.isRCU()) {
        }
        // The same threshold is returned for every device. It is the left operand in
        // isZigbeeDeviceUpgradeMandatory.
        return "2.0.28";
    }

    /**
     * An upgrade is mandatory only when the threshold is strictly higher than the device's
     * version. With the threshold "2.0.28", "2.0.27" gives true, while "2.0.28" and "2.1" give
     * false. A device version that is not purely numeric is logged and treated as not mandatory.
     */
    public static boolean isZigbeeDeviceUpgradeMandatory(String fwVersionOnDevice, Device device) {
        return isFirmwareVersionLeftHigherThanRight(getMinFirmwareVersionForUpdateNotMandatory(device), fwVersionOnDevice);
    }

    /**
     * Five distinct negative codes, one for each update stage named. Being below zero, they can
     * never equal a zero-or-positive value passed through the same int.
     */
    public static final int PROGRESS_CONNECTING = -1;
    public static final int PROGRESS_STARTING = -2;
    public static final int PROGRESS_ABORTED = -3;
    public static final int PROGRESS_IN_PROGRESS = -4;
    public static final int PROGRESS_COMPLETED = -5;

}
