/*
 * Lazily built singleton that maps provisioning error codes 0 through 14 to localized strings
 * loaded once from resources; callers obtain it with getInstance and look up a message by code.
 */
package com.melmelio.core.impl;

import android.content.Context;

import com.melmelio.core.R;

import java.util.HashMap;

public class ControllerConstants {

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    private static volatile ControllerConstants instance = null;

    public static final int PROVISIONING_ERROR_CODE_INTERRUPTED = 0;

    /**
     * Keyed by error code and filled only in the constructor.
     */
    HashMap<Integer, String> errorCodeToLabelMap;

    /**
     * Constructor.
     *
     * @param context The <code>Context</code>.
     */
    private ControllerConstants(Context context) {
        // Strings are resolved here once, so a locale change afterwards is not reflected in the
        // map.
        errorCodeToLabelMap = new HashMap<>();
        errorCodeToLabelMap.put(0, context.getString(R.string.prov_error_cancel));
        errorCodeToLabelMap.put(1, context.getString(R.string.prov_error_unspecified));
        errorCodeToLabelMap.put(2, context.getString(R.string.prov_error_connection_lost));
        errorCodeToLabelMap.put(3, context.getString(R.string.prov_error_secure_negociation));
        errorCodeToLabelMap.put(4, context.getString(R.string.prov_error_already_prov));
        errorCodeToLabelMap.put(5, context.getString(R.string.prov_error_not_prov));
        errorCodeToLabelMap.put(6, context.getString(R.string.prov_error_wrong_user));
        errorCodeToLabelMap.put(7, context.getString(R.string.prov_error_extended));
        errorCodeToLabelMap.put(8, context.getString(R.string.prov_error_wifi_not_found));
        errorCodeToLabelMap.put(9, context.getString(R.string.prov_error_wifi_not_responding));
        errorCodeToLabelMap.put(10, context.getString(R.string.prov_error_wifi_auth));
        errorCodeToLabelMap.put(11, context.getString(R.string.prov_error_wifi_not_compat));
        errorCodeToLabelMap.put(12, context.getString(R.string.prov_error_no_ip));
        errorCodeToLabelMap.put(13, context.getString(R.string.prov_error_cloud_certificat));
        errorCodeToLabelMap.put(14, context.getString(R.string.prov_error_cloud_connect));
    }

    public static ControllerConstants getInstance(Context context) {
        if (instance == null) {
            synchronized (ControllerConstants.class) {
                if (instance == null) {
                    // Only the first caller's context is used, converted to the application
                    // context, to resolve the strings.
                    instance = new ControllerConstants(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Returns null for a code with no entry, for example 15, since HashMap.get finds nothing.
     */
    public String getProvisioningErrorMessage(int errorCode) {
        return instance.errorCodeToLabelMap.get(errorCode);
    }
}
