/*
 * Opaque handle for the native provider-callback address taken by awGWNewProviderContext. Both
 * constructors are protected, so only code in this package or a subclass can create one; getCPtr
 * returns the stored address, or 0 for a null handle.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void {
  private long swigCPtr;

  protected SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
