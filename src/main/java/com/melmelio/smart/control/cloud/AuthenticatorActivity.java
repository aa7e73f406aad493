/*
 * Drives sign-in to a Parse backend and turns a successful, email-verified login into a system
 * account. The login button runs logIn, which validates the fields through Authenticator and then
 * chains a background logout and login. The login callback clears the stored mesh values, links
 * the Parse installation to the user, adds the account with sync on, and returns the account
 * extras before finishing. The reset and resend buttons open CustomDialogFragment, which calls
 * back into onResetPassword or onResendLink, and the create button runs RegistratorActivity, whose
 * returned credentials are copied back into the fields. All three network paths share one
 * mProgressDialog, which is shown before each request and hidden in its callback.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.common.Log;
import com.crashlytics.android.Crashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

import java.util.HashMap;

/**
 * Login screen for the "com.melmelio" account type. It checks input locally, signs in with Parse, and
 * on success adds a system account and returns its name and type. It also hosts the reset-password
 * and resend-link dialogs, which call back through the two listener interfaces.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity implements TextWatcher, View.OnClickListener,
        CustomDialogFragment.OnResetPasswordListener, CustomDialogFragment.OnResendLinkListener {
    /**
     * Keys used for the saved instance state, for the extras sent to RegistratorActivity and for
     * reading the extras it returns.
     */
    protected static final String KEY_EMAIL_ADDRESS = "email_address";
    protected static final String KEY_PASSWORD = "password";
    /**
     * Request code that onActivityResult checks to spot the registration result; other request
     * codes are ignored there.
     */
    protected final static int REQUEST_CODE_REGISTER = 4;
    protected ImageView mLogo;
    protected TextInputLayout mEmailAddress;
    protected TextInputLayout mPassword;
    /**
     * Non-null only while a wait dialog is showing. showProgressDialog and hideProgressDialog test
     * it, so repeated calls neither stack dialogs nor dismiss one twice.
     */
    protected ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLogo = (ImageView) findViewById(R.id.logo);
        mEmailAddress = (TextInputLayout) findViewById(R.id.email_address);
        mPassword = (TextInputLayout) findViewById(R.id.password);

        // Any edit in either field clears both error messages through afterTextChanged.
        mEmailAddress.getEditText().addTextChangedListener(this);
        mPassword.getEditText().addTextChangedListener(this);

        findViewById(R.id.forgot_password).setOnClickListener(this);
        findViewById(R.id.validation_email).setOnClickListener(this);
        findViewById(R.id.create_account).setOnClickListener(this);
        findViewById(R.id.log_in).setOnClickListener(this);

        // After recreation, the typed text comes back from onSaveInstanceState. The empty-string
        // default gives append an empty value when a key is absent.
        if (savedInstanceState != null) {
            mEmailAddress.getEditText().append(savedInstanceState.getString(KEY_EMAIL_ADDRESS, ""));
            mPassword.getEditText().append(savedInstanceState.getString(KEY_PASSWORD, ""));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_authenticator);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful registration that returned data refills the fields; a cancelled
        // registration leaves what the user had typed.
        if (requestCode == REQUEST_CODE_REGISTER && resultCode == RESULT_OK && data != null) {
            String emailAddress = data.getStringExtra(KEY_EMAIL_ADDRESS);
            String password = data.getStringExtra(KEY_PASSWORD);
            // Clearing and then appending replaces the old text and puts the cursor after the new
            // text.
            mEmailAddress.getEditText().setText(null);
            mEmailAddress.getEditText().append(emailAddress);
            mPassword.getEditText().setText(null);
            mPassword.getEditText().append(password);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The password goes into the saved state as plain text so it survives a configuration
        // change.
        outState.putString(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getEditText().getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Dismisses a dialog that a pending request left open before the window goes away; that
        // request's callback then returns early through isDestroyed.
        hideProgressDialog();

        mEmailAddress.getEditText().removeTextChangedListener(this);
        mPassword.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Hide potential errors
        mEmailAddress.setError(null);
        mPassword.setError(null);
    }

    @Override
    public void onClick(View v) {
        // Routes the four buttons registered in onCreate; any other view id does nothing.
        switch (v.getId()) {
            case R.id.forgot_password:
                resetPassword();
                break;
            case R.id.validation_email:
                resendValidationEmail();
                break;
            case R.id.create_account:
                createAccount();
                break;
            case R.id.log_in:
                logIn();
                break;
        }
    }

    @Override
    public void onResetPassword(String emailAddress) {
        // CustomDialogFragment calls this only with an address that is non-empty and passed
        // Authenticator.isEmailAddressValid.
        showProgressDialog();

        ParseUser.requestPasswordResetInBackground(emailAddress, new RequestPasswordResetCallback() {
            @Override
            public void done(ParseException e) {
                // A reply that arrives after this screen was destroyed has no window to show in.
                if (isDestroyed()) return;
                hideProgressDialog();

                if (e == null) {
                    new AlertDialog.Builder(AuthenticatorActivity.this)
                            .setMessage(R.string.reset_sent)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // A network failure and an unknown address each get their own toast. Any other
                    // Parse error is logged to Crashlytics and logcat and then shown as a generic
                    // reset error.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error,
                                Toast.LENGTH_SHORT).show();
                    } else if (e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                        hideProgressDialog();
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_no_account,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Crashlytics.log(android.util.Log.ERROR, "onResetPassword()", "PARSE ERROR : " + e.getMessage() +
                                " CODE = " + e.getCode());
                        // Records a non-fatal report so that the Crashlytics.log line above is
                        // sent with it.
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "onResetPassword() PARSE ERROR : "
                                + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_reset_password_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public void onResendLink(String _emailAddress) {
        showProgressDialog();
        // Kept in a final local so the anonymous callback below can put the address into its
        // success message.
        final String emailAddress = _emailAddress;

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("email", emailAddress);
        // Runs the cloud function resendVerifyEmail with one email parameter. The callback ignores
        // the returned object and acts only on whether e is null.
        ParseCloud.callFunctionInBackground("resendVerifyEmail", parameters, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (isDestroyed()) return;
                hideProgressDialog();

                if (e == null) {
                    new AlertDialog.Builder(AuthenticatorActivity.this)
                            .setMessage(getString(R.string.link_sent, emailAddress))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Error codes: a connection failure gets a network toast, a script error is
                    // decoded from its message, and any other code is logged and reported with a
                    // generic toast.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error,
                                Toast.LENGTH_SHORT).show();
                    } else if (e.getCode() == ParseException.SCRIPT_ERROR) {
                        hideProgressDialog();
                        // A script error carries the cloud function's own message. EMAIL_VERIFIED
                        // and INVALID_USER each get a specific toast; any other message shows
                        // nothing after the wait dialog closes.
                        if (e.getMessage().equals("EMAIL_VERIFIED")) {
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_account_already_validated,
                                    Toast.LENGTH_SHORT).show();
                        } else if (e.getMessage().equals("INVALID_USER")) {
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_no_account,
                                    Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Crashlytics.log(android.util.Log.ERROR, "ParseUser.onResendLink()", "PARSE ERROR : " + e.getMessage() +
                                " CODE = " + e.getCode());
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "ParseUser.onResendLink() PARSE ERROR : "
                                + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AuthenticatorActivity.this, R.string.popup_resend_link_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Opens the shared dialog in reset mode, filled with whatever is in the email field, even if
     * that is empty or invalid; the dialog validates the address itself.
     */
    protected void resetPassword() {
        CustomDialogFragment
                .instantiate(mEmailAddress.getEditText().getText().toString(), CustomDialogFragment.TYPE_RESET_PASSWORD)
                .show(getSupportFragmentManager(), null);
    }

    /**
     * Opens the same dialog in resend-link mode; a valid address entered there comes back through
     * onResendLink.
     */
    protected void resendValidationEmail() {
        CustomDialogFragment
                .instantiate(mEmailAddress.getEditText().getText().toString(), CustomDialogFragment.TYPE_RESEND_LINK)
                .show(getSupportFragmentManager(), null);
    }

    protected void createAccount() {
        // Passes the current field contents to RegistratorActivity so they need not be typed
        // again; the result arrives in onActivityResult with REQUEST_CODE_REGISTER.
        Intent intent = new Intent(this, RegistratorActivity.class);
        intent.putExtra(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        intent.putExtra(KEY_PASSWORD, mPassword.getEditText().getText().toString());
        startActivityForResult(intent, REQUEST_CODE_REGISTER);
    }

    private void logIn() {
        // Hide keyboard
        View focus = getCurrentFocus();
        // getCurrentFocus returns null when no view has focus, and then there is no window token
        // to hide the keyboard from.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }

        // Move focus out of the EditTexts
        findViewById(R.id.linear_layout).requestFocus();

        // Let's make some simple checks before login
        boolean error = false;
        // Both fields are checked before returning so every error shows at once. An empty field
        // gets the "required" message; a non-empty value that fails Authenticator's check gets the
        // "invalid" one.
        final String emailAddress = mEmailAddress.getEditText().getText().toString();
        if (emailAddress.isEmpty()) {
            mEmailAddress.setError(getString(R.string.email_address_required));
            error = true;
        } else if (!Authenticator.isEmailAddressValid(emailAddress)) {
            mEmailAddress.setError(getString(R.string.email_address_invalid));
            error = true;
        }
        final String password = mPassword.getEditText().getText().toString();
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.password_required));
            error = true;
        } else if (!Authenticator.isPasswordValid(password)) {
            mPassword.setError(getString(R.string.password_invalid));
            error = true;
        }
        if (error) {
            return;
        }

        // Shown only after the checks pass, so a rejected form never leaves a wait dialog behind.
        showProgressDialog();

        // Log out, just to be sure
        ParseUser.logOutInBackground(new LogOutCallback() {
            // The logout error is ignored and login starts inside this callback either way, so the
            // two requests always run in this order.
            @Override
            public void done(ParseException e) {
                // Log in the user in background
                ParseUser.logInInBackground(emailAddress, password, new LogInCallback() {
                    @Override
                    public void done(ParseUser user, ParseException e) {
                        // The flag is reset before the isDestroyed check, so it is cleared even
                        // when the screen is gone and the result is dropped.
                        AccountUtils.mIsLoggedOut = false;
                        if (isDestroyed()) return;
                        hideProgressDialog();

                        // A login accepted by the server but with an unverified address stops at
                        // the dialog in the else branch, before any account is added.
                        if (user != null) {
                            // Here we check that email address was verified
                            if (user.getBoolean("emailVerified")) {
                                // Reset mesh ids
                                AuthenticatorActivity.this.getApplicationContext()
                                        .getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE)
                                        .edit()
                                        .putString("mesh_name", null)
                                        .putString("mesh_password", null)
                                        .putString("long_term_key", null)
                                        .apply();

                                // Update Parse installation
                                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                                // Links this device's installation to the user. The save runs in
                                // the background and nothing waits for its result.
                                parseInstallation.put("user", user);
                                parseInstallation.saveInBackground();

                                // Add an account to the system
                                AccountManager am = AccountManager.getInstance(AuthenticatorActivity.this);
                                // The type "com.melmelio" must match the "accountType" sent back
                                // below. addAccountExplicitly stores the password with the
                                // account.
                                final Account account = new Account(emailAddress, "com.melmelio");
                                am.getAccountManager().addAccountExplicitly(account, password, null);
                                // Turns on automatic sync for the HomeContract authority on the
                                // new account.
                                ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);

                                // Let's inform the application
                                final Intent result = new Intent();
                                // authAccount and accountType are the values of
                                // android.accounts.AccountManager.KEY_ACCOUNT_NAME and
                                // KEY_ACCOUNT_TYPE.
                                result.putExtra("authAccount", emailAddress);
                                result.putExtra("accountType", "com.melmelio");

                                // The same extras go both to the base class's authenticator result
                                // and to the activity result before the screen finishes.
                                setAccountAuthenticatorResult(result.getExtras());
                                setResult(RESULT_OK, result);
                                AuthenticatorActivity.this.finish();
                            } else {
                                new AlertDialog.Builder(AuthenticatorActivity.this)
                                        .setMessage(R.string.link_not_verified)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        } else if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                            // Network failures are logged only to logcat and shown as a toast;
                            // they are not sent to Crashlytics.
                            android.util.Log.e(getClass().getName(), e.getMessage());
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Any other failure, such as wrong credentials, is logged, reported
                            // and shown as a generic login-error toast.
                            Crashlytics.log(android.util.Log.ERROR, "ParseUser.logOutInBackground()", "PARSE ERROR : " + e.getMessage() +
                                    " CODE = " + e.getCode());
                            Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                            Log.e(getClass().getName(), "ParseUser.logOutInBackground() PARSE ERROR : " + e.getMessage() +
                                    " CODE = " + e.getCode());
                            Toast.makeText(AuthenticatorActivity.this, R.string.popup_log_in_error,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    protected void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getText(R.string.please_wait));
            // Not cancelable, so Back cannot close it while a request is pending; only
            // hideProgressDialog removes it.
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }
    }

    protected void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            // Clearing the field lets the next showProgressDialog build a fresh dialog.
            mProgressDialog = null;
        }
    }

    protected void updateProgressDialogMessage(final String message) {
        // Posts to the UI thread so it can be called from a background thread; mProgressDialog
        // must still be non-null when the runnable runs.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setMessage(message);
            }
        });
    }
}
