package com.melmelio.standin.gms;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of the FusedLocationProviderApi that LocationServices.FusedLocationApi holds
 * (play-services-location 20.0.0, class internal.location.zzz), standing in for the fused
 * location provider of Google Play services: getLastLocation gives the fixed place
 * PlayServices.LAST_LATITUDE / LAST_LONGITUDE. As in Play services, the client must be connected
 * and the app must hold a location permission.
 */
@Implements(className = "com.google.android.gms.internal.location.zzz", isInAndroidSdk = false)
public class ShadowFusedLocationApi {

    @Implementation
    public Location getLastLocation(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission to perform any location operations.");
        }
        return PlayServices.lastLocation();
    }
}
