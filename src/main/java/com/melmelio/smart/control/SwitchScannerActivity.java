/*
 * Lists nearby switches reported by the BLE scanner that are not yet stored in the devices table,
 * and starts installation for the one tapped. A three-second timer opens a help dialog unless
 * onScan has listed a device first. A tap normally opens DeviceWizardActivity. SMS-M devices with
 * firmware below 1.4, or none advertised, need an update first: one already in DFU goes straight
 * to GenericOTAActivity. Others are connected through a DeviceController and sent switch_command
 * 3, and move to the update once onWrite sees that write. The scan listener lives between onResume
 * and onPause.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.DeviceUtils;

public class SwitchScannerActivity extends ToolbarActivity
		implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener,
														DeviceController.DeviceListener,
														AdapterView.OnItemLongClickListener {


	/**
	 * onActivityResult matches this request code to recognise the wizard's result.
	 */
	private static final int REQUEST_CODE_DEVICE_WIZARD = 1;
	/**
	 * Milliseconds before the help dialog may open when nothing has been listed.
	 */
	private static final int mTimeout = 3000;

	private AlertDialog mAlertDialog;
	/**
	 * True until onScan lists a device; the timer's onFinish reads it to decide whether to show
	 * help.
	 */
	private boolean mEmptyScan;
	private Adapter mAdapter;
	private DeviceScanner mScanner;
	private HomeDbHelper mHelper;
	private CountDownTimer mCountDownTimer;
	/**
	 * Set only by the tap path that connects to a device, so onDestroy can unregister this
	 * listener from it.
	 */
	private DeviceController mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mToolbar.setNavigationIcon(R.drawable.ic_close);
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});


		mAdapter  = new Adapter(this);
		mScanner  = DeviceScanner.getInstance();
		mHelper   = new HomeDbHelper(this);

		// Create dialogs
		mAlertDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.help)
				.setView(View.inflate(this, R.layout.dialog_switch_help, null))
				.create();

		mEmptyScan = true;
		// onTick does nothing; the timer only provides a single 3000 ms delay that is checked in
		// onFinish.
		mCountDownTimer = new CountDownTimer(mTimeout, 1000L) {
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish()
			{
				if (mEmptyScan)
				{
					mAlertDialog.show();
				}
			}
		};

		// Started once per activity creation, so help opens automatically at most once; onResume
		// does not restart the timer.
		mCountDownTimer.start();

		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setEmptyView(findViewById(android.R.id.empty));
		lv.setAdapter(mAdapter);

		lv.setOnItemClickListener(this);
		lv.setOnItemLongClickListener(this);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_switch_scanner);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// If the wizard returns RESULT_OK, the activity finishes with the result set in
		// onItemClick. Any other wizard result replaces that result with RESULT_CANCELED and
		// leaves the list open.
		if(requestCode == REQUEST_CODE_DEVICE_WIZARD){
			if(resultCode == RESULT_OK){
				finish();
			}
			else{
				setResult(RESULT_CANCELED);
			}
		}
	}

	@Override
	public String[] onRegisterScanner() {
		return new String[] { "BLE_SCANNER" };
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is emptied on each resume and refilled by new scan results.
		mAdapter.clear();
		mScanner.registerOnScanListener(this);
	}

	@Override
	protected void onPause() {
		// Sends SUCCEED_MESSAGE, the same notification issued in onDisconnected and before the OTA
		// screen opens, each time the screen pauses.
		notify(this, "SUCCEED_MESSAGE");
		super.onPause();
		mScanner.unregisterOnScanListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Cancelling the timer keeps onFinish from showing the dialog after destruction. The
		// controller listener is removed only if the connect path set mController.
		mHelper.close();
		mCountDownTimer.cancel();
		if (mController != null) {
			mController.unregisterDeviceListener(this);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_switch_scanner, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result;

		switch(item.getItemId()) {

			case R.id.help:
				mAlertDialog.show();

				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}
	@Override
	public void onScanStarted(DeviceScanner scanner) {

	}

	@Override
	public void onScanFinished(DeviceScanner scanner) {

	}

	/**
	 * A scan result is listed only if no stored device has its uuid, it is not already in the
	 * adapter, and DeviceUtils.isSwitch accepts it.
	 */
	@Override
	public void onScan(DeviceScanner scanner, Device device) {
		// The projection is empty because only the row count is used.
		String[] projection = { };

		String uuid = device.uuid;

		// For SMS-M, the address inside the manufacturer-specific data (AD type 0xFF) can differ
		// from the advertising address. In that case the uuid looked up is derived from the inner
		// address, so a switch stored under it is not offered again.
		if(device.modelName.equals("SMS-M")) {
			AdvertisingPacket advertisingPacket = AdvertisingPacket.from(device.scanRecord, (byte) 0xFF);
			if (advertisingPacket != null) {
				String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(advertisingPacket.data, null);
				if (!hardwareAddress.equals(device.hardwareAddress)) {
					uuid = HardwareUtils.getUuid(hardwareAddress);
				}
			}
		}

		// Because uuid contains no wildcard, LIKE matches the whole value, and in SQLite it
		// ignores ASCII case.
		SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", uuid);

		Cursor cursor = mHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);

		// getPosition compares items with Device.equals, so a device reported many times is added
		// once. Listing a device closes the help dialog and clears mEmptyScan, so the timer will
		// not reopen it.
		if(cursor.getCount() == 0 && mAdapter.getPosition(device) == -1 && DeviceUtils.isSwitch(device)){
			mAdapter.add(device);

			mAlertDialog.dismiss();
			mEmptyScan = false;
		}

		cursor.close();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Device device = mAdapter.getItem(position);

		if(DeviceUtils.isSmartPebble(device)){
			String firmwareVersion = DeviceUtils.getFirmwareVersionAdvertised(device);

			boolean haveSecurity = false;

			// haveSecurity is set for SMS-M devices whose advertised firmware is below 1.4 or
			// unknown. For example, "1.3" gives major 1 and minor 3 < 4, so true; "0.9" gives
			// major 0 < 1, so true; "1.4.2" or "2.0" gives false.
			if(device != null && device.modelName.equals("SMS-M")) {

				if (firmwareVersion != null) {
					String[] firmwareArray = firmwareVersion.split("\\.");

					if(Integer.parseInt(firmwareArray[0]) < 1 || (Integer.parseInt(firmwareArray[0]) == 1 && Integer.parseInt(firmwareArray[1]) < 4)){
						haveSecurity = true;
					}
				}
				else{
					haveSecurity = true;
				}
			}


			// Devices that need the update get a non-cancelable dialog whose only button starts
			// it; from here they never reach the wizard.
			if (haveSecurity) {

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.firmware_update)
						.setMessage(R.string.constrain_pebble_update)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {

								// A switch already in DFU mode skips connecting and goes straight
								// to the OTA screen, but only if firmware info exists for it.
								if (DeviceUtils.isSwitchInDfu(device)) {

									FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(SwitchScannerActivity.this, device);

									if (firmwareInfo != null) {

										String hardwareAddress = device.hardwareAddress;
										byte[] bytesAddress = HardwareUtils.getAddress(hardwareAddress);

										// The DFU address is the advertised one with its last byte
										// raised by one, so a last byte of 0x10 becomes 0x11. Java
										// byte addition wraps 0xFF to 0x00 with no carry into the
										// previous byte.
										bytesAddress[bytesAddress.length - 1] += 1;

										hardwareAddress = HardwareUtils.getAddress(bytesAddress);
										device.hardwareAddress = hardwareAddress;

										Intent intent = GenericOTAActivity.getNordicUpdate(SwitchScannerActivity.this, device, firmwareInfo, firmwareInfo.resId);
										startActivity(intent);
									}
								} else {

									// Otherwise this activity connects first: onConnected sends
									// the command, and onWrite opens the update once that command
									// is seen.
									SwitchScannerActivity.this.notify(SwitchScannerActivity.this, "PROGRESS_MESSAGE");

									DeviceController controller = DeviceManager.getInstance().getController(device, true);
									controller.registerDeviceListener(SwitchScannerActivity.this);
									mController = controller;
									controller.connect();
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
			else{
				// The result is set before the wizard starts so that finish() in onActivityResult
				// returns it: RESULT_OK for RCU devices, 0 (RESULT_CANCELED) for all others.
				int result = DeviceUtils.isRCUDevice(device) ? RESULT_OK : 0;

				setResult(result);

				Intent intent = new Intent(this, DeviceWizardActivity.class);
				intent.putExtra("device", device);

				startActivityForResult(intent, REQUEST_CODE_DEVICE_WIZARD);
			}
		}
		else{
			// Devices that are not pebbles take the same wizard path with the same result rule.
			int result = DeviceUtils.isRCUDevice(device) ? RESULT_OK : 0;

			setResult(result);

			Intent intent = new Intent(this, DeviceWizardActivity.class);
			intent.putExtra("device", device);

			startActivityForResult(intent, REQUEST_CODE_DEVICE_WIZARD);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		Device device = mAdapter.getItem(position);

		// Shows the address, with the friendly name on a second line for mesh devices. Returning
		// true consumes the long press, so onItemClick does not also fire.
		if(device != null)
		{
			Toast.makeText(getApplicationContext(), device.hardwareAddress + ((DeviceUtils.isMeshDevice(device)) ? "\n"+device.friendlyName: ""), Toast.LENGTH_SHORT).show();
		}

		return true;
	}

	@Override
	public void onConnected(DeviceController controller) {
		// Writes value 3 to switch_command as soon as the link is up; onWrite waits for this same
		// value before moving on to the update.
		controller.write("switch_command", 3);
	}

	@Override
	public void onDisconnected(DeviceController controller, int... errorcode) {
		// On a lost connection the listener is removed and SUCCEED_MESSAGE follows the
		// PROGRESS_MESSAGE sent before connecting, then the user is told the connection was
		// interrupted.
		controller.unregisterDeviceListener(this);
		notify(this, "SUCCEED_MESSAGE");
		Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onChange(DeviceController controller, String property, Object... params) {

	}

	@Override
	public void onRead(DeviceController controller, String property, Object... params) {

	}

	@Override
	public void onWrite(DeviceController controller, String property, Object... params) {

		// Only an AwoxSmartSwitchController write to switch_command whose first byte is 3 goes
		// further; other writes, null params and empty values are ignored.
		if(controller instanceof AwoxSmartSwitchController){
			if(property.equals("switch_command")){
				if(params != null && params[0] != null){
					byte[] value = (byte[]) params[0];
					if(value.length > 0 && value[0] == 3){
						// The listener is removed at this point, whether or not firmware info is
						// found below.
						controller.unregisterDeviceListener(this);

						Device device = controller.getDevice();

						FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, device);

						if (firmwareInfo != null) {

							// The DFU mode uses the next hardware address
							byte[] address = HardwareUtils.getAddress(((AwoxSmartSwitchController) controller).getBluetoothDevice().getAddress());
							// The address comes from the connected Bluetooth device, not from
							// device.hardwareAddress; a last byte of 0x3A becomes 0x3B.
							address[address.length - 1] += 1;

							String nordicAddress = HardwareUtils.getAddress(address);

							// The Device object is changed in place, so the OTA screen receives
							// the DFU address.
							device.hardwareAddress = nordicAddress;

							controller.disconnect();
							notify(this, "SUCCEED_MESSAGE");

							Intent intent = GenericOTAActivity.getNordicUpdate(this, device, firmwareInfo, firmwareInfo.resId);
							startActivity(intent);
						}
					}
				}
			}
		}
	}

	/**
	 * Rows are reused through convertView, with a ViewHolder kept in the view tag, so findViewById
	 * runs only when a row is first inflated.
	 */
	private static class Adapter extends ArrayAdapter<Device> {

		private LayoutInflater mInflater;

		public Adapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// ArrayAdapter's default view.
			super(context, 0);

			mInflater = LayoutInflater.from(context);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			ViewHolder holder;

			if(convertView == null)	{
				convertView = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}
			else{
				holder = (ViewHolder)convertView.getTag();
			}

			Device device = getItem(position);

			holder.icon.setImageResource(DeviceUtils.getIcon(device));
			holder.text1.setText(DeviceUtils.getFriendlyName(device));
			holder.text2.setText(DeviceUtils.getModelName(device));

			return convertView;
		}

		private static class ViewHolder {
			public ImageView icon;
			public TextView text1;
			public TextView text2;

			public ViewHolder(View view) {
				icon  = (ImageView)view.findViewById(R.id.icon);
				text1 = (TextView)view.findViewById(R.id.display_name);
				text2 = (TextView)view.findViewById(R.id.model_name);
			}
		}
	}
}
