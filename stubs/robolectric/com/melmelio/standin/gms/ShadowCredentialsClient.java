package com.melmelio.standin.gms;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of CredentialsClient (play-services-auth 20.7.0, what Credentials.getClient
 * gives), standing in for Smart Lock for Passwords in Google Play services through the Task API.
 * It shares the saved credentials and the answers of ShadowCredentialsApi: request completes with
 * the one matching credential, or fails with an ApiException (SIGN_IN_REQUIRED) or a
 * ResolvableApiException (several saved); save and delete change the PlayServices stand-in. With
 * Play services absent every task fails with SERVICE_MISSING.
 */
@Implements(value = CredentialsClient.class, isInAndroidSdk = false)
public class ShadowCredentialsClient {

    @Implementation
    protected Task<CredentialRequestResponse> request(CredentialRequest request) {
        if (!PlayServices.isAvailable()) {
            return Tasks.forException(missing());
        }
        final Status status = ShadowCredentialsApi.answer(request);
        if (status.hasResolution()) {
            return Tasks.forException(new ResolvableApiException(status));
        }
        if (!status.isSuccess()) {
            return Tasks.forException(new ApiException(status));
        }
        final Credential credential = ShadowCredentialsApi.matching(request).get(0);
        CredentialRequestResponse response = new CredentialRequestResponse();
        response.setResult(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return credential;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
        return Tasks.forResult(response);
    }

    @Implementation
    protected Task<Void> save(Credential credential) {
        if (!PlayServices.isAvailable()) {
            return Tasks.forException(missing());
        }
        PlayServices.saveCredential(credential);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> delete(Credential credential) {
        if (!PlayServices.isAvailable()) {
            return Tasks.forException(missing());
        }
        if (!PlayServices.deleteCredential(credential)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "No such credential")));
        }
        return Tasks.forResult(null);
    }

    private static ApiException missing() {
        return new ApiException(new Status(PlayServices.connectionResult(), "Google Play services is missing"));
    }
}
