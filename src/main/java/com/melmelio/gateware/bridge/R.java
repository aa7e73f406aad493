package com.melmelio.gateware.bridge;

public final class R {
    private R() { }

    public static final class raw {
        private raw() { }
        /**
         * Gateware config json resource
         */
        public static final int configpath = 0x7f100006;
        public static final int gateware = 2131689479;
    }

    public static final class string {
        private string() { }
        /**
         * App name resource
         */
        public static final int app_name = 0x7f110054;
    }
}
