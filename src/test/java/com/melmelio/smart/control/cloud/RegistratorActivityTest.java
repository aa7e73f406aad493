/*
 * Drives account creation from the login screen against the backend prepared by CloudTestSupport.
 * openFromLogin types the address and password on the login screen, clicks create-account and
 * builds the registration screen from the intent the login screen started, so both values arrive
 * the way the app passes them. Each test then fills the remaining fields and clicks sign-up. The
 * tests cover a full sign-up with its uploads, an address typed with capitals, an address already
 * taken and a mismatched confirmation. Cloud state is reset before each test and torn down after
 * it.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Creating an account from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistratorActivityTest {

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
    }

    private static RegistratorActivity openFromLogin(String email) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.email_address)).getEditText().setText(email);
        ((TextInputLayout) login.findViewById(R.id.password)).getEditText().setText(PASSWORD);
        login.findViewById(R.id.create_account).performClick();
        // The intent the login screen actually started carries the typed address and password;
        // building from any other intent would skip that hand-over.
        Intent intent = Shadows.shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(RegistratorActivity.class, intent).setup().get();
    }

    /**
     * Works on any screen whose field is a TextInputLayout, which is the case for both the login
     * and the registration forms.
     */
    private static void fill(Activity activity, int id, String text) {
        ((TextInputLayout) activity.findViewById(id)).getEditText().setText(text);
    }

    @Test
    public void signUpCreatesTheUserWithPreferencesAndFavouritesAndMailsTheLink() throws Exception {
        String email = CloudTestSupport.newEmail();
        RegistratorActivity activity = openFromLogin(email);
        fill(activity, R.id.first_name, "Anne");
        fill(activity, R.id.last_name, "Martin");
        fill(activity, R.id.password_confirmation, PASSWORD);
        ((CheckBox) activity.findViewById(R.id.newsletter_cb)).setChecked(true);
        activity.findViewById(R.id.sig_up).performClick();

        String sent = activity.getString(R.string.link_sent, email);
        // The wait ends once the dialog shows the link-sent text formatted with this exact
        // address.
        await("the link-sent message", () -> sent.equals(CloudTestSupport.dialogMessage()));
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals("Anne", user.getString("firstName"));
        // The account exists but stays unverified until the mailed link is followed below.
        assertFalse(user.getBoolean("emailVerified"));
        // Preferences and favourites arrive after the sign-up answer, so this polls for one
        // preferences row and twelve lighting favourites owned by the user. A failed query gives
        // -1 from count and keeps the wait going.
        await("the uploads", () -> count("Preferences", user) == 1 && count("LightingFavorite", user) == 12);
        assertTrue(ParseQuery.getQuery("Preferences").whereEqualTo("owner", user).getFirst().getBoolean("newsletter_opt_in"));
        // Opens the verification link mailed to this address; without it the account stays
        // unverified.
        CloudTestSupport.followMailLink(email, "verify");

        // Closing the message hands the address and password back to the login screen.
        ShadowDialog.getLatestDialog().dismiss();
        // Runs what the dismissal posted on the main looper before the finishing state and the
        // result intent are read.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertEquals(email, result.getStringExtra("email_address"));
        assertEquals(PASSWORD, result.getStringExtra("password"));
    }

    @Test
    public void addressTypedWithCapitalsSignsInAfterwardsTypedEitherWay() throws Exception {
        // Puts capitals in both the local part and the domain, for example turning "example" into
        // "Example". The lower-cased copy is what the checks below expect the server to keep.
        String typed = "Zoe.Martin." + CloudTestSupport.newEmail().replace("example", "Example");
        String email = typed.toLowerCase();
        RegistratorActivity activity = openFromLogin(typed);
        fill(activity, R.id.first_name, "Zoe");
        fill(activity, R.id.last_name, "Martin");
        fill(activity, R.id.password_confirmation, PASSWORD);
        activity.findViewById(R.id.sig_up).performClick();
        // The message names the lower-cased address, not the one typed with capitals.
        String sent = activity.getString(R.string.link_sent, email);
        await("the link-sent message", () -> sent.equals(CloudTestSupport.dialogMessage()));
        CloudTestSupport.followMailLink(email, "verify");

        // Each round starts from a reset state and signs in once as typed and once lower-cased.
        // Both rounds must end with the lower-cased username.
        for (String address : new String[] {typed, email}) {
            CloudTestSupport.reset();
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            fill(login, R.id.email_address, address);
            fill(login, R.id.password, PASSWORD);
            login.findViewById(R.id.log_in).performClick();
            await("the sign-in as " + address, () -> CloudTestSupport.account() != null);
            assertEquals(email, ParseUser.getCurrentUser().getUsername());
        }
    }

    @Test
    public void addressAlreadyTakenIsRefused() throws Exception {
        // An account with this address is created first, so the sign-up below must be refused.
        String email = CloudTestSupport.newUser(false);
        RegistratorActivity activity = openFromLogin(email);
        fill(activity, R.id.first_name, "Anne");
        fill(activity, R.id.last_name, "Martin");
        fill(activity, R.id.password_confirmation, PASSWORD);
        activity.findViewById(R.id.sig_up).performClick();

        // The refusal comes as a toast only after the server answers, so the test waits for any
        // toast and then checks its text.
        await("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.popup_account_already_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mismatchedConfirmationSendsNothing() throws Exception {
        RegistratorActivity activity = openFromLogin(CloudTestSupport.newEmail());
        fill(activity, R.id.first_name, "Anne");
        fill(activity, R.id.last_name, "Martin");
        // Differs from the password typed on the login screen, so the form check must fail.
        fill(activity, R.id.password_confirmation, "Other-password1");
        activity.findViewById(R.id.sig_up).performClick();

        assertEquals(activity.getString(R.string.password_confirmation_incorrect),
                ((TextInputLayout) activity.findViewById(R.id.password_confirmation)).getError().toString());
        // Checked right after the click: the error is already set on the field and no user is
        // signed in.
        assertEquals(null, ParseUser.getCurrentUser());
    }

    /**
     * Number of objects of that class owned by the user. A thrown query returns -1, which never
     * equals an expected count.
     */
    private static int count(String className, ParseUser owner) {
        try {
            List<ParseObject> objects = ParseQuery.getQuery(className).whereEqualTo("owner", owner).find();
            return objects.size();
        } catch (Exception e) {
            return -1;
        }
    }
}
