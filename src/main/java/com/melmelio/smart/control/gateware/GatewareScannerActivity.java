/*
 * Lists bridge devices found by the gateware scanner that are not yet saved locally, skipping the
 * LightifyBridge model, and hands the tapped one to the bridge setup wizard. Entries come from the
 * scanner's existing device list on each resume and from later onScan callbacks, and both pass
 * through the filters in addInAdapter. An adapter observer, registered between resume and pause,
 * shows the empty view until a row is inserted and shows it again when the last row is removed.
 */
package com.melmelio.smart.control.gateware;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesHelper;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.BuildConfig;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.adapter.DeviceAdapter;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.List;

public class GatewareScannerActivity extends ToolbarActivity implements DeviceScanner.OnScanListener, View.OnClickListener, View.OnLongClickListener {

    /**
     * Shared scanner instance, read for the devices it already knows each time the screen resumes.
     */
    private DeviceScanner mDeviceScanner = DeviceScanner.getInstance();

    private RecyclerView mRecyclerView;
    private DeviceAdapter mAdapter;

    private LinearLayout mEmptyView;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_gateware_scanner);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the toolbar navigation
        mToolbar.setNavigationIcon(R.drawable.ic_close);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Instantiate DeviceAdapter
        mAdapter = new DeviceAdapter(this, this, this);

        // RecyclerView init
        mEmptyView = (LinearLayout) findViewById(android.R.id.empty);
        // Shown from the start because the adapter begins empty; the observer hides it on the
        // first insert.
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Every item gets the same padding on all four sides, so neighbouring rows are
                // spaced by twice that value.
                int padding = getResources().getDimensionPixelSize(R.dimen.card_margin_half_2);
                outRect.set(padding, padding, padding, padding);
            }
        });
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public String[] onRegisterScanner() {
        return new String[]{"GATEWARE_SCANNER"};
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The observer is registered before existing devices are loaded, so their insertions
        // already hide the empty view.
        mAdapter.registerAdapterDataObserver(mObserver);
        loadExistingGatewareDevice();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once unregistered, adapter changes made while paused leave the empty view as it was.
        mAdapter.unregisterAdapterDataObserver(mObserver);
    }

    /**
     * Shows or hides the empty view as items are added to or removed from the adapter.
     */
    RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            // Posted through runOnUiThread so the visibility change runs on the main thread
            // whichever thread notified the adapter.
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
            // Only a removal that leaves zero items brings the empty view back; removing one of
            // three rows keeps it hidden.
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
    public void onClick(View v) {
        // Open the bridge wizard for the clicked device
        DeviceAdapter.DeviceViewHolder deviceViewHolder = (DeviceAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
        Device bridgeDevice = deviceViewHolder.device;
        // Finishing before starting the wizard keeps this screen out of the back stack, so leaving
        // the wizard does not return here.
        finish();
        Intent intent = new Intent(GatewareScannerActivity.this, BridgeWizardActivity.class);
        intent.putExtra("device", bridgeDevice);
        startActivity(intent);

    }

    @Override
    public boolean onLongClick(View v) {
        // In debug builds a long press shows the device's hardware address, plus its friendly name
        // for mesh devices, and consumes the event; otherwise the event is left unconsumed.
        if (BuildConfig.DEBUG_MODE) {
            DeviceAdapter.DeviceViewHolder viewHolder = (DeviceAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            Device device = viewHolder.device;
            Toast.makeText(getApplicationContext(), device.hardwareAddress + (DeviceUtils.isMeshDevice(device) ? "\n" + device.friendlyName : ""), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        Log.e(this, device.friendlyName);
        addInAdapter(device);
    }

    private void loadExistingGatewareDevice() {
        List<Device> existingGWDevices = mDeviceScanner.getGatewareDevicesConverted();
        for (Device device : existingGWDevices) {
            addInAdapter(device);
        }
    }

    private void addInAdapter(Device bridgeDevice) {
        // A device is listed only if it is a bridge, is not already stored in the database, and is
        // not a LightifyBridge model.
        if (DeviceUtils.isBridgeDevice(bridgeDevice)) {
            if (!DevicesHelper.isDeviceExist(mHelper, bridgeDevice)) {
                if (!bridgeDevice.modelName.equals("LightifyBridge")) {
                    mAdapter.add(bridgeDevice);
                }
            }
        }
    }
}
