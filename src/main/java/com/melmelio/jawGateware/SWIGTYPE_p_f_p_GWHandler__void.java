/*
 * Opaque handle for a native callback address that awGWTimer and awGWStop unwrap with getCPtr,
 * where a null handle gives 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_GWHandler__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_GWHandler__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_GWHandler__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_GWHandler__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
