/*
 * Reuses all of ERCUm and changes only the product id and model name; ERCUm.getNewDevice calls
 * getModelName, so new Devices get "ERCU-Wm".
 */
package com.melmelio.core.model.devices.mesh_controller;

/**
 * EGLO mesh remote control, "W" variant of ERCUm.
 */
public class ERCU_Wm extends ERCUm {

    public static final byte[] PRODUCT_ID = new byte[]{0x00, 0x6D};
    public static final String MODEL_NAME = "ERCU-Wm";

    @Override
    public byte[] getProductId() {
        return PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
