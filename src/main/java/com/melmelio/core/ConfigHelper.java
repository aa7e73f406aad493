/*
 * Holds mutable static configuration, null or false until assigned; isAwoX always returns true.
 */
package com.melmelio.core;

public class ConfigHelper {

    public static String ACCOUNT_TYPE = null;
    public static String FLAVOR = null;
    public static String AUTORITY = null;
    public static boolean DEMO_MODE = false;

    public static boolean isAwoX() {
        return true;
    }
}
