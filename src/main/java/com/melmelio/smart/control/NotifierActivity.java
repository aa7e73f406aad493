/*
 * Shows and dismisses a shared wait dialog in response to local broadcasts, for activities that
 * extend this class. Each notify call sends an intent whose action is the sender's class name,
 * with a flag extra. While the activity is resumed, it listens on a fixed list of such class-name
 * actions: a progress flag builds and shows a ConnexionDialog, and a succeed flag dismisses it.
 * The receiver is registered in onResume and removed in onPause, which also cancels any dialog
 * still showing. Optional extras set the message, whether touching outside cancels the dialog, and
 * an automatic dismiss after a number of seconds.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.application.AwoxActivity;
import com.melmelio.smart.control.cloud.AccountCreationActivity;
import com.melmelio.smart.control.cloud.AccountViewActivity;
import com.melmelio.smart.control.cloud.AuthenticatorActivity;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.sensor.SensorControlActivity;
import com.melmelio.smart.control.switches.SwitchSettingsActivity;

public abstract class NotifierActivity extends AwoxActivity {
	static public final String EXTRA_DEVICE_UUID = "device_uuid";
	static public final String EXTRA_DEVICE_NAME = "device_name";
	
	/**
	 * Static, so one flag is shared by every instance of every subclass; the receiver ignores all
	 * broadcasts while it is false.
	 */
	private static boolean mActive = false;

	static public final String KEY_USER_MESSAGE 			= "USER_MESSAGE";
	static public final String KEY_PROGRESS_MESSAGE		= "PROGRESS_MESSAGE";
	static public final String KEY_SUCCEED_MESSAGE 	= "SUCCEED_MESSAGE";
	static public final String KEY_CANCEL_WITHOUT_DISPLAY = "CANCEL_WITHOUT_DISPLAY";
	static public final String KEY_CANCEL_TIMER = "CANCEL_TIMER";
	
	/**
	 * Only one dialog is tracked; a new one is built only when none is showing, and the timeout
	 * and pause logic act on whichever dialog is current.
	 */
	ConnexionDialog progressDialog;
	final Handler handler = new Handler();
	
	/**
	 * Posted by the receiver when a cancel timer is given; it closes the dialog only if it is
	 * still up.
	 */
	final Runnable timeoutDismiss = new Runnable() {
	    public void run() {
	        if (progressDialog != null && progressDialog.isShowing())
	        	progressDialog.dismiss();
	    }
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		mActive = true;
		// The same receiver is registered once per action name; a broadcast whose action is not
		// one of these class names never reaches it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(DeviceSettingsActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SwitchSettingsActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(DeviceControlActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SensorControlActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(GroupSettingsActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(DeviceWizardActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(MainActivity.class.getName()));
    	LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(AccountViewActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(AuthenticatorActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(LoginActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(AccountCreationActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(SwitchesScannerActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(UpdatePopUpActivity.class.getName()));
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, new IntentFilter(PendingActionActivity.class.getName()));

	}

	@Override
	protected void onPause() {
		super.onPause();
		mActive = false;
		// A single unregister removes the receiver from all the filters added in onResume.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
		if (progressDialog != null && progressDialog.isShowing()) {
			// cancel rather than dismiss, so the CancelListener runs and may finish the activity.
			progressDialog.cancel();
		}
	}

	private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			if (mActive) {
				// Progress is checked first, so an intent carrying both flags only opens the
				// dialog.
				if(intent.hasExtra(KEY_PROGRESS_MESSAGE)) {
					// A progress flag while a dialog is already showing is ignored, so repeated
					// requests do not stack dialogs.
					if (progressDialog == null || !progressDialog.isShowing()) {
						String msg = context.getResources().getString(R.string.please_wait);
	
						boolean cancelable = true;
						boolean closeOnCancel = false;
						// A caller-supplied message replaces the default text, makes the dialog
						// non-cancelable and leaves closeOnCancel false.
						if (intent.hasExtra(KEY_USER_MESSAGE)) {
							msg = intent.getStringExtra(KEY_USER_MESSAGE);
							cancelable = false;
						} else {						
							// Device and sensor control activities are finished when the wait dialog is cancelled
							if (intent.getAction().equals(DeviceControlActivity.class.getName()) || 
								intent.getAction().equals(SensorControlActivity.class.getName()) ) {
								closeOnCancel = true;
							}
						}
	
						progressDialog = new ConnexionDialog(NotifierActivity.this, msg, cancelable, getDialogThemeId());
						// With this extra, touching outside cancels the dialog whatever cancelable
						// is; only the extra's presence is checked, not its value.
						if (intent.hasExtra(KEY_CANCEL_WITHOUT_DISPLAY)) {
							progressDialog.setCanceledOnTouchOutside(true);
						} else {
							progressDialog.setCanceledOnTouchOutside(cancelable);
						}
						// Seconds, read with a default of 0, so a missing extra sets no timer; for
						// example, 3 posts timeoutDismiss after 3000 ms.
						int dismissCounter = intent.getIntExtra(KEY_CANCEL_TIMER, 0);
						if (dismissCounter > 0) {
							// Removing the pending timeout on any dismiss keeps an earlier timer
							// from closing a later dialog.
							progressDialog.setOnDismissListener(
									new DialogInterface.OnDismissListener(){			
										public void onDismiss(DialogInterface arg0) {
											handler.removeCallbacks(timeoutDismiss);
										}
									});
							handler.postDelayed(timeoutDismiss, dismissCounter * 1000);
						}
	
						CancelListener cancelListener = new CancelListener(closeOnCancel);
						progressDialog.setOnCancelListener(cancelListener);
	
						// show is reached only after the message, touch-outside setting and both
						// listeners are in place, so none is missing when the dialog appears.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressDialog.show();
							}
						});
					}
				} else if (intent.hasExtra(KEY_SUCCEED_MESSAGE)) {
					// A succeed flag with no dialog showing does nothing.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
	
			}
		}
	};

	/**
	 * Finishes the activity on cancel only when the progress broadcast came from the device or
	 * sensor control action without a user message; otherwise cancelling just closes the dialog.
	 */
	class CancelListener implements DialogInterface.OnCancelListener {
		/** Whether the activity is finished when the dialog is cancelled */
		boolean finishOnCancel = false;
		
		CancelListener(boolean finishOnCancel) {
			this.finishOnCancel = finishOnCancel;
		}

		@Override
		public void onCancel(DialogInterface arg0) {

			if(finishOnCancel) {
				NotifierActivity.this.finish();
			}
		}
	}
	
 	/**
 	 * Broadcasts the given action flag to the receiver of the calling activity.
 	 */
 	public void notify(Context context, String action) {
 		// The action is the caller's runtime class name, so the broadcast reaches a receiver only
 		// if that name is among those registered in onResume; the flag is stored as a boolean
 		// extra named by action.
 		Intent i = new Intent(context.getClass().getName());
 		i.putExtra(action, true);
 		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
 	}
 	
	/**
	 * Broadcasts the given action flag together with a message to show.
	 */
	public void notify(Context context, String action, String msg) {
		notify(context, action, msg, false, 0);
	}
	
	/**
	 * Broadcasts the given action flag together with a message to show.
	 * @param context
	 * @param action
	 * @param msg
	 * @param cancel_without_display lets the dialog be cancelled by touching outside.
	 * @param timer seconds after which the dialog is dismissed, if positive.
	 */
	public void notify(Context context, String action, String msg, boolean cancel_without_display, int timer) {
		// Always adds KEY_USER_MESSAGE, so a progress dialog started this way is non-cancelable
		// and shows msg instead of the default text.
		Intent i = new Intent(context.getClass().getName());
		i.putExtra(action, true);
		i.putExtra(KEY_USER_MESSAGE, msg);
		
		if (cancel_without_display) {
			// The value is a string, but the receiver checks only that the extra exists.
			i.putExtra(KEY_CANCEL_WITHOUT_DISPLAY , "true");
		}
		
		// Zero or negative timers are left out, so the dialog stays until it is dismissed some
		// other way.
		if(timer > 0) {
			i.putExtra(KEY_CANCEL_TIMER, timer);
		}
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(i);
	}
}
