/*
 * Shows the bridge devices saved in the local devices table and lets the user remove or re-link
 * one through a contextual action bar. Each resume rebuilds the list from the database, then
 * selects the first bridge the gateware scanner reports in the PressLink state. Later scan results
 * do the same while nothing is selected. A selection made by long press, click or those checks is
 * recorded in mBridgeDevice and trims the action menu, and the callback's delete and link actions
 * act on that recorded device. Ending the action mode clears the selection.
 */
package com.melmelio.smart.control.gateware;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.SmartControlApplication;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.adapter.DeviceAdapter;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.widget.RecyclerView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

public class GatewareActivity extends ToolbarActivity implements View.OnClickListener, View.OnLongClickListener, DeviceAdapter.IOnSelected {

    private RecyclerView mRecyclerView;
    private DeviceAdapter mAdapter;
    /**
     * Holder of the row last clicked or long-pressed; reset to null when the action mode ends.
     */
    private DeviceAdapter.DeviceViewHolder mSelectedView = null;
    /**
     * Bridge chosen by the latest onSelected call; the delete and link actions read it, so they
     * act on whichever row was selected last.
     */
    private Device mBridgeDevice;
    /**
     * One callback instance is reused for every action mode started here, so its mMenu refers to
     * the menu of the most recently created mode.
     */
    private CustomActionModeCallback customActionModeCallback = new CustomActionModeCallback();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.setEmptyView(android.R.id.empty);
        mRecyclerView.setHasFixedSize(true);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration divider = new DividerItemDecoration(this, linearLayoutManager.getOrientation());
        mRecyclerView.addItemDecoration(divider);

        // The activity serves as the click, long-click and selection listener for every row.
        mAdapter = new DeviceAdapter(this, this, this, R.layout.list_item_gateware);
        mAdapter.registerOnSelectedEvent(this);
        mRecyclerView.setAdapter(mAdapter);

