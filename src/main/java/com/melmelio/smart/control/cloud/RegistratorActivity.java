/*
 * Collects a new account's first name, last name, email and password, checks them with
 * Authenticator, and signs the user up on Parse after logging out any current session. On creation
 * the fields are prefilled from one of three sources: saved instance state after recreation, a
 * private preferences file whose stored name and email are used once and then cleared, or the
 * launching intent's email and password extras. Any edit clears every field error and passes the
 * email text to the profile photo view. A successful sign-up starts a background upload of
 * preferences and favorites and shows a confirmation dialog. Dismissing that dialog returns the
 * email and password with RESULT_OK and finishes the activity.
 */
package com.melmelio.smart.control.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import com.google.android.material.textfield.TextInputLayout;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.FavoritesHelper;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.crashlytics.android.Crashlytics;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import android.os.AsyncTask;

import java.util.List;
import java.util.Locale;

public class RegistratorActivity extends ToolbarActivity implements TextWatcher,
        View.OnClickListener {

    /**
     * These extra keys are read from the launching intent to prefill the form and are written
     * again into the result intent, so callers use the same names in both directions.
     */
    public final static String EXTRA_EMAIL_ADDRESS = "email_address";
    public final static String EXTRA_PASSWORD = "password";

    /**
     * Keys for the onSaveInstanceState and onCreate round trip; KEY_EMAIL_ADDRESS and KEY_PASSWORD
     * have the same string values as the extras but belong to a separate set.
     */
    private final static String KEY_FIRST_NAME = "first_name";
    private final static String KEY_LAST_NAME = "last_name";
    private final static String KEY_EMAIL_ADDRESS = "email_address";
    private final static String KEY_PASSWORD = "password";
    private final static String KEY_PASSWORD_CONFIRMATION = "password_confirmation";

    private GravatarImageView mProfilePhoto;
    private TextInputLayout mFirstName;
    private TextInputLayout mLastName;
    private TextInputLayout mEmailAddress;
    private TextInputLayout mPassword;
    private TextInputLayout mPasswordConfirmation;
    private CheckBox mNewsletter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mProfilePhoto = (GravatarImageView) findViewById(R.id.profile_photo);
        mFirstName = (TextInputLayout) findViewById(R.id.first_name);
        mLastName = (TextInputLayout) findViewById(R.id.last_name);
        mEmailAddress = (TextInputLayout) findViewById(R.id.email_address);
        mPassword = (TextInputLayout) findViewById(R.id.password);
        mPasswordConfirmation = (TextInputLayout) findViewById(R.id.password_confirmation);

        mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
        // All five fields report edits to this activity, so afterTextChanged runs whichever field
        // changes; onDestroy removes the same five listeners.
        mFirstName.getEditText().addTextChangedListener(this);
        mLastName.getEditText().addTextChangedListener(this);
        mEmailAddress.getEditText().addTextChangedListener(this);
        mPassword.getEditText().addTextChangedListener(this);
        mPasswordConfirmation.getEditText().addTextChangedListener(this);

        TextView legalNotice = (TextView) findViewById(R.id.legal_notice);
        legalNotice.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.sig_up).setOnClickListener(this);

        // A null bundle means a first launch, so the prefill sources below are consulted; on
        // recreation all five fields come from the bundle instead.
        if (savedInstanceState == null) {
            SharedPreferences prefs = getSharedPreferences(
                    "com.melmelio.smart.control.SubscriptionActivity", MODE_PRIVATE);
            // The stored name and email are used only when all three keys exist, and the file is
            // then cleared so a later launch does not reuse them; in that case the intent extras
            // are ignored.
            if (prefs.contains(KEY_FIRST_NAME) &&
                    prefs.contains(KEY_LAST_NAME) &&
                    prefs.contains(EXTRA_EMAIL_ADDRESS)) {
                mFirstName.getEditText().append(prefs.getString(KEY_FIRST_NAME, ""));
                mLastName.getEditText().append(prefs.getString(KEY_LAST_NAME, ""));
                mEmailAddress.getEditText().append(prefs.getString(EXTRA_EMAIL_ADDRESS, ""));
                prefs.edit().clear().apply();
            } else {
                // Without stored values the intent may carry an email and password; a missing
                // extra leaves its field empty through the "" default.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mEmailAddress.getEditText().append(extras.getString(EXTRA_EMAIL_ADDRESS, ""));
                    mPassword.getEditText().append(extras.getString(EXTRA_PASSWORD, ""));
                }
            }
        } else {
            mFirstName.getEditText().append(savedInstanceState.getString(KEY_FIRST_NAME, ""));
            mLastName.getEditText().append(savedInstanceState.getString(KEY_LAST_NAME, ""));
            mEmailAddress.getEditText().append(
                    savedInstanceState.getString(KEY_EMAIL_ADDRESS, ""));
            mPassword.getEditText().append(savedInstanceState.getString(KEY_PASSWORD, ""));
            mPasswordConfirmation.getEditText().append(
                    savedInstanceState.getString(KEY_PASSWORD_CONFIRMATION, ""));
        }
        // The checkbox state is read only in uploadFavoritesAndPreference, where it is passed to
        // PreferencesHelper.insert.
        mNewsletter = (CheckBox) findViewById(R.id.newsletter_cb);
    }

    /**
     * The views that onCreate looks up after super.onCreate must exist in this layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_registrator);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // All five fields are saved as typed, including both passwords, and onCreate's else branch
        // restores them into the same fields.
        outState.putString(KEY_FIRST_NAME, mFirstName.getEditText().getText().toString());
        outState.putString(KEY_LAST_NAME, mLastName.getEditText().getText().toString());
        outState.putString(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        outState.putString(KEY_PASSWORD, mPassword.getEditText().getText().toString());
        outState.putString(KEY_PASSWORD_CONFIRMATION,
                mPasswordConfirmation.getEditText().getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mFirstName.getEditText().removeTextChangedListener(this);
        mLastName.getEditText().removeTextChangedListener(this);
        mEmailAddress.getEditText().removeTextChangedListener(this);
        mPassword.getEditText().removeTextChangedListener(this);
        mPasswordConfirmation.getEditText().removeTextChangedListener(this);
    }

    @Override
    protected void onPause() {
        // The same SUCCEED_MESSAGE notification is sent here and when the sign-up callback runs,
        // so leaving the screen while a request is pending also issues it.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Unused.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Unused.
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Whichever field changed, the photo view receives the current email text rather than the
        // edited text, and all five errors are cleared so messages from the last attempt disappear
        // as soon as the user types.
        mProfilePhoto.afterTextChanged(mEmailAddress.getEditText().getText());
        mFirstName.setError(null);
        mLastName.setError(null);
        mEmailAddress.setError(null);
        mPassword.setError(null);
        mPasswordConfirmation.setError(null);
    }

    @Override
    public void onClick(View v) {
        // Only the sign-up button registers this listener in onCreate; any other id is ignored.
        switch (v.getId()) {
            case R.id.sig_up:
                signUp();
                break;
            default:
                break;
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    private void signUp() {
        // Hides the keyboard from the focused view and moves focus to the container so no field
        // keeps focus while errors are shown.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.linear_layout).requestFocus();

        // Checks set this flag instead of returning early, so every invalid field gets its message
        // in one pass; for example, an empty first name and a mismatched confirmation are both
        // flagged.
        boolean error = false;
        String firstName = mFirstName.getEditText().getText().toString();
        // Each field is checked in two steps: empty text gets the "required" message, and only
        // non-empty text reaches Authenticator, so the two messages never show together.
        if (firstName.isEmpty()) {
            mFirstName.setError(getString(R.string.first_name_required));
            error = true;
        } else if (!Authenticator.isFirstNameValid(firstName)) {
            mFirstName.setError(getString(R.string.first_name_invalid));
            error = true;
        }
        String lastName = mLastName.getEditText().getText().toString();
        if (lastName.isEmpty()) {
            mLastName.setError(getString(R.string.last_name_required));
            error = true;
        } else if (!Authenticator.isLastNameValid(lastName)) {
            mLastName.setError(getString(R.string.last_name_invalid));
            error = true;
        }
        final String emailAddress = mEmailAddress.getEditText().getText().toString().toLowerCase(Locale.ROOT);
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
            mPassword.setError(getString(R.string.password_requirement));
            error = true;
        }
        // The confirmation has no empty check of its own; two empty password fields produce only
        // the password-required error because the strings match.
        String repeatPassword = mPasswordConfirmation.getEditText().getText().toString();
        if (!repeatPassword.equals(password)) {
            mPasswordConfirmation.setError(
                    getString(R.string.password_confirmation_incorrect));
            error = true;
        }

        if (!error) {
            // Reached only when every check passed; names are stored as the custom fields
            // firstName and lastName on the user.
            final ParseUser user = new ParseUser();
            user.setUsername(emailAddress);
            user.setPassword(password);
            user.setEmail(emailAddress);
            user.put("firstName", firstName);
            user.put("lastName", lastName);
            notify(RegistratorActivity.this, "PROGRESS_MESSAGE");
            // Sign-up starts inside the logout callback whatever parseException holds, so a failed
            // logout does not stop the new account from being created.
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException parseException) {
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(ParseException e) {
                            // The SUCCEED_MESSAGE notification is sent for every outcome, before
                            // the result is examined.
                            RegistratorActivity.this.notify(RegistratorActivity.this,
                                    "SUCCEED_MESSAGE");
                            if (e == null) {
                                // A null exception means the account was created; the upload runs
                                // on its own thread while the dialog is shown.
                                uploadFavoritesAndPreference();

                                // The dialog cannot be cancelled, so only its OK button dismisses
                                // it, and the dismiss listener returns the credentials through
                                // setResult and finishes.
                                AlertDialog dialog = new AlertDialog.Builder(
                                        RegistratorActivity.this)
                                        .setMessage(getString(R.string.link_sent, emailAddress))
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setOnDismissListener(
                                                new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface dialog) {
                                                        Intent data = new Intent();
                                                        data.putExtra(EXTRA_EMAIL_ADDRESS,
                                                                emailAddress);
                                                        data.putExtra(EXTRA_PASSWORD, password);
                                                        setResult(RESULT_OK, data);
                                                        finish();
                                                    }
                                                })
                                        .create();
                                // The OK button stays hidden for the first five seconds.
                                final Button[] button = new Button[1];
                                // The one-element array lets the show listener store the OK button
                                // and the delayed runnable make it visible again.
                                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialogInterface) {
                                        button[0] = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                        button[0].setVisibility(View.INVISIBLE);
                                    }
                                });
                                dialog.show();
                                // After 5000 ms the runnable reveals the button that onShow
                                // stored.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        button[0].setVisibility(View.VISIBLE);
                                    }
                                }, 5000);
                            } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                Toast.makeText(RegistratorActivity.this,
                                        R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                            } else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                Toast.makeText(RegistratorActivity.this,
                                        R.string.popup_account_already_exists,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                // Any other Parse error is logged to Crashlytics and the app log
                                // with its message and code, and the user sees a generic sign-up
                                // error.
                                Crashlytics.log(android.util.Log.ERROR, "signUpInBackground()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                                Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));

                                Log.e(getClass().getName(), "signUpInBackground() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                                Toast.makeText(RegistratorActivity.this,
                                        R.string.popup_sign_up_error, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }
    }

    //upload favorites/preference in background
    private void uploadFavoritesAndPreference(){
        // find() blocks on the network, so the queries run in doInBackground; the task returns
        // nothing and reports no outcome to the activity.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FavoritesHelper.init(getApplicationContext());
                PreferencesHelper.insert(mHelper, mNewsletter.isChecked());
                final SyncAdapter sync = SyncAdapter.getInstance(getApplicationContext(), false, false);
                // Parse makes the newly signed-up user current, so both queries below are filtered
                // by that owner.
                final ParseUser parseUser = ParseUser.getCurrentUser();

                ParseQuery<ParseObject> query;

                try {
                    // This user's Preferences objects and the user are passed to
                    // SyncAdapter.onUploadPreferences; the same is then done with LightingFavorite
                    // objects and onUploadFavorites.
                    query = ParseQuery.getQuery("Preferences").whereEqualTo("owner", parseUser);

                    List<ParseObject> preferences = query.find();

                    //don't care of result, just execute it.
                    sync.onUploadPreferences(preferences, parseUser);

                    query = ParseQuery.getQuery("LightingFavorite").whereEqualTo("owner", parseUser);

                    List<ParseObject> prefsFavorite = query.find();

                    //don't care of result, just execute it.
                    sync.onUploadFavorites(prefsFavorite, parseUser);

                } catch (com.parse.ParseException e) {
                    // A failure in the first find skips the favorites upload as well; only the
                    // stack trace is printed.
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();
    }
}
