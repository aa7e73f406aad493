/*
 * Static Java front end to the native gateway API declared in jawGatewareJNI. Each method unwraps
 * its handle arguments with getCPtr, where a null handle becomes address 0. Strings and numbers
 * pass through unchanged, and native results come back as they are. Methods that get a native
 * address back wrap it in a new handle object, or return null when the address is 0. The handler
 * from awGWInit and the contexts from the two context-creating calls are the handles that the
 * other methods take, and implementing jawGatewareConstants puts the state, mode, config, error
 * and ini constants in scope.
 */
package com.melmelio.jawGateware;

public class jawGateware implements jawGatewareConstants {

    /**
     * Gives null instead of a handle when the native side returns address 0. Each call wraps a
     * fresh handle, so two results are never the same Java object, even for the same address.
     */
    public static SWIGTYPE_p_p_char awGWGetRegistrableModuleList() {
        long cPtr = jawGatewareJNI.awGWGetRegistrableModuleList();
        return (cPtr == 0) ? null : new SWIGTYPE_p_p_char(cPtr, false);
    }

    /**
     * All four strings go to native code unchanged. The returned handler, or null on address 0, is
     * the first argument of most other methods in this class.
     */
    public static SWIGTYPE_p_GWHandler awGWInit(String aName, String aConfigFileName, String aParameters, String aSSLKeyPassPhrase) {
        long cPtr = jawGatewareJNI.awGWInit(aName, aConfigFileName, aParameters, aSSLKeyPassPhrase);
        return (cPtr == 0) ? null : new SWIGTYPE_p_GWHandler(cPtr, false);
    }

    public static boolean awGWRegister(SWIGTYPE_p_GWHandler aHandler, String aModuleName) {
        return jawGatewareJNI.awGWRegister(SWIGTYPE_p_GWHandler.getCPtr(aHandler), aModuleName);
    }

    public static boolean awGWRegisterAll(SWIGTYPE_p_GWHandler aHandler) {
        return jawGatewareJNI.awGWRegisterAll(SWIGTYPE_p_GWHandler.getCPtr(aHandler));
    }

    /**
     * Each of the four handles is unwrapped separately, so passing null for a callback or for user
     * data sends address 0 for that slot only. The int status comes straight from native code.
     */
    public static int awGWStart(SWIGTYPE_p_GWHandler aHandler, SWIGTYPE_p_f_p_GWHandler_int__void aDoneCallback, SWIGTYPE_p_f_p_GWRequestResponse_p_void__void anObserveCallback, SWIGTYPE_p_void aUserData) {
        return jawGatewareJNI.awGWStart(SWIGTYPE_p_GWHandler.getCPtr(aHandler), SWIGTYPE_p_f_p_GWHandler_int__void.getCPtr(aDoneCallback), SWIGTYPE_p_f_p_GWRequestResponse_p_void__void.getCPtr(anObserveCallback), SWIGTYPE_p_void.getCPtr(aUserData));
    }

    public static int awGWTimer(SWIGTYPE_p_GWHandler anHandler, long aDelay, SWIGTYPE_p_f_p_GWHandler__void aTimerCallback) {
        return jawGatewareJNI.awGWTimer(SWIGTYPE_p_GWHandler.getCPtr(anHandler), aDelay, SWIGTYPE_p_f_p_GWHandler__void.getCPtr(aTimerCallback));
    }

    public static int awGWStop(SWIGTYPE_p_GWHandler aHandler, SWIGTYPE_p_f_p_GWHandler__void aDoneCallback) {
        return jawGatewareJNI.awGWStop(SWIGTYPE_p_GWHandler.getCPtr(aHandler), SWIGTYPE_p_f_p_GWHandler__void.getCPtr(aDoneCallback));
    }

    public static int awGWDeinit(SWIGTYPE_p_GWHandler aHandler) {
        return jawGatewareJNI.awGWDeinit(SWIGTYPE_p_GWHandler.getCPtr(aHandler));
    }

    public static String awGWGetName(SWIGTYPE_p_GWHandler aHandler) {
        return jawGatewareJNI.awGWGetName(SWIGTYPE_p_GWHandler.getCPtr(aHandler));
    }

    public static int awGWGetState(SWIGTYPE_p_GWHandler aHandler) {
        return jawGatewareJNI.awGWGetState(SWIGTYPE_p_GWHandler.getCPtr(aHandler));
    }

