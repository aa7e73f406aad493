package com.melmelio.smart.control;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.account;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.smart.control.cloud.AccountViewActivity;
import com.melmelio.smart.control.cloud.CloudTestSupport;
import com.melmelio.standin.gms.PlayServices;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Smart Lock part of signing in: the credential saved at sign-in signs in on the next start; log-out removes it. */
@RunWith(RobolectricTestRunner.class)
public class SmartLockTest {

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    private static Credential awaitSaved() {
        await("the Smart Lock save", () -> PlayServices.getCredentials().size() == 1);
        return PlayServices.getCredentials().get(0);
    }

    private static void logOut() {
        AccountViewActivity activity = Robolectric.buildActivity(AccountViewActivity.class).setup().get();
        activity.findViewById(R.id.log_out).performClick();
        await("the log-out", activity::isFinishing);
    }

    @Test
    public void savedCredentialSignsInOnTheNextStartAndLogOutRemovesIt() throws Exception {
        String email = CloudTestSupport.newUser(true);
        LoginActivityTest.logIn(email, PASSWORD);
        Credential saved = awaitSaved();
        assertEquals(email, saved.getId());
        assertEquals(PASSWORD, saved.getPassword());

        // The next start without a session: the login screen asks Smart Lock and signs in alone.
        CloudTestSupport.reset();
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await("the sign-in", () -> account() != null);
        assertEquals(email, ((TextInputLayout) next.findViewById(R.id.email_address)).getEditText().getText().toString());
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        // That sign-in saves the credential again (a new one replaces it) before the log-out.
        await("the second save", () -> PlayServices.getCredentials().get(0) != saved);

        logOut();
        assertTrue(PlayServices.getCredentials().isEmpty());
    }

    @Test
    public void logOutAfterATypedSignInRemovesTheCredentialItSaved() throws Exception {
        LoginActivityTest.logIn(CloudTestSupport.newUser(true), PASSWORD);
        awaitSaved();

        // Kept, it would sign the user in again on the login screen that follows the log-out.
        logOut();
        assertTrue(PlayServices.getCredentials().isEmpty());
    }
}
