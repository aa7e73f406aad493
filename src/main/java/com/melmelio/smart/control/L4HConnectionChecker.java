/*
 * Timer task that, when run, makes sure the gateware has the current Parse user provisioned on L4H
 * and connected to the L4H cloud, reporting the outcome to an optional listener. schedule marks
 * the gateware scanner as having checked L4H provisioning; cancel, a missing user or any error
 * clears that mark. When a cloud connect fails, a new checker with its own Timer is chained as
 * spawnedChecker and retried after DELAY_BETWEEN_CHECK ms, so cancelling the first checker cancels
 * the whole chain.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceScanner;
import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.smart.control.common.Log;
import com.parse.ParseUser;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class L4HConnectionChecker extends TimerTask
{
    /**
     * Retry delay in milliseconds: 5000 gives five seconds between failed connect attempts.
     */
    static public int DELAY_BETWEEN_CHECK = 5000;
    String cloudAccountType;
    Timer taskTimer;

    L4HConnectionChecker spawnedChecker;
    L4HConnectionListener listener;
    boolean cancelled;
    /**
     * True only for chained checkers, whose Timer exists for this one task and is cancelled when
     * the task runs or is cancelled.
     */
    boolean ownsTimer;

    public L4HConnectionChecker(String cloudAccountType, Timer taskTimer, L4HConnectionListener listener)
    {
        super();
        this.cloudAccountType = cloudAccountType;
        this.taskTimer = taskTimer;
        this.listener = listener;
    }

    /**
     * Without a listener, success and error results are only logged.
     */
    public L4HConnectionChecker(String cloudAccountType, final Timer taskTimer)
    {
        super();
        this.cloudAccountType = cloudAccountType;
        this.taskTimer = taskTimer;
    }

    public void schedule(Timer t, int duration)
    {
        DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(true);

        t.schedule(this, duration);
    }

    @Override
    public boolean cancel()
    {

        DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);

        if(ownsTimer)
            taskTimer.cancel();

        // Setting cancelled under the same lock as the error callback means a spawn either sees
        // the flag and stops, or has already stored spawnedChecker, which is then cancelled here.
        synchronized(this)
        {
            cancelled = true;
            if(spawnedChecker != null)
                spawnedChecker.cancel();
        }

        return super.cancel();
    }


    @Override
    public void run()
    {
        // Cancelling the owned Timer lets this running task finish while preventing any further
        // tasks on it.
        if(ownsTimer)
            taskTimer.cancel();

        GatewareManager manager = DeviceScanner.getInstance().getGatewareScanner().getGatewareManager();

        if(manager == null)
        {
            Log.e(this.getClass().getName(), "Cannot provision or connect user on L4H => gateware is null");
            return;
        }

        if(!manager.isStarted())
        {
            Log.e(this.getClass().getName(), "Cannot provision or connect user on L4H => gateware is not started");
            return;
        }


        if(ParseUser.getCurrentUser() == null)
        {
            Log.e(this.getClass().getName(), "Cannot check L4H connection => Parse user is null");

            DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);

            return;
        }

        String sessionToken = ParseUser.getCurrentUser().getSessionToken();
        // Provisioning and cloud connect are requested back to back; the connect call does not
        // wait for provisioning to succeed.
        if(!manager.isL4HProvisioned()) {
            manager.handleL4HProvisioningAction(sessionToken, cloudAccountType, new GWListener()
            {
                @Override
                public void onSuccess(JSONObject object)
                {
                }

                @Override
                public void onError(int errorCode, String errorMsg)
                {
                    Log.e(this.getClass().getName(), "provisionL4H() MQTT ERROR : " + errorMsg);

                    DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);
                }
            });
        }

        if(!manager.isL4HCloudConnected())
        {
            manager.handleL4HCloudConnectAction(sessionToken, cloudAccountType, new GWListener()
            {
                @Override
                public void onSuccess(JSONObject object)
                {
                    if(listener != null)
                        listener.onConnectedToL4H();
                }

                @Override
                public void onError(int errorCode, final String errorMsg)
                {
                    Log.e(this.getClass().getName(), "handleL4HCloudConnectAction () L4H CLOUD CONNECT ERROR  : " + errorMsg);


                    if(listener != null)
                        listener.onL4HConnectionError(errorMsg);

                    DeviceScanner.getInstance().getGatewareScanner().setHasCheckedL4HProvision(false);

                    //Spawn a new timer linked to the current one as a backup
                    synchronized(L4HConnectionChecker.this)
                    {
                        if(cancelled)
                            return;

                        Timer newTimerTask = new Timer();

                        spawnedChecker = new L4HConnectionChecker(cloudAccountType, newTimerTask, listener);
                        spawnedChecker.ownsTimer = true;
                        spawnedChecker.schedule(newTimerTask,DELAY_BETWEEN_CHECK);
                    }

                }
            });
        }
        else
        {
            if(listener != null)
                listener.onConnectedToL4H();
            // Cloud already connected
        }

    }

}
