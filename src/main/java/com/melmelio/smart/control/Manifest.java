package com.melmelio.smart.control;

/**
 * Wrapper class for the application manifest.
 */
public final class Manifest {
    /**
     * Permission.
     */
    public static final class permission {

        /**
         * To receive GCM messages.
         */
        public static final String C2D_MESSAGE = "com.melmelio.smart.control.permission.C2D_MESSAGE";
    }
}
