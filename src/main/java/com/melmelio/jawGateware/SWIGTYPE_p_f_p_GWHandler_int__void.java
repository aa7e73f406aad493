/*
 * Opaque handle for the native done-callback address passed to awGWStart; getCPtr returns the
 * stored address, or 0 for a null handle.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_GWHandler_int__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_GWHandler_int__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_GWHandler_int__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_GWHandler_int__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
