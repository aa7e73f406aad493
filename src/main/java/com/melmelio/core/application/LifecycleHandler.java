/*
 * Application-wide activity lifecycle callbacks. Counting started and stopped activities gives a
 * static foreground flag. When the app returns to the foreground with a logged-in Parse user and a
 * network connection, the user is refreshed in the background, and an invalid session token logs
 * the user out. For activities of the AwoxActivity type, resume registers the activity as scan
 * listener and starts its registered scanners, and pause undoes both using the same list. On
 * resume, an activity that needs an entry point also enables mesh auto-connect.
 */
package com.melmelio.core.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.common.Log;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.List;

public class LifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * True while at least one activity is started.
     */
    private static boolean isAppInForeground = false;
    /**
     * Per-instance count of started minus stopped activities; the flag it drives is static, so it
     * is shared with any other instance.
     */
    private int mStartedActivities = 0;

    /**
     * Only read and written through the static accessors below.
     */
    private static boolean doParseSync = true;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    private Handler mHandler = new Handler();

    public LifecycleHandler() {

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        final Context context = activity.getApplicationContext();

        // Computed before the count and flag change, otherwise it would always be false. Example:
        // starting the first activity sees the flag false, so this is true; starting a second one
        // while the first is visible gives false.
        boolean backFromBackground = !isApplicationVisible();
        mStartedActivities++;
        setIsAppInForeground(true);

        final ParseUser parseUser = ParseUser.getCurrentUser();
        if ((parseUser != null) && backFromBackground && AccountUtils.hasNetworkConnection(context) && !AccountUtils.mDeletedAccount) {
            Handler handler = new Handler();

            // The fetch is queued on the current thread's looper, so it starts after
            // onActivityStarted returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    parseUser.fetchInBackground(new GetCallback<ParseUser>() {
                        @Override
                        public void done(ParseUser object, ParseException e) {
                            // Only INVALID_SESSION_TOKEN acts; any other fetch error is ignored.
                            if (e != null) {
                                // An invalid session token logs the user out
                                if (e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                                    Log.e(getClass().getName(), "onActivityStarted() INVALID_SESSION_TOKEN => Log out");
                                    AccountUtils.logOut(context);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity != null) {
            if (activity instanceof AwoxActivity) {
                AwoxActivity awoxActivity = (AwoxActivity)activity;

                DeviceScanner deviceScanner = DeviceScanner.getInstance();

                List<String> scanners = awoxActivity.getRegisteredScanners();
                // An activity with no registered scanners neither becomes a listener nor starts a
                // scan.
                if (scanners != null && scanners.size() > 0) {
                    deviceScanner.registerOnScanListener(awoxActivity);
                    deviceScanner.startScan(scanners);
                }

                boolean bleScannerIncluded = isBLEScannerIncluded(scanners);

                if (awoxActivity.entryPointNeeded) {
                    if (DeviceManager.getInstance().isMeshEnabled()) {
                        // Drops everything pending on mHandler before auto-connect is enabled.
                        mHandler.removeCallbacksAndMessages(null);
                        DeviceManager.getInstance().enableAutoConnect();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity != null) {
            if (activity instanceof AwoxActivity) {
                AwoxActivity awoxActivity = (AwoxActivity)activity;

                DeviceScanner deviceScanner = DeviceScanner.getInstance();

                List<String> scanners = awoxActivity.getRegisteredScanners();
                // Mirrors onActivityResumed with the same list. It relies on AwoxActivity clearing
                // its names only after super.onPause has dispatched this callback.
                if (scanners != null && scanners.size() > 0) {
                    deviceScanner.unregisterOnScanListener(awoxActivity);
                    deviceScanner.stopScan(scanners);
                }
            }
        }
    }

    private boolean isBLEScannerIncluded(List<String> scanners) {
        return scanners.contains(AwoxActivity.BLE_SCANNER);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mStartedActivities--;
        // Reaching 0 means every started activity has stopped, so the app counts as in the
        // background.
        if (mStartedActivities == 0) {
            setIsAppInForeground(false);
        }
    }

    public static boolean isApplicationVisible() {
        return isAppInForeground;
    }

    public static void setIsAppInForeground(boolean foreground) {
        isAppInForeground = foreground;
    }

    public static boolean isDoParseSync() {
        return doParseSync;
    }

    public static void setDoParseSync(boolean doParseSync) {
        LifecycleHandler.doParseSync = doParseSync;
    }

}
