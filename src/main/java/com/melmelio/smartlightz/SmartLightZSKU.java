/*
 * Translates a numeric product ID into the SKU prefix that firmware asset filenames start with;
 * the table is filled once when the class loads and is read only through getSKU.
 */
package com.melmelio.smartlightz;

import java.util.HashMap;

/**
 * Relation between product ID and SmartLightZ product SKU
 *
 */
public class SmartLightZSKU
{
    static HashMap<Integer, String> productID_SKU_map;

    static
    {
        productID_SKU_map = new HashMap<Integer, String>();

        productID_SKU_map.put(0x2023, "ESMLzm_c9");
        productID_SKU_map.put(0x2028, "ERCU_Zm");
        productID_SKU_map.put(0x202C, "ERCU_3groups_Zm");
        productID_SKU_map.put(0x203C, "ESMLzm_c5_GU10");
        productID_SKU_map.put(0x203D, "ESMLzm_c5_E14");
        productID_SKU_map.put(0x2058, "EPIR_Zm");
        productID_SKU_map.put(0x205A, "ESMLzm_c13g");
        productID_SKU_map.put(0x2096, "EGLO_ZM_RGB_TW");
        productID_SKU_map.put(0x2097, "EGLO_ZM_TW");
        productID_SKU_map.put(0x2098, "EGLO_ZM_Dimmable");
        productID_SKU_map.put(0x20A6, "ESMLFzm_w6_TW");
        productID_SKU_map.put(0x20A7, "ESMLFzm_w6_Dimm");
        productID_SKU_map.put(0x20B0, "EBF_RGB_Zm");
    }

    public static final String getSKU(int productID)
    {
        // The int key is autoboxed for lookup, and any ID not in the table yields null, which
        // findUpdateFile logs and treats as having no update.
        return productID_SKU_map.get(productID);
    }
}
