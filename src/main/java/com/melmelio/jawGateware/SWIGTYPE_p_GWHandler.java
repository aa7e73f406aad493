/*
 * Holds a bare native handler address and has no delete or finalize, so it never frees it.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_GWHandler {
  private long swigCPtr;

  protected SWIGTYPE_p_GWHandler(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_GWHandler() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_GWHandler obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
