package com.melmelio.smart.control.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the Authenticator of the "com.melmelio" accounts.
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per service instance, so every bind hands out the binder of the same
        // authenticator.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
