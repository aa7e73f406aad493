/*
 * Lets a user create a cloud account from first name, last name, email and password, then returns
 * the email and password to the caller as the activity result. On a fresh start the fields are
 * prefilled once from a stored preferences file, or otherwise from intent extras; after recreation
 * they come from saved state. Any edit clears all field errors. Tapping sign up checks
 * connectivity and validates every field, then logs out any current Parse user and signs up the
 * new one. On success, local favorites and preferences are seeded and synced from the cloud on a
 * background thread, and a dialog whose dismissal finishes the activity is shown.
 */
package com.melmelio.smart.control.cloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.FavoritesHelper;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SignUpCallback;

import java.util.Locale;

/**
 * Serves as the TextWatcher for all five text fields and as the click listener for the sign-up
 * button.
 */
public class AccountCreationActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener {

    public static final int LAYOUT_ID = R.layout.activity_account_creation;

    /**
     * Read in onCreate to prefill the form, and written into the result intent on success; their
     * strings equal those of the matching KEY_ constants.
     */
    public static final String EXTRA_EMAIL_ADDRESS ="email_address";
    public static final String EXTRA_PASSWORD = "password";

    /**
     * Keys shared by the saved instance state bundle and the shared preferences file read in
     * onCreate.
     */
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    private static final String KEY_EMAIL_ADDRESS ="email_address";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_PASSWORD_CONFIRMATION = "password_confirmation";

    private GravatarImageView mProfilePhoto;
    private TextInputLayout mFirstName;
    private TextInputLayout mLastName;
    private TextInputLayout mEmailAddress;
    private CheckBox mNewsletter;
    private TextInputLayout mPassword;
    private TextInputLayout mPasswordConfirmation;
    EditText passwordEditText;
    ImageButton showPasswordButton;
    EditText passwordConfirmationEditText;
    ImageButton showPasswordConfirmationButton;
    /**
     * Tracks whether each password field is shown as plain text; both start false, matching masked
     * input.
     */
    boolean showPassword = false;
    boolean showPasswordConfirmation = false;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout rootLayout = findViewById(R.id.rootLayout);
        mSnackbarManager.setParent(rootLayout);

        mProfilePhoto = findViewById(R.id.profile_photo);
        mFirstName = findViewById(R.id.first_name);
        mLastName = findViewById(R.id.last_name);
        mEmailAddress = findViewById(R.id.email_address);
        mPassword = findViewById(R.id.password);
        mPasswordConfirmation = findViewById(R.id.password_confirmation);
        passwordEditText = findViewById(R.id.password_edittext);
        showPasswordButton = findViewById(R.id.show_password_button);
        passwordConfirmationEditText = findViewById(R.id.password_confirmation_edittext);

        mProfilePhoto.setDefaultImageResId(R.drawable.profile_photo);
        // The same watcher is added to all five fields, so any edit runs afterTextChanged.
        mFirstName.getEditText().addTextChangedListener(this);
        mLastName.getEditText().addTextChangedListener(this);
        mEmailAddress.getEditText().addTextChangedListener(this);
        passwordEditText.addTextChangedListener(this);
        passwordConfirmationEditText.addTextChangedListener(this);

        final TextView legalNotice = findViewById(R.id.legal_notice);
        legalNotice.setMovementMethod(LinkMovementMethod.getInstance());

        findViewById(R.id.sign_up).setOnClickListener(this);

