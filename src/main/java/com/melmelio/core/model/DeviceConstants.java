package com.melmelio.core.model;

import com.melmelio.core.model.devices.DeviceDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Constants shared by the scanners and the mesh controllers about which devices the app knows.
 */
public class DeviceConstants {

    /**
     * Product id of the mesh chip of the plug bridges. It is not a device of its own: the scanner
     * and the mesh discovery skip it (the mesh discovery compares the second byte only).
     */
    public static final byte[] PRODUCT_ID_PLIDGE_MESH_SHIP = new byte[]{0x00, 0x1A};

    /**
     * Models driven without a DeviceDescriptor, by the fallback of Device.openController().
     */
    private static final List<String> LEGACY_MODEL_NAMES = Arrays.asList(
            "ELK_BLE", "RGB1024", "SML_c9", "SML_c13", "KSL_c362", "SSL_c362", "SML_w7", "SML_w9",
            "SML_w13", "SML-c4-GU10", "SML-c4-GU53", "SML-w4-GU10", "SML-w4-GU53", "SML-w6-GU10",
            "SML-CU40", "SML-SP40", "AL-Bc7", "SML-w7", "SimpleBLEPeripheral", "AWOXPLUG",
            "KSMP-B16-FR", "SMP-B16-FR", "SMP-B16-GR", "VEMITER", "SMP-B13-UK", "SCH-D", "SMS-M",
            "StriimLIGHT Color", "StriimLIGHT mini Color", "GENLm", "LightifyWhite", "LightifyColor",
            "HueColor", "HueWhite", "LightifyBridge", "HueBridge", "SLW10", "SLCW13");

    /**
     * Every model name the app can open a controller for: the descriptor models (once
     * DeviceDescriptor.initDescriptorMap() has run) and the models without a descriptor.
     */
    public static Collection<String> getSupportedModelNames() {
        Collection<String> modelNames = new HashSet<>(LEGACY_MODEL_NAMES);
        if (DeviceDescriptor.modelNameToDescriptorMap != null) {
            modelNames.addAll(DeviceDescriptor.modelNameToDescriptorMap.keySet());
        }
        return modelNames;
    }

    /**
     * Provisioning state that a ZigBee-over-BLE device reports in its status.
     */
    public enum ZigbeeProvisionState {
        NOT_PROVISIONED((byte) 0x00),
        PROVISIONED((byte) 0x60),
        PROVISIONED_ON_OTHER_NETWORK((byte) 0xA0);

        private final byte value;

        ZigbeeProvisionState(byte value) {
            this.value = value;
        }

        /**
         * Name of the reported state, or "UNKNOWN(x)" for a value none of them has.
         */
        public static String getZigbeeProvisionState(byte value) {
            for (ZigbeeProvisionState state : values()) {
                if (state.value == value) {
                    return state.name();
                }
            }
            return "UNKNOWN(" + value + ")";
        }
    }
}
