package com.melmelio.gateware;

public final class R {
    public static final class raw {
        public static final int configpath = 2131689477;
        public static final int gateware = 2131689479;
    }

    public static final class string {
        public static final int app_name = 2131755068;
    }
}
