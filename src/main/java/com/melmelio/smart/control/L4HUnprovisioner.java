/*
 * Timer task that removes a device once the L4H cloud is connected: it unprovisions the device
 * through its controller, drops any delayed mesh operation, and deletes it from the database and
 * DeviceManager. It then finishes the settings activity. Otherwise it schedules a fresh instance
 * on a new Timer after DURATION_BETWEEN_TRY ms.
 */
package com.melmelio.smart.control;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.util.OtaUtils;

import java.util.Timer;
import java.util.TimerTask;

public class L4HUnprovisioner extends TimerTask {

    static int DURATION_BETWEEN_TRY = 1000;
    static int MAX_RETRY_COUNT = 10;
    DeviceSettingsActivity activity;
    GatewareControllerInterface deviceController;
    Device device;
    Timer retryTimer;

    L4HUnprovisioner(GatewareControllerInterface deviceController, DeviceSettingsActivity activity)
    {
        this.deviceController = deviceController;
        this.device = deviceController.getDevice();
        this.activity = activity;
    }

    @Override
    public void run()
    {
        // Each retry owns a one-task Timer, cancelled here so its thread ends after this run.
        if(retryTimer != null)
            retryTimer.cancel();
        // The try count lives on the activity so it carries across instances; counting from 0, the
        // tenth run reaches MAX_RETRY_COUNT of 10. That run shows a dialog and resets the count to
        // 0 on the UI thread instead of retrying.
        activity.setUnprovisionTryCount(activity.getUnprovisionTryCount()+1);
        if(DeviceScanner.getInstance().getGatewareScanner().getGatewareManager().isL4HCloudConnected()) {
            deviceController.unprovision(activity);
            if(OtaUtils.isMeshDevice(device))
                DelayedMeshOperationManager.removeOperation(activity.getApplicationContext(), device.uuid);
            DevicesDbHelper.removeDevice(activity.getDbHelper(), device);
            DeviceManager.getInstance().remove(device, true);

            activity.finish();
        }else{
            if(activity.getUnprovisionTryCount()>=MAX_RETRY_COUNT)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new AlertDialog.Builder(activity)
                            .setMessage(activity.getApplicationContext().getString(R.string.unprovision_cloud_not_connected))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();

                        activity.setUnprovisionTryCount(0);
                    }
                });
                return;
            }

            L4HUnprovisioner timer = new L4HUnprovisioner(deviceController,activity);
            timer.retryTimer = new Timer();
            timer.retryTimer.schedule(timer,  DURATION_BETWEEN_TRY);
        }
    }
}
