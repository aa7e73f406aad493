/*
 * Opaque handle for a native request-context address; getCPtr unwraps it for jawGateware calls,
 * and a null handle becomes 0.
 */
package com.melmelio.jawGateware;

public class SWIGTYPE_p_GWRequestContext {
  private long swigCPtr;

  protected SWIGTYPE_p_GWRequestContext(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_GWRequestContext() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_GWRequestContext obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
