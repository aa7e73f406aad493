package com.melmelio.smart.control;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.Timer;

/**
 * Hosts HistoryFragment for one sensor. The sensor comes as the "device" extra from the sensor
 * list, or as "device_uuid" from a notification; "device_name" is the title and "current_state"
 * the state shown until the controller reports one. Opened first (a notification on a cold start),
 * it starts the gateware and connects it to the L4H cloud as the home screens do, and the history
 * loads once connected.
 */
public class HistoryActivity extends AppCompatActivity implements L4HConnectionListener {

    public Device currentDevice;

    private HistoryFragment mFragment;
    private String mUuid;
    private final Handler mHandler = new Handler();

    /** Retries until the gateware started in onStart is up, then connects it to the cloud. */
    private final Runnable mConnectWhenStarted = new Runnable() {
        @Override
        public void run() {
            GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
            if (manager == null || !manager.isStarted()) {
                mHandler.postDelayed(this, 500);
            } else {
                Timer timer = new Timer();
                new L4HConnectionChecker(MainApplication.getCloudType(), timer, HistoryActivity.this).schedule(timer, 0);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The history comes from the cloud, so without a user go to the log-in screen, as
        // DeviceControlActivity does.
        if (ParseUser.getCurrentUser() == null) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        Intent intent = getIntent();
        currentDevice = intent.getParcelableExtra("device");
        String uuid = intent.getStringExtra("device_uuid");
        if (currentDevice == null && uuid != null) {
            currentDevice = DeviceManager.getInstance().getDeviceByUUID(uuid);
        }
        if (uuid == null && currentDevice != null) {
            uuid = currentDevice.uuid;
        }
        if (intent.hasExtra("device_name")) {
            setTitle(intent.getStringExtra("device_name"));
        }

        Bundle args = new Bundle();
        args.putString(HistoryFragment.DEVICE_UUID_PARAM, uuid);
        mFragment = new HistoryFragment();
        mFragment.setArguments(args);
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
        mUuid = uuid;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The fragment has its views from here on.
        if (mFragment != null) {
            CharSequence currentState = getIntent().getCharSequenceExtra("current_state");
            if (currentState != null) {
                mFragment.currentStateTextView.setText(currentState);
            }
            mFragment.displayCurrentState();
            GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();
            if (manager != null && manager.isStarted()) {
                mFragment.loadHistory(mUuid);
            } else {
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                DeviceScanner.getInstance().startGatewareScan();
                mHandler.post(mConnectWhenStarted);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mConnectWhenStarted);
    }

    @Override
    public void onConnectedToL4H() {
        runOnUiThread(() -> mFragment.loadHistory(mUuid));
    }

    @Override
    public void onL4HConnectionError(String message) {
        // The checker has already scheduled another try.
        Log.e(getClass().getName(), "onL4HConnectionError() %s", message);
    }
}