    public static SWIGTYPE_p_GWRequestContext awGWNewRequestContext(SWIGTYPE_p_GWHandler anHandler, SWIGTYPE_p_f_p_GWRequestResponse_p_void__void aRequestCallback, SWIGTYPE_p_void aUserData) {
        long cPtr = jawGatewareJNI.awGWNewRequestContext(SWIGTYPE_p_GWHandler.getCPtr(anHandler), SWIGTYPE_p_f_p_GWRequestResponse_p_void__void.getCPtr(aRequestCallback), SWIGTYPE_p_void.getCPtr(aUserData));
        return (cPtr == 0) ? null : new SWIGTYPE_p_GWRequestContext(cPtr, false);
    }

    /**
     * Nothing here clears the handle's stored address, so the same Java object still unwraps to
     * its old address after this call.
     */
    public static void awGWFreeRequestContext(SWIGTYPE_p_GWRequestContext aContext) {
        jawGatewareJNI.awGWFreeRequestContext(SWIGTYPE_p_GWRequestContext.getCPtr(aContext));
    }

    /**
     * GET, POST, PUT and UPDATE share this shape and differ only in the native entry point they
     * reach. A null context or handler is sent as address 0.
     */
    public static void awGWRequestGET(SWIGTYPE_p_GWHandler aHandler, String anURI, String aBody, SWIGTYPE_p_GWRequestContext aContext) {
        jawGatewareJNI.awGWRequestGET(SWIGTYPE_p_GWHandler.getCPtr(aHandler), anURI, aBody, SWIGTYPE_p_GWRequestContext.getCPtr(aContext));
    }

    public static void awGWRequestPOST(SWIGTYPE_p_GWHandler aHandler, String anURI, String aBody, SWIGTYPE_p_GWRequestContext aContext) {
        jawGatewareJNI.awGWRequestPOST(SWIGTYPE_p_GWHandler.getCPtr(aHandler), anURI, aBody, SWIGTYPE_p_GWRequestContext.getCPtr(aContext));
    }

    public static void awGWRequestPUT(SWIGTYPE_p_GWHandler aHandler, String anURI, String aBody, SWIGTYPE_p_GWRequestContext aContext) {
        jawGatewareJNI.awGWRequestPUT(SWIGTYPE_p_GWHandler.getCPtr(aHandler), anURI, aBody, SWIGTYPE_p_GWRequestContext.getCPtr(aContext));
    }

    /**
     * Passes the response object as well as its address, which keeps the Java object reachable
     * until the native call returns.
     */
    public static void awGWFreeResponse(GWRequestResponse aResponse) {
        jawGatewareJNI.awGWFreeResponse(GWRequestResponse.getCPtr(aResponse), aResponse);
    }

    public static void awGWStartObserve(SWIGTYPE_p_GWHandler aHandler, String anURI) {
        jawGatewareJNI.awGWStartObserve(SWIGTYPE_p_GWHandler.getCPtr(aHandler), anURI);
    }

    public static void awGWStopObserve(SWIGTYPE_p_GWHandler aHandler, String anURI) {
        jawGatewareJNI.awGWStopObserve(SWIGTYPE_p_GWHandler.getCPtr(aHandler), anURI);
    }

    /**
     * Builds on an existing request context rather than on a handler. Like awGWNewRequestContext,
     * it returns null when the native side yields address 0.
     */
    public static SWIGTYPE_p_GWRequestContext awGWNewProviderContext(SWIGTYPE_p_GWRequestContext aRequestContext, SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void aProviderCallback, SWIGTYPE_p_void aUserData) {
        long cPtr = jawGatewareJNI.awGWNewProviderContext(SWIGTYPE_p_GWRequestContext.getCPtr(aRequestContext), SWIGTYPE_p_f_p_void_p_q_const__char_p_q_const__char_p_q_const__char_p_GWRequestContext__void.getCPtr(aProviderCallback), SWIGTYPE_p_void.getCPtr(aUserData));
        return (cPtr == 0) ? null : new SWIGTYPE_p_GWRequestContext(cPtr, false);
    }

    /**
     * Takes no handler: the context handle is the only native address passed, alongside the verb,
     * URI, body, status and result string.
     */
    public static void awGWProviderResponse(String aVerb, String anURI, String aBody, SWIGTYPE_p_GWRequestContext aContext, int aStatus, String aResultString) {
        jawGatewareJNI.awGWProviderResponse(aVerb, anURI, aBody, SWIGTYPE_p_GWRequestContext.getCPtr(aContext), aStatus, aResultString);
    }

    public static void awGWRequestUPDATE(SWIGTYPE_p_GWHandler aHandler, String anURI, String aBody, SWIGTYPE_p_GWRequestContext aContext) {
        jawGatewareJNI.awGWRequestUPDATE(SWIGTYPE_p_GWHandler.getCPtr(aHandler), anURI, aBody, SWIGTYPE_p_GWRequestContext.getCPtr(aContext));
    }

}
