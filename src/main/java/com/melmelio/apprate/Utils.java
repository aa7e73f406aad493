package com.melmelio.apprate;

import android.app.AlertDialog;
import android.content.Context;

final class Utils {

	private Utils() {
	}

	/**
	 * The rate dialog's builder, themed with the package's own dialog style.
	 */
	static AlertDialog.Builder getDialogBuilder(Context context) {
		return new AlertDialog.Builder(context, R.style.CustomLollipopDialogStyle);
	}
}
