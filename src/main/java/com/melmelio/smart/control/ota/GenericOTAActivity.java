/*
 * Runs a device firmware update screen: it reads the device, target version, release note and an
 * EOTAType from the launch extras, and startUpdate() starts the matching OTA service with those
 * extras. MESH, ZIGBEE_MESH and PLUG services report through one broadcast receiver built in
 * initReceiver(), whose integer states drive the status text, the progress bar and at most one
 * automatic retry for forced updates. NORDIC_DFU reports through the DFU listener callbacks, which
 * all go through updateProgress(). On completion the device's row in the database gets the new
 * version and RESULT_OK is set, and dismissing the completion, abort or error dialog stops the
 * service and finishes the activity. A wake lock, the screen-on flag, an ignored back button and
 * hidden toolbar navigation keep the update from being interrupted, and onDestroy() undoes the
 * registrations and resumes BLE scanning and ZigBee status reads.
 */
package com.melmelio.smart.control.ota;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.OtaUtils;
import com.melmelio.smartledrx.SmartLEDRx;
import com.melmelio.smartlightz.SmartLightZ;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import no.nordicsemi.android.error.GattError;

public class GenericOTAActivity extends ToolbarActivity implements DfuProgressListener, DialogInterface.OnDismissListener, View.OnClickListener {

    /**
     * Extra keys read from the OTA services' broadcasts: NOTIF_STATE selects the case in
     * initReceiver(), and NOTIF_PROGRESS holds the percentage shown by its default case.
     */
    public static final String NOTIF_PROGRESS = "PROGRESS";
    public static final String NOTIF_STATE = "STATE";
    public static final String NOTIF_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Launch extras written by the static get…Update() factories and read in onCreate(),
     * checkUpdateAbove1_3_0() and startUpdate(); EXTRA_OTA_TYPE must hold an EOTAType, or
     * startUpdate() starts no service.
     */
    public static final String EXTRA_VERSION = "VERSION";
    public static final String EXTRA_RELEASE_NOTE = "RELEASE_NOTE";
    public static final String EXTRA_MODEL_NAME = "MODEL_NAME";
    public static final String EXTRA_OTA_TYPE = "OTA_TYPE";

    /**
     * When true, onCreate() hides back navigation and starts the update without waiting for the
     * button, and an aborted run may be retried automatically.
     */
    public static String EXTRA_FORCE_FIRMWARE_UPGRADE = "force_firmware_upgrade";
    /**
     * Retries allowed after an abort of a forced update; with 1, currentOTARetryIndex goes from 0
     * to 1 on the first retry, so a second abort shows the aborted dialog instead.
     */
    public static final int MAX_OTA_AUTO_RETRY = 1;
    /**
     * Milliseconds the switch retry path waits for the device to reappear in a BLE scan before it
     * shows the aborted dialog.
     */
    public static final int SCAN_FOR_DEVICE_TIMEOUT = 20000;

    private TextView mUpdateStateTV;
    private ProgressBar mProgressBar;
    private Bundle mExtras;
    private BroadcastReceiver mReceiver;
    /**
     * Last value passed to updateProgress(), saved across recreation; the broadcast receiver's
     * states never change it.
     */
    private int mProgress;
    /**
     * Intent of the OTA service that was started, kept so onDismiss() can stop that service.
     */
    private Intent mServiceIntent;
    private Button mStartUpdate;
    /**
     * Counts automatic retries; the abort case compares it with MAX_OTA_AUTO_RETRY, and both retry
     * paths raise it before restarting.
     */
    int currentOTARetryIndex = 0;
    boolean forceUpgrade;
    Device mDevice;
    /**
     * True from a startUpdate() that found a device until an abort is handled; the abort case
     * retries only when it is set, and receiverBLEScanner restarts only when it is clear.
     */
    boolean updateStarted = false;
    public static final int NO_OF_COUNT_ALLOWED_FOR_SAME_VALUE_OF_UPGD_STATUS = 10;

    public static final int NO_OF_COUNT_FOR_IGNORING_UPGD_STATUS = 2;
    /**
     * Set on the first abort state so repeated abort broadcasts are ignored; cleared by the
     * connecting and starting states, and also set when startUpdate() finds no device.
     */
    boolean progressAborted = false;

    private static final String KEY_PROGRESS = "progress";

