/*
 * Tests the account screen against the local Parse server. setUp clears earlier state, creates a
 * verified user and signs in, then registers a matching system account with automatic sync of the
 * home authority and inserts a preferences row. tearDown lets pending Parse work settle, then
 * resets again. Each test opens the screen with the main looper idled and acts through views, menu
 * items or dialogs. It waits with CloudTestSupport.await, then checks the server, the local
 * preferences, the sync flag or the activity result.
 */
package com.melmelio.smart.control.cloud;

import static com.melmelio.smart.control.cloud.CloudTestSupport.PASSWORD;
import static com.melmelio.smart.control.cloud.CloudTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The account screen edits the profile, changes the password, logs out and deletes the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountViewActivityTest {

    private String email;
    private Account account;

    @After
    public void tearDown() throws Exception {
        CloudTestSupport.tearDown();
    }

    @Before
    public void setUp() throws Exception {
        CloudTestSupport.reset();
        email = CloudTestSupport.newUser(true);
        ParseUser.logIn(email, PASSWORD);
        account = new Account(email, "com.melmelio");
        // The system account mirrors the Parse user, so log-out and deletion can be detected by
        // the automatic-sync flag set next being turned off.
        android.accounts.AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, PASSWORD, null);
        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);
        // The row is created with false before the screen opens; the save test later reads
        // isNewsletterChecked from the same kind of helper.
        PreferencesHelper.insert(new HomeDbHelper(RuntimeEnvironment.getApplication()), false);
    }

    private static AccountViewActivity open() {
        AccountViewActivity activity = Robolectric.buildActivity(AccountViewActivity.class).setup().get();
        // Idling runs the work the activity posted during setup before any test touches its views.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * For the password dialog the root is the dialog's own content root, not the activity's, so
     * the fields are found there.
     */
    private static void type(android.view.View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    @Test
    public void profileNameIsSavedOnTheServerAndNewsletterChoiceLocally() throws Exception {
        AccountViewActivity activity = open();
        ((TextInputLayout) activity.findViewById(R.id.first_name)).getEditText().setText("Jeanne");
        ((TextInputLayout) activity.findViewById(R.id.last_name)).getEditText().setText("Durand");
        ((CheckBox) activity.findViewById(R.id.newsletter_cb)).setChecked(true);
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Finishing ends the wait; the names are then fetched from the server by object id, not
        // read from the cached current user.
        await("the save", activity::isFinishing);

        ParseUser onServer = ParseUser.getQuery().get(ParseUser.getCurrentUser().getObjectId());
        assertEquals("Jeanne", onServer.getString("firstName"));
        assertEquals("Durand", onServer.getString("lastName"));
        assertTrue(PreferencesHelper.isNewsletterChecked(new HomeDbHelper(activity)));
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        AccountViewActivity activity = open();
        activity.findViewById(R.id.update_pwd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's fields are looked up from the root of its content, reached through the
        // old-password view.
        android.view.View form = dialog.findViewById(R.id.old_pwd).getRootView();
        type(form, R.id.old_pwd_edittext, "Wrong-password1");
        type(form, R.id.new_pwd_edittext, "NewPassword2");
        type(form, R.id.check_new_pwd_edittext, "NewPassword2");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The same form and positive button are reused below for the retry with the right old
        // password.
        await("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.popup_invalid_email_password), ShadowToast.getTextOfLatestToast());

        type(form, R.id.old_pwd_edittext, PASSWORD);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the new password", activity::isFinishing);
        ParseUser.logOut();
        // Logging out and back in with the new password proves that the change reached the server.
        assertEquals(email, ParseUser.logIn(email, "NewPassword2").getEmail());
    }

    @Test
    public void mismatchedConfirmationIsRefusedAndThePasswordIsKept() throws Exception {
        AccountViewActivity activity = open();
        activity.findViewById(R.id.update_pwd).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.view.View form = dialog.findViewById(R.id.old_pwd).getRootView();
        type(form, R.id.old_pwd_edittext, PASSWORD);
        type(form, R.id.new_pwd_edittext, "NewPassword2");
        type(form, R.id.check_new_pwd_edittext, "NewPassword3");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextInputLayout confirmation = form.findViewById(R.id.check_new_pwd);
        // A mismatch is reported as an error on the confirmation layout, and the dialog must still
        // be showing.
        await("the refusal", () -> confirmation.getError() != null);

        assertEquals(activity.getString(R.string.password_confirmation_incorrect), confirmation.getError().toString());
        assertTrue(dialog.isShowing());
        ParseUser.logOut();
        // The original password still signs in, so no change reached the server.
        assertEquals(email, ParseUser.logIn(email, PASSWORD).getEmail());
    }

    @Test
    public void logOutForgetsTheUserAndStopsTheSync() throws Exception {
        AccountViewActivity activity = open();
        activity.findViewById(R.id.log_out).performClick();
        await("the log-out", activity::isFinishing);

        assertNull(ParseUser.getCurrentUser());
        assertTrue(AccountUtils.mIsLoggedOut);
        assertFalse(ContentResolver.getSyncAutomatically(account, HomeContract.AUTHORITY));
        // Log-out finishes with a result intent whose KEY_ACTION_DELETE extra is true.
        assertTrue(Shadows.shadowOf(activity).getResultIntent().getBooleanExtra(AccountViewActivity.KEY_ACTION_DELETE, false));
    }

    @Test
    public void deleteAccountRemovesTheUserFromTheServer() throws Exception {
        AccountViewActivity activity = open();
        Shadows.shadowOf(activity).clickMenuItem(R.id.menu_delete);
        // Idling lets the confirmation dialog opened by the menu item become the latest dialog
        // before its button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the deletion", activity::isFinishing);

        assertTrue(AccountUtils.mDeletedAccount);
        assertFalse(ContentResolver.getSyncAutomatically(account, HomeContract.AUTHORITY));
        try {
            ParseUser.logIn(email, PASSWORD);
            fail("the deleted user still signs in");
        } catch (ParseException e) {
            // Only a ParseException with OBJECT_NOT_FOUND passes; a different code, or a
            // successful login, fails the test.
            assertEquals(ParseException.OBJECT_NOT_FOUND, e.getCode());
        }
    }

    @Test
    public void lockedAccountCannotBeDeleted() throws Exception {
        // The lock is saved on the server before the screen opens, so the screen's view of the
        // user already carries it.
        ParseUser.getCurrentUser().put("lock", true);
        ParseUser.getCurrentUser().save();
        AccountViewActivity activity = open();

        // A fresh RoboMenu is filled by calling onCreateOptionsMenu directly, so the delete item's
        // enabled state is read as the activity sets it.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_delete).isEnabled());
    }
}
