/*
 * Wraps a native gateware handler whose address is kept in swigCPtr, and forwards every call to
 * jawGatewareJNI with that address and this object. The public constructors create a native object
 * owned by this wrapper and connect it back to this Java object. swigCMemOwn records whether
 * delete must free it, and after delete the address is 0.
 */
package com.melmelio.jawGateware;

public class CGWHandler {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CGWHandler(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CGWHandler obj) {
    // A null wrapper maps to address 0, so a null observer or context reaches the native side as
    // 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Ownership is cleared before the native delete, and the address is zeroed in either case. A
   * second call, including the one from finalize, therefore does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_CGWHandler(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    // Dropping ownership first makes delete only forget the address, without freeing the native
    // object.
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    jawGatewareJNI.CGWHandler_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    jawGatewareJNI.CGWHandler_change_ownership(this, swigCPtr, true);
  }

  public CGWHandler(String aName, String aConfigFileName, String aParameters, String aSSLKeyPassPhrase) {
    this(jawGatewareJNI.new_CGWHandler__SWIG_0(aName, aConfigFileName, aParameters, aSSLKeyPassPhrase), true);
    // This runs after the delegating constructor has stored the address, so swigCPtr and
    // swigCMemOwn are already set when they are passed.
    jawGatewareJNI.CGWHandler_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public CGWHandler(String aName, String aConfigFileName, String aParameters) {
    this(jawGatewareJNI.new_CGWHandler__SWIG_1(aName, aConfigFileName, aParameters), true);
    jawGatewareJNI.CGWHandler_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public boolean Register(String aModuleName) {
    return jawGatewareJNI.CGWHandler_Register(swigCPtr, this, aModuleName);
  }

  public boolean RegisterAll() {
    return jawGatewareJNI.CGWHandler_RegisterAll(swigCPtr, this);
  }

  public int Start(CGWObserver anObserver) {
    return jawGatewareJNI.CGWHandler_Start(swigCPtr, this, CGWObserver.getCPtr(anObserver), anObserver);
  }

  public int Stop() {
    return jawGatewareJNI.CGWHandler_Stop(swigCPtr, this);
  }

  public void RequestGET(String aURI, String aBody, CGWRequest aContext) {
    jawGatewareJNI.CGWHandler_RequestGET(swigCPtr, this, aURI, aBody, CGWRequest.getCPtr(aContext), aContext);
  }

  public void RequestPUT(String aURI, String aBody, CGWRequest aContext) {
    jawGatewareJNI.CGWHandler_RequestPUT(swigCPtr, this, aURI, aBody, CGWRequest.getCPtr(aContext), aContext);
  }

  public void RequestPOST(String aURI, String aBody, CGWRequest aContext) {
    jawGatewareJNI.CGWHandler_RequestPOST(swigCPtr, this, aURI, aBody, CGWRequest.getCPtr(aContext), aContext);
  }

  public void RequestObserve(String aPath) {
    jawGatewareJNI.CGWHandler_RequestObserve(swigCPtr, this, aPath);
  }

  public int GetState() {
    return jawGatewareJNI.CGWHandler_GetState(swigCPtr, this);
  }

  public SWIGTYPE_p_GWHandler GetGWHandler() {
    long cPtr = jawGatewareJNI.CGWHandler_GetGWHandler(swigCPtr, this);
    // The returned wrapper never owns the native handler, and it is null when the address is 0.
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWHandler(cPtr, false);
  }

  protected void StartCallback(int anError) {
    // A plain CGWHandler uses one native entry, while any subclass uses the SwigExplicit entry
    // instead. StopCallback chooses the same way.
    if (getClass() == CGWHandler.class) jawGatewareJNI.CGWHandler_StartCallback(swigCPtr, this, anError); else jawGatewareJNI.CGWHandler_StartCallbackSwigExplicitCGWHandler(swigCPtr, this, anError);
  }

  protected void StopCallback() {
    if (getClass() == CGWHandler.class) jawGatewareJNI.CGWHandler_StopCallback(swigCPtr, this); else jawGatewareJNI.CGWHandler_StopCallbackSwigExplicitCGWHandler(swigCPtr, this);
  }

}
