package com.melmelio.standin.gms;

import android.app.PendingIntent;
import android.content.Intent;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Robolectric shadow of the CredentialsApi that Auth.CredentialsApi holds (play-services-auth
 * 20.7.0, class internal.auth-api.zbl), standing in for Smart Lock for Passwords in Google Play
 * services: save keeps the credential in the PlayServices stand-in (replacing one with the same
 * id), request answers the saved credentials the request asks for (one: SUCCESS with it; none:
 * SIGN_IN_REQUIRED; several: RESOLUTION_REQUIRED with a picker whose intent carries them under
 * PICKER_EXTRA_CREDENTIALS), delete removes it. A client that is not connected gets
 * API_NOT_CONNECTED and changes nothing.
 */
@Implements(className = "com.google.android.gms.internal.auth-api.zbl", isInAndroidSdk = false)
public class ShadowCredentialsApi {

    public static final String PICKER_ACTION = "com.google.android.gms.auth.api.credentials.PICKER";
    public static final String PICKER_EXTRA_CREDENTIALS = "credentials";

    @Implementation
    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        if (!client.isConnected()) {
            return new PlayServices.Ready<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        PlayServices.saveCredential(credential);
        return new PlayServices.Ready<>(Status.RESULT_SUCCESS);
    }

    @Implementation
    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        if (!client.isConnected()) {
            return new PlayServices.Ready<>(new Status(CommonStatusCodes.API_NOT_CONNECTED));
        }
        return new PlayServices.Ready<>(PlayServices.deleteCredential(credential)
                ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR, "No such credential"));
    }

    @Implementation
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        final Status status = client.isConnected() ? answer(request) : new Status(CommonStatusCodes.API_NOT_CONNECTED);
        final Credential credential = status.isSuccess() ? matching(request).get(0) : null;
        return new PlayServices.Ready<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return credential;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** The saved credentials of the kinds the request asks for. */
    static List<Credential> matching(CredentialRequest request) {
        List<String> accountTypes = request.getAccountTypes() == null
                ? new ArrayList<String>() : Arrays.asList(request.getAccountTypes());
        List<Credential> found = new ArrayList<>();
        for (Credential credential : PlayServices.getCredentials()) {
            if (credential.getAccountType() == null ? request.isPasswordLoginSupported()
                    : accountTypes.contains(credential.getAccountType())) {
                found.add(credential);
            }
        }
        return found;
    }

    /** The status Smart Lock gives a request: what the user must do, if anything. */
    static Status answer(CredentialRequest request) {
        List<Credential> found = matching(request);
        if (found.isEmpty()) {
            return new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No saved credential");
        }
        if (found.size() == 1) {
            return new Status(CommonStatusCodes.SUCCESS);
        }
        Intent picker = new Intent(PICKER_ACTION).putParcelableArrayListExtra(PICKER_EXTRA_CREDENTIALS, new ArrayList<>(found));
        return new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Several saved credentials",
                PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, picker, PendingIntent.FLAG_IMMUTABLE));
    }
}
