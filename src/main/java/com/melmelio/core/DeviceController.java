/*
 * Base class for one device connection: subclasses supply the *Internal transport hooks, and this
 * class wraps them. It adds connection-state checks, property filtering, retries on failed
 * connects, a cache of the last values per property, and fan-out of events to DeviceListeners.
 * connect() runs connectInternal on the main thread. Subclasses report back through onConnected,
 * onDisconnected, onRead, onWrite and onChange, which post to the main thread to update
 * mConnected, mConnecting and the cache before notifying listeners in registration order. Calls
 * made while disconnected are dropped, not queued.
 */
package com.melmelio.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DeviceController {
    /**
     * A disconnect with this status is treated as ended by the local side and is never retried in
     * onDisconnected.
     */
    protected static final int GATT_CONN_TERMINATE_LOCAL_HOST = 0x16;
    /**
     * With 5, a failing connect gets the first attempt plus up to five retries before listeners
     * hear onDisconnected.
     */
    private static final int MAX_CONNECTION_TRY = 5;

    private boolean isProvisioningRunning = false;

    protected Context mContext = null;

    protected Device mDevice = null;
    private CopyOnWriteArrayList<DeviceListener> mListeners = new CopyOnWriteArrayList<>();

    protected boolean mConnected = false;
    protected boolean mConnecting = false;
    protected boolean keepOnDisconnected = false;
    /**
     * Last values per property name, filled on the main thread by onWrite, onRead and onChange;
     * getValues gives null for a property never seen.
     */
    private HashMap<String, Object[]> mValues = null;

    /**
     * Bound to the main looper, so callback state changes and every listener call run on the main
     * thread, in post order.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int remainingConnectionTry;

    protected DeviceController(Device device) {
        super();
        mContext = SingletonApplication.INSTANCE.getApplicationContext();
        remainingConnectionTry = MAX_CONNECTION_TRY;
        mDevice = device;
        mConnected = false;
        mConnecting = false;
        mValues = new HashMap<String, Object[]>();
    }

    public static <T> ArrayList<T> cast(Object obj) {
        return (ArrayList<T>) obj;
    }

    public Device getDevice() {
        return mDevice;
    }

    public void updateDevice(Device device) {
        mDevice = device;
    }

    public void registerDeviceListener(DeviceListener listener) {
        // Duplicates are ignored, and the copy-on-write list lets a listener unregister itself
        // while events are being dispatched.
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void unregisterDeviceListener(DeviceListener listener) {
        mListeners.remove(listener);
    }

    public void setMeshName(String meshName) {
    }

    /**
     * The work is posted, so right after this returns isConnecting may still be false until the
     * runnable runs.
     */
    public void connect() {
        // Connect on the main thread
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Update device reference from the device list
                Device device = getDevice();
                // Swaps in the manager's instance of the same device, so flags set on it are
                // shared, and clears its closed-by-user flag before connecting.
                Device deviceByUUID = DeviceManager.getInstance().getDeviceByUUID(device.uuid);
                if (deviceByUUID != null) {
                    deviceByUUID.setConnectionClosedByUser(false);
                    updateDevice(deviceByUUID);
                }
                mConnected = false;
                mConnecting = true;
                connectInternal();
            }
        });
    }

    protected void prepareConnect() {
        //Nothing defined here
    }

    public void disconnect() {
        keepOnDisconnected = false;
        // Both flags drop at once here, whereas disconnect(boolean) leaves mConnected set until
        // onDisconnected's posted runnable clears it.
        mConnecting = mConnected = false;
        disconnectInternal();
    }

    public void disconnect(boolean keepOnDisconnected) {
        this.keepOnDisconnected = keepOnDisconnected;
        mConnecting = false;
        disconnectInternal();
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * Nothing is queued while disconnected: the write is only logged and lost.
     */
    public void write(String property, Object... values) {
        if (isConnected()) {
            writeInternal(property, values);
        } else {
            Log.e("DeviceController", "write() Cannot write property " + property + " because device not connected : " + mDevice);
        }
    }

    public void read(String property) {
        if (isConnected()) {
            ArrayList<String> deviceProperties = mDevice.getProperties();
            // Routing example: "plug_mesh_schedule_3" passes through when the device lists
            // "plug_mesh_schedule". A property the device lacks falls back to reading
            // "white_brightness" if that exists, and otherwise nothing is read.
            if (deviceProperties.contains("plug_mesh_schedule") && property.startsWith("plug_mesh_schedule")) {
                readInternal(property);
            } else if (deviceProperties.contains(property)) {
                readInternal(property);
            } else if (deviceProperties.contains("white_brightness")) {
                readInternal("white_brightness");
            }
        }
    }

    public void readExt(String property) {
        // Same fallback as read, but without the connection check or the schedule prefix rule.
        ArrayList<String> deviceProperties = mDevice.getProperties();
        if (deviceProperties.contains(property)) {
            readInternal(property);
        } else if (deviceProperties.contains("white_brightness")) {
            readInternal("white_brightness");
        }
    }

    public void subscribe(String property) {
        // Silently ignored unless connected and the device lists the property.
        if (isConnected() && mDevice.getProperties().contains(property)) {
            subscribeInternal(property);
        }
    }

    public void unsubscribe(String property) {
        if (isConnected() && mDevice.getProperties().contains(property)) {
            unsubscribeInternal(property);
        }
    }

    public Object[] getValues(String property) {
        return mValues.get(property);
    }

    protected abstract void connectInternal();

    protected abstract void disconnectInternal();

    protected abstract void writeInternal(String property, Object... values);

    protected abstract void readInternal(String property);

    protected abstract void subscribeInternal(String property);

    protected abstract void unsubscribeInternal(String property);

    protected void onConnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A successful connect restores the full retry budget for the next failure.
                remainingConnectionTry = MAX_CONNECTION_TRY;
                mConnected = true;
                mConnecting = false;
                for (DeviceListener listener : mListeners) {
                    listener.onConnected(DeviceController.this);
                }
            }
        });
    }

    public void onMtuChanged(final int mtu, final int status) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceListener listener : mListeners)
                    listener.onMtuChanged(mtu, status);
            }
        });
    }

    protected boolean onDisconnected(final int status) {
        // Only a connect attempt that fails with another status is retried. Trace: counter 5
        // retries at 5, 4, 3, 2, 1, and the sixth failure sees 0, clears mConnecting and falls
        // through to notify listeners. DeviceManager hears every failed try with the remaining
        // count.
        if (mConnecting && status != GATT_CONN_TERMINATE_LOCAL_HOST) {
            DeviceManager.getInstance().onFailedConnectionTry(mDevice, status, remainingConnectionTry);

            if (remainingConnectionTry > 0) {
                Log.e(this, System.identityHashCode(this) + " : onDisconnected() ... Try reconnecting to " + this.getDevice().hardwareAddress + " (Attempt remaining : " + remainingConnectionTry + ")");
                remainingConnectionTry--;
                prepareConnect();
                connect();

                // True tells the caller a retry was started and listeners were not told of the
                // disconnect.
                return true;
            } else {
                mConnecting = false;
            }
        }

        // Reached for a non-retried disconnect; resets state and the retry budget before listeners
        // run.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mConnected = false;
                mConnecting = false;
                remainingConnectionTry = MAX_CONNECTION_TRY;

                for (DeviceListener listener : mListeners) {
                    listener.onDisconnected(DeviceController.this, status);
                }
            }
        });

        return false;
    }

    /**
     * Buckets the current local hour into a label, for example 10 gives "[9, 17)" and 2 gives
     * "[23, 5)", since the else branch covers 23 and 0 to 4.
     */
    public static String getRangeHour() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String rangeHour;
        if (hour == 5) {
            rangeHour = "[5, 6)";
        } else if (hour == 6) {
            rangeHour = "[6, 7)";
        } else if (hour == 7) {
            rangeHour = "[7, 8)";
        } else if (hour == 8) {
            rangeHour = "[8, 9)";
        } else if (hour >= 9 && hour < 17) {
            rangeHour = "[9, 17)";
        } else if (hour >= 17 && hour < 19) {
            rangeHour = "[17, 19)";
        } else if (hour >= 19 && hour < 21) {
            rangeHour = "[19, 21)";
        } else if (hour >= 21 && hour < 22) {
            rangeHour = "[21, 22)";
        } else if (hour == 22) {
            rangeHour = "[22, 23)";
        } else {
            rangeHour = "[23, 5)";
        }

        return rangeHour;
    }

    /**
     * Called only from onWrite. For power_state, values[0] must be an Integer, where 1 logs
     * PowerOn and anything else PowerOff. For scenes, values[1] is the index, so at least two
     * values are needed.
     */
    private void logAnswers(String property, Object... values) {
        if ("power_state".equals(property)) {
            int status = (Integer) values[0];
            Bundle b = new Bundle();
            b.putString("modelName", getDevice().modelName);
            if (1 == status) {
                FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PowerOn", b);
            } else {
                FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("PowerOff", b);
            }

        } else if ("scenes".equals(property)) {
            int index = (Integer) values[1];
            Bundle b = new Bundle();
            b.putString("modelName", getDevice().modelName);
            b.putInt("index", index);
            FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("Preset", b);
        }
    }

    protected void onWrite(final String property, final Object... values) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The cache is updated before listeners run, so getValues inside a callback
                // already sees the new value.
                mValues.put(property, values);
                logAnswers(property, values);
                for (DeviceListener listener : mListeners)
                    listener.onWrite(DeviceController.this, property, values);
            }
        });
    }

    protected void onRead(final String property, final Object... values) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mValues.put(property, values);
                for (DeviceListener listener : mListeners)
                    listener.onRead(DeviceController.this, property, values);
            }
        });
    }

    protected void onChange(final String property, final Object... values) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mValues.put(property, values);
                for (DeviceListener listener : mListeners)
                    listener.onChange(DeviceController.this, property, values);
            }
        });
    }

    /**
     * The base returns itself and ignores the flag.
     */
    public DeviceController getActualController(boolean withOwnController) {
        return this;
    }

    public void cleanDeviceReferences() {
        // to override
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DeviceController)) {
            return false;
        }

        DeviceController other = (DeviceController) o;
        // Equality depends only on the device, so two controllers for the same device are equal,
        // which affects list lookups such as contains.
        return mDevice == null ? other.mDevice == null : mDevice.equals(other.mDevice);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        // Matches equals: 31 * 17 + the device hash, so a null device gives 527.
        result = prime * result + ((mDevice == null) ? 0 : mDevice.hashCode());
        return result;
    }

    public boolean isProvisioningRunning() {
        return isProvisioningRunning;
    }

    public void setProvisioningRunning(boolean provisioningRunning) {
        isProvisioningRunning = provisioningRunning;
    }

    public interface DeviceListener {
        void onConnected(DeviceController controller);

        default void onMtuChanged(int mtu, int status) {
        }

        void onDisconnected(DeviceController controller, int... status);

        void onRead(DeviceController controller, String property, Object... values);

        void onWrite(DeviceController controller, String property, Object... values);

        void onChange(DeviceController controller, String property, Object... values);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + " of " + getDevice();
    }
}
