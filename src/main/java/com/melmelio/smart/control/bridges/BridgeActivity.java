/*
 * Shows the stored bridge devices and lets the user remove a bridge, or relink one that waits for
 * a link-button press. loadBridge refills the adapter from the devices table on each resume. After
 * that, checkUnlinkBridge and later onScan put the first bridge in the PressLink state into
 * selection mode. A long press on a non-USB bridge starts the contextual action mode; onSelected
 * then shapes its menu through CustomActionModeCallback and records the row in mBridgeDevice for
 * the delete and link actions. A long press on a USB bridge opens its settings screen instead.
 */
package com.melmelio.smart.control.bridges;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.smart.control.DeviceScannerAdapter;
import com.melmelio.smart.control.DeviceSettingsActivity;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.gateware.BridgeWizardActivity;
import com.melmelio.smart.control.widget.RecyclerView;

import java.util.List;

public class BridgeActivity extends ToolbarActivity implements View.OnClickListener, View.OnLongClickListener,
        DeviceScannerAdapter.IOnSelected {
    public static int LAYOUT_ID = R.layout.activity_bridge;
    /**
     * Returned by onRegisterScanner, so only gateware scan results reach onScan.
     */
    private static final String[] SCANNERS = {"GATEWARE_SCANNER"};

    private DeviceScannerAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Row last clicked or long-pressed; cleared when the action mode ends.
     */
    private DeviceScannerAdapter.DeviceViewHolder mSelectedViewHolder = null;
    private CustomActionModeCallback customActionModeCallback = new CustomActionModeCallback();
    /**
     * Bridge of the current selection. It is set in onSelected and read by both action-mode
     * actions.
     */
    private Device mBridgeDevice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);
        mRecyclerView.setEmptyView(android.R.id.empty);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                this, layoutManager.getOrientation());
        mRecyclerView.addItemDecoration(dividerItemDecoration);

        mAdapter = new DeviceScannerAdapter(this, this, this, R.layout.list_item_gateware);
        // Makes onSelected the handler for the adapter's selection events.
        mAdapter.registerOnSelectedEvent(this);
        mRecyclerView.setAdapter(mAdapter);

        CoordinatorLayout parent = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(parent);
        mSnackbarManager.checkBluetoothServiceAndPermissions();
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    protected void onResume() {
        // reload bridges from the database
        loadBridge();
        // The list is refilled before super.onResume() and checked for PressLink bridges after it,
        // so checkUnlinkBridge works on the freshly loaded rows.
        super.onResume();
        checkUnlinkBridge();
        mSnackbarManager.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help_add, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.help:
                // The help item is consumed without any action.
                return true;
            case R.id.add:
                startActivity(new Intent(BridgeActivity.this, BridgeScannerActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only devices already listed are considered, and never while a selection is active, so a
        // running action mode is not replaced.
        if (mAdapter.getItems().contains(device) && !mAdapter.isSelected()) {
            final IGWDevice gatewareDevice = DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid);
            if (gatewareDevice instanceof IBridgeDevice
                    && ((IBridgeDevice) gatewareDevice).getConnectionState() == ConnectionState.PressLink) {
                // Starting the action mode before selecting gives CustomActionModeCallback its
                // menu, which removeLinkMenuItem and removeDeleteMenuItem dereference.
                startSupportActionMode(customActionModeCallback);
                mAdapter.setSelected(mAdapter.getItems().indexOf(device));
                return;
            }
        }
    }

    @Override public void onScanStarted(DeviceScanner scanner) { }

    @Override public void onScanFinished(DeviceScanner scanner) { }

    private void loadBridge() {
        mAdapter.clear();

        String[] projection = new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image", "macAddress", "address"};
        // With no % wildcard, each LIKE matches the whole model name, so only these three bridge
        // models are loaded.
        SelectionBuilder selection = new SelectionBuilder()
                .where("modelName LIKE ? or modelName LIKE ? or modelName LIKE ?", "HueBridge", "LightifyBridge", "BridgeUSB");

        Cursor cursorDevices = mHelper.query("devices", projection, selection.getSelection(), selection.getSelectionArgs(), null);

        while (cursorDevices.moveToNext()) {
            // Rows become Devices built from uuid, friendlyName and modelName only; the other
            // projected columns are not read here.
            Device d = new Device(cursorDevices.getString(cursorDevices.getColumnIndex("uuid")), cursorDevices.getString(cursorDevices.getColumnIndex("friendlyName")),
                    cursorDevices.getString(cursorDevices.getColumnIndex("modelName")));
            mAdapter.add(d);
        }

        cursorDevices.close();
    }

    @Override
    public void onClick(View v) {
        // While a selection is active, a tap moves it to the tapped row, except that USB bridge
        // rows are skipped.
        if (mAdapter.isSelected()) {
            mSelectedViewHolder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            if (!"BridgeUSB".equals(mSelectedViewHolder.device.modelName))
                mAdapter.setSelected(mSelectedViewHolder.getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!mAdapter.isSelected()) {
            mSelectedViewHolder = (DeviceScannerAdapter.DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
            // A USB bridge opens DeviceSettingsActivity with the row wrapped in a DeviceItem
            // extra, while other bridges enter selection mode.
            if ("BridgeUSB".equals(mSelectedViewHolder.device.modelName)) {
                DeviceItem item = new DeviceItem(mSelectedViewHolder.device);
                Intent intent = new Intent(this, DeviceSettingsActivity.class);
                intent.putExtra("item", item);
                startActivity(intent);
            } else {
                startSupportActionMode(customActionModeCallback);
                mAdapter.setSelected(mSelectedViewHolder.getAdapterPosition());
            }
        }
        // Returning false leaves the long press unconsumed, so Android also delivers onClick when
        // the finger lifts; with the selection now active, that click reselects the same row.
        return false;
    }

    @Override
    public void onSelected(int position) {
        if (mAdapter.isSelected()) {
            Device device = mAdapter.getItem(position);
            // The lookup can yield null when the scanner does not know the bridge, and in that
            // case the link item is removed.
            IBridgeDevice bridgeDevice = (IBridgeDevice) mDeviceScanner.getGatewareDevicesByKey(device.uuid);

            // In the PressLink state the menu is re-inflated with every menu_remove item;
            // otherwise the link item is taken out.
            if (bridgeDevice != null && bridgeDevice.getConnectionState() == ConnectionState.PressLink) {
                customActionModeCallback.removeDeleteMenuItem();
            } else {
                customActionModeCallback.removeLinkMenuItem();
            }
                // Recorded in both branches for use by the delete and link actions.
                mBridgeDevice = device;
        }
    }

    private void checkUnlinkBridge(){
        List<Device> items = mAdapter.getItems();
        // Stops at the first PressLink bridge, so at most one row is selected; USB bridges are
        // skipped.
        for (int i = 0; i < items.size(); i++){
            Device device = items.get(i);
            if ("BridgeUSB".equals(device.modelName))
                continue;
            final IGWDevice gatewareIBridgeDevice = DeviceScanner.getInstance().getGatewareDevicesByKey(device.uuid);
            if(gatewareIBridgeDevice != null && gatewareIBridgeDevice instanceof IBridgeDevice){
                if (((IBridgeDevice) gatewareIBridgeDevice).getConnectionState() == ConnectionState.PressLink) {
                    startSupportActionMode(customActionModeCallback);
                    mAdapter.setSelected(i);
                    return;
                }
            }
        }
    }

    private class CustomActionModeCallback implements ActionMode.Callback {

        /**
         * Null until the first onCreateActionMode, then reused by the two helpers that rebuild the
         * menu.
         */
        private Menu mMenu;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_remove, menu);
            mMenu = menu;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports the menu as unchanged; menu edits go through the helpers
            // instead.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(BridgeActivity.this);
                builder.setTitle(R.string.remove_device)
                        .setMessage(R.string.gateware_remove_bridge)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Looked up again at confirmation time, so lights are removed only
                                // if the scanner still knows the bridge.
                                final IBridgeDevice bridgeDevice = (IBridgeDevice) mDeviceScanner.getGatewareDevicesByKey(mBridgeDevice.uuid);

                                if (bridgeDevice != null) {
                                    List<ILightDevice> lights = bridgeDevice.getLights();
                                    // Each light of the bridge is removed from the database under
                                    // its refactored uuid before the bridge row itself.
                                    for (ILightDevice light : lights) {
                                        final String refactorUUID = DeviceScanner.getRefactorUuid(light);
                                        DevicesDbHelper.removeDevice(mHelper, DeviceManager.getInstance().getDeviceByUUID(refactorUUID));
                                    }
                                }

                                ((GatewareController) DeviceManager.getInstance().getController(mBridgeDevice, false)).disconnect();

                                // The bridge row goes after its lights and the controller
                                // disconnect; then the list entry, the selection and the action
                                // mode are cleared.
                                DevicesDbHelper.removeDevice(mHelper, mBridgeDevice);
                                mAdapter.remove(mBridgeDevice);
                                mAdapter.clearSelection();
                                mode.finish();
                            }
                        }).setNegativeButton(android.R.string.no, null);

                AlertDialog dialog = builder.create();
                dialog.show();

            } else if (item.getItemId() == R.id.link) {
                // Finishing the mode first clears the selection through onDestroyActionMode, while
                // mBridgeDevice still holds the bridge passed as the device extra.
                mode.finish();
                Intent intent = new Intent(BridgeActivity.this, BridgeWizardActivity.class);
                intent.putExtra("device", mBridgeDevice);
                intent.putExtra("press_link", true);
                startActivity(intent);
            }
            // Returns false for every item, handled ones included.
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Runs after either action and after dismissal, resetting the selection state.
            mAdapter.clearSelection();
            mSelectedViewHolder = null;
        }

        void removeLinkMenuItem() {
            // Clearing before inflating keeps repeated calls on the same menu from duplicating its
            // items.
            mMenu.clear();
            getMenuInflater().inflate(R.menu.menu_remove, mMenu);
            mMenu.removeItem(R.id.link);
        }

        void removeDeleteMenuItem() {
            // Only clears and re-inflates menu_remove, so every item of that menu, delete
            // included, is shown.
            mMenu.clear();
            getMenuInflater().inflate(R.menu.menu_remove, mMenu);
        }
    }
}
