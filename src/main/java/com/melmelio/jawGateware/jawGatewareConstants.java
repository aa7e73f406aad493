/*
 * Exposes native gateway constants as Java fields: handler states and error codes as ints, and
 * gateware modes, configs and ini section, key and default names as strings. Each value is fetched
 * through a jawGatewareJNI getter when the interface is initialized, so that class and its native
 * code must be ready before any constant is read.
 */
package com.melmelio.jawGateware;

public interface jawGatewareConstants {
  /**
   * These values come from method calls, so they are not compile-time constants. They can't be
   * used as switch case labels, and code that reads them gets whatever the native getter returned
   * at initialization.
   */
  public final static int kCGWHandlerState_Ready = jawGatewareJNI.kCGWHandlerState_Ready_get();
  public final static int kCGWHandlerState_Starting = jawGatewareJNI.kCGWHandlerState_Starting_get();
  public final static int kCGWHandlerState_Running = jawGatewareJNI.kCGWHandlerState_Running_get();
  public final static int kCGWHandlerState_Stopping = jawGatewareJNI.kCGWHandlerState_Stopping_get();
  public final static int kCGWHandlerState_Stopped = jawGatewareJNI.kCGWHandlerState_Stopped_get();
  public final static int kCGWHandlerState_Terminated = jawGatewareJNI.kCGWHandlerState_Terminated_get();
  /**
   * String constants are native values too. Compare them with equals rather than ==, since the
   * returned String objects need not be interned.
   */
  public final static String kGWGatewareMode_Locator = jawGatewareJNI.kGWGatewareMode_Locator_get();
  public final static String kGWGatewareMode_Bound = jawGatewareJNI.kGWGatewareMode_Bound_get();
  public final static String kGWGatewareMode_Remote = jawGatewareJNI.kGWGatewareMode_Remote_get();
  public final static String kGWGatewareMode_Cloud = jawGatewareJNI.kGWGatewareMode_Cloud_get();
  public final static String kGWGatewareConfig_Locator = jawGatewareJNI.kGWGatewareConfig_Locator_get();
  public final static String kGWGatewareConfig_Bound = jawGatewareJNI.kGWGatewareConfig_Bound_get();
  public final static String kGWGatewareConfig_BoundAndGateware = jawGatewareJNI.kGWGatewareConfig_BoundAndGateware_get();
  public final static String kGWGatewareConfig_RemoteLocalHost = jawGatewareJNI.kGWGatewareConfig_RemoteLocalHost_get();
  public final static String kGWGatewareConfig_Cloud = jawGatewareJNI.kGWGatewareConfig_Cloud_get();
  public final static int kGWError_None = jawGatewareJNI.kGWError_None_get();
  public final static int kGWError_InvalidState = jawGatewareJNI.kGWError_InvalidState_get();
  /**
   * The ini names come last: one section, three keys, and a default for each of those keys.
   */
  public final static String kGWIni_Section_SSLData = jawGatewareJNI.kGWIni_Section_SSLData_get();
  public final static String kGWIni_Key_ClientCert = jawGatewareJNI.kGWIni_Key_ClientCert_get();
  public final static String kGWIni_Key_ClientKey = jawGatewareJNI.kGWIni_Key_ClientKey_get();
  public final static String kGWIni_Key_CACert = jawGatewareJNI.kGWIni_Key_CACert_get();
  public final static String kGWIni_Default_ClientCert = jawGatewareJNI.kGWIni_Default_ClientCert_get();
  public final static String kGWIni_Default_ClientKey = jawGatewareJNI.kGWIni_Default_ClientKey_get();
  public final static String kGWIni_Default_CACert = jawGatewareJNI.kGWIni_Default_CACert_get();
}
