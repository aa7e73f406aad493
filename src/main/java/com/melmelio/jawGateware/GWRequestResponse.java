/*
 * Wraps a native response record, kept at swigCPtr, whose fields are the unique id, result string,
 * status, request uri, body and directive, handler and request context. Each getter and setter
 * forwards one field to jawGatewareJNI together with the address. Unlike the other wrappers here,
 * it has no director connection and no ownership methods. Only the public constructor creates an
 * owned record.
 */
package com.melmelio.jawGateware;

public class GWRequestResponse {
  private long swigCPtr;
  protected boolean swigCMemOwn;

  protected GWRequestResponse(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(GWRequestResponse obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    // As in the other wrappers, ownership is dropped before freeing and the address is zeroed
    // either way, so a repeated delete or a later finalize does nothing.
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        jawGatewareJNI.delete_GWRequestResponse(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setUniqueID(long value) {
    jawGatewareJNI.GWRequestResponse_uniqueID_set(swigCPtr, this, value);
  }

  public long getUniqueID() {
    return jawGatewareJNI.GWRequestResponse_uniqueID_get(swigCPtr, this);
  }

  public void setResultString(String value) {
    jawGatewareJNI.GWRequestResponse_resultString_set(swigCPtr, this, value);
  }

  public String getResultString() {
    return jawGatewareJNI.GWRequestResponse_resultString_get(swigCPtr, this);
  }

  public void setStatus(int value) {
    jawGatewareJNI.GWRequestResponse_status_set(swigCPtr, this, value);
  }

  public int getStatus() {
    return jawGatewareJNI.GWRequestResponse_status_get(swigCPtr, this);
  }

  public void setUriReq(String value) {
    jawGatewareJNI.GWRequestResponse_uriReq_set(swigCPtr, this, value);
  }

  public String getUriReq() {
    return jawGatewareJNI.GWRequestResponse_uriReq_get(swigCPtr, this);
  }

  public void setBodyReq(String value) {
    jawGatewareJNI.GWRequestResponse_bodyReq_set(swigCPtr, this, value);
  }

  public String getBodyReq() {
    return jawGatewareJNI.GWRequestResponse_bodyReq_get(swigCPtr, this);
  }

  public void setDirectiveReq(String value) {
    jawGatewareJNI.GWRequestResponse_directiveReq_set(swigCPtr, this, value);
  }

  public String getDirectiveReq() {
    return jawGatewareJNI.GWRequestResponse_directiveReq_get(swigCPtr, this);
  }

  public void setHandler(SWIGTYPE_p_GWHandler value) {
    // A null handler is stored as address 0.
    jawGatewareJNI.GWRequestResponse_handler_set(swigCPtr, this, SWIGTYPE_p_GWHandler.getCPtr(value));
  }

  public SWIGTYPE_p_GWHandler getHandler() {
    long cPtr = jawGatewareJNI.GWRequestResponse_handler_get(swigCPtr, this);
    // The handler and request context getters return non-owning wrappers, or null when the stored
    // address is 0. Dropping these wrappers never frees the native object.
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWHandler(cPtr, false);
  }

  public void setRequestContext(SWIGTYPE_p_GWRequestContext value) {
    jawGatewareJNI.GWRequestResponse_requestContext_set(swigCPtr, this, SWIGTYPE_p_GWRequestContext.getCPtr(value));
  }

  public SWIGTYPE_p_GWRequestContext getRequestContext() {
    long cPtr = jawGatewareJNI.GWRequestResponse_requestContext_get(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_GWRequestContext(cPtr, false);
  }

  public GWRequestResponse() {
    this(jawGatewareJNI.new_GWRequestResponse(), true);
  }

}
