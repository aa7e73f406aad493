/*
 * Opaque handle for a native callback address, used as awGWStart's observe callback and as
 * awGWNewRequestContext's request callback; getCPtr maps a null handle to 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_GWRequestResponse_p_void__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_GWRequestResponse_p_void__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_GWRequestResponse_p_void__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_GWRequestResponse_p_void__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
