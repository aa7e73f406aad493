/*
 * Fixed lookup table from a numeric product ID to the SKU string that firmware asset file names
 * begin with. A static initializer fills the map once at class initialization, and getSKU reads
 * it. findUpdateFile in SmartLEDRx relies on a null result to skip unknown products. The IDs run
 * from 0x0013 to 0x0098 with gaps, and each value is used as a case-sensitive file-name prefix.
 */
package com.melmelio.smartledrx;

import java.util.HashMap;

public class SmartLEDRxSKU {
    /**
     * Package-private and mutable: code in this package can add or replace entries, and the change
     * applies to every later getSKU call. Keys are boxed Integers, so an int lookup autoboxes and
     * matches by value.
     */
    static HashMap<Integer, String> productID_SKU_map;

    static {
        // productID: "ProductSKU"
        productID_SKU_map = new HashMap<>(20);
        // IDs are written in hex, so getSKU(19) and getSKU(0x0013) return the same value. Because
        // put replaces an existing key, a repeated ID would silently keep only the later SKU.
        productID_SKU_map.put(0x0013, "SMLm_C9");
        productID_SKU_map.put(0x0014, "SMLm_W13");
        productID_SKU_map.put(0x0015, "SMLm_C13");
        productID_SKU_map.put(0x0016, "SMLm_W15");
        productID_SKU_map.put(0x0017, "SMLm_C15");

        // IDs 0x0018 through 0x001F have no entry, so getSKU returns null for them and no update
        // is searched.
        productID_SKU_map.put(0x0020, "RCUm");

        productID_SKU_map.put(0x0021, "SSMLm_w9");
        productID_SKU_map.put(0x0022, "SSMLm_c9");

        productID_SKU_map.put(0x0023, "ESMLm_c9");
        productID_SKU_map.put(0x0024, "KSMLm_c9");
        productID_SKU_map.put(0x0025, "EPanel_300");
        productID_SKU_map.put(0x0026, "EPanel_600");
        productID_SKU_map.put(0x0027, "EMod_Ceil");
        productID_SKU_map.put(0x0028, "ERCUm");

        // Some keys use lowercase hex digits (0x002a) and others uppercase (0x003A); both forms
        // are plain int literals with the same meaning.
        productID_SKU_map.put(0x0029, "ESMLm_c13g");
        productID_SKU_map.put(0x002a, "KSMLm_c13g");
        productID_SKU_map.put(0x002b, "SMLm_c13g");
        // IDs 0x002C to 0x002F are unmapped; the sequence resumes here.
        productID_SKU_map.put(0x0030, "EPanel_120");
        productID_SKU_map.put(0x0031, "");
        productID_SKU_map.put(0x0032, "ESpot_120");
        productID_SKU_map.put(0x0033, "ESpot_170");
        productID_SKU_map.put(0x0034, "ESpot_225");
        productID_SKU_map.put(0x0035, "ECeil_g30");
        productID_SKU_map.put(0x0036, "ECeil_g38");
        productID_SKU_map.put(0x0037, "SMLm_c5_GU10");
        productID_SKU_map.put(0x0038, "SMLm_c5_E14");
        productID_SKU_map.put(0x0039, "ALm_Bc7");
        productID_SKU_map.put(0x003A, "KSMLm_c5_GU10");
        productID_SKU_map.put(0x003B, "KSMLm_c5_E14");
        productID_SKU_map.put(0x003C, "ESMLm_c5_GU10");
        productID_SKU_map.put(0x003D, "ESMLm_c5_E14");
        productID_SKU_map.put(0x003E, "SchneiderDIMMERm");
        productID_SKU_map.put(0x003F, "EFueva_225r");
        productID_SKU_map.put(0x0040, "EFueva_225s");
        productID_SKU_map.put(0x0041, "EFueva_300r");
        productID_SKU_map.put(0x0042, "EFueva_300s");
        // Case matters: this value starts with "SMLm_c" while the 0x0013 entry uses "SMLm_C", and
        // the startsWith test in SmartLEDRx treats them as different prefixes.
        productID_SKU_map.put(0x0043, "SMLm_c9s");
        productID_SKU_map.put(0x0044, "SMLm_c13gs");
        productID_SKU_map.put(0x0045, "ESMLm_c9s");
        productID_SKU_map.put(0x0046, "ESMLm_c13gs");
        productID_SKU_map.put(0x0047, "KSMLm_c9s");
        productID_SKU_map.put(0x0048, "KSMLm_c13gs");
        productID_SKU_map.put(0x0049, "ESMLm_w9w");
        productID_SKU_map.put(0x004A, "ESMLm_w9n");
        productID_SKU_map.put(0x004B, "ECeiling_30");
        productID_SKU_map.put(0x004C, "EPendant_30");
        productID_SKU_map.put(0x004D, "EPendant_20");
        productID_SKU_map.put(0x004E, "EStrip_3m");
        productID_SKU_map.put(0x004F, "EStrip_5m");
        productID_SKU_map.put(0x0050, "EOutdoor_w14w");
        productID_SKU_map.put(0x0051, "ETriSpot_85");
        productID_SKU_map.put(0x0052, "ESMPm_B10_FR");
        productID_SKU_map.put(0x0053, "SMLm_c9i");
        productID_SKU_map.put(0x0054, "ESMLm_c9i");
        productID_SKU_map.put(0x0055, "KSMLm_c9i");
        productID_SKU_map.put(0x0056, "EPanel_620");
        productID_SKU_map.put(0x0057, "EPanel_450");
        productID_SKU_map.put(0x0058, "EPIRm");
        productID_SKU_map.put(0x0059, "SMLm_c13gi");
        productID_SKU_map.put(0x005A, "ESMLm_c13gi");
        productID_SKU_map.put(0x005B, "KSMLm_c13gi");
        productID_SKU_map.put(0x005C, "SSMLm_c9i");
        productID_SKU_map.put(0x005D, "SMPWBm");
        productID_SKU_map.put(0x005E, "SMLm_w5_GU10");
        productID_SKU_map.put(0x005F, "SMLm_w5w_GU10");
        productID_SKU_map.put(0x0060, "SMLm_w5_E14");
        productID_SKU_map.put(0x0061, "SMLm_w5w_E14");
        productID_SKU_map.put(0x0062, "ESMP_Bm10_FR");


        productID_SKU_map.put(0x0063, "ESMP_Bm10_GE");
        productID_SKU_map.put(0x0064, "SMLm_w9");
        productID_SKU_map.put(0x0065, "ESMLm_w9");
        productID_SKU_map.put(0x0066, "KSMLm_w9");
        productID_SKU_map.put(0x0067, "SMPWBm10FR");
        productID_SKU_map.put(0x0068, "SMPWBm10GE");
        productID_SKU_map.put(0x0069, "ECeil_g60");
        productID_SKU_map.put(0x006A, "SMLm_w9w");
        productID_SKU_map.put(0x006B, "KSMLm_w9w");
        productID_SKU_map.put(0x006C, "RCU_Wm");
        productID_SKU_map.put(0x006D, "ERCU_Wm");
        productID_SKU_map.put(0x006E, "SMLFm_w6_G80");
        productID_SKU_map.put(0x006F, "ESMLFm_w6_G80");
        productID_SKU_map.put(0x0070, "SMLFm_w6_ST64");
        productID_SKU_map.put(0x0071, "ESMLFm_w6_ST64");
        productID_SKU_map.put(0x0072, "SMLFm_w6_A60");
        productID_SKU_map.put(0x0073, "ESMLFm_w6_A60");
        productID_SKU_map.put(0x0074, "SMLFm_w6_G95");
        productID_SKU_map.put(0x0075, "ESMLFm_w6_G95");
        productID_SKU_map.put(0x0076, "SMLm_test");
        productID_SKU_map.put(0x0077, "ESpot_c5");
        productID_SKU_map.put(0x0078, "EFraioli_c17");
        productID_SKU_map.put(0x0079, "EFrattina_c18");
        productID_SKU_map.put(0x007A, "EFrattina_c27");
        productID_SKU_map.put(0x007B, "EPanel_r300");
        productID_SKU_map.put(0x007C, "EPanel_r450");
        productID_SKU_map.put(0x007D, "EPanel_r600");
        productID_SKU_map.put(0x007E, "EPanel_120_10");

        // 0x007F is skipped, so it returns null like any other unlisted ID.
        productID_SKU_map.put(0x0080, "EPanel_w_round");
        productID_SKU_map.put(0x0081, "EPanel_w_square");
        productID_SKU_map.put(0x0082, "EPanel_w_rect");
        productID_SKU_map.put(0x0083, "ECeiling_w");
        productID_SKU_map.put(0x0084, "SMPWBm10FRa");
        productID_SKU_map.put(0x0085, "SMPWBm10GEa");
        productID_SKU_map.put(0x0086, "BridgeUSB");
        productID_SKU_map.put(0x0087, "EDoubleWhite");
        productID_SKU_map.put(0x0088, "ECeil_g80");
        productID_SKU_map.put(0x0089, "EMarchesa_C");
        productID_SKU_map.put(0x008A, "EFrancari_C");

        productID_SKU_map.put(0x008B, "ESMP_Bm10_AUS");
        productID_SKU_map.put(0x008C, "ESMP_Bm10_UK");
        productID_SKU_map.put(0x008D, "ESMP_Bm10_CH");
        productID_SKU_map.put(0x008E, "SMPWBm10AUS");
        productID_SKU_map.put(0x008F, "SMPWBm10UK");
        productID_SKU_map.put(0x0090, "SMPWBm10CH");
        productID_SKU_map.put(0x0091, "ERCU_dio");
        productID_SKU_map.put(0x0092, "EPanel_36W_square");

        productID_SKU_map.put(0x0093, "ESMLFm_w5w_A60");
        productID_SKU_map.put(0x0094, "ESMLFm_w5w_ST64");
        productID_SKU_map.put(0x0095, "ESMLFm_w5w_G95");

        // The table ends at 0x0098, so any higher ID gets null from getSKU.
        productID_SKU_map.put(0x0096, "JBT_Gen_Full_1");
        productID_SKU_map.put(0x0097, "JBT_Gen_CCT_1");
        productID_SKU_map.put(0x0098, "JBT_Gen_Dim_1");
    }

    /**
     * Returns null for any ID not put above, e.g. 0x0012 or a negative value. The caller must
     * check for null before using the result as a prefix, as findUpdateFile does.
     */
    public static final String getSKU(int productID) {
        return productID_SKU_map.get(productID);
    }
}
