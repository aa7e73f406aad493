/*
 * Drives a one-button screen that sends a "rescue_pebble" command with a 15-second duration to a
 * mesh device and then shows a countdown. onCreate picks a controller for a device whose friendly
 * name equals the stored mesh name and whose advertised firmware is at least 1.2. When none is
 * found there, onScan picks one later from scan results. A click sets mIsRescuePebbleStarted and
 * calls startRescuePebbleMode, which clears the flag, registers this activity as device listener
 * and either writes at once or connects first so onConnected writes. onWrite then drops the
 * listener, disconnects and runs the countdown, while onDisconnected and two 10-second timeouts
 * reset the screen on failure.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.util.OtaUtils;

public class RescuePebbleActivity extends ToolbarActivity implements View.OnClickListener, DeviceScanner.OnScanListener, DeviceController.DeviceListener {
	/**
	 * Used both as the command value and as the countdown length, 15 × 1000 ms in onWrite.
	 */
	private static final int RESCUE_PEBBLE_DURATION = 15;
	
	private Button mStartRescuePebble;
	private ProgressBar mProgressBar;
	private LinearLayout mLayoutButton;
	private TextView mError, mHelp;
	private CountDownTimer mCountDownTimer;
	private DeviceController mDeviceController;
	private DeviceScanner mScanner;
	/**
	 * True from a click until startRescuePebbleMode dispatches the command; while it stays true,
	 * onScan keeps the button disabled and the click's 10-second check shows the error.
	 */
	private boolean mIsRescuePebbleStarted;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The whole screen content is one header view hosted as the only item of a RecyclerView
		// through ViewAdapter, so every widget below is looked up in that inflated view.
		final RecyclerView listView = (RecyclerView) findViewById(android.R.id.list);
		final View view = LayoutInflater.from(this).inflate(R.layout.activity_rescue_pebble_header, listView, false);
		// Use View adapter
		listView.setAdapter(new ViewAdapter(view));
		mStartRescuePebble = (Button) view.findViewById(R.id.start_rescue_pebble);
		mStartRescuePebble.setOnClickListener(this);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		mLayoutButton = (LinearLayout) view.findViewById(R.id.layout_button);
		mError = (TextView) view.findViewById(R.id.error);
		mHelp = (TextView) view.findViewById(R.id.help);
		
		ImageView cover = (ImageView) findViewById(R.id.cover);
		cover.setImageResource(R.drawable.cover_rescue_pebble);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// With no mesh devices known, the scanner is never registered, so onScan cannot later
		// enable the button.
		if(MeshUtils.getMeshDevicesCount(this, false) != 0) {
			mScanner = DeviceScanner.getInstance();
			mScanner.registerOnScanListener(this);
			
			// An already connected controller is preferred; otherwise the first valid scanned
			// device that passes the checks is used.
			DeviceController deviceController = DeviceManager.getInstance().getConnectedController();
			if(deviceController != null && deviceController.isConnected() && isRescuePebbleSupported(deviceController.getDevice())) {
				mDeviceController = deviceController;
			} else {
				for(Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
					// A matching but too old device only sets the out-of-date text and the loop
					// goes on, so a later supported match still wins; that text shows only if no
					// controller results.
					if(device.isValid() && OtaUtils.isMeshDevice(device) && device.friendlyName.equals(getSharedPreferences("com.melmelio.core.model.Mesh", 0).getString("mesh_name", ""))) {
						if(isRescuePebbleSupported(device)) {
							mDeviceController = DeviceManager.getInstance().getController(device, false);
							break;
						} else
							mError.setText(getString(R.string.rescue_pebble_device_out_of_date));
					}
				}
			}
			
			boolean isDeviceFound = mDeviceController != null;
			mStartRescuePebble.setEnabled(isDeviceFound);
			mStartRescuePebble.setActivated(isDeviceFound);
			// When nothing is found here, the button stays disabled until onScan reports a
			// supported device.
			if(!isDeviceFound) {
				mLayoutButton.setVisibility(View.GONE);
				mError.setVisibility(View.VISIBLE);
			}
		} else {
			mLayoutButton.setVisibility(View.GONE);
			mError.setText(getString(R.string.rescue_pebble_no_mesh_device));
			mError.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_rescue_pebble);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Listeners and the connection are released, DeviceManager is reset, and a running
		// countdown is cancelled so its onFinish cannot touch this destroyed screen.
		if(mScanner != null)
			mScanner.unregisterOnScanListener(this);
		
		if(mDeviceController != null) {
			mDeviceController.unregisterDeviceListener(this);
			mDeviceController.disconnect();
		}
		
		DeviceManager.getInstance().reset();
		
		if(mCountDownTimer != null) {
			mCountDownTimer.cancel();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onClick(final View v) {
		// The error text is preset to "no device found" while still hidden; the delayed check
		// below reveals it only if the command was never dispatched.
		mStartRescuePebble.setEnabled(false);
		mStartRescuePebble.setActivated(false);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setIndeterminate(true);
		mHelp.setVisibility(View.GONE);
		mError.setText(getString(R.string.rescue_pebble_no_device_found));
		mIsRescuePebbleStarted = true;
		
		// After 10 s a flag that is still set means startRescuePebbleMode never had a controller,
		// so the button area is replaced by the error.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mIsRescuePebbleStarted) {
					mStartRescuePebble.setEnabled(false);
					mStartRescuePebble.setActivated(false);
					mProgressBar.setVisibility(View.INVISIBLE);
					mLayoutButton.setVisibility(View.GONE);
					mError.setVisibility(View.VISIBLE);
					mIsRescuePebbleStarted = false;
				}
			}
		}, 10000);
		// With no controller yet this call does nothing, and the flag stays set for onScan to act
		// on.
		startRescuePebbleMode();
	}
	
	@Override
	public void onScan(final DeviceScanner deviceScanner, final Device device) {
		// Considered only while no controller is chosen, so the first matching advertisement wins
		// and later ones are ignored.
		if(mDeviceController == null && OtaUtils.isMeshDevice(device) && device.friendlyName.equals(getSharedPreferences("com.melmelio.core.model.Mesh", 0).getString("mesh_name", ""))) {
			if(isRescuePebbleSupported(device)) {
				// A pending click keeps the button disabled; startRescuePebbleMode below then
				// sends the command because the flag is still set.
				if(!mIsRescuePebbleStarted) {
					mStartRescuePebble.setEnabled(true);
					mStartRescuePebble.setActivated(true);
				}
				mError.setVisibility(View.GONE);
				mLayoutButton.setVisibility(View.VISIBLE);
				
				mDeviceController = DeviceManager.getInstance().getController(device, false);
				
				startRescuePebbleMode();
			} else {
				mLayoutButton.setVisibility(View.GONE);
				mError.setText(getString(R.string.rescue_pebble_device_out_of_date));
				mError.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onScanStarted(final DeviceScanner deviceScanner) {
		// Nothing to do
	}
	
	@Override
	public void onScanFinished(final DeviceScanner deviceScanner) {
		// Nothing to do
	}
	
	@Override
	public String[] onRegisterScanner() {
		return new String[] { "BLE_SCANNER" };
	}
	
	@Override
	public void onMtuChanged(final int mtu, final int status) {
		// Nothing to do
	}
	
	@Override
	public void onConnected(final DeviceController deviceController) {
		// Send the rescue pebble command
		deviceController.write("rescue_pebble", RESCUE_PEBBLE_DURATION);
	}
	
	@Override
	public void onDisconnected(final DeviceController deviceController, final int... errorCodes) {
		// Treated as failure: the controller is dropped so onScan may choose a device again, and
		// the button is re-enabled.
		deviceController.unregisterDeviceListener(this);
		mDeviceController = null;
		
		// Reset the display
		mStartRescuePebble.setEnabled(true);
		mStartRescuePebble.setActivated(true);
		mProgressBar.setVisibility(View.INVISIBLE);
		
		Toast.makeText(RescuePebbleActivity.this, R.string.rescue_pebble_failed, Toast.LENGTH_LONG).show();
		mIsRescuePebbleStarted = false;
	}
	
	@Override
	public void onWrite(final DeviceController deviceController, final String key, final Object... values) {
		if(key.equals("rescue_pebble")) {
			// Disable auto-connection
			DeviceManager.getInstance().disableAutoConnect();
			
			// The listener is removed before the delayed disconnect so that deliberate disconnect
			// does not reach onDisconnected and show the failure toast.
			deviceController.unregisterDeviceListener(this);
			
			// Disconnect the device
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					deviceController.disconnect();
				}
			}, 200);
			
			// Start the count down
			mProgressBar.setIndeterminate(false);
			mProgressBar.setProgress(0);
			mHelp.setVisibility(View.VISIBLE);
			// 15000 ms at a 150 ms interval gives about 100 ticks of +1 each, and onFinish then
			// sets the progress to exactly 100.
			mCountDownTimer = new CountDownTimer(RESCUE_PEBBLE_DURATION * 1000, 150) {
				@Override
				public void onTick(long millisUntilFinished) {
					mProgressBar.setProgress(mProgressBar.getProgress() + 1);
				}
				
				@Override
				public void onFinish() {
					mStartRescuePebble.setEnabled(true);
					mStartRescuePebble.setActivated(true);
					mProgressBar.setProgress(100);
					mHelp.setVisibility(View.GONE);
					
					new AlertDialog.Builder(RescuePebbleActivity.this).setMessage(getString(R.string.rescue_pebble_finished)).setPositiveButton(android.R.string.ok, null).show();
					mIsRescuePebbleStarted = false;
					// Clearing the controller lets onScan choose a device again for another run.
					mDeviceController = null;
				}
			}.start();
		}
	}
	
	@Override
	public void onRead(final DeviceController deviceController, final String key, final Object... values) {
		// Nothing to do
	}
	
	@Override
	public void onChange(final DeviceController deviceController, final String key, final Object... values) {
		// Nothing to do
	}
	
	private boolean isRescuePebbleSupported(final Device device) {
		if(OtaUtils.isMeshDevice(device) && device.friendlyName.equals(getSharedPreferences("com.melmelio.core.model.Mesh", 0).getString("mesh_name", ""))) {
			String firmwareVersion = OtaUtils.getFirmwareVersionAdvertised(device);
			if(firmwareVersion != null) {
				// For example "1.2" gives major 1 and minor 2 and passes, "1.1" fails on the
				// minor, and "2.0" passes on the major alone; a null advertised version counts as
				// unsupported.
				String[] versionParts = firmwareVersion.split("\\.");
				return (Integer.parseInt(versionParts[0]) > 1) || (Integer.parseInt(versionParts[0]) == 1 && Integer.parseInt(versionParts[1]) >= 2);
			}
		}
		return false;
	}
	
	private void startRescuePebbleMode() {
		// Runs only with a pending click and a known controller; clearing the flag marks the
		// command as dispatched, which silences the click's 10-second check.
		if(mIsRescuePebbleStarted && mDeviceController != null) {
			mIsRescuePebbleStarted = false;
			
			mDeviceController.registerDeviceListener(this);
			// An open link gets the command at once; otherwise onConnected sends it once the
			// connect completes.
			if(mDeviceController.isConnected())
				mDeviceController.write("rescue_pebble", RESCUE_PEBBLE_DURATION);
			else {
				mDeviceController.connect();
				// Failed case
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Gives up when the connection is still pending after 10 s. A cleared
						// controller was already reported by onDisconnected, and a completed
						// connection leaves the state as it is.
						if(mDeviceController != null && mDeviceController.isConnecting()) {
							if(mDeviceController != null) {
								mDeviceController.unregisterDeviceListener(RescuePebbleActivity.this);
								mDeviceController.disconnect();
								mDeviceController = null;
							}
							
							// Reset the display
							mStartRescuePebble.setEnabled(true);
							mStartRescuePebble.setActivated(true);
							mProgressBar.setVisibility(View.INVISIBLE);
							
							Toast.makeText(RescuePebbleActivity.this, R.string.rescue_pebble_failed, Toast.LENGTH_LONG).show();
						}
					}
				}, 10000);
			}
		}
	}
	
	/**
	 * Adapter with exactly one item that wraps the header view passed in; onBindViewHolder binds
	 * nothing.
	 */
	public static class ViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private View mView;
		
		ViewAdapter(final View view) {
			mView = view;
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			// The same view is returned on every call, which relies on there being a single item.
			return new RecyclerView.ViewHolder(mView) {
			};
		}
		
		@Override
		public int getItemCount() {
			return 1;
		}
		
		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
			// Nothing to do
		}
	}
}
