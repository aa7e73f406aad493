package com.melmelio.standin.gms;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;

import org.robolectric.RuntimeEnvironment;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services itself (the com.google.android.gms service the client
 * libraries play-services-auth 20.7.0, -location 20.0.0 and -wearable 17.1.0 talk to), for
 * Robolectric runs. It holds what the service would hold for the running application: whether it
 * is present, the Smart Lock credentials saved for the app, the Wear data items put by the app,
 * and the one place it serves as the last known location. The shadows of this package answer the
 * clients' calls from this state. The state belongs to one Application instance, so each test
 * starts with a present service, no credentials and no data items.
 */
public final class PlayServices {

    /** The place the stand-in serves as the device's last location (Toulouse, France). */
    public static final double LAST_LATITUDE = 43.6045;
    public static final double LAST_LONGITUDE = 1.4440;

    private static Application owner;
    private static boolean available;
    private static final List<Credential> credentials = new ArrayList<>();
    private static final Map<String, byte[]> dataItems = new LinkedHashMap<>();

    private PlayServices() {
    }

    /** Starts from a fresh service when the application under test has changed. */
    private static synchronized void forCurrentApplication() {
        Application application = RuntimeEnvironment.getApplication();
        if (owner != application) {
            owner = application;
            available = true;
            credentials.clear();
            dataItems.clear();
        }
    }

    /** Removes or brings back Play services on this device (absent: every connection fails). */
    public static synchronized void setAvailable(boolean present) {
        forCurrentApplication();
        available = present;
    }

    public static synchronized boolean isAvailable() {
        forCurrentApplication();
        return available;
    }

    /** The Smart Lock credentials saved for this app, oldest first. */
    public static synchronized List<Credential> getCredentials() {
        forCurrentApplication();
        return new ArrayList<>(credentials);
    }

    /** Saves or replaces (same id) a credential. */
    static synchronized void saveCredential(Credential credential) {
        forCurrentApplication();
        deleteCredential(credential);
        credentials.add(credential);
    }

    static synchronized boolean deleteCredential(Credential credential) {
        forCurrentApplication();
        for (Credential saved : credentials) {
            if (saved.getId().equals(credential.getId())) {
                credentials.remove(saved);
                return true;
            }
        }
        return false;
    }

    /** The data map of the Wear data item at this path ("/home"), or null if none was put. */
    public static synchronized DataMap getDataMap(String path) {
        forCurrentApplication();
        byte[] data = dataItems.get(path);
        return data == null ? null : DataMap.fromByteArray(data);
    }

    static synchronized void putDataItem(String path, byte[] data) {
        forCurrentApplication();
        dataItems.put(path, data);
    }

    static Location lastLocation() {
        Location location = new Location("fused");
        location.setLatitude(LAST_LATITUDE);
        location.setLongitude(LAST_LONGITUDE);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static ConnectionResult connectionResult() {
        return new ConnectionResult(isAvailable() ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING);
    }

    static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void checkNotMainThread(String call) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(call + " must not be called on the UI thread");
        }
    }

    /** The client the shadowed GoogleApiClient.Builder builds: its connection goes to this stand-in. */
    static final class Client extends GoogleApiClient {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private volatile boolean connected;
        private volatile boolean connecting;

        Client(Context context, List<ConnectionCallbacks> callbacks, List<OnConnectionFailedListener> failedListeners) {
            this.context = context;
            this.callbacks.addAll(callbacks);
            this.failedListeners.addAll(failedListeners);
        }

        /** Connects and tells the listeners on the main thread, as the service does. */
        private ConnectionResult attach() {
            final ConnectionResult result = connectionResult();
            connected = result.isSuccess();
            connecting = !connected;
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    connecting = false;
                    if (result.isSuccess()) {
                        for (ConnectionCallbacks callback : new ArrayList<>(callbacks)) {
                            callback.onConnected((Bundle) null);
                        }
                    } else {
                        for (OnConnectionFailedListener listener : new ArrayList<>(failedListeners)) {
                            listener.onConnectionFailed(result);
                        }
                    }
                }
            });
            return result;
        }

        @Override
        public void connect() {
            if (!connected && !connecting) {
                attach();
            }
        }

        @Override
        public ConnectionResult blockingConnect() {
            checkNotMainThread("blockingConnect");
            return connected ? new ConnectionResult(ConnectionResult.SUCCESS) : attach();
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public void disconnect() {
            connected = false;
            connecting = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return connecting;
        }

        @Override
        public Context getContext() {
            return context;
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return connectionResult();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public PendingResult<com.google.android.gms.common.api.Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return new Ready<>(com.google.android.gms.common.api.Status.RESULT_SUCCESS);
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.remove(listener);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return failedListeners.contains(listener);
        }

        @Override
        public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
            writer.println(prefix + "stand-in GoogleApiClient connected=" + connected);
        }
    }

    /** A result the service has already answered: callbacks run on the main thread. */
    static final class Ready<R extends Result> extends PendingResult<R> {
        private final R result;
        private boolean canceled;

        Ready(R result) {
            this.result = result;
        }

        @Override
        public R await() {
            checkNotMainThread("await");
            return result;
        }

        @Override
        public R await(long time, TimeUnit unit) {
            return await();
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(final ResultCallback<? super R> callback) {
            onMainThread(new Runnable() {
                @Override
                public void run() {
                    if (!canceled) {
                        callback.onResult(result);
                    }
                }
            });
        }

        @Override
        public void setResultCallback(ResultCallback<? super R> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
