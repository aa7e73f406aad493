package com.melmelio.apprate;

public final class R {
	private R() {
		// Nothing to do
	}

	public static final class string {
		public final static int rate_dialog_title = 2131821276;
		public final static int rate_dialog_message = 2131821273;
		public final static int rate_dialog_ok = 2131821275;
		public final static int rate_dialog_cancel = 2131821272;
		public final static int rate_dialog_no = 2131821274;

		private string() {
		}
	}

	public static final class style {
		public static final int CustomButtonBarStyle = 2131886315;
		public static final int CustomButtonBarButtonStyle = 2131886314;
		public static final int CustomLollipopDialogStyle = 2131886316;

		private style() {
		}
	}
}
