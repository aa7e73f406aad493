package com.melmelio.smart.control;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.melmelio.smart.control";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 239;
  public static final String VERSION_NAME = "7.1.5";
  // Fields from the variant
  public static final String AUTHORITY = "com.melmelio.smart.control.provider";
  public static final Boolean DEBUG_MODE = false;
  public static final String ENVIRONMENT = "prod";
  public static final String FAQ_BRAND = "AWOX";
  public static final String TICKET_CATEGORY_ID = "1";
  public static final String ACCOUNT_TYPE = "com.melmelio";
  public static final boolean DEMO_MODE = false;
  // Hosts named by the code, pointed at this machine (tests answer them with a local responder)
  public static final String CHECK_INTERNET_ACCESS_URL = "http://127.0.0.1:18089/";
  public static final String PING_HOST = "127.0.0.1";
  public static final String GRAVATAR_URL = "http://127.0.0.1:18089/avatar/";
  public static final String SOFTAP_BASE_URL = "http://127.0.0.1:18888";
  // Fields from build type: release
  public static final String VERSION_SVN = "Unversioned directory";
}
