/*
 * Lists nearby switches found by the Bluetooth scanner that are not yet stored in the local
 * devices table, and hands the one the user taps to the install wizard. Scan results arrive
 * through onScan, are filtered against the database and the adapter, and fill the ListView, while
 * a local broadcast can remove entries again. A countdown started in onCreate opens a help dialog
 * if no switch appears within the timeout. Tapping an entry either blocks it with a dialog, starts
 * a firmware update path (direct OTA, or connect, write a command and wait for onWrite), or starts
 * DeviceWizardActivity with request code 1, whose result onActivityResult passes back.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.ota.FirmwareInfoRawResource;
import com.melmelio.smart.control.ota.GenericOTAActivity;
import com.melmelio.smart.control.util.OtaUtils;

import java.nio.ByteOrder;

public class SwitchesScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, AdapterView.OnItemClickListener, DeviceController.DeviceListener, AdapterView.OnItemLongClickListener {

    public static final int LAYOUT_ID = R.layout.activity_switches_scanner;
    /**
     * Scanner names returned from onRegisterScanner; only the BLE scanner feeds this screen.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};
    private Adapter mAdapter;
    private DeviceScanner mScanner;
    private DatabaseHelper mHelper;
    private ImageButton mHelpButton;
    private CountDownTimer mCountDownTimer;
    /**
     * Stays true until onScan adds a first switch; the countdown's onFinish reads it to decide
     * whether to open the help dialog.
     */
    private boolean mEmptyScan;
    private AlertDialog mAlertDialog;
    /**
     * Controller connected for the pre-update command in onItemClick; kept so onDestroy can detach
     * this activity as its listener.
     */
    private DeviceController mDeviceController;
    /**
     * Milliseconds the countdown waits for a first switch before offering help.
     */
    private static final int mTimeout = 3000;

    public SwitchesScannerActivity() {
    }

    /**
     * Handles local broadcasts carrying a "DEVICE" extra and drops the matching list entry unless
     * that device reports getLinkedByScan as true. Matching uses Device.equals and stops at the
     * first hit, so duplicates beyond the first would stay.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Device deviceUpdate = (Device) intent.getParcelableExtra("DEVICE");

            if (mAdapter != null) {
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    final Device device = mAdapter.getItem(i);
                    if (device.equals(deviceUpdate)) {
                        if (!deviceUpdate.getLinkedByScan())
                            mAdapter.remove(device);
                        break;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAdapter = new Adapter(this);
        mScanner = DeviceScanner.getInstance();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        View layout = View.inflate(this, R.layout.dialog_controller_help, null);
        // Built once and reused by the help button, the countdown and onScan, which dismisses it
        // as soon as a switch shows up.
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.help)
                .setView(layout)
                .create();
        mEmptyScan = true;
        mHelpButton = (ImageButton) findViewById(R.id.help);
        mHelpButton.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling here stops the countdown from opening the same dialog a second time
                // after the user already asked for help.
                mCountDownTimer.cancel();
                mAlertDialog.show();
            }
        });

        // Ticks are ignored; only onFinish matters, after 3000 ms. The isFinishing check keeps the
        // dialog from opening on an activity that is closing.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (mEmptyScan && (!isFinishing()))
                    mAlertDialog.show();
            }
        }.start();

        ListView list = findViewById(android.R.id.list);
        // The empty view is shown by the ListView while the adapter holds no devices, which is
        // also the state that leads to the help dialog.
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        list.setOnItemLongClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the wizard started in onItemClick. On success this screen reports
        // RESULT_OK and closes; otherwise it reports RESULT_CANCELED and stays open for another
        // choice.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    setResult(Activity.RESULT_CANCELED);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing on every resume rebuilds the list from fresh scan results, so devices added
        // while the user was in the wizard are re-filtered against the database.
        mAdapter.clear();

        mScanner.registerOnScanListener(this);
        // The filter action is the application class name, so only broadcasts sent with that
        // action reach mReceiverLocal.
        LocalBroadcastManager.getInstance(SwitchesScannerActivity.this).registerReceiver(mReceiverLocal,
                new IntentFilter(SingletonApplication.INSTANCE.getApplicationContext().getClass().getName()));
    }

    @Override
    protected void onPause() {

        // Sent before listeners are detached; the same message follows a disconnect or the start
        // of an OTA, after onItemClick posted PROGRESS_MESSAGE.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        mScanner.unregisterOnScanListener(this);
        LocalBroadcastManager.getInstance(SwitchesScannerActivity.this).unregisterReceiver(mReceiverLocal);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer here keeps a pending onFinish from touching the dialog that is
        // dismissed and cleared just below.
        mHelper.close();
        mCountDownTimer.cancel();
        if (mDeviceController != null) {
            mDeviceController.unregisterDeviceListener(this);
            mDeviceController = null;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    //
    // OnScanListener Interface
    //

    @Override
    public void onScanStarted(final DeviceScanner scanner) {

    }

    @Override
    public void onScanFinished(final DeviceScanner scanner) {

    }

    @Override
    public void onScan(final DeviceScanner scanner, final Device foundDevice) {
        // add only switches
        String[] projection = new String[]{};
        String uuid = foundDevice.uuid;

        // For the SMS-M model, the MAC address inside the manufacturer data of the scan record is
        // used for the uuid lookup when it differs from the address the device was seen with, so a
        // switch already stored under that MAC is not offered again.
        if (foundDevice.modelName.equals("SMS-M")) {
            AdvertisingPacket advPkt = AdvertisingPacket.from(foundDevice.scanRecord, (byte) -1);
            if (advPkt != null) {
                String macAddress = ManufacturerSpecificData.getHardwareAddress(advPkt.data, null);
                if (!macAddress.equals(foundDevice.hardwareAddress))
                    uuid = HardwareUtils.getUuid(macAddress);
            }
        }

        SelectionBuilder where = new SelectionBuilder().where("uuid LIKE ?", uuid);
        Cursor cursor = mHelper.query("devices", projection, where.getSelection(), where.getSelectionArgs(), null);

        // A device is listed only when no stored row has its uuid, the adapter does not already
        // hold an equal device and OtaUtils classifies it as a switch. Repeated advertisements of
        // the same device therefore add it once.
        if (cursor.getCount() == 0 && mAdapter.getPosition(foundDevice) == -1 &&
                OtaUtils.isSwitch(foundDevice)) {
            mAdapter.add(foundDevice);
            if (!isFinishing()) {
                // A switch appearing while help is open closes the dialog, and clearing mEmptyScan
                // keeps the countdown from reopening it.
                if (mAlertDialog != null && mAlertDialog.isShowing())
                    mAlertDialog.dismiss();
            }

            mEmptyScan = false;
        }

        // The cursor is closed on every path, including when the device is rejected.
        cursor.close();

    }
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only debug builds consume the long press and show device details; release builds return
        // false.
        if (BuildConfig.DEBUG_MODE) {
            Device device = mAdapter.getItem(position);

            if (device != null) {
                String txt = device.hardwareAddress + (device.isMeshOrZigbee() ? "\n"+device.friendlyName : "");
                txt += " fw:"+OtaUtils.getFirmwareVersionAdvertised(device);
                txt += " hw:"+OtaUtils.getHardwareVersionAdvertised(device);
                if (device.isMeshOrZigbee()) {
                    // meshId is split into two big-endian bytes for display, e.g. 0x0102 becomes
                    // the bytes 01 then 02.
                    byte[] bMeshNetworkId = ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, device.meshId);
                    txt += "\nmesh network:" + device.friendlyName;
                    txt += "\nmesh address:" + ByteUtils.getBytesArrayAsString(bMeshNetworkId);
                    if (device.isZigbeeMesh())
                        txt += " \nprovision state: " + DeviceConstants.ZigbeeProvisionState.getZigbeeProvisionState(device.getZigbeeProvisionState());
                }
                Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return false;
    }

    //
    // OnItemClickListener Interface
    //

    @SuppressWarnings("deprecation")
    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

        final Device device = mAdapter.getItem(position);

        // Three checks run in order, and each blocking case returns before the wizard is started.
        // A provision state of 0xA0 is logged as membership in a third-party ZigBee network, then
        // a descriptor that requires home control blocks the device, then Smart Pebbles may first
        // need a firmware update.
        final byte zigbeeProvisionState = device.getZigbeeProvisionState();
        if (zigbeeProvisionState == (byte)0xA0) {
            Log.w(getClass().getName(), "onItemClick() this device is already provisioned on a third party ZigBee network " + device);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.device_3rdparty_requires_home_control)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            return;
        } else if(device.getDeviceDescriptor() != null && device.getDeviceDescriptor().isRequiresHomeControl()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.device_requires_home_control)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
                return ;
        } else if (OtaUtils.isSmartPebble(device)) {

            boolean needUpdate = false;
            String firmwareVersion = OtaUtils.getFirmwareVersionAdvertised(device);

            // Only SMS-M Pebbles are version checked. An update is required when no version is
            // advertised or when major is at most 1 and minor is below 4, e.g. "1.3" needs it
            // while "1.4" and "2.0" do not.
            if (null != device && device.modelName.equals("SMS-M")) {
                if (firmwareVersion != null) {
                    String[] version = firmwareVersion.split("\\.");
                    if (Integer.parseInt(version[0]) > 1 || Integer.parseInt(version[1]) >= 4) {
                        needUpdate = false;
                    } else
                        needUpdate = true;
                } else
                    needUpdate = true;
            }

            if (needUpdate) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.firmware_update)
                        .setMessage(R.string.constrain_pebble_update)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A switch already in DFU gets the OTA screen at once. Any other
                                // switch is connected first, and the flow continues in onConnected
                                // and onWrite.
                                if (OtaUtils.isSwitchInDfu(device)) {
                                    FirmwareInfoRawResource firmwareInfoRawResource = FirmwareInfoRawResource.get(SwitchesScannerActivity.this, device);
                                    if (firmwareInfoRawResource != null) {
                                        // The OTA target address is the advertised address with
                                        // its last byte raised by one, e.g. ending 10 becomes 11.
                                        // A byte of FF wraps to 00 without changing the byte
                                        // before it.
                                        byte[] addressInt = HardwareUtils.getAddress(device.hardwareAddress);
                                        addressInt[addressInt.length - 1]++;
                                        String address = HardwareUtils.getAddress(addressInt);
                                        device.setHardwareAddress(address);
                                        Intent intent = GenericOTAActivity.getNordicUpdate(SwitchesScannerActivity.this, device, firmwareInfoRawResource, firmwareInfoRawResource.resId);
                                        startActivity(intent);
                                    }
                                } else {
                                    SwitchesScannerActivity.this.notify(SwitchesScannerActivity.this, "PROGRESS_MESSAGE");
                                    // The controller is stored so onDestroy can unregister it if
                                    // the activity closes before onWrite or onDisconnected runs.
                                    final DeviceController deviceController = DeviceManager.getInstance().getController(device, true);
                                    deviceController.registerDeviceListener(SwitchesScannerActivity.this);
                                    mDeviceController = deviceController;
                                    deviceController.connect();
                                }
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();

                return;
            }
        }

        // The result is set before the wizard opens, so RCU devices report RESULT_OK and others
        // RESULT_CANCELED unless onActivityResult overrides it.
        setResult(OtaUtils.isRCUDevice(device) ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        Intent intent = new Intent(this, DeviceWizardActivity.class);
        intent.putExtra("device", device);
        // Request code 1 ties the wizard's outcome to the case handled in onActivityResult.
        startActivityForResult(intent, 1);
    }


    // DeviceListener Interface

    @Override
    public void onRead(DeviceController controller, String property, Object... params) {

    }

    @Override
    public void onConnected(final DeviceController controller) {
        // Writes command value 3 as soon as the link is up; onWrite waits for this write to be
        // confirmed before switching to the OTA screen.
        controller.write("switch_command", 3);
    }

    @Override
    public void onDisconnected(DeviceController controller, int... params) {
        // The listener is removed so later callbacks from this controller do not reach a flow that
        // has ended.
        controller.unregisterDeviceListener(this);
        notify(this, "SUCCEED_MESSAGE");
        Toast.makeText(this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onWrite(DeviceController controller, String property, Object... params) {
        // Only a confirmed switch_command write from an AwoxSmartSwitchController whose first byte
        // is 3 continues the update; any other write is ignored.
        if (controller instanceof AwoxSmartSwitchController) {
            if (property.equals("switch_command") && params != null && params[0] != null) {
                byte[] value = (byte[]) params[0];
                if (value.length > 0 && value[0] == 3) {

                    controller.unregisterDeviceListener(SwitchesScannerActivity.this);
                    Device device = controller.getDevice();
                    FirmwareInfoRawResource firmwareInfoRawResource = FirmwareInfoRawResource.get(this, device);
                    if (firmwareInfoRawResource != null) {
                        // The incremented address comes from the live Bluetooth connection rather
                        // than the scan record, using the same last-byte rule as the DFU path in
                        // onItemClick.
                        byte[] addressInt = HardwareUtils.getAddress(((AwoxSmartSwitchController) controller).getBluetoothDevice().getAddress());
                        addressInt[addressInt.length - 1]++;
                        String address = HardwareUtils.getAddress(addressInt);
                        device.setHardwareAddress(address);
                        // Disconnecting before OTA starts releases this controller's link, and the
                        // listener was already removed, so onDisconnected's interruption toast is
                        // not shown.
                        controller.disconnect();
                        notify(SwitchesScannerActivity.this, "SUCCEED_MESSAGE");
                        Intent intent = GenericOTAActivity.getNordicUpdate(SwitchesScannerActivity.this, device, firmwareInfoRawResource, firmwareInfoRawResource.resId);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onChange(DeviceController controller, String property, Object... params) {
    }


    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    //
    // Inner Class
    //

    private static class Adapter extends ArrayAdapter<Device> {

        public Adapter(final Context context) {
            // Resource id 0 is passed because getView inflates list_item_device_scanner itself and
            // never uses the ArrayAdapter's default layout.
            super(context, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {

            View view;
            ViewHolder holder;

            // Recycled rows reuse the ViewHolder stored in their tag, which avoids repeated
            // findViewById calls while scrolling.
            if (null == convertView) {
                view = mInflater.inflate(R.layout.list_item_device_scanner, parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            Device device = getItem(position);
            // Icon and both text lines are reset on every call, so a recycled row never shows data
            // from its previous device.
            holder.icon.setImageResource(OtaUtils.getIcon(device));
            final String text1 = OtaUtils.getFriendlyName(device);
            final String text2 = OtaUtils.getCommercialName(device);
            holder.text1.setText(text1);
            holder.text2.setText(text2);

            return view;
        }

        private static class ViewHolder {

            public ImageView icon;
            public TextView text1;
            public TextView text2;

            public ViewHolder(View view) {
                icon = (ImageView) view.findViewById(R.id.icon);
                text1 = (TextView) view.findViewById(R.id.friendly_name);
                text2 = (TextView) view.findViewById(R.id.model_name);
            }
        }

        // Private Attribute(s)

        private LayoutInflater mInflater;
    }
}
