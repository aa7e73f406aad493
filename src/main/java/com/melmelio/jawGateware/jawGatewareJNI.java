/*
 * Declares every native entry point behind jawGateware and the wrapper classes, and hosts the
 * static upcall methods that native code invokes. Pointers cross the boundary as long addresses;
 * instance entries also take the owning Java object next to its address. The static block runs
 * swig_module_init once, when the class is first initialized. That happens before any native
 * method or constant getter here can be used, including the reads made by jawGatewareConstants.
 */
package com.melmelio.jawGateware;

public class jawGatewareJNI {
  // Director upcalls invoked from native code to reach the Java overrides
  public static void SwigDirector_CGWHandler_StartCallback(CGWHandler jself, int jarg1) {
    // A plain virtual call, so a subclass override of StartCallback is the code that runs. The int
    // argument arrives unchanged from native code.
    jself.StartCallback(jarg1);
  }
  public static void SwigDirector_CGWHandler_StopCallback(CGWHandler jself) {
    // No arguments cross the boundary; only jself selects which Java object is notified.
    jself.StopCallback();
  }
  public static void SwigDirector_CGWObserver_ObserveCallback(CGWObserver jself, long jarg1) {
    // Native address 0 becomes null. Any other address gets a new GWRequestResponse wrapper, so
    // two callbacks for the same response hand Java two distinct objects.
    jself.ObserveCallback((jarg1 == 0) ? null : new GWRequestResponse(jarg1, false));
  }
  public static void SwigDirector_CGWRequest_RequestCallback(CGWRequest jself, long jarg1) {
    // Same conversion as the observe upcall, but routed to a CGWRequest's RequestCallback.
    jself.RequestCallback((jarg1 == 0) ? null : new GWRequestResponse(jarg1, false));
  }
  /**
   * Two constructor overloads, taking four or three strings. Each returns the new native object's
   * address as a long.
   */
  public final static native long new_CGWHandler__SWIG_0(String jarg1, String jarg2, String jarg3, String jarg4);
  public final static native long new_CGWHandler__SWIG_1(String jarg1, String jarg2, String jarg3);
  /**
   * From here on, instance entries take the native address followed by the Java object that owns
   * it. Passing the object keeps it reachable for the length of the native call.
   */
  public final static native long CGWHandler_GetGWHandler(long jarg1, CGWHandler jarg1_);
  public final static native int CGWHandler_GetState(long jarg1, CGWHandler jarg1_);
  public final static native void CGWHandler_StartCallback(long jarg1, CGWHandler jarg1_, int jarg2);
  /**
   * Paired with the plain StartCallback entry. Following the director convention, the SwigExplicit
   * form runs the native base implementation without dispatching back to Java, so calling it from
   * a Java override does not loop back into that override.
   */
  public final static native void CGWHandler_StartCallbackSwigExplicitCGWHandler(long jarg1, CGWHandler jarg1_, int jarg2);
  public final static native void CGWHandler_StopCallback(long jarg1, CGWHandler jarg1_);
  public final static native void CGWHandler_StopCallbackSwigExplicitCGWHandler(long jarg1, CGWHandler jarg1_);
  public final static native void CGWHandler_RequestObserve(long jarg1, CGWHandler jarg1_, String jarg2);
  /**
   * Request entries take both the handler and the CGWRequest, each given as an address plus its
   * Java object.
   */
  public final static native void CGWHandler_RequestGET(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg4_);
  public final static native void CGWHandler_RequestPOST(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg4_);
  public final static native void CGWHandler_RequestPUT(long jarg1, CGWHandler jarg1_, String jarg2, String jarg3, long jarg4, CGWRequest jarg4_);
  public final static native boolean CGWHandler_Register(long jarg1, CGWHandler jarg1_, String jarg2);
  public final static native boolean CGWHandler_RegisterAll(long jarg1, CGWHandler jarg1_);
  /**
   * Start takes the observer as an address plus its Java object, and returns the native int result
   * as it is.
   */
  public final static native int CGWHandler_Start(long jarg1, CGWHandler jarg1_, long jarg2, CGWObserver jarg2_);
  public final static native int CGWHandler_Stop(long jarg1, CGWHandler jarg1_);
  /**
   * Deletion takes only the address, with no Java object to keep reachable.
   */
  public final static native void delete_CGWHandler(long jarg1);
  /**
   * Binds a Java object to its native director so the upcalls above can reach it. The mem_own and
   * weak_global flags are passed through as given.
   */
  public final static native void CGWHandler_director_connect(CGWHandler obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Changes ownership of the native object at cptr between the Java and native sides, in the
   * direction take_or_release selects.
   */
  public final static native void CGWHandler_change_ownership(CGWHandler obj, long cptr, boolean take_or_release);
  /**
   * Getter and setter pairs for each GWRequestResponse field, all taking the struct's address plus
   * its Java object.
   */
  public final static native long GWRequestResponse_uniqueID_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_uniqueID_set(long jarg1, GWRequestResponse jarg1_, long jarg2);
  public final static native int GWRequestResponse_status_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_status_set(long jarg1, GWRequestResponse jarg1_, int jarg2);
  public final static native String GWRequestResponse_bodyReq_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_bodyReq_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final static native String GWRequestResponse_resultString_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_resultString_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final static native String GWRequestResponse_directiveReq_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_directiveReq_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  public final static native String GWRequestResponse_uriReq_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_uriReq_set(long jarg1, GWRequestResponse jarg1_, String jarg2);
  /**
   * The handler and requestContext fields cross as raw long addresses, not as wrapped handles.
   */
  public final static native long GWRequestResponse_handler_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_handler_set(long jarg1, GWRequestResponse jarg1_, long jarg2);
  public final static native long GWRequestResponse_requestContext_get(long jarg1, GWRequestResponse jarg1_);
  public final static native void GWRequestResponse_requestContext_set(long jarg1, GWRequestResponse jarg1_, long jarg2);
  /**
   * Allocates a native GWRequestResponse and returns its address; delete_GWRequestResponse below
   * takes that address back.
   */
  public final static native long new_GWRequestResponse();
  public final static native void delete_GWRequestResponse(long jarg1);
  /**
   * Same plain and SwigExplicit pairing as CGWHandler's callbacks, with the response passed as an
   * address plus its object.
   */
  public final static native void CGWObserver_ObserveCallback(long jarg1, CGWObserver jarg1_, long jarg2, GWRequestResponse jarg2_);
  public final static native void CGWObserver_ObserveCallbackSwigExplicitCGWObserver(long jarg1, CGWObserver jarg1_, long jarg2, GWRequestResponse jarg2_);
  public final static native long new_CGWObserver();
  public final static native void delete_CGWObserver(long jarg1);
  public final static native void CGWObserver_director_connect(CGWObserver obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void CGWObserver_change_ownership(CGWObserver obj, long cptr, boolean take_or_release);
  public final static native long CGWRequest_GetUniqueID(long jarg1, CGWRequest jarg1_);
  public final static native void CGWRequest_RequestCallback(long jarg1, CGWRequest jarg1_, long jarg2, GWRequestResponse jarg2_);
  public final static native void CGWRequest_RequestCallbackSwigExplicitCGWRequest(long jarg1, CGWRequest jarg1_, long jarg2, GWRequestResponse jarg2_);
  /**
   * A CGWRequest is created against a handler, which is given as an address plus its object.
   */
  public final static native long new_CGWRequest(long jarg1, CGWHandler jarg1_);
  public final static native void delete_CGWRequest(long jarg1);
  public final static native void CGWRequest_director_connect(CGWRequest obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void CGWRequest_change_ownership(CGWRequest obj, long cptr, boolean take_or_release);
  /**
   * Flat API entries used by jawGateware. Every pointer is a long, so a null handle on the Java
   * side arrives here as 0.
   */
  public final static native long awGWGetRegistrableModuleList();
  /**
   * Constant getters, read by jawGatewareConstants during its initialization.
   */
  public final static native int kCGWHandlerState_Ready_get();
  public final static native int kCGWHandlerState_Starting_get();
  public final static native int kCGWHandlerState_Running_get();
  public final static native int kCGWHandlerState_Stopping_get();
  public final static native int kCGWHandlerState_Stopped_get();
  public final static native int kCGWHandlerState_Terminated_get();
  public final static native String kGWGatewareMode_Locator_get();
  public final static native String kGWGatewareMode_Bound_get();
  public final static native String kGWGatewareMode_Remote_get();
  public final static native String kGWGatewareMode_Cloud_get();
  public final static native String kGWGatewareConfig_Locator_get();
  public final static native String kGWGatewareConfig_Bound_get();
  public final static native String kGWGatewareConfig_BoundAndGateware_get();
  public final static native String kGWGatewareConfig_RemoteLocalHost_get();
  public final static native String kGWGatewareConfig_Cloud_get();
  public final static native int kGWError_None_get();
  public final static native int kGWError_InvalidState_get();
  public final static native long awGWInit(String jarg1, String jarg2, String jarg3, String jarg4);
  public final static native boolean awGWRegister(long jarg1, String jarg2);
  public final static native boolean awGWRegisterAll(long jarg1);
  /**
   * The arguments are the handler, done callback, observe callback and user data, in that order,
   * matching jawGateware.awGWStart.
   */
  public final static native int awGWStart(long jarg1, long jarg2, long jarg3, long jarg4);
  public final static native int awGWTimer(long jarg1, long jarg2, long jarg3);
  public final static native int awGWStop(long jarg1, long jarg2);
  public final static native int awGWDeinit(long jarg1);
  public final static native String awGWGetName(long jarg1);
  public final static native int awGWGetState(long jarg1);
  public final static native long awGWNewRequestContext(long jarg1, long jarg2, long jarg3);
  public final static native void awGWFreeRequestContext(long jarg1);
  public final static native void awGWRequestGET(long jarg1, String jarg2, String jarg3, long jarg4);
  public final static native void awGWRequestPOST(long jarg1, String jarg2, String jarg3, long jarg4);
  public final static native void awGWRequestPUT(long jarg1, String jarg2, String jarg3, long jarg4);
  /**
   * The only flat awGW entry that also takes a Java object, the response, alongside its address.
   */
  public final static native void awGWFreeResponse(long jarg1, GWRequestResponse jarg1_);
  public final static native void awGWStartObserve(long jarg1, String jarg2);
  public final static native void awGWStopObserve(long jarg1, String jarg2);
  public final static native long awGWNewProviderContext(long jarg1, long jarg2, long jarg3);
  /**
   * The context address is the fourth argument, placed between the body string and the int status.
   */
  public final static native void awGWProviderResponse(String jarg1, String jarg2, String jarg3, long jarg4, int jarg5, String jarg6);
  /**
   * Ini name getters, read by jawGatewareConstants.
   */
  public final static native String kGWIni_Section_SSLData_get();
  public final static native String kGWIni_Key_ClientCert_get();
  public final static native String kGWIni_Key_ClientKey_get();
  public final static native String kGWIni_Key_CACert_get();
  public final static native String kGWIni_Default_ClientCert_get();
  public final static native String kGWIni_Default_ClientKey_get();
  public final static native String kGWIni_Default_CACert_get();
  /**
   * Declared after the ini getters but shaped like the GET, POST and PUT entries: handler, URI,
   * body, context.
   */
  public final static native void awGWRequestUPDATE(long jarg1, String jarg2, String jarg3, long jarg4);
  /**
   * Private, so the static block below is its only caller.
   */
  private final static native void swig_module_init();
  
  static {
    // Runs during class initialization, which any upcall, native call or constant read triggers
    // first. If the native library is not linked, this throws UnsatisfiedLinkError at that point,
    // and later uses of the class then fail with NoClassDefFoundError.
    swig_module_init();
  }
}
