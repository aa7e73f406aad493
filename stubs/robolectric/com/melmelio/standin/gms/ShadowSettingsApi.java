package com.melmelio.standin.gms;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of the SettingsApi that LocationServices.SettingsApi holds
 * (play-services-location 20.0.0, class internal.location.zzbm), standing in for the location
 * settings check of Google Play services. It answers from the device's location providers:
 * SUCCESS ("satisfied") while the GPS or network provider is on (Robolectric's default),
 * RESOLUTION_REQUIRED with a resolution that opens the system location settings while both are
 * off, and a failed status on a client that is not connected.
 */
@Implements(className = "com.google.android.gms.internal.location.zzbm", isInAndroidSdk = false)
public class ShadowSettingsApi {

    @Implementation
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        if (!client.isConnected()) {
            return new PlayServices.Ready<>(new LocationSettingsResult(new Status(CommonStatusCodes.API_NOT_CONNECTED), null));
        }
        Context context = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        LocationSettingsStates states = new LocationSettingsStates(gps, network, true, true, true, true);
        Status status;
        if (gps || network) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else {
            PendingIntent resolution = PendingIntent.getActivity(context, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", resolution);
        }
        return new PlayServices.Ready<>(new LocationSettingsResult(status, states));
    }
}
