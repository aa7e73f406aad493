/*
 * Abstract base fragment that listens for BLE scan results while resumed and copies what each
 * device advertises into its row of the devices table, and into a local power-state broadcast.
 * onCreate fetches the database helper, the shared scanner and the power-state preferences.
 * onResume registers onScan with the scanner and onPause unregisters it, so rows are only updated
 * while the fragment is in the foreground. Pulling to refresh, or returning OK from the Bluetooth
 * enable request, restarts the scan, and onScanStarted stops the refresh spinner.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;

public abstract class HomeFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener, DeviceScanner.OnScanListener
{
    private static final int REQUEST_ENABLE_BT = 1;

    protected SwipeRefreshLayout mRefreshLayout;
    protected DatabaseHelper mHelper;
    protected DeviceScanner mScanner;
    /**
     * mResumed and mStarted mirror the lifecycle for subclasses; this class only sets them.
     */
    protected boolean mResumed;
    protected boolean mStarted;
    protected SharedPreferences mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        mHelper = DatabaseHelper.getInstance(activity.getApplicationContext());
        mScanner = DeviceScanner.getInstance();
        mPreferences = activity.getSharedPreferences(PowerStatePreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onViewCreated(View fragmentView, Bundle savedInstanceState)
    {
        super.onViewCreated(fragmentView, savedInstanceState);

        mRefreshLayout = (SwipeRefreshLayout) fragmentView.findViewById(R.id.refresh_layout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mScanner.registerOnScanListener(this);
        mResumed = true;

        // While firmware versions from BLE are being ignored, DeviceManager is asked to schedule
        // clearing that flag; until it clears, onScan writes no firmware version.
        if(DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE())
        {
            DeviceManager.getInstance().scheduleResetIgnoreFlag();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        mScanner.unregisterOnScanListener(this);
        mResumed = false;
        mRefreshLayout.clearAnimation();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        mStarted = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        mStarted = false;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mHelper.close();
    }

    @Override
    public void onRefresh()
    {
        mScanner.restartBLEScan();
    }

    @Override
    public void onScan(DeviceScanner scanner, final Device device)
    {
        final String[] projection = new String[] { "syncable",
                                                   "version",
                                                   "hardwareVersion" };

        SelectionBuilder selectionBuilder = new SelectionBuilder();
        // Rows are matched to the scanned device by its uuid; if none matches, moveToFirst fails
        // and nothing is written.
        selectionBuilder.where("uuid LIKE ?", new String[] { device.uuid });

        if (device.scanRecord != null)
        {
            // 0xff is the Bluetooth advertising data type for manufacturer-specific data; with no
            // such field the packet is null and the device is left untouched.
            AdvertisingPacket advertisingPacket = AdvertisingPacket.from(device.scanRecord, (byte) 0xff);

            if (advertisingPacket != null)
            {
                // mark the device as syncable and update the stored versions from the advertisement
                Cursor cursor = mHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
                if(cursor.moveToFirst())
                {
                    // Any row seen in an advertisement is flagged syncable; the update is written
                    // only while the stored flag is still 0.
                    boolean updatable = cursor.getInt(cursor.getColumnIndex("syncable")) != 0;
                    if(!updatable)
                    {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("syncable", true);

                        mHelper.update("devices", contentValues, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
                    }
                    String databaseFirmwareVersion = cursor.getString(cursor.getColumnIndex("version"));
                    String advertisedFirmwareVersion = null;
                    // Bluefi devices fall back to the stored version when the advertisement
                    // carries none, so the comparison below then finds no change; other devices
                    // pass the stored version and the legacy-plug flag to the parser.
                    if(device.isBluefiDevice())
                    {
                        advertisedFirmwareVersion = ManufacturerSpecificData.getFirmwareVersionBluefiDevice(advertisingPacket.data);
                        if(advertisedFirmwareVersion == null)
                        {
                            advertisedFirmwareVersion = databaseFirmwareVersion;
                        }
                    }else
                    {
                        advertisedFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(advertisingPacket.data,
                                OtaUtils.isPlugLegacy(device.modelName), databaseFirmwareVersion);
                    }
                    // A differing version is written only while DeviceManager is not ignoring BLE
                    // firmware versions.
                    if(!DeviceManager.getInstance().isIgnoreFirmwareVersionFromBLE() && !TextUtils.equals(databaseFirmwareVersion, advertisedFirmwareVersion))
                    {
                        Log.w(this.getClass().getName(), "onScan() advertisedFirmwareVersion = " + advertisedFirmwareVersion + " DIFFERENT from databaseFirmwareVersion => Updating database");
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("version", advertisedFirmwareVersion);

                        mHelper.update("devices", contentValues, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
                    }

                    boolean isSwitch = device.isSwitch();
                    String advertisedHardwareVersion = null;
                    String databaseHardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));

                    // The hardware version source depends on the family: a fixed 1.0 for Bluefi,
                    // the RCU parser for Zigbee mesh switches, the Zigbee parser for other Zigbee
                    // mesh devices, the generic parser for mesh, and an empty string otherwise, so
                    // any other row holding null or another value is rewritten to empty once.
                    if (device.isBluefiDevice()) {
                        advertisedHardwareVersion = "1.0";
                    } else if (device.isZigbeeMesh()) {
                        if (isSwitch) {
                            advertisedHardwareVersion = ManufacturerSpecificData.getHardwareVersionZigbeeRCU(advertisingPacket.data);
                        } else {
                            advertisedHardwareVersion = ManufacturerSpecificData.getHardwareVersionZigbee(advertisingPacket.data);
                        }
                    } else if(device.isMesh()) {
                        advertisedHardwareVersion = ManufacturerSpecificData.getHardwareVersion(advertisingPacket.data, databaseHardwareVersion, isSwitch, device.modelName);
                    } else {
                        advertisedHardwareVersion = "";
                    }

                    if(!TextUtils.equals(databaseHardwareVersion, advertisedHardwareVersion))
                    {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("hardwareVersion", advertisedHardwareVersion);

                        mHelper.update("devices", contentValues, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
                    }

                    // isSwitch is reused with a new meaning: it is true only for Bluefi devices
                    // that OtaUtils does not class as mesh, and their broadcasts carry the device
                    // but no POWER_STATE extra.
                    isSwitch = device.isBluefiDevice() && !OtaUtils.isMeshDevice(device);
                    // The advertised power state is used for non-mesh devices, or for any device
                    // while mesh is disabled.
                    if (!OtaUtils.isMeshDevice(device) || !DeviceManager.getInstance().isMeshEnabled())
                    {
                        // The last known state for this uuid defaults to 1 when none is stored and
                        // is passed to the parser as well; the broadcast fires only when the
                        // parsed value differs, e.g. stored 1 and parsed 0.
                        int previousPowerState = mPreferences.getInt(device.uuid, 1);
                        int newPowerState = ManufacturerSpecificData.getPowerState(advertisingPacket.data, previousPowerState);
                        if (previousPowerState != newPowerState) {
                            Context context = SingletonApplication.INSTANCE.getApplicationContext();
                            // The broadcast action is the class name of the application context,
                            // and it is delivered within the app only.
                            Intent intent = new Intent(context.getClass().getName());
                            intent.putExtra("DEVICE", device);
                            if (!isSwitch)
                                intent.putExtra("POWER_STATE", newPowerState);
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }
                // The cursor is closed whether or not a row matched.
                cursor.close();
            }
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner)
    {
        // setRefreshing goes through post so it runs on the view's UI thread whichever thread the
        // scanner calls from.
        mRefreshLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onScanFinished(DeviceScanner scanner)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
            case REQUEST_ENABLE_BT:
                // Scanning restarts only when the user accepted the REQUEST_ENABLE_BT request;
                // other results and request codes are ignored.
                if(resultCode == Activity.RESULT_OK)
                {
                    mScanner.restartBLEScan();
                }
                break;
        }
    }

    public SharedPreferences getPreferences() {
        return mPreferences;
    }
}
