package com.melmelio.apprate;

public final class R {
    private R() {
    }

    public static final class style {
        public static final int CustomButtonBarButtonStyle = 2131886316;
        public static final int CustomButtonBarStyle = 2131886317;
        public static final int CustomLollipopDialogStyle = 2131886318;

        private style() {
        }
    }

    public static final class string {
        public static final int rate_dialog_cancel = 2131821310;
        public static final int rate_dialog_message = 2131821311;
        public static final int rate_dialog_no = 2131821312;
        public static final int rate_dialog_ok = 2131821313;
        public static final int rate_dialog_title = 2131821314;

        private string() {
        }
    }
}
