/*
 * Wraps a native request context, kept at swigCPtr, that is created for one CGWHandler and passed
 * with GET, PUT and POST requests on it. Construction owns the native object and connects it back
 * to this wrapper. RequestCallback takes a GWRequestResponse, and GetUniqueID reads the request's
 * id.
 */
package com.melmelio.jawGateware;

public class CGWRequest {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CGWRequest(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CGWRequest obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_CGWRequest(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    jawGatewareJNI.CGWRequest_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    jawGatewareJNI.CGWRequest_change_ownership(this, swigCPtr, true);
  }

  public CGWRequest(CGWHandler aGWHandler) {
    // The handler's address is read through CGWHandler.getCPtr, so a null or deleted handler is
    // passed as 0.
    this(jawGatewareJNI.new_CGWRequest(CGWHandler.getCPtr(aGWHandler), aGWHandler), true);
    jawGatewareJNI.CGWRequest_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void RequestCallback(GWRequestResponse aResponse) {
    // The exact class uses one native entry and any subclass uses the SwigExplicit one, as in the
    // other wrappers.
    if (getClass() == CGWRequest.class) jawGatewareJNI.CGWRequest_RequestCallback(swigCPtr, this, GWRequestResponse.getCPtr(aResponse), aResponse); else jawGatewareJNI.CGWRequest_RequestCallbackSwigExplicitCGWRequest(swigCPtr, this, GWRequestResponse.getCPtr(aResponse), aResponse);
  }

  public long GetUniqueID() {
    return jawGatewareJNI.CGWRequest_GetUniqueID(swigCPtr, this);
  }

}