        // Prefill happens only on a fresh start; after recreation the saved bundle is used
        // instead, so the user's edits are not replaced.
        if (savedInstanceState == null) {
            // Values are taken from this file only when all three keys exist, and the file is then
            // cleared so that this prefill happens only once.
            SharedPreferences preferences = getSharedPreferences("com.melmelio.smart.control.SubscriptionActivity", MODE_PRIVATE);
            if (preferences.contains(KEY_FIRST_NAME) && preferences.contains(KEY_LAST_NAME) && preferences.contains(KEY_EMAIL_ADDRESS)) {
                mFirstName.getEditText().append(preferences.getString(KEY_FIRST_NAME, ""));
                mLastName.getEditText().append(preferences.getString(KEY_LAST_NAME, ""));
                mEmailAddress.getEditText().append(preferences.getString(KEY_EMAIL_ADDRESS, ""));
                preferences.edit().clear().apply();
            }
            else {
                // Without stored values, the caller's extras supply the email and password, and
                // the password fills both password fields so that they match.
                final Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    mEmailAddress.getEditText().append(extras.getString(EXTRA_EMAIL_ADDRESS, ""));
                    passwordEditText.append(extras.getString(EXTRA_PASSWORD, ""));
                    passwordConfirmationEditText.append(extras.getString(EXTRA_PASSWORD, ""));
                }
            }
        }
        else {
            // Restores what onSaveInstanceState wrote, passwords included; a missing key appends
            // empty text.
            mFirstName.getEditText().append(savedInstanceState.getString(KEY_FIRST_NAME, ""));
            mLastName.getEditText().append(savedInstanceState.getString(KEY_LAST_NAME, ""));
            mEmailAddress.getEditText().append(savedInstanceState.getString(KEY_EMAIL_ADDRESS, ""));
            passwordEditText.append(savedInstanceState.getString(KEY_PASSWORD, ""));
            passwordConfirmationEditText.append(savedInstanceState.getString(KEY_PASSWORD_CONFIRMATION, ""));
        }

        mNewsletter = findViewById(R.id.newsletter_cb);
        passwordEditText = findViewById(R.id.password_edittext);
        showPasswordButton = findViewById(R.id.show_password_button);
        // Each tap flips the state: shown text goes back to masked password input with the hide
        // icon, and masked text becomes plain text with the show icon.
        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cursor position is read before the input type changes and set again
                // afterwards, so toggling does not move the caret.
                int start = passwordEditText.getSelectionStart();
                if (showPassword){
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPassword = false;
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                }else{
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPassword = true;
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }
                passwordEditText.setSelection(start);
            }
        });

        passwordConfirmationEditText = findViewById(R.id.password_confirmation_edittext);
        showPasswordConfirmationButton = findViewById(R.id.show_password_confirmation_button);
        // Same toggle for the confirmation field, using its own flag and button.
        showPasswordConfirmationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int start = passwordConfirmationEditText.getSelectionStart();
                if (showPasswordConfirmation){
                    passwordConfirmationEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPasswordConfirmation = false;
                    showPasswordConfirmationButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                }else{
                    passwordConfirmationEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPasswordConfirmation = true;
                    showPasswordConfirmationButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }
                passwordConfirmationEditText.setSelection(start);
            }
        });
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout to the base activity's content-view hook.
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Saves all five fields, both passwords included, for onCreate to restore.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FIRST_NAME, mFirstName.getEditText().getText().toString());
        outState.putString(KEY_LAST_NAME, mLastName.getEditText().getText().toString());
        outState.putString(KEY_EMAIL_ADDRESS, mEmailAddress.getEditText().getText().toString());
        outState.putString(KEY_PASSWORD, passwordEditText.getText().toString());
        outState.putString(KEY_PASSWORD_CONFIRMATION, passwordConfirmationEditText.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the watcher from each of the five fields it was added to in onCreate.
        mFirstName.getEditText().removeTextChangedListener(this);
        mLastName.getEditText().removeTextChangedListener(this);
        mEmailAddress.getEditText().removeTextChangedListener(this);
        passwordEditText.removeTextChangedListener(this);
        passwordConfirmationEditText.removeTextChangedListener(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Connectivity is checked again every time the screen returns to the foreground.
        mSnackbarManager.checkInternetAccess(true);
    }

    @Override
    protected void onPause() {
        // Sends SUCCEED_MESSAGE, the same notification sent when the sign-up callback returns,
        // before the activity pauses.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
    }

    // Start TextWatcher implementation

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
        // Unused
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
        // Unused
    }

    /**
     * Runs after any of the five fields changes, whichever one it was. The profile photo view gets
     * the current email text, and the errors on all five fields are cleared, so errors set by
     * signUp vanish on the next edit.
     */
    @Override
    public void afterTextChanged(final Editable s) {
        mProfilePhoto.afterTextChanged(mEmailAddress.getEditText().getText());
        mFirstName.setError(null);
        mLastName.setError(null);
        mEmailAddress.setError(null);
        mPassword.setError(null);
        mPasswordConfirmation.setError(null);
    }

    // End TextWatcher implementation

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sign_up) {
            signUp();
        }
    }

    /**
     * Validates the form and, if everything passes, starts a logout followed by a sign-up in the
     * background; results arrive in the callbacks.
     */
    private void signUp() {
        // Without connectivity it only logs and returns, leaving the form and its errors
        // untouched.
        if (!InternetUtils.isInternetAvailable(getApplicationContext())) {
            Log.e(getLocalClassName(), "Cannot create account without internet access");
            return;
        }

        final View currentFocus = getCurrentFocus();

        // Hides the soft keyboard and moves focus to the layout, so no text field keeps focus
        // during validation.
        if (currentFocus != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }
        findViewById(R.id.linear_layout).requestFocus();

        // Every field is checked even after an earlier one fails, so all problems show their
        // errors at once; this flag records whether any check failed.
        boolean error = false;
        final String firstName = mFirstName.getEditText().getText().toString();
        if (firstName.isEmpty()) {
            mFirstName.setError(getString(R.string.first_name_required));
            error = true;
        }
        else if (!Authenticator.isFirstNameValid(firstName)) {
            mFirstName.setError(getString(R.string.first_name_invalid));
            error = true;
        }

        final String lastName = mLastName.getEditText().getText().toString();
        if (lastName.isEmpty()) {
            mLastName.setError(getString(R.string.last_name_required));
            error = true;
        }
        else if (!Authenticator.isLastNameValid(lastName)) {
            mLastName.setError(getString(R.string.last_name_invalid));
            error = true;
        }

        // The email is lowercased with the root locale to avoid language-specific case rules. This
        // lowercased value is used as username, as email and in the result intent.
        final String emailAddress = mEmailAddress.getEditText().getText().toString().toLowerCase(Locale.ROOT);
        if (emailAddress.isEmpty()) {
            mEmailAddress.setError(getString(R.string.email_address_required));
            error = true;
        }
        else if (!Authenticator.isEmailAddressValid(emailAddress)) {
            mEmailAddress.setError(getString(R.string.email_address_invalid));
            error = true;
        }
        else if (!Authenticator.isEmailNotDisposable(emailAddress)) {
            mEmailAddress.setError(getString(R.string.email_address_invalid));
            error = true;
        }

        final String password = passwordEditText.getText().toString();
        if (password.isEmpty()) {
            mPassword.setError(getString(R.string.password_required));
            error = true;
        }
        else if (!Authenticator.isPasswordValid(password)) {
            mPassword.setError(getString(R.string.password_requirement));
            error = true;
        }

        final String passwordConfirmation = passwordConfirmationEditText.getText().toString();
        // The confirmation is compared to the raw password even when that is empty or invalid; two
        // empty fields match, so then only the password-required error shows.
        if (!passwordConfirmation.equals(password)) {
            mPasswordConfirmation.setError(getString(R.string.password_confirmation_incorrect));
            error = true;
        }

        // On any failure only a log line is written; the field errors stay visible until the next
        // edit.
        if (error) {
            Log.e(getClass().getName(), "signUp()");
        }
        else {
            // Username and email both get the lowercased address, and the names go into custom
            // keys.
            final ParseUser user = new ParseUser();
            user.setUsername(emailAddress);
            user.setPassword(password);
            user.setEmail(emailAddress);
            user.put("firstName", firstName);
            user.put("lastName", lastName);

            // Paired with the SUCCEED_MESSAGE sent as soon as the sign-up callback returns,
            // whatever the outcome.
            notify(AccountCreationActivity.this, "PROGRESS_MESSAGE");
            // Any current user is logged out first. Sign-up starts inside the logout callback
            // whatever error that returned, so the two calls run in order.
            ParseUser.logOutInBackground(new LogOutCallback() {
                @Override
                public void done(ParseException e) {
                    user.signUpInBackground(new SignUpCallback() {
                        @Override
                        public void done(final ParseException e) {
                            AccountCreationActivity.this.notify(AccountCreationActivity.this, "SUCCEED_MESSAGE");
                            // On success, local data is seeded and synced, the sign_up analytics
                            // event is logged without parameters, and a dialog naming the address
                            // the link was sent to is shown.
                            if (e == null) {
                                // Add cloud preferences and favorites in local preferences
                                initFavoritesColorsAndPreferences();

                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("sign_up", null);

                                // The one-element array lets the show listener hand the positive
                                // button to the delayed runnable below.
                                final Button[] buttons = new Button[1];
                                final DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        // The OK button is hidden as soon as the dialog appears.
                                        buttons[0] = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                                        buttons[0].setVisibility(View.INVISIBLE);
                                    }
                                };

                                // The dialog is not cancelable and OK has no click handler.
                                // Dismissing it sets RESULT_OK with the email and password as
                                // extras and finishes the activity.
                                final AlertDialog dialog = new AlertDialog.Builder(AccountCreationActivity.this)
                                        .setMessage(getString(R.string.link_sent, emailAddress))
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                final Intent intent = new Intent();
                                                intent.putExtra(EXTRA_EMAIL_ADDRESS, emailAddress);
                                                intent.putExtra(EXTRA_PASSWORD, password);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        })
                                        .create();
                                dialog.setOnShowListener(onShowListener);
                                dialog.show();

                                // The OK button becomes visible after 5000 ms, so the dialog
                                // cannot be dismissed during its first five seconds.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttons[0].setVisibility(View.VISIBLE);
                                    }
                                }, 5000);

                            }
                            else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                                // Each failure shows a toast and logs sign_up with success false
                                // and a reason: a fixed name for a connection failure or a taken
                                // username, and the exception message otherwise.
                                Toast.makeText(AccountCreationActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", false);
                                bundle.putString("reason", "CONNECTION_FAILED");
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("sign_up", bundle);
                            }
                            else if (e.getCode() == ParseException.USERNAME_TAKEN) {
                                // This branch is taken when an account with this lowercased
                                // address already exists.
                                Toast.makeText(AccountCreationActivity.this, R.string.popup_account_already_exists, Toast.LENGTH_SHORT).show();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", false);
                                bundle.putString("reason", "USERNAME_TAKEN");
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("sign_up", bundle);
                            }
                            else {
                                // Any other error code is also reported to Crashlytics and logged
                                // with its message and code.
                                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                                Log.e(getClass().getName(), "signUpInBackground() PARSE ERROR : " + e.getMessage() + " CODE = "+ e.getCode());
                                Toast.makeText(AccountCreationActivity.this, R.string.popup_sign_up_error, Toast.LENGTH_SHORT).show();
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("success", false);
                                bundle.putString("reason", e.getMessage());
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("sign_up", bundle);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * An AsyncTask keeps the database and network work off the main thread.
     */
    private void initFavoritesColorsAndPreferences() {
        // Init local preferences and favorites
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Local favorites are initialised, and a preferences entry is inserted carrying
                // the newsletter checkbox state as read at that moment.
                FavoritesHelper.init(getApplicationContext());
                PreferencesHelper.insert(mHelper, mNewsletter.isChecked());

                // Sync with cloud preferences and favorites and override local preferences and favorites
                final SyncAdapter adapter = SyncAdapter.getInstance(getApplicationContext(), true, false);
                // Parse makes a newly signed-up user current, so this returns the account just
                // created.
                final ParseUser user = ParseUser.getCurrentUser();
                // Favorites sync before preferences, and both share one try block, so a
                // ParseException from the favorites sync skips the preferences sync and is only
                // printed.
                try {
                    adapter.performFavoritesSync(user, true);
                    adapter.performPreferencesSync(user, true);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return null;
            }
        }).execute();
    }

    @Override
    public String[] onRegisterScanner() {
        // Returns null rather than an array, so this screen hands no scanner entries to the base
        // activity.
        return null;
    }
}
