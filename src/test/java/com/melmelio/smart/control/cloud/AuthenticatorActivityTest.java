/*
 * Exercises the login screen's password-reset and resend-verification dialogs against the local
 * Parse server. Results are checked through dialogs, toasts and the mail log that CloudTestSupport
 * reads. Each test starts from reset and ends with tearDown, so no user is signed in and no system
 * account carries over. The ask helper carries the typed address into the dialog and confirms it.
 * The tests then wait for the success message or a refusal toast, and one test rotates the screen
 * mid-request to check that the late reply shows nothing.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The password reset and the verification link sent again, from the login screen's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
    }

    /** Opens the dialog of that button with the address typed on the login screen, and confirms it. */
    private static LoginActivity ask(int button, String email) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) activity.findViewById(R.id.email_address)).getEditText().setText(email);
        activity.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog must come prefilled with the address typed on the login screen, which is what
        // the positive button then submits.
        assertEquals(email, ((TextInputLayout) dialog.findViewById(R.id.email_address)).getEditText().getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return activity;
    }

    @Test
    public void passwordResetMailsALink() throws Exception {
        String email = CloudTestSupport.newUser(true);

        LoginActivity activity = ask(R.id.forgot_password, email);
        // dialogMessage is null while no dialog shows, so the wait ends only once the reset_sent
        // text is on screen.
        await("the reset message", () -> activity.getString(R.string.reset_sent).equals(CloudTestSupport.dialogMessage()));
        assertTrue(CloudTestSupport.mailLink(email, "reset") != null);
    }

    @Test
    public void resetReplyAfterRotationShowsNoDialogOnTheOldScreen() throws Exception {
        String email = CloudTestSupport.newUser(true);

        LoginActivity activity = ask(R.id.forgot_password, email);
        // Rotated while the request runs: the reply reaches a destroyed screen.
        activity.recreate();
        ShadowLooper.idleMainLooper();
        // recreate destroys this instance; the variable still refers to the old, destroyed
        // activity.
        assertTrue(activity.isDestroyed());
        assertTrue(CloudTestSupport.mailLink(email, "reset") != null);
        // The server has mailed the link; its reply is given a few seconds to arrive.
        long end = System.currentTimeMillis() + 3000;
        // The wait ends only once about three seconds have passed, because no event marks the
        // reply's arrival.
        await("the reset reply", () -> System.currentTimeMillis() > end);
        // The latest dialog must not carry the reset message, so the reply arriving after rotation
        // put nothing on screen.
        assertNotEquals(activity.getString(R.string.reset_sent), CloudTestSupport.dialogMessage());
    }

    @Test
    public void verificationLinkIsSentAgainAndOpensTheAccount() throws Exception {
        String email = CloudTestSupport.newUser(false);
        // The count is taken before the request, since sign-up may already have written verify
        // mail for this address.
        int mails = CloudTestSupport.mailCount(email, "verify");

        LoginActivity activity = ask(R.id.validation_email, email);
        await("the link-sent message", () -> activity.getString(R.string.link_sent, email).equals(CloudTestSupport.dialogMessage()));
        // Comparing with the earlier count checks that exactly one new verify mail was written,
        // whatever sign-up produced.
        assertEquals(mails + 1, CloudTestSupport.mailCount(email, "verify"));

        CloudTestSupport.followMailLink(email, "verify");
        // Following the newest link marks the address verified, which the fresh login then
        // reports.
        assertTrue(ParseUser.logIn(email, PASSWORD).getBoolean("emailVerified"));
    }

    @Test
    public void resendingToAVerifiedOrUnknownAddressIsRefused() throws Exception {
        String verified = CloudTestSupport.newUser(true);

        LoginActivity activity = ask(R.id.validation_email, verified);
        await("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.popup_account_already_validated), ShadowToast.getTextOfLatestToast());

        // The toast is cleared so the second wait cannot be satisfied by the first refusal's
        // toast.
        ShadowToast.reset();
        // newEmail gives a random address that has no account on the server.
        ask(R.id.validation_email, CloudTestSupport.newEmail());
        await("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.popup_no_account), ShadowToast.getTextOfLatestToast());
    }
}
