/*
 * Drives LoginActivity for users created by CloudTestSupport: a verified one, an unverified one,
 * and a verified one given a wrong password. setUp and tearDown reset the cloud state around each
 * test. logIn types the credentials and taps log in; the answer comes asynchronously, so each test
 * awaits a system account, a dialog message or a toast. On success the new account must have
 * automatic sync on for HomeContract's authority, and the login screen finishes and starts
 * MainActivity only after a full sync.
 */
package com.melmelio.smart.control;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.account;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Intent;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.db.HomeContract;
import com.melmelio.smart.control.cloud.CloudTestSupport;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Signing in to the cloud account from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
    }

    /**
     * Builds a fresh LoginActivity on each call; the email field sits inside a TextInputLayout,
     * while the password field is a plain EditText.
     */
    static LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText emailField = ((TextInputLayout) activity.findViewById(R.id.email_address)).getEditText();
        emailField.setText(email);
        ((EditText) activity.findViewById(R.id.password_edittext)).setText(password);
        activity.findViewById(R.id.log_in).performClick();
        return activity;
    }

    @Test
    public void verifiedUserSignsInAndReachesHomeAfterTheFirstSync() throws Exception {
        String email = CloudTestSupport.newUser(true);

        // The email is typed in upper case, yet the current user's email and the account name must
        // equal the original, so sign-in has to normalise the address.
        LoginActivity activity = logIn(email.toUpperCase(), PASSWORD);
        await("the system account", () -> account() != null);

        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(email, account().name);
        assertTrue(ContentResolver.getSyncAutomatically(account(), HomeContract.AUTHORITY));

        // The framework syncs the new account; the sync's end opens home.
        CloudTestSupport.runFullSync(account());
        await("home", activity::isFinishing);
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unverifiedEmailIsRefused() throws Exception {
        String email = CloudTestSupport.newUser(false);

        LoginActivity activity = logIn(email, PASSWORD);
        await("the refusal", () -> activity.getString(R.string.link_not_verified).equals(CloudTestSupport.dialogMessage()));
        // A refused login must not create a system account.
        assertNull(account());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String email = CloudTestSupport.newUser(true);

        LoginActivity activity = logIn(email, "Wrong-password1");
        await("the refusal", () -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.popup_invalid_email_password), ShadowToast.getTextOfLatestToast());
        assertNull(account());
        // A wrong password must also leave no current Parse user.
        assertNull(ParseUser.getCurrentUser());
    }
}
