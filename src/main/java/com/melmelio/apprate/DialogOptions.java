/*
 * Holds the rate dialog's texts as string resource ids plus flags for the title, buttons,
 * cancelling and store. The text getters turn those ids into strings through the caller's context
 * at call time. AppRate owns one instance and sets its neutral button flag through
 * setShowLaterButton.
 */
package com.melmelio.apprate;

import android.content.Context;
import android.view.View;

/**
 * What the rate dialog shows: its texts, which buttons it has and which store it opens.
 */
final class DialogOptions {

	/**
	 * The later button is shown by default; AppRate.setShowLaterButton is the way to switch it
	 * off.
	 */
	private boolean showNeutralButton = true;

	private boolean showNegativeButton = true;

	private boolean showTitle = true;

	private boolean cancelable = false;

	private StoreType storeType = StoreType.GOOGLEPLAY;

	private int titleResId = R.string.rate_dialog_title;

	private int messageResId = R.string.rate_dialog_message;

	private int textPositiveResId = R.string.rate_dialog_ok;

	private int textNeutralResId = R.string.rate_dialog_cancel;

	private int textNegativeResId = R.string.rate_dialog_no;

	/**
	 * view and listener both start null, so getView and getListener return null until they are
	 * set.
	 */
	private View view;

	private OnClickButtonListener listener;

	boolean shouldShowNeutralButton() {
		return showNeutralButton;
	}

	void setShowNeutralButton(boolean showNeutralButton) {
		this.showNeutralButton = showNeutralButton;
	}

	boolean shouldShowNegativeButton() {
		return showNegativeButton;
	}

	boolean shouldShowTitle() {
		return showTitle;
	}

	boolean getCancelable() {
		return cancelable;
	}

	StoreType getStoreType() {
		return storeType;
	}

	/**
	 * Each call looks the string up again, so the text follows the language of the context passed
	 * in.
	 */
	String getTitleText(Context context) {
		return context.getString(titleResId);
	}

	String getMessageText(Context context) {
		return context.getString(messageResId);
	}

	String getPositiveText(Context context) {
		return context.getString(textPositiveResId);
	}

	String getNeutralText(Context context) {
		return context.getString(textNeutralResId);
	}

	String getNegativeText(Context context) {
		return context.getString(textNegativeResId);
	}

	View getView() {
		return view;
	}

	OnClickButtonListener getListener() {
		return listener;
	}
}
