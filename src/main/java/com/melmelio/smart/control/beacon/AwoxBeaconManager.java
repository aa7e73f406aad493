package com.melmelio.smart.control.beacon;

import android.content.Context;
import android.os.Handler;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.smart.control.common.Log;

/**
 * Listener that disconnects and drops its mesh controller shortly after the controller reports a
 * connection.
 */
public class AwoxBeaconManager implements DeviceController.DeviceListener {

    private Context mContext;
    private TelinkMeshController mController;

    public AwoxBeaconManager(Context context) {
        mContext = context;
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        // The teardown is deferred 500 ms rather than done inside the connect callback. new
        // Handler() binds to the calling thread's Looper, so onConnected must run on a thread that
        // has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null check makes a second posted teardown do nothing. The listener is
                // unregistered before the reference is cleared, so the controller stops calling
                // back.
                if (mController != null){
                    mController.disconnect();
                    mController.unregisterDeviceListener(AwoxBeaconManager.this);
                    mController = null;
                }
            }
        }, 500);

    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... status) {
        Log.e(this,"Mesh network is on time !");

    }

    @Override
    public void onChange(DeviceController deviceController, String property, Object... values) {

    }

    @Override
    public void onRead(DeviceController deviceController, String property, Object... values) {

    }

    @Override
    public void onWrite(DeviceController deviceController, String property, Object... values) {
        Log.e(this,"write "+ property);

    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }
}
