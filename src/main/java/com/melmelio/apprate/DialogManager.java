/*
 * Builds an AlertDialog from DialogOptions with up to three buttons, each of which updates stored
 * preferences through PreferenceHelper before calling the optional OnClickButtonListener with the
 * clicked button's constant. The positive button also launches a store intent chosen by StoreType;
 * the title, neutral and negative buttons appear only when the options ask for them.
 */
package com.melmelio.apprate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

final class DialogManager {

	private DialogManager() {
	}

	/**
	 * Returns the dialog without showing it; the caller must call show().
	 */
	static Dialog create(final Context context,
			final DialogOptions options) {
		final AlertDialog.Builder builder = Utils.getDialogBuilder(context);
		builder.setMessage(options.getMessageText(context));

		if (options.shouldShowTitle()) {
			builder.setTitle(options.getTitleText(context));
		}
		builder.setCancelable(options.getCancelable());

		View dialogOptionsView = options.getView();
		if (dialogOptionsView != null) {
			builder.setView(dialogOptionsView);
		}

		final OnClickButtonListener listener = options.getListener();
		builder.setPositiveButton(options.getPositiveText(context),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
                            DialogInterface dialog,
                            int which) {
						// Any store type other than GOOGLEPLAY, currently AMAZON, gets the Amazon
						// Appstore intent.
						Intent intent = options.getStoreType() == StoreType.GOOGLEPLAY
						? IntentHelper.createIntentForGooglePlay(context) : IntentHelper.createIntentForAmazonAppstore(context);

						context.startActivity(intent);
						// Runs after startActivity, so if launching the intent throws, the flag
						// stays set and the listener is not called.
						PreferenceHelper.setAgreeShowDialog(context, false);
						if (listener != null) {
							listener.onClickButton(which);
						}
					}
				});

		if (options.shouldShowNeutralButton()) {
			builder.setNeutralButton(options.getNeutralText(context),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
                                DialogInterface dialog,
                                int which) {
							// Unlike the other two buttons, this leaves the agree flag alone and
							// only records a remind interval.
							PreferenceHelper.setRemindInterval(context);
							if (listener != null) {
								listener.onClickButton(which);
							}
						}
					});
		}

		if (options.shouldShowNegativeButton()) {
			builder.setNegativeButton(options.getNegativeText(context),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
                                DialogInterface dialog,
                                int which) {
							PreferenceHelper.setAgreeShowDialog(context, false);
							if (listener != null) {
								listener.onClickButton(which);
							}
						}
					});
		}

		return builder.create();
	}
}
