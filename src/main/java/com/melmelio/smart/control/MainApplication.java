package com.melmelio.smart.control;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The application class named in the manifest. Device updates are broadcast under the
 * application's class name, which is this one; the start-up logic is in SmartControlApplication.
 * It also keeps the Google Smart Lock credential the user signed in with.
 */
public class MainApplication extends SmartControlApplication {

    private Credential mSmartLockCredential;
    private GoogleApiClient mGoogleCredentialsApiClient;

    public void setSmartLockCredential(Credential credential) {
        mSmartLockCredential = credential;
    }

    /**
     * Removes the credential last used to sign in from Smart Lock, so it is not offered again.
     */
    public void deleteSmartLockCredential() {
        if (mSmartLockCredential != null) {
            Credentials.getClient(this).delete(mSmartLockCredential);
            mSmartLockCredential = null;
        }
    }

    /**
     * The client is built once, not connected; callers connect it before use.
     */
    public GoogleApiClient getGoogleCredentialsApiClient() {
        if (mGoogleCredentialsApiClient == null) {
            mGoogleCredentialsApiClient = new GoogleApiClient.Builder(this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build();
        }
        return mGoogleCredentialsApiClient;
    }
}
