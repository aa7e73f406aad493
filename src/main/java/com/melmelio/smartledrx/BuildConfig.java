package com.melmelio.smartledrx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.melmelio.smartledrx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from build type: release
  public static final String SMARTLEDRX_BUILD_BRANCH = "DELIVERY/SmartLEDRx_2.2";
  public static final int SMARTLEDRX_BUILD_NUMBER = 6;
  public static final String SMARTLEDRX_VERSION = "2.2.6";
  public static final String SMARTLEDRX_VERSION_FULL = "SmartLEDRx_2.2.6-3-g0e69967";
}
