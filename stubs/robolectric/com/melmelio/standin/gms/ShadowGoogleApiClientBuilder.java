package com.melmelio.standin.gms;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric shadow of GoogleApiClient.Builder (play-services-base), standing in for the
 * connection to Google Play services: build() gives a client whose connect() / blockingConnect()
 * reach the PlayServices stand-in (success while it is present, SERVICE_MISSING otherwise), and
 * the callbacks added on the builder are told on the main thread. addApi() runs as written.
 */
@Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
public class ShadowGoogleApiClientBuilder {

    @RealObject
    private GoogleApiClient.Builder realBuilder;

    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private final List<GoogleApiClient.OnConnectionFailedListener> failedListeners = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.add(callback);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient.Builder addOnConnectionFailedListener(GoogleApiClient.OnConnectionFailedListener listener) {
        failedListeners.add(listener);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new PlayServices.Client(RuntimeEnvironment.getApplication(), callbacks, failedListeners);
    }
}
