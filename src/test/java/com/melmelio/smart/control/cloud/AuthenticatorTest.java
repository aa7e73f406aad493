/*
 * Drives AuthenticatorService through its binder interface the way the system's account settings
 * would, collecting each callback in SettingsResponse. The first test asks to add an account and
 * opens the returned login intent. It signs in, waits for the system account and runs a full sync
 * before the login screen finishes. It then checks the account answer and that the token handed
 * out is the Parse session token. The second test asks whether removal is allowed, removes the
 * account directly and waits for the app to log the Parse user out.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.account;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Adding the account from Android's settings, through AuthenticatorService; removing it there logs out. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorTest {

    /** The settings screen's side of the authenticator exchange. */
    private static class SettingsResponse extends IAccountAuthenticatorResponse.Stub {
        /**
         * Callbacks append here in arrival order, so index 0 is the first reply and the last entry
         * is the final one.
         */
        final List<Bundle> results = new ArrayList<>();

        @Override
        public void onResult(Bundle result) {
            results.add(result);
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            // An error is stored as a bundle holding only the error code, in the same list as
            // results, so a result key read from it is absent.
            Bundle error = new Bundle();
            error.putInt(AccountManager.KEY_ERROR_CODE, errorCode);
            results.add(error);
        }
    }

    private IAccountAuthenticator authenticator;

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
        // The permission is granted before binding, so the account-manager calls in these tests
        // run with it held.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // onBind's binder is wrapped in the interface the system uses, so the test calls the same
        // entry points the settings do.
        authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticatorService.class)
                .onBind(new Intent("android.accounts.AccountAuthenticator")));
    }

    @Test
    public void addAccountFromSettingsSignsInAndAnswersTheSettings() throws Exception {
        String email = CloudTestSupport.newUser(true);
        SettingsResponse settings = new SettingsResponse();

        authenticator.addAccount(settings, "com.melmelio", "oauth2", null, new Bundle());
        // The first reply to addAccount carries the login screen's intent, not an account.
        Intent login = settings.results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.email_address)).getEditText().setText(email);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(PASSWORD);
        activity.findViewById(R.id.log_in).performClick();
        await("the system account", () -> account() != null);
        // No sync framework runs here, so the sync is run by hand through SyncService for the new
        // account before the screen is awaited.
        CloudTestSupport.runFullSync(account());
        await("the end of the login screen", activity::isFinishing);

        // The account name and type are read from the last reply, which comes after the login
        // intent.
        Bundle answer = settings.results.get(settings.results.size() - 1);
        assertEquals(email, answer.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals("com.melmelio", answer.getString(AccountManager.KEY_ACCOUNT_TYPE));

        // The token the settings ask for is the Parse session of that account.
        SettingsResponse tokenResponse = new SettingsResponse();
        // getAuthToken is asked for the account the app created, and its first reply carries the
        // token.
        authenticator.getAuthToken(tokenResponse, account(), "oauth2", new Bundle());
        assertEquals(ParseUser.getCurrentUser().getSessionToken(),
                tokenResponse.results.get(0).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void removingTheAccountInSettingsLogsTheUserOut() throws Exception {
        String email = CloudTestSupport.newUser(true);
        ParseUser.logIn(email, PASSWORD);
        android.accounts.AccountManager am = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        android.accounts.Account account = new android.accounts.Account(email, "com.melmelio");
        am.addAccountExplicitly(account, PASSWORD, null);

        // Settings ask the authenticator, then remove the account; the app hears of it.
        SettingsResponse settings = new SettingsResponse();
        authenticator.getAccountRemovalAllowed(settings, account);
        // The first reply answers the removal question; a true KEY_BOOLEAN_RESULT means the
        // authenticator allows it.
        assertTrue(settings.results.get(0).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // The account is removed directly, so the log-out awaited next must come from the app
        // reacting to the account disappearing.
        am.removeAccountExplicitly(account);
        await("the log-out", () -> ParseUser.getCurrentUser() == null);
        // account() reads through the app's own AccountManager, so null means the account is gone
        // from its view too.
        assertNull(account());
    }
}
