/*
 * Lets the user pick a nearby sensor that is not yet in the local database and start its
 * installation wizard. Devices reach the list by two paths: BLE scan results delivered to onScan
 * while the activity is resumed, and gateware devices the scanner already holds, added in
 * onResume. A data observer on the adapter toggles the empty view. A three-second timer shows a
 * help dialog unless a sensor has been listed by then. Clicking a row checks provisioning state
 * and network access before launching the wizard, whose OK result also closes this screen.
 */
package com.melmelio.smart.control;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.util.OtaUtils;

import java.nio.ByteOrder;

public class SensorScannerActivity extends ToolbarActivity
        implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener {

    public static int LAYOUT_ID = R.layout.activity_device_scanner;
    /**
     * Returned by onRegisterScanner as the scanners this screen listens to.
     */
    private static final String[] SCANNERS = {"BLE_SCANNER"};
    /**
     * Delay before onFinish may show the help dialog. The one-second tick is unused, since onTick
     * does nothing.
     */
    private static final int mTimeout = 3000; // ms

    private RecyclerView mRecyclerView;
    private DeviceScannerAdapter mAdapter;

    private LinearLayout mEmptyView;

    private LinearLayout mRootLayout;
    private TextView mPairingText;
    private ImageButton mHelpButton;
    private AlertDialog mAlertDialog;
    private CountDownTimer mCountDownTimer;
    /**
     * True until a sensor is added to the list. The timer reads it when it ends to decide whether
     * the help dialog appears.
     */
    private boolean mEmptyScan;

    /**
     * Registered in onResume before the adapter is cleared and removed in onPause, so empty-view
     * updates only happen while the screen is in front.
     */
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            // Any insertion means at least one item is listed, so the empty view is hidden without
            // checking the count.
            super.onItemRangeInserted(positionStart, itemCount);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    mEmptyView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onChanged() {
            super.onChanged();
            // clear() reports through onChanged, not as a removal.
            if (mAdapter.getItemCount() == 0) {
                mEmptyView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            // The empty view reappears only when the adapter holds no items after a removal. Other
            // removals leave it hidden.
            if (mAdapter.getItemCount() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryPointNeeded = true;
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mAdapter = new DeviceScannerAdapter(this, this, this);
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        mRootLayout = (LinearLayout) findViewById(R.id.root_layout);
        // The list starts empty, so the empty view stays visible until the observer sees an
        // insertion.
        mEmptyView.setVisibility(View.VISIBLE);
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.help)
                .setView(View.inflate(this, R.layout.dialog_sensor_help, null))
                .create();
        mEmptyScan = true;

        mPairingText = (TextView) findViewById(R.id.activate_pairing);
        mPairingText.setVisibility(View.VISIBLE);
        mPairingText.setText(R.string.activate_pairing_on_sensor);

        mHelpButton = (ImageButton) findViewById(R.id.help);
        mHelpButton.setColorFilter(getResources().getColor(R.color.flavor_main_color), PorterDuff.Mode.SRC_ATOP);
        mHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling the timer keeps its onFinish from opening the dialog again after the
                // user has asked for help.
                mCountDownTimer.cancel();
                mAlertDialog.show();
            }
        });

        // Started once per activity creation and not restarted on resume. If no sensor has been
        // listed within three seconds, the help dialog opens.
        mCountDownTimer = new CountDownTimer(mTimeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                /* Nothing to do */
            }

            @Override
            public void onFinish() {
                if (mEmptyScan) {
                    mAlertDialog.show();
                }
            }
        }.start();

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // The same margin on all four sides means two adjacent rows are separated by twice
                // that margin.
                int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        mSnackbarManager.setParent(mRootLayout);
        mSnackbarManager.checkBluetoothServiceAndPermissions();
        mSnackbarManager.checkInternetAccess(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 1 is the device wizard started from onClick. A RESULT_OK from it closes
            // this screen as well.
            case 1:
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            // Request code 101 repeats the Bluetooth service and permission check.
            case 101:
                if (mSnackbarManager != null) {
                    mSnackbarManager.checkBluetoothServiceAndPermissions();
                }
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
        // The observer is registered before clear, so the resulting onChanged shows the empty
        // view. The list is then refilled by the scan listener and by the gateware devices already
        // known.
        mAdapter.registerAdapterDataObserver(mObserver);
        mAdapter.clear();
        mSnackbarManager.show();
        mDeviceScanner.registerOnScanListener(this);
        loadExistingGatewareDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused, scan results and adapter changes are not handled; onResume clears and
        // refills the list.
        mAdapter.unregisterAdapterDataObserver(mObserver);
        mDeviceScanner.unregisterOnScanListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps onFinish from showing a dialog for a destroyed activity. The
        // dialog itself is dismissed and released.
        mCountDownTimer.cancel();
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
        /* Nothing to do */
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device) {


        // Only sensors are listed, and a sensor already stored in the database is skipped with a
        // warning.
        if (device.isSensor()) {
            if (DevicesDbHelper.isDeviceExist(mHelper, device)) {
                Log.w(getClass().getName(), "onScan() device already in database !! " + device);
                return;
            }
            // A gateware device is shown only when it is a Bluefi device whose controller reports
            // BLE advertising; other gateware devices are dropped without a log. Devices of any
            // other connection type are added directly.
            if (device.getConnectionType() == EConnectionType.GATEWARE) {
                if (device.isBluefiDevice()) {
                    if (((BluefiController) DeviceManager.getInstance().getController(device, false)).isBLEAdvertised()) {
                        mAdapter.add(device);
                        // Listing a sensor closes the help dialog and clears mEmptyScan, so the
                        // timer will not reopen it.
                        mAlertDialog.dismiss();
                        mEmptyScan = false;
                    }
                }
            } else {
                mAdapter.add(device);
                mAlertDialog.dismiss();
                mEmptyScan = false;
            }
        }
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
        /* Nothing to do */
    }

    @Override
    public void onClick(View v) {
        // Each row view is a direct child of the list, so its holder gives the device bound to
        // that row.
        DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
        final Device device = holder.device;


        // This provisioning-state value leads to a non-cancelable message whose OK button only
        // closes it; no installation starts.
        if (device.getZigbeeProvisionState() == -96) {
            Log.w(getClass().getName(), "onItemClick() this device is already provisioned on a third party ZigBee network " + device);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.device_3rdparty_requires_home_control).setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else if (device.isBluefiDevice() && ((BluefiDevice) device).isProvisioned()) {
            // A Bluefi device that reports being provisioned also gets only an informational
            // dialog.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.dialog_device_already_provisioned))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do here
                        }
                    })
                    .show();
        } else {

            //Check if allowed to provision
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Mobile data is queried only when Wi-Fi is absent or not connected. Either network
            // being connected allows the wizard to start.
            NetworkInfo mobileInfo = null;
            if (wifiInfo == null || !wifiInfo.isConnected()) {
                mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            }
            if ((wifiInfo != null && wifiInfo.isConnected()) ||
                    (mobileInfo != null && mobileInfo.isConnected())) {
                // launch device install , it will ends on InstallationActivity result
                Intent intent = new Intent(this, DeviceWizardActivity.class);
                intent.putExtra("device", device);
                // The device travels to the wizard as the "device" extra.
                startActivityForResult(intent, 1);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.browse_device_need_internet))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // show mesh network and address and zb provisioning status only in debug mode
        if (BuildConfig.DEBUG_MODE) {
            DeviceScannerAdapter.DeviceViewHolder holder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            Device device = holder.device;
            String toShow = device.hardwareAddress;
            toShow += "\nhw: " + OtaUtils.getHardwareVersionAdvertised(device) + " fw: " + OtaUtils.getFirmwareVersionAdvertised(device);
            if (device.isMeshOrZigbee()) {
                // meshId is split into bytes in big-endian order before being printed as the mesh
                // address.
                byte[] bytes = ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, device.meshId);
                toShow += "\nmesh network:" + device.friendlyName;
                toShow += "\nmesh address:" + ByteUtils.getBytesArrayAsString(bytes);


                if (device.isZigbeeMesh()) {
                    // The provisioning-state line is added only for ZigBee mesh devices, after the
                    // mesh name and address.
                    toShow += " \nprovision state: " + DeviceConstants.ZigbeeProvisionState.getZigbeeProvisionState(device.getZigbeeProvisionState());

                }
            }
            Toast.makeText(getApplicationContext(), toShow, Toast.LENGTH_SHORT).show();
            return true;
        }

        // Outside debug mode the long press is left unconsumed and nothing is shown.
        return false;
    }

    /**
     * load existing gateware devices
     */
    private void loadExistingGatewareDevice() {
        // Each converted gateware device goes through the same sensor, database and
        // BLE-advertising checks that onScan applies to a scan result.
        for (Device device : mDeviceScanner.getGatewareDevicesConverted()) {
            addGatewareDeviceInListAdapter(device);
        }
    }

    /**
     * Add given device in list adapter if it is a sensor advertised over BLE and does not already exist in database
     *
     * @param device given device
     */
    private void addGatewareDeviceInListAdapter(Device device) {
        // Listing a sensor here also dismisses the help dialog and clears mEmptyScan, as in onScan.
        if (device.isSensor()&& !DevicesDbHelper.isDeviceExist(mHelper, device) && device.isBluefiDevice()) {
            // Reached only for sensors that are absent from the database and are Bluefi devices,
            // because the outer conditions short-circuit left to right. So the database is queried
            // only for sensors, and the cast to BluefiController happens only for Bluefi devices.
            if (((BluefiController) DeviceManager.getInstance().getController(device, false)).isBLEAdvertised()) {
                mAdapter.add(device);
                mAlertDialog.dismiss();
                mEmptyScan = false;
            }
        }
    }
}
