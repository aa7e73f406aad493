package com.melmelio.smart.control;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.parse.ParseUser;

/**
 * Hosts HistoryFragment for one sensor. The sensor comes as the "device" extra from the sensor
 * list, or as "device_uuid" from a notification; "device_name" is the title and "current_state"
 * the state shown until the controller reports one.
 */
public class HistoryActivity extends AppCompatActivity {

    public Device currentDevice;

    private HistoryFragment mFragment;
    private String mUuid;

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
            mFragment.loadHistory(mUuid);
        }
    }
}
