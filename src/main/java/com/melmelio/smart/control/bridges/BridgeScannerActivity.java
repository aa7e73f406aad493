/*
 * Lists bridges found by the gateware and BLE scanners that are not yet stored, and starts the
 * matching setup flow when one is tapped. Live scan results and, on each resume, the scanner's
 * known gateware devices both pass through the filter in addInAdapter. An adapter observer,
 * attached only between onResume and onPause, hides the empty view when rows arrive and shows it
 * when the last row is removed. An unprovisioned USB bridge goes to DeviceWizardActivity when a
 * network is up; other bridges go to BridgeWizardActivity.
 */
package com.melmelio.smart.control.bridges;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.installwizard.DeviceWizardActivity;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.List;

public class BridgeScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener {

    private static final String[] SCANNERS = {"GATEWARE_SCANNER", "BLE_SCANNER"};
    private DeviceScanner mDeviceScanner = DeviceScanner.getInstance();

    private RecyclerView mRecyclerView;
    private DeviceScannerAdapter mAdapter;
    private LinearLayout mEmptyView;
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
        mAdapter = new DeviceScannerAdapter(this, this, this);

        // Visible at start; the observer hides it once rows are inserted.
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every side of each row gets card_margin_half_2, so neighbouring rows sit two
                // margins apart.
                int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_gateware_scanner);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered before the existing devices are loaded, so their inserts hide
        // the empty view.
        mAdapter.registerAdapterDataObserver(mObserver);
        loadExistingGatewareDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mAdapter.unregisterAdapterDataObserver(mObserver);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        addInAdapter(device);
    }

    @Override public void onScanStarted(DeviceScanner scanner) { }

    @Override public void onScanFinished(DeviceScanner scanner) { }

    @Override
    public void onClick(View v) {
        RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
        Device device = ((DeviceScannerAdapter.DeviceViewHolder) holder).device;
        if ("BridgeUSB".equals(device.modelName)) {
            // A BridgeUSB device has to be a BluefiDevice for this cast.
            final BluefiDevice bluefiDevice = (BluefiDevice) device;
            if (bluefiDevice.isProvisioned()) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(BridgeScannerActivity.this);
                alertDialog
                        .setMessage(getString(R.string.dialog_device_already_provisioned))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Empty listener; OK only closes the dialog.
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            } else {
                final ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                final NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                final NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

                // Either Wi-Fi or mobile data has to report connected; each NetworkInfo may be
                // null and is checked first.
                if ((mWifi != null && mWifi.isConnected()) || (mData != null && mData.isConnected())) {
                    // Calling finish() before startActivity drops this screen from the back stack,
                    // so leaving the wizard does not return to the scan list.
                    finish();
                    Intent intent = new Intent(this, DeviceWizardActivity.class);
                    intent.putExtra("device", device);
                    startActivity(intent);

                } else {
                    new AlertDialog.Builder(BridgeScannerActivity.this)
                            .setMessage(getString(R.string.browse_device_need_internet))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            }
        } else {
            finish();
            Intent intent = new Intent(this, BridgeWizardActivity.class);
            intent.putExtra("device", device);
            startActivity(intent);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only in DEBUG_MODE builds: a toast shows the hardware address, plus the friendly name
        // for mesh devices, and true consumes the long press. Otherwise false leaves it
        // unconsumed.
        if (BuildConfig.DEBUG_MODE) {
            RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(v);
            Device device = ((DeviceScannerAdapter.DeviceViewHolder) holder).device;
            StringBuilder builder = new StringBuilder();
            builder.append(device.hardwareAddress);
            if (OtaUtils.isMeshDevice(device)) builder.append("\n" + device.friendlyName);
            Toast.makeText(getApplicationContext(), builder.toString(), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void loadExistingGatewareDevice() {
        // Runs on every resume, so devices already in the adapter pass through addInAdapter again.
        List<Device> devices = mDeviceScanner.getGatewareDevicesConverted();
        for (Device d : devices) {
            addInAdapter(d);
        }
    }

    private void addInAdapter(Device d) {
        // Stored devices are never listed. Of the rest, one model name is excluded outright even
        // if it counts as a legacy bridge, and only legacy bridges or BridgeUSB remain.
        if (!DevicesDbHelper.isDeviceExist(mHelper, d)) {
            if (!d.modelName.equals("LightifyBridge") && (OtaUtils.isLegacyBridgeDevice(d) || "BridgeUSB".equals(d.modelName))) {
                mAdapter.add(d);
            }
        }
    }

    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // The visibility change is posted to the UI thread because observer callbacks follow
            // adapter changes that onScan can trigger.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mEmptyView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            // show the empty view once the list has no items left
            if (mAdapter.getItemCount() == 0) {
                // Checked at removal time, so a partial removal leaves the list shown.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mEmptyView.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };
}
