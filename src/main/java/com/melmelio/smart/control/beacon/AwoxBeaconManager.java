/*
 * Briefly connects a mesh controller of the home when a beacon region is entered, then releases it
 * again. didEnterRegion takes the already connected controller or the first scanned home mesh
 * entry point candidate, registers this object as its listener and calls connect. onConnected
 * schedules the disconnect 500 ms later, and onDisconnected drops the listener. mController holds
 * the one controller being cycled, so region entries while it is set start nothing new.
 */
package com.melmelio.smart.control.beacon;

import android.content.Context;
import android.os.Handler;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.smart.control.common.Log;

import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.startup.BootstrapNotifier;

import java.util.Map;

public class AwoxBeaconManager implements DeviceController.DeviceListener, BootstrapNotifier {

    private Context mContext;
    /**
     * Controller being connected and released. It is null when idle, set in didEnterRegion, and
     * cleared by whichever of the delayed disconnect or onDisconnected runs first.
     */
    private TelinkMeshController mController;

    public AwoxBeaconManager(Context context) {
        mContext = context;
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * A mesh beacon of the home is in range: the mesh controller connects shortly, which sets the
     * mesh network on time, and is dropped again in onConnected. With no entry point, a home mesh
     * device is picked as the entry point election does. A controller that is already connected is
     * left alone.
     */
    @Override
    public void didEnterRegion(Region region) {
        TelinkMeshController controller = DeviceManager.getInstance().getConnectedController();
        for (Map.Entry<Device, DeviceController> entry : DeviceManager.getInstance().getScannedDeviceToControllerMap().entrySet()) {
            // The controller == null test keeps the first match, so a connected controller or an
            // earlier candidate in map iteration order is never replaced.
            if (controller == null && entry.getValue() instanceof TelinkMeshController
                    && DeviceManager.getInstance().isHomeMeshEntryPointCandidate(entry.getKey())) {
                controller = (TelinkMeshController) entry.getValue();
            }
        }
        if (mController == null && controller != null && !controller.isConnected()) {
            mController = controller;
            mController.registerDeviceListener(this);
            mController.connect();
        }
    }

    @Override
    public void didExitRegion(Region region) {
    }

    @Override
    public void didDetermineStateForRegion(int state, Region region) {
    }

    @Override
    public void onConnected(DeviceController deviceController) {
        // The Handler binds to the looper of the thread delivering onConnected, and the 500 ms
        // delay keeps the connection up briefly before it is dropped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The null check covers onDisconnected having already released the controller
                // during the delay.
                if (mController != null){
                    TelinkMeshController controller = mController;
                    controller.disconnect();
                    controller.unregisterDeviceListener(AwoxBeaconManager.this);
                    mController = null;
                }
            }
        }, 500);

    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... status) {
        Log.e(this,"Mesh network is on time !");
        // Only a disconnect of the cycled controller clears it; disconnects of other controllers
        // leave mController untouched.
        if (mController != null && deviceController == mController) {
            mController.unregisterDeviceListener(this);
            mController = null;
        }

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
