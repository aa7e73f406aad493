package com.melmelio.smart.control;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melmelio.core.util.AccountUtils;

/**
 * Says that internet access is required. It closes itself as soon as the network is back, and
 * the activity below (PendingActionActivity) then tries again in its onResume.
 */
public class InternetAccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(padding, padding, padding, padding);
        message.setText(R.string.service_internet_disabled);
        setContentView(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AccountUtils.hasNetworkConnection(this)) {
            finish();
        }
    }
}
