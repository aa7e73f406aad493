/*
 * Shows a non-cancelable warning dialog for a mesh light whose record is either marked "unpaired"
 * or already configured, offering to keep or reset it, or to delete or ignore it. Pressing the add
 * button shows a progress dialog, obtains a controller and connects. onConnected then writes
 * group, address and network credentials for an unpaired device, or a bare "mesh_network" write
 * otherwise. A true "mesh_network" read, or a "mesh_network" write on the second path, closes both
 * dialogs. onDismiss then unregisters and disconnects. Use init() or create() so the show and
 * dismiss listeners are attached.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.db.DevicesHelper;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.CredentialsUtils;
import com.melmelio.core.util.MeshUtils;

import java.util.Map;

class UnpairedMeshDialog extends AlertDialog.Builder implements DeviceController.DeviceListener, View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnDismissListener {
	private Device mDevice;
	private DeviceController mDeviceController;
	private Activity mContext;
	private ProgressDialog mProgressDlg;
	/**
	 * Set only in create(); onShow and dismiss() read the views and state through it.
	 */
	private AlertDialog mAlertDialog;
	private String mFriendlyName;

	@SuppressLint("InflateParams")
	UnpairedMeshDialog(Activity parent, Device device, String friendlyName) {
		super(parent);
		mContext = parent;
		mDevice = device;
		mFriendlyName = friendlyName;
		// The Back key cannot close it, so it ends only through dismiss() below.
		setCancelable(false);
		setTitle(mContext.getText(R.string.warning));
		setView(mContext.getLayoutInflater().inflate(R.layout.dialog_unpaired_mesh, null));
	}

	@Override
	public AlertDialog create() {
		// create() is overridden so the show and dismiss listeners are attached to every dialog
		// this builder makes.
		mAlertDialog = super.create();
		mAlertDialog.setOnShowListener(this);
		mAlertDialog.setOnDismissListener(this);

		return mAlertDialog;
	}

	@Override
	public void onConnected(DeviceController controller) {
		mDeviceController = controller;
		// The "unpaired" friendly name selects the pairing path; any other value takes the bare
		// "mesh_network" write path.
		if (mDevice.friendlyName.equals("unpaired"))
			add();
		else
			kickOut();
	}

	@Override
	public void onDisconnected(DeviceController controller, int... errorCodes) {
		// Any disconnect, including one in the middle of pairing, closes both dialogs; the
		// resulting onDismiss calls disconnect() again on the same controller.
		dismiss();
		Toast.makeText(mContext, R.string.popup_connection_interrupted, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onWrite(DeviceController controller, String property, Object... values) {
		// Only the non-unpaired path ends on a write; the unpaired path's own "mesh_network" write
		// waits for the read result instead.
		if (!mDevice.friendlyName.equals("unpaired")) {
			if (property.equals("mesh_network"))
				dismiss();
		}
	}

	@Override
	public void onRead(DeviceController controller, String property, Object... values) {
		if (property.equals("mesh_network")) {
			if (values.length != 0 && values[0] instanceof Boolean) {
				Boolean val = (Boolean) values[0];
				// Only a true Boolean value closes the dialogs; this first drops the device's uuid
				// entry from the default shared preferences.
				if (val) {
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
					pref.edit().remove(mDevice.uuid).apply();
					dismiss();
				}
			}
		}
	}

	@Override
	public void onChange(DeviceController controller, String property, Object... values) {
	}

	public void init() {
		create().show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.add_btn) {
			// connect() is posted to the UI thread because it creates and shows a ProgressDialog.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					connect();
				}
			});
		} else if (v.getId() == R.id.remove_btn) {
			// For an unpaired device this button deletes the record; otherwise it only closes the
			// dialog.
			if (mDevice.friendlyName.equals("unpaired"))
				remove();
			else
				dismiss();
		}
	}

	private void remove() {
		HomeDbHelper dbHelper = new HomeDbHelper(mContext);
		// Clears the device's pending delayed mesh operation before deleting its row, then closes
		// the helper before dismissing.
		DelayedMeshOperationManager.removeOperation(mContext, mDevice.uuid);
		DevicesHelper.removeDevice(dbHelper, mDevice);
		dbHelper.close();

		dismiss();
	}

	private void connect() {
		showProgressDialog();

		// The controller is kept as soon as it is obtained, so that onDismiss can release it
		DeviceController controller = DeviceManager.getInstance().getController(mDevice, true);
		mDeviceController = controller;
		controller.registerDeviceListener(this);
		controller.connect();
	}

	private void add() {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				changeDialogMessage(mContext.getString(R.string.progress_initializing));
				// Runs before setMeshAddress, so the group write is addressed with the meshId the
				// device has before a new one is assigned.
				setMeshGroup(mDeviceController);
				setMeshAddress(mDeviceController);
				setMeshNetwork(mDeviceController);
			}
		});
	}

	private void kickOut() {
		try {
			// Sleeps 400 ms on whichever thread delivered onConnected, before the write is posted
			// to the UI thread.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				mDeviceController.write("mesh_network");
			}
		});
	}

	private void showProgressDialog() {
		mProgressDlg = new ProgressDialog(mContext);
		mProgressDlg.setMessage(mContext.getText(R.string.popup_connecting));
		mProgressDlg.setCanceledOnTouchOutside(false);
		mProgressDlg.show();
	}

	private void changeDialogMessage(final String message) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// mProgressDlg is non-null here because connect() shows it before any controller
				// callback can arrive.
				mProgressDlg.setMessage(message);
			}
		});
	}

	@Override
	public void onShow(DialogInterface dialog) {
		TextView informationTv = (TextView) mAlertDialog.findViewById(R.id.information_tv);
		Button removeBtn = (Button) mAlertDialog.findViewById(R.id.remove_btn);
		Button addBtn = (Button) mAlertDialog.findViewById(R.id.add_btn);

		// The text and the button labels depend on the path; the click handling in onClick
		// branches on the same test.
		if (mDevice.friendlyName.equals("unpaired")) {
			String info = String.format(getContext().getString(R.string.unpaired_mesh_light_dialog_text), mFriendlyName);
			informationTv.setText(info);

			removeBtn.setText(R.string.delete);
			addBtn.setText(R.string.keep);
		} else {
			String info = String.format(getContext().getString(R.string.unreset_mesh_light_dialog_text), mFriendlyName);
			informationTv.setText(info);
			removeBtn.setText(R.string.ignore);
			addBtn.setText(R.string.reset);
		}

		removeBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Set once connect() obtains the controller, so any controller that was asked to connect is
		// released here.
		if (mDeviceController != null) {
			mDeviceController.unregisterDeviceListener(this);
			mDeviceController.disconnect();
		}
	}

	private void setMeshAddress(DeviceController controller) {
		// The address is split into two bytes and sent low byte first, e.g. meshId 0x1234 gives
		// meshMsb 0x12 and meshLsb 0x34, written as 0x34, 0x12.
		mDevice.meshId = MeshUtils.createMeshId(mContext, mDevice.hardwareAddress);
		byte meshMsb = (byte) ((mDevice.meshId >> 0x08) & 0xFF);
		byte meshLsb = (byte) (mDevice.meshId & 0xFF);
		controller.write("mesh_address", meshLsb, meshMsb);
	}

	private void setMeshNetwork(DeviceController controller) {
		// Any of the three keys missing from the map gives a null value in the write.
		Map<String, String> credentials = CredentialsUtils.getCredentialsWithInit(mContext);
		String meshName = credentials.get("MESH_NAME");
		String meshPassword = credentials.get("MESH_PASSWORD");
		String longTermKey = credentials.get("MESH_LTK");
		controller.write("mesh_network", meshName, meshPassword, longTermKey);
	}

	/**
	 * The cast requires the controller to be a TelinkMeshController; any other type throws
	 * ClassCastException.
	 */
	private void setMeshGroup(DeviceController controller) {
		((TelinkMeshController) controller).writeInternal(mDevice.meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(mContext, mDevice)});
	}

	private void dismiss() {
		// Both checks let this run more than once and before either dialog exists, since
		// disconnect and the callbacks can each call it.
		if (mProgressDlg != null && mProgressDlg.isShowing())
			mProgressDlg.dismiss();
		if (mAlertDialog != null && mAlertDialog.isShowing())
			mAlertDialog.dismiss();
	}
}
