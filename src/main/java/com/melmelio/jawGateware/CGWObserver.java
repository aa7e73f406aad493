/*
 * Wraps a native observer whose address is kept in swigCPtr, and is passed to CGWHandler.Start by
 * that address. The no-argument constructor creates and owns the native object and connects it to
 * this Java object. delete, finalize and the ownership methods follow the same rules as in
 * CGWHandler.
 */
package com.melmelio.jawGateware;

public class CGWObserver {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected CGWObserver(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CGWObserver obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_CGWObserver(swigCPtr);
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
    jawGatewareJNI.CGWObserver_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    jawGatewareJNI.CGWObserver_change_ownership(this, swigCPtr, true);
  }

  public CGWObserver() {
    this(jawGatewareJNI.new_CGWObserver(), true);
    jawGatewareJNI.CGWObserver_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  public void ObserveCallback(GWRequestResponse aResponse) {
    // The exact class CGWObserver calls one native entry, and a subclass calls the SwigExplicit
    // one. A null response is passed as address 0.
    if (getClass() == CGWObserver.class) jawGatewareJNI.CGWObserver_ObserveCallback(swigCPtr, this, GWRequestResponse.getCPtr(aResponse), aResponse); else jawGatewareJNI.CGWObserver_ObserveCallbackSwigExplicitCGWObserver(swigCPtr, this, GWRequestResponse.getCPtr(aResponse), aResponse);
  }

}