    private AlertDialog successDialog;
    private AlertDialog firmwareUpdateAbortedDialog;
    private ImageView help_pairing;
    private ProgressBar wait_for_ble_scan_spinner;
    /**
     * Timeout task of the switch retry path; cancelled when the device is found again or the
     * activity is destroyed.
     */
    TimerTask stopWaitingForDeviceTask;

    public static final int LAYOUT_ID = R.layout.activity_firmware_upgrade;

    /**
     * Empty, so onRegisterScanner() registers no scanners for this screen.
     */
    private static final String[] SCANNERS = new String[] {};
    /**
     * Partial wake lock held from onCreate() to onDestroy() so the CPU stays awake during the
     * transfer.
     */
    PowerManager.WakeLock wakelock = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_firmware_upgrade);
    }

    /**
     * Restores the back arrow so the toolbar can close the screen, without touching the status
     * text or bar as enableToolbar() does.
     */
    private void end() {
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Lets Keep screen on this activity is in Process
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Paired with the release in onDestroy().
        acquireWakeLock();
        entryPointNeeded = false; // this is not the main activity
        isOTA = true;

        // Extras are read once here; onNewIntent() replaces getIntent() but not this bundle, so
        // every later startUpdate() still uses these extras.
        mExtras = getIntent().getExtras();
        mUpdateStateTV = (TextView) findViewById(R.id.update_state);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
        help_pairing = (ImageView) findViewById(R.id.help_pairing);
        wait_for_ble_scan_spinner = (ProgressBar) findViewById(R.id.wait_for_ble_scan_spinner);
        TextView warning = findViewById(R.id.warning);
        String unknownDevice = getString(R.string.unknown_device);
        // Falls back to the unknown-device string when no model name was passed.
        warning.setText(getString(R.string.firmware_update_warning, mExtras.getString(EXTRA_MODEL_NAME, unknownDevice)));

        mStartUpdate = findViewById(R.id.start_update);
        mStartUpdate.setOnClickListener(this);
        // May be null; startUpdate() then logs, records an exception in Crashlytics and returns
        // without starting a service.
        mDevice = (Device) mExtras.getParcelable("DEVICE");

        String version = getIntent().getStringExtra(EXTRA_VERSION);
        String releaseNote = getIntent().getStringExtra(EXTRA_RELEASE_NOTE);
        TextView releaseNoteView = (TextView) findViewById(R.id.release_note);
        TextView newVersionView = (TextView) findViewById(R.id.new_version);
        releaseNoteView.setText(releaseNote);
        newVersionView.setText(getString(R.string.release_note_news, version));

        // A positive saved progress is replayed on screen. Otherwise the toolbar and start button
        // are enabled. startUpdate() runs below only for a fresh forced update.
        if (savedInstanceState != null && savedInstanceState.getInt(KEY_PROGRESS) > 0) {
            updateProgress(savedInstanceState.getInt(KEY_PROGRESS));

        } else {

            enableToolbar();
            mStartUpdate.setEnabled(true);
        }
        // Status reads are turned back on unconditionally in onDestroy(), whatever the device
        // type.
        if(mDevice != null && mDevice.isZigbeeMesh()){
            // pause ZigBee status reads while the update runs
            DeviceManager.getInstance().setZigbeeReadStatusEnabled(false);
        }
        //check if we are doing the firmware upgrade without displaying the start update button
        forceUpgrade = mExtras.getBoolean(EXTRA_FORCE_FIRMWARE_UPGRADE, false);
        // A recreated activity skips startUpdate() because savedInstanceState is non-null, so a
        // running service is not started a second time; the saved progress is replayed above
        // instead.
        if (forceUpgrade)
            disableToolbar();
        if (forceUpgrade && savedInstanceState == null)
            startUpdate();
    }

    /**
     * Replacing the intent makes the getIntent() reads in checkUpdateAbove1_3_0() and
     * doSetResultOk() see the newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    /**
     * Only the last updateProgress() value is saved; onCreate() replays it when it is positive.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_PROGRESS, mProgress);
    }

    /**
     * Tears down what the update set up: the wake lock, open dialogs, the retry timeout, both
     * receivers, the DFU listener, the paused ZigBee status reads and the BLE scan that
     * startUpdate() stopped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the acquire in onCreate(); wake locks are reference counted by default, so each
        // acquire needs exactly one release.
        wakelock.release();
        if (firmwareUpdateAbortedDialog != null && firmwareUpdateAbortedDialog.isShowing()) {
            firmwareUpdateAbortedDialog.dismiss();
        }
        if (successDialog != null && successDialog.isShowing()) {
            successDialog.dismiss();
        }
        if (stopWaitingForDeviceTask != null) {
            stopWaitingForDeviceTask.cancel();
        }
        // After a device match the scan receiver stays registered, so this call removes it in that
        // case.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverBLEScanner);
        DfuServiceListenerHelper.unregisterProgressListener(this, this);
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        DeviceManager.getInstance().setZigbeeReadStatusEnabled(true);
        DeviceScanner.getInstance().startBLEScan();
    }

    /**
     * Called by startUpdate() for the broadcast-based service types, again on each automatic
     * retry, so it rebuilds both dialogs and replaces any earlier receiver before registering a
     * new one.
     */
    private void initReceiver() {
        firmwareUpdateAbortedDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.firmware_update)
                .setMessage(R.string.firmware_update_aborted)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this)
                .create();

        successDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.firmware_update)
                .setMessage(R.string.firmware_update_completed)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(this)
                .create();

        // Unregistering first keeps a retry from leaving the old receiver registered beside the
        // new one, which would handle every broadcast twice.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        // Maps the service's NOTIF_STATE to the screen: -1 connecting, -2 installing, -3 aborted,
        // -5 completed; any other value, including 0 when the extra is absent, shows
        // NOTIF_PROGRESS as a percentage.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(NOTIF_STATE, 0);
                switch (state) {
                    case -1: {
                        mUpdateStateTV.setText(R.string.dfu_connecting);
                        mProgressBar.setIndeterminate(true);
                        Log.i(getClass().getName(), "updateProgress() PROGRESS_CONNECTING");
                        progressAborted = false;
                        break;
                    }
                    case -2: {
                        mUpdateStateTV.setText(R.string.dfu_installing);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(0);
                        Log.i(getClass().getName(), "updateProgress() PROGRESS_STARTING");
                        progressAborted = false;
                        break;

                    }
                    case -3: {
                        Log.e(getClass().getName(), "BroadcastReceiver.onReceive() PROGRESS_ABORTED !");
                        // Services can report the abort more than once; only the first is handled
                        // until a new connecting or starting state arrives.
                        if (progressAborted) {
                            Log.w(getClass().getName(), "progress abort already handled");
                            break;
                        }
                        progressAborted = true;
                        mUpdateStateTV.setText(R.string.dfu_aborted);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(100);

                        // Retries only a forced update that this screen started and that has
                        // retries left. Example: the first abort has currentOTARetryIndex 0 < 1
                        // and retries; an abort after that retry has index 1 and falls to the
                        // dialog.
                        if (updateStarted && forceUpgrade && currentOTARetryIndex < MAX_OTA_AUTO_RETRY) {
                            // Cleared so receiverBLEScanner accepts the device when it reappears.
                            updateStarted = false;
                            // Switch devices are not retried at once: the screen shows the
                            // remote-pairing message and help, then waits for the device in a BLE
                            // scan; receiverBLEScanner restarts the update, or the timeout shows
                            // the aborted dialog.
                            if (DeviceUtils.isSwitch(mDevice)) {
                                Log.w(getClass().getName(), "This device requires entering smartphone mode before an OTA upgrade can start ...");
                                mUpdateStateTV.setText(R.string.ota_controller_retry_remote_msg);
                                mProgressBar.setVisibility(View.GONE);
                                wait_for_ble_scan_spinner.setVisibility(View.VISIBLE);
                                help_pairing.setVisibility(View.VISIBLE);
                                help_pairing.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(GenericOTAActivity.this);
                                        AlertDialog alertDialog = builder.setTitle(R.string.help)
                                                .setView(View.inflate(GenericOTAActivity.this, R.layout.dialog_rcu_helper, null)).create();
                                        alertDialog.show();

                                    }
                                });
                                // wait for the device to show up in a BLE scan
                                LocalBroadcastManager.getInstance(GenericOTAActivity.this)
                                        .registerReceiver(receiverBLEScanner,
                                                new IntentFilter(MainApplication.class.getName()));
                                // Scanning restarts here because startUpdate() stopped it;
                                // startUpdate() stops it again once the device is found.
                                DeviceScanner.getInstance().startBLEScan();
                                // Runs on the Timer's own thread after SCAN_FOR_DEVICE_TIMEOUT ms,
                                // so the view and dialog work is posted to the UI thread.
                                stopWaitingForDeviceTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        LocalBroadcastManager.getInstance(GenericOTAActivity.this)
                                                .unregisterReceiver(receiverBLEScanner);
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Log.w(getClass().getName(), "stopWaitingForDeviceTask TIME ELAPSED ... show firmwareUpdateAbortedDialog");
                                                wait_for_ble_scan_spinner.setVisibility(View.GONE);
                                                if (!isFinishing())
                                                    firmwareUpdateAbortedDialog.show();
                                            }
                                        });

                                    }
                                };
                                new Timer().schedule(stopWaitingForDeviceTask, SCAN_FOR_DEVICE_TIMEOUT);

                            } else {
                                // Other devices retry immediately; the index is raised before
                                // startUpdate() so a further abort goes to the dialog.
                                currentOTARetryIndex++;
                                Log.w(getClass().getName(), "OTA aborted => retry " + currentOTARetryIndex + " / " + MAX_OTA_AUTO_RETRY + " update...");
                                startUpdate();
                                // Set after startUpdate(), which clears the text, so this message
                                // stays until the next state arrives.
                                mUpdateStateTV.setText(R.string.please_wait);
                            }

                        } else {
                            // No retry left, not forced, or not started here: dismissing this
                            // dialog stops the service and finishes the screen through
                            // onDismiss().
                            Log.w(getClass().getName(), "firmwareUpdateAbortedDialog.show() ... retryStarted = " + updateStarted);
                            updateStarted = false;
                            if (!isFinishing())
                                firmwareUpdateAbortedDialog.show();
                        }
                        break;
                    }
                    // Completion stores the new version, sets RESULT_OK and shows the success
                    // dialog, whose dismissal finishes the screen.
                    case -5: {
                        mUpdateStateTV.setText(R.string.firmware_update_completed);
                        mProgressBar.setIndeterminate(false);
                        mProgressBar.setProgress(100);
                        updateFirmwareVersionInDatabase(mDevice);
                        showSuccessDialog();
                        break;
                    }
                    default: {
                        mUpdateStateTV.setText(intent.getIntExtra(NOTIF_PROGRESS, 0) + "%");
                        mProgressBar.setProgress(intent.getIntExtra(NOTIF_PROGRESS, 0));
                        break;
                    }
                }
            }
        };
        // One receiver serves all three broadcast-based services, so whichever service
        // startUpdate() launched reaches the same switch; one unregisterReceiver() call removes
        // all three registrations.
        registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
        registerReceiver(mReceiver, new IntentFilter(RevogiOTAService.FILTER));
        registerReceiver(mReceiver, new IntentFilter(ZigBeeMeshOTAService.FILTER));
    }

    /**
     * The DFU listener callbacks, registered in startUpdate() only for NORDIC_DFU, turn each event
     * into a DfuService progress code for updateProgress(); the connected, started and
     * disconnected events change nothing.
     */
    @Override
    public void onDeviceConnecting(String mDeviceAddress) {
        updateProgress(DfuService.PROGRESS_CONNECTING);
    }

    @Override
    public void onDeviceConnected(String mDeviceAddress) {
    }

    @Override
    public void onDfuProcessStarting(String mDeviceAddress) {
        updateProgress(DfuService.PROGRESS_STARTING);
    }

    @Override
    public void onDfuProcessStarted(String deviceAddress) {
    }

    @Override
    public void onEnablingDfuMode(String mDeviceAddress) {
        updateProgress(DfuService.PROGRESS_ENABLING_DFU_MODE);
    }

    @Override
    public void onProgressChanged(String mDeviceAddress, int mPercent, float mSpeed, float mAvgSpeed, int mCurrentPart, int mPartsTotal) {
        updateProgress(mPercent);
    }

    @Override
    public void onFirmwareValidating(String mDeviceAddress) {
        updateProgress(DfuService.PROGRESS_VALIDATING);
    }

    @Override
    public void onDeviceDisconnecting(String mDeviceAddress) {
        updateProgress(DfuService.PROGRESS_DISCONNECTING);
    }

    @Override
    public void onDeviceDisconnected(String mDeviceAddress) {
    }

    @Override
    public void onDfuCompleted(String deviceAddress) {
        updateProgress(DfuService.PROGRESS_COMPLETED);
    }

    /**
     * enableToolbar() runs after updateProgress(), so the status text ends as the generic update
     * error and the back arrow returns.
     */
    @Override
    public void onDfuAborted(String mDeviceAddress) {
        updateProgress(DfuService.PROGRESS_ABORTED);
        enableToolbar();
    }

    /**
     * The error code goes through updateProgress(), whose default case shows the GattError text
     * for codes from 4096 up; enableToolbar() then replaces the status text, while the dialog
     * keeps the parsed message.
     */
    @Override
    public void onError(String mDeviceAddress, int mError, int mErrorType, String mMessage) {
        updateProgress(mError);
        enableToolbar();
    }

    /**
     * Dismiss listener of the completion, abort and error dialogs: dismissing any of them cancels
     * the DFU notification, stops the OTA service if one was started and closes the screen.
     */
    @Override
    public void onDismiss(DialogInterface arg0) {
        //dismiss notification
        NotificationManagerCompat.from(this).cancel(283);//DFU notification
        if (mServiceIntent != null) {
            this.stopService(mServiceIntent);
        }
        finish();
    }

    /**
     * Local receiver for scan results posted under MainApplication's class name, registered only
     * on the switch retry path; a valid BLE result for the same device while no update runs counts
     * a retry, cancels the timeout and restarts the update.
     */
    private final BroadcastReceiver receiverBLEScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            // The !updateStarted check lets only the first matching result restart the update;
            // startUpdate() sets the flag, so later results for the same device are ignored.
            if (device.equals(mDevice) && device.isBLEValid() && !updateStarted) {
                Log.w(getClass().getName(), "onReceive() BLE scanned " + mDevice + " => restart OTA upgrade ...");
                currentOTARetryIndex++;
                stopWaitingForDeviceTask.cancel();
                startUpdate();
            }
        }
    };

    /**
     * Start button handler: when checkUpdateAbove1_3_0() reports that alarms will be lost, the
     * user must confirm in a non-cancelable dialog; Cancel starts nothing and leaves the button
     * enabled.
     */
    @Override
    public void onClick(View v) {
        if (checkUpdateAbove1_3_0()) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alarms_removed))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startUpdate();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();
        } else {
            startUpdate();
        }
    }

    /**
     * Test before updating an outdated mesh bluetooth device (below 1.3)
     * whose firmware doesn't manage alarms.
     *
     * @return true if user has to be warned that the alarms will be removed
     */
    private boolean checkUpdateAbove1_3_0() {
        // Only mesh devices are checked; any other device, or a null one, gets no warning.
        if (mDevice != null && OtaUtils.isMeshDevice(mDevice)) {
            // check if the device will have alarms
            String deviceVersion = OtaUtils.getFirmwareVersionAdvertised(mDevice);
            // The advertised version takes precedence; the version stored in the database is used
            // only when nothing is advertised.
            if (deviceVersion == null) {
                deviceVersion = DevicesDbHelper.getFirmwareVersionOfDevice(mDevice.uuid);
            }
            String version = getIntent().getStringExtra(EXTRA_VERSION);
            if (deviceVersion != null && version != null) {
                // Major and minor are compared as integers. Example: device 1.2.7 updating to
                // 1.3.0 gives device minor 2 < 3 and target minor 3 >= 3, so the warning is shown;
                // a device already at 1.3.0, or a target below 1.3, returns false.
                String[] deviceVersionTable = deviceVersion.split("\\.");

                String[] versionTable = version.split("\\.");

                try {
                    if (Integer.parseInt(deviceVersionTable[0]) < 1
                            || (Integer.parseInt(deviceVersionTable[0]) == 1
                            && Integer.parseInt(deviceVersionTable[1]) < 3)) {

                        if (Integer.parseInt(versionTable[0]) > 1) {
                            return true;
                        } else if (Integer.parseInt(versionTable[0]) == 1
                                && Integer.parseInt(versionTable[1]) >= 3) {
                            return true;
                        }
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric part is logged and the method falls through to false, so no
                    // warning is shown.
                    Log.e(getClass().getName(), "Cannot parse deviceVersion : " + deviceVersion + " and version : " + version);
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Starts or restarts the OTA for the type in the extras; called from the button, the alarm
     * confirmation, onCreate() for forced updates, and both retry paths.
     */
    private void startUpdate() {
        DeviceScanner.getInstance().stopBLEScan();// make sure ble scan is stopped
        //check if device is present
        if (mDevice == null) {
            String modelName = mExtras.getString(EXTRA_MODEL_NAME,"unknown device");
            Log.e(GenericOTAActivity.class.getSimpleName(),"startUpdate with null device. modelName = "+modelName);
            FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_DEVICE_NOT_FOUND"));
            // Flags are set as after a handled abort, and nothing on screen changes, so a later
            // abort broadcast is ignored.
            progressAborted = true;
            updateStarted = false;
            return;
        }
        // From here the toolbar and button stay disabled; abort and error paths bring back the
        // toolbar, but the button is re-enabled only in onCreate().
        updateStarted = true;
        disableToolbar();
        mStartUpdate.setEnabled(false);
        mUpdateStateTV.setText(null);
        mProgressBar.setIndeterminate(true);
        // Views hidden by the switch retry path are shown again, so a restart after the device
        // reappears brings back the bar.
        mUpdateStateTV.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        help_pairing.setVisibility(View.GONE);
        wait_for_ble_scan_spinner.setVisibility(View.GONE);

        // A missing or unknown type starts nothing and leaves the bar indeterminate.
        EOTAType type = (EOTAType) mExtras.getSerializable(EXTRA_OTA_TYPE);
        if (type == EOTAType.MESH) {
            initReceiver();
            mServiceIntent = new Intent(this, MeshOTAService.class);
            // The whole launch bundle is passed on, so the service receives DEVICE,
            // FIRMWARE_RES_ID and the other extras set by the factory methods.
            mServiceIntent.putExtras(mExtras);
            startService(mServiceIntent);

        } else if (type == EOTAType.ZIGBEE_MESH) {
            initReceiver();
            mServiceIntent = new Intent(this, ZigBeeMeshOTAService.class);
            mServiceIntent.putExtras(mExtras);
            startService(mServiceIntent);

        } else if (type == EOTAType.NORDIC_DFU) {
            // NORDIC_DFU reports through the listener callbacks, not mReceiver; the file resource
            // id from getNordicUpdate() starts DfuService, while a bundle with only a progress
            // value just displays it.
            DfuServiceListenerHelper.registerProgressListener(this, this);
            if (mExtras.containsKey(DfuService.EXTRA_FILE_RES_ID)) {
                mServiceIntent = new Intent(this, DfuService.class);
                mServiceIntent.putExtras(mExtras);
                startService(mServiceIntent);

            } else if (mExtras.containsKey(DfuService.EXTRA_PROGRESS)) {
                updateProgress(mExtras.getInt(DfuService.EXTRA_PROGRESS));
            }
        } else if (type == EOTAType.PLUG) {
            initReceiver();
            mServiceIntent = new Intent(this, RevogiOTAService.class);
            mServiceIntent.putExtras(mExtras);
            startService(mServiceIntent);
        }
    }

    /**
     * Shows a DfuService progress code or a percentage and stores it in mProgress for
     * onSaveInstanceState(); the completed, aborted and error codes also open a dialog whose
     * dismissal finishes the screen.
     */
    private void updateProgress(int progress) {
        mProgress = progress;
        switch (progress) {
            case DfuService.PROGRESS_CONNECTING: {
                mUpdateStateTV.setText(R.string.dfu_connecting);
                mProgressBar.setIndeterminate(true);
                break;
            }
            case DfuService.PROGRESS_STARTING: {
                mUpdateStateTV.setText(R.string.dfu_starting);
                mProgressBar.setIndeterminate(true);
                break;
            }
            case DfuService.PROGRESS_VALIDATING: {
                mUpdateStateTV.setText(R.string.dfu_validating);
                mProgressBar.setIndeterminate(true);
                break;
            }
            case DfuService.PROGRESS_DISCONNECTING: {
                mUpdateStateTV.setText(R.string.dfu_disconnecting);
                mProgressBar.setIndeterminate(true);
                break;
            }
            // Same steps as the broadcast completion case, with the dialog built here instead of
            // reusing successDialog.
            case DfuService.PROGRESS_COMPLETED: {
                mUpdateStateTV.setText(R.string.dfu_completed);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(100);
                updateFirmwareVersionInDatabase(mDevice);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.firmware_update)
                        .setMessage(R.string.firmware_update_completed)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(this)
                        .show();
                doSetResultOk();
                break;
            }
            case DfuService.PROGRESS_ABORTED: {
                Log.w(getClass().getName(), "updateProgress() DfuService.PROGRESS_ABORTED !");
                updateStarted = false;
                mUpdateStateTV.setText(R.string.dfu_aborted);
                mProgressBar.setIndeterminate(false);
                mProgressBar.setProgress(100);
                // Add operations for delayed commands
                if (checkUpdateAbove1_3_0() && mDevice != null) {
                    DelayedMeshOperationManager.addOperation(this, mDevice.uuid);
                }
                new AlertDialog.Builder(this)
                        .setTitle(R.string.firmware_update)
                        .setMessage(R.string.firmware_update_aborted)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(this)
                        .show();
                break;
            }
            default: {
                Log.w(getClass().getName(), "updateProgress() status not handled : " + progress);
                // values from 4096 up are DFU error codes
                if (mProgress >= 4096) {
                    mUpdateStateTV.setText(GattError.parse(mProgress));
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(100);
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.firmware_update)
                            .setMessage(GattError.parse(mProgress))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setOnDismissListener(this)
                            .show();

                } else {
                    // Any other value is taken as a percentage: 42 shows "42%" with the bar at 42.
                    mUpdateStateTV.setText(mProgress + "%");
                    mProgressBar.setIndeterminate(false);
                    mProgressBar.setProgress(mProgress);

                }
                break;
            }
        }
    }

    /**
     * Returns the launch intent itself as the RESULT_OK data; on API 26 and up the read and write
     * URI grant flags are removed from it first.
     */
    private void doSetResultOk() {
        Intent intent = getIntent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.removeFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        setResult(Activity.RESULT_OK, intent);
    }

    /**
     * Writes the new version and the advertised hardware version into the devices rows whose uuid
     * matches; the version comes from SmartLEDRx for mesh devices, SmartLightZ for ZigBee mesh,
     * else the firmware resource, and stays empty when none applies.
     */
    private void updateFirmwareVersionInDatabase(Device device) {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        FirmwareInfoRawResource firmwareInfo = FirmwareInfoRawResource.get(this, device);

        SelectionBuilder selection = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

        ContentValues values = new ContentValues();
        String version = "";
        if (OtaUtils.isMeshDevice(device)) {
            version = SmartLEDRx.getVersion();
        } else if (device.isZigbeeMesh()) {
            version = SmartLightZ.getVersion();
        } else if (firmwareInfo != null) {
            version = firmwareInfo.version;
        }
        if (!version.isEmpty()) {
            values.put("version", version);
            // mark the device to ignore the advertised version to display the updated version number
            // ONLY when the version is defined
            DeviceManager.getInstance().setIgnoreFirmwareVersionFromBLE(true);
        }
        String hardwareVersion = OtaUtils.getHardwareVersionAdvertised(device);
        // An empty or null hardware version leaves that column unchanged.
        if (!TextUtils.isEmpty(hardwareVersion)) {
            values.put("hardwareVersion", hardwareVersion);
        }
        Log.w(getClass().getName(), "updateFirmwareVersionInDatabase() with " + hardwareVersion + " for " + device);
        dbHelper.update("devices", values, selection.getSelection(), selection.getSelectionArgs());
        dbHelper.close();
    }

    /**
     * Besides restoring back navigation, this writes the error text and fills the bar. In
     * onCreate(), a forced update then runs startUpdate(), which clears the text again.
     */
    private void enableToolbar() {
        mUpdateStateTV.setText(R.string.firmware_update_error);
        mProgressBar.setProgress(100);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //dismiss notification
                NotificationManagerCompat.from(GenericOTAActivity.this).cancel(283);//DFU notification
                finish();
            }
        });
    }

    /**
     * Removes the back arrow and its listener so the user cannot leave during the update;
     * onBackPressed() covers the system back button.
     */
    private void disableToolbar() {
        mToolbar.setNavigationIcon(null);
        mToolbar.setNavigationOnClickListener(null);
    }

    /**
     * The result is set before the dialog, since dismissing the dialog finishes the activity;
     * nothing is shown once the activity is finishing.
     */
    private void showSuccessDialog() {
        doSetResultOk();
        if (!isFinishing()) {
            successDialog.show();
        }
    }

    /**
     * Mesh update from a firmware resource, which supplies the release note, version and
     * FIRMWARE_RES_ID.
     */
    public static Intent getMeshUpdate(Context context, Device device, FirmwareInfoRawResource firmwareInfoRawResource) {
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.MESH);
        intent.putExtra(EXTRA_MODEL_NAME, OtaUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfoRawResource.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfoRawResource.version);
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", firmwareInfoRawResource.resId);
        return intent;
    }

    /**
     * Mesh update using the version reported by SmartLEDRx and a fixed release note string;
     * FIRMWARE_RES_ID is -1 since no resource is passed.
     */
    public static Intent getMeshUpdate(Context context, Device device) {
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.MESH);
        intent.putExtra(EXTRA_MODEL_NAME, OtaUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, context.getString(R.string.release_note_mesh_light));
        intent.putExtra(EXTRA_VERSION, SmartLEDRx.getVersion());
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", -1);
        return intent;
    }

    /**
     * ZigBee mesh update using the version reported by SmartLightZ; FIRMWARE_RES_ID is -1 since no
     * resource is passed.
     */
    public static Intent getZigbeeMeshUpdate(Context context, Device device) {
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.ZIGBEE_MESH);
        intent.putExtra(EXTRA_MODEL_NAME, OtaUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, context.getString(R.string.release_note_zigbee));
        intent.putExtra(EXTRA_VERSION, SmartLightZ.getVersion());
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", -1);
        return intent;
    }

    @Deprecated
    public static Intent getZigbeeMeshUpdate(Context context, Device device, FirmwareInfoRawResource firmwareInfoRawResource) {
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.ZIGBEE_MESH);
        intent.putExtra(EXTRA_MODEL_NAME, OtaUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfoRawResource.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfoRawResource.version);
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", firmwareInfoRawResource.resId);
        return intent;
    }

    /**
     * Unlike the other factories it fills the DfuService extras for address, name, zip MIME type
     * and file resource; EXTRA_FILE_RES_ID is what makes startUpdate() launch DfuService.
     */
    public static Intent getNordicUpdate(Context context, Device device, FirmwareInfoRawResource firmwareInfoRawResource, int resId) {
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.NORDIC_DFU);
        intent.putExtra(EXTRA_MODEL_NAME, OtaUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfoRawResource.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfoRawResource.version);
        intent.putExtra("DEVICE", device);
        intent.putExtra(DfuService.EXTRA_DEVICE_ADDRESS, device.hardwareAddress);
        intent.putExtra(DfuService.EXTRA_DEVICE_NAME, device.modelName);
        intent.putExtra(DfuService.EXTRA_FILE_MIME_TYPE, DfuService.MIME_TYPE_ZIP);
        intent.putExtra(DfuService.EXTRA_FILE_RES_ID, resId);
        return intent;
    }

    /**
     * Plug update, run by the service that startUpdate() starts for EOTAType.PLUG.
     */
    public static Intent getPlugUpdate(Context context, Device device, FirmwareInfoRawResource firmwareInfoRawResource) {
        Intent intent = new Intent(context, GenericOTAActivity.class);
        intent.putExtra(EXTRA_OTA_TYPE, EOTAType.PLUG);
        intent.putExtra(EXTRA_MODEL_NAME, OtaUtils.getCommercialName(device));
        intent.putExtra(EXTRA_RELEASE_NOTE, firmwareInfoRawResource.releaseNote);
        intent.putExtra(EXTRA_VERSION, firmwareInfoRawResource.version);
        intent.putExtra("DEVICE", device);
        intent.putExtra("FIRMWARE_RES_ID", firmwareInfoRawResource.resId);
        return intent;
    }

    /**
     * Creates the lock once and acquires it on every call, with no timeout; onDestroy() releases
     * it.
     */
    private void acquireWakeLock() {
        if(wakelock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        }
        wakelock.acquire();
    }

    @Override
    public void onBackPressed() {
        // This prevents the user from using the back button and possibly exiting this activity mid ota
    }

}