        // Google Analytics
        Tracker tracker = ((SmartControlApplication) getApplication()).getTracker();
        // Reports one screen view each time the activity is created, not on every resume.
        tracker.setScreenName("Gateware screen");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }


    @Override
    public String[] onRegisterScanner() {
        return new String[]{"GATEWARE_SCANNER"};
    }

    @Override
    protected void onResume() {
        // The list is rebuilt before checkUnlinkBridge runs, because that method walks the
        // adapter's items and finds nothing if they are not loaded.
        loadBridge();
        super.onResume();
        checkUnlinkBridge();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_gateware);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.help:
                break;
            case R.id.add:
                startActivity(new Intent(this, GatewareScannerActivity.class));
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }


    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only devices already listed from the database are considered, matched through Device
        // equality, and nothing happens while a row is selected, so a scan never moves an existing
        // selection.
        if (mAdapter.getItems().contains(device)) {
            if (!mAdapter.isSelected()) {
                IGWDevice gatewareDevice = DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid);
                if (gatewareDevice instanceof IBridgeDevice
                        && ((IBridgeDevice) gatewareDevice).getConnectionState() == ConnectionState.PressLink) {
                    // The action mode is started before the row is selected, so the callback's
                    // menu already exists when the selection is applied.
                    startSupportActionMode(customActionModeCallback);
                    mAdapter.setSelected(mAdapter.getItems().indexOf(device));
                }
            }
        }
    }

    private void loadBridge() {
        // Clearing first keeps repeated resumes from listing a bridge twice.
        mAdapter.clear();

        // Load Bridge devices
        String[] projection = new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image", "macAddress", "address"};
        // The two model names are bound arguments; with no wildcard characters, LIKE compares each
        // against the whole modelName value.
        SelectionBuilder sb = new SelectionBuilder().where("modelName LIKE ? or modelName LIKE ?", "HueBridge", "LightifyBridge");
        Cursor cursor = mHelper.query("devices", projection, sb.getSelection(), sb.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("friendlyName")),
                    cursor.getString(cursor.getColumnIndex("modelName")));

            Log.e(this, device.friendlyName);
            mAdapter.add(device);
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        // A plain click only moves an existing selection; with nothing selected it does nothing.
        if (mAdapter.isSelected()) {
            mSelectedView = (DeviceAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            mAdapter.setSelected(mSelectedView.getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press starts selection only when none is active; the false return leaves the
        // event unconsumed.
        if (!mAdapter.isSelected()) {
            startSupportActionMode(customActionModeCallback);
            mSelectedView = (DeviceAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            mAdapter.setSelected(mSelectedView.getAdapterPosition());
        }
        return false;
    }

    @Override
    public void onSelected(int selectedIndex) {
        if (mAdapter.isSelected()) {
            // selectedIndex is an adapter position, resolved to the stored Device and then by uuid
            // to the scanner's live object for that bridge.
            Device bridgeDevice = mAdapter.getItem(selectedIndex);
            IGWDevice gatewareDevice = mDeviceScanner.getGatewareDevicesByKey(bridgeDevice.uuid);
            IBridgeDevice bridgeDev = (IBridgeDevice) gatewareDevice;
            // When the scanner has no object for this uuid, or the bridge is not waiting for its
            // link button, only delete is offered.
            if ((bridgeDev == null) || (bridgeDev.getConnectionState() != ConnectionState.PressLink)) {
                customActionModeCallback.removeLinkMenuItem();
            } else {
                // A bridge in PressLink keeps the full re-inflated menu, link included.
                customActionModeCallback.removeDeleteMenuItem();
            }
            mBridgeDevice = bridgeDevice;
        }
    }

    private void checkUnlinkBridge() {
        List<Device> devices = mAdapter.getItems();
        // Stops at the first PressLink bridge, so at most one row is selected automatically; with
        // three bridges where only the second is in PressLink, index 1 is selected.
        for (int i = 0; i < devices.size(); i++) {
            Device bridgeDevice = devices.get(i);
            IGWDevice gatewareDevice = DeviceScanner.getInstance().getGatewareDevicesByKey(bridgeDevice.uuid);
            if ((gatewareDevice != null) && (gatewareDevice instanceof IBridgeDevice)
                    && ((IBridgeDevice) gatewareDevice).getConnectionState() == ConnectionState.PressLink) {
                startSupportActionMode(customActionModeCallback);
                mAdapter.setSelected(i);
                break;
            }
        }
    }

    private class CustomActionModeCallback implements ActionMode.Callback {

        private Menu mMenu;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The delete and link items handled below come from menu_remove; onSelected later
            // narrows this menu.
            getMenuInflater().inflate(R.menu.menu_remove, menu);
            mMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete asks for confirmation first; choosing no removes nothing, and the dialog
            // cannot be dismissed any other way.
            if (item.getItemId() == R.id.delete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GatewareActivity.this);
                builder.setTitle(R.string.remove_device)
                        .setMessage(R.string.gateware_remove_bridge)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Light records belonging to the bridge are removed before the
                                // bridge itself, each looked up through its refactored uuid; if
                                // the scanner no longer knows the bridge, no lights are removed.
                                IBridgeDevice bridgeDevice = (IBridgeDevice) mDeviceScanner.getGatewareDevicesByKey(mBridgeDevice.uuid);
                                if (bridgeDevice != null) {
                                    for (ILightDevice lightDevice : bridgeDevice.getLights()) {
                                        String uuid = DeviceScanner.getRefactorUuid(lightDevice);
                                        DevicesHelper.removeDevice(mHelper, DeviceManager.getInstance().getDeviceByUUID(uuid));
                                    }
                                }
                                // The controller is disconnected before the bridge row is deleted
                                // and dropped from the list.
                                GatewareController controller = (GatewareController) DeviceManager.getInstance().getController(mBridgeDevice, false);
                                controller.disconnect();
                                DevicesHelper.removeDevice(mHelper, mBridgeDevice);
                                mAdapter.remove(mBridgeDevice);
                                mAdapter.clearSelection();    // Clears selected mBridgeDevice
                                mode.finish();                // Action picked, so close the CAB
                            }
                        })
                        .setNegativeButton(android.R.string.no, null);
                AlertDialog alert = builder.create();
                alert.show();
            } else if (item.getItemId() == R.id.link) {
                // Link closes the action mode first, which clears the adapter selection but not
                // mBridgeDevice, so the recorded bridge is still sent to the wizard with
                // press_link set.
                mode.finish();
                Intent intent = new Intent(GatewareActivity.this, BridgeWizardActivity.class);
                intent.putExtra("device", mBridgeDevice);
                intent.putExtra("press_link", true);
                startActivity(intent);
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs whenever the mode ends, including a back press and the finish calls above.
            mAdapter.clearSelection();
            mSelectedView = null;
        }

        void removeLinkMenuItem() {
            // Clearing and re-inflating restores the full menu before link is removed, so
            // switching between rows never loses an item for good.
            mMenu.clear();
            getMenuInflater().inflate(R.menu.menu_remove, mMenu);
            mMenu.removeItem(R.id.link);
        }

        void removeDeleteMenuItem() {
            // Re-inflating restores any link item that a previous selection removed.
            mMenu.clear();
            getMenuInflater().inflate(R.menu.menu_remove, mMenu);
        }
    }
}
