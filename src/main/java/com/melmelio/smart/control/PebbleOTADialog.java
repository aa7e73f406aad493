/*
 * Builds a non-cancelable dialog that waits for one device, found by UUID among scan results,
 * connects to it and runs a fixed timed sequence once connected. The dialog registers itself as a
 * scan listener in create, and the first matching scan result creates a controller and connects.
 * The first onConnected schedules steps that set the home mesh credentials, save, send a switch
 * command, then clear the device's OTA_PREF entry, disconnect and swap the progress bar for the
 * finish controls. Disconnects before that trigger a reconnect, and either button tears down the
 * listener, pending steps and connection.
 */
package com.melmelio.smart.control;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Map;

public class PebbleOTADialog extends AlertDialog.Builder implements DeviceController.DeviceListener, DialogInterface.OnShowListener, DeviceScanner.OnScanListener, View.OnClickListener {
    private Activity mContext;
    private DeviceScanner mScanner;
    private String mUuid;
    private AwoxSmartSwitchController mController;
    private AlertDialog mAlertDialog;
    private FloatingActionButton mPowerState;
    private ProgressBar mProgressBar;
    private Button mBtn;
    public final static String PREF_NAME = "OTA_PREF";
    /**
     * Set on the first connection so reconnects do not schedule the sequence again.
     */
    private boolean tokenConnect;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PebbleOTADialog(Activity context, String uuid) {
        super(context);
        mContext = context;
        mUuid = uuid;

        // Set alert dialog force internal parameters
        setCancelable(false);
        setTitle(R.string.firmware_update);
        setIcon(R.mipmap.ic_launcher);

        // Only registered as a listener in create; scanning itself is not started here.
        mScanner = DeviceScanner.getInstance();
        setView(context.getLayoutInflater().inflate(R.layout.dialog_update_pebble, null));
    }

    @Override
    public AlertDialog create() {
        // The listeners are registered here, so the dialog must be shown through create, as init
        // does.
        mAlertDialog = super.create();
        mAlertDialog.setOnShowListener(this);
        mScanner.registerOnScanListener(this);
        return mAlertDialog;
    }

    public void onWrite(DeviceController switchController, String characteristic, Object... arguments) {
    }

    public void onRead(DeviceController switchController, String characteristic, Object... arguments) {
    }

    public void onChange(DeviceController switchController, String characteristic, Object... arguments) {
    }

    public void onConnected(final DeviceController switchController) {
        if (tokenConnect == false) {
            tokenConnect = true;
            // Delays count from this first connection, not from the previous step: the steps run
            // at 2, 6, 12 and 14 seconds.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Credentials come from the locally stored mesh values under MESH_NAME and
                    // MESH_PASSWORD.
                    Map<String, String> bleCredentials = MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(mContext);
                    String meshName = bleCredentials.get("MESH_NAME");
                    String meshPassword = bleCredentials.get("MESH_PASSWORD");
                    mController.setHomeMeshCredentials(meshName, meshPassword);
                }
            }, 2000);
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mController.saveCurrent();
                }
            }, 6000);

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    mController.write("switch_command", 1);
                }
            }, 12000);

            mHandler.postDelayed(new Runnable() {
                public void run() {
                    // Removes this device's UUID entry from OTA_PREF, then unregisters before
                    // disconnecting, because onDisconnected reconnects.
                    mContext.getSharedPreferences(PREF_NAME, android.content.Context.MODE_PRIVATE).edit().remove(mController.getDevice().uuid).apply();
                    mController.unregisterDeviceListener(PebbleOTADialog.this);
                    mController.disconnect();
                    toggleFab();
                }
            }, 14000);
        }
    }

    /**
     * Reconnects after every drop while this dialog is registered; tokenConnect keeps later
     * onConnected calls from restarting the timed steps.
     */
    public void onDisconnected(DeviceController switchController, int... arguments) {
        mController.connect();
    }

    public void onShow(DialogInterface dialog) {
        // Views are looked up only here, so toggleFab and the buttons work only after the dialog
        // has been shown; the cancel button may be absent from the layout.
        Button cancelBtn = (Button) mAlertDialog.findViewById(R.id.cancel);
        mBtn = (Button) mAlertDialog.findViewById(R.id.finish);
        mProgressBar = (ProgressBar) mAlertDialog.findViewById(R.id.progress_bar);
        mPowerState = (FloatingActionButton) mAlertDialog.findViewById(R.id.power_state);
        mBtn.setOnClickListener(this);
        if (cancelBtn != null) {
            cancelBtn.setOnClickListener(this);
        }
    }

    public void init() {
        create().show();
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // The mController == null check means only the first matching scan result creates a
        // controller.
        if (device.uuid.equals(mUuid) && mController == null) {
            mController = new AwoxSmartSwitchController(device);
            mController.registerDeviceListener(this);
            mController.connect();
        }
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    //Toggle display views when firmware upgrade is over
    private void toggleFab() {
        mBtn.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        mPowerState.setVisibility(View.VISIBLE);
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this teardown; removeCallbacksAndMessages(null) drops any timed steps
        // still pending.
        mAlertDialog.dismiss();
        mScanner.unregisterOnScanListener(this);
        mHandler.removeCallbacksAndMessages(null);
        if (mController != null) {
            mController.unregisterDeviceListener(this);
            mController.disconnect();
        }
    }

}
