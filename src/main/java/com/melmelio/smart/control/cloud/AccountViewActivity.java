/*
 * Shows and edits the signed-in Parse user's account: first and last name, newsletter opt-in,
 * password change, logout, account deletion, and a request-info button that works only once a
 * cloud connection is seen. onCreate binds the views to ParseUser.getCurrentUser() and finishes
 * when nobody is signed in. Name edits are saved from the menu, and a password change first logs
 * in again with the old password. Logout and deletion both end in resetApp, which clears local
 * state and returns RESULT_OK. While resumed, a broadcast receiver refreshes the newsletter box
 * and names, and a Runnable posted on the request-info button polls the gateware scanner until it
 * can start a connection check.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melmelio.apprate.AppRate;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.GatewareScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.smart.control.L4HConnectionChecker;
import com.melmelio.smart.control.L4HConnectionListener;
import com.melmelio.smart.control.LoginActivity;
import com.melmelio.smart.control.MainApplication;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Timer;

/**
 * The implemented interfaces route callbacks here: TextWatcher for the two name fields,
 * OnClickListener for the log-out button, the two dialog fragments' listeners for deletion and
 * password reset, and L4HConnectionListener for the outcome of the cloud connection check started
 * by mCheckL4HCloudConnection.
 */
public class AccountViewActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener, DeleteAccountDialogFragment.OnDeleteAccountListener, CustomDialogFragment.OnResetPasswordListener, L4HConnectionListener {
    /**
     * Inflated by the setContentView() override below.
     */
    public final static int LAYOUT_ID = R.layout.activity_view_account;

    /**
     * Bundle keys that carry unsaved first and last names across recreation; onCreate prefers them
     * over the user's stored names.
     */
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    /**
     * Result extra that resetApp sets to true after both logout and account deletion, not only
     * deletion.
     */
    public static final String KEY_ACTION_DELETE = "ACTION";
    /**
     * Returned unchanged by onRegisterScanner.
     */
    private final static String[] SCANNERS = {"BLE_SCANNER"};

    /**
     * Read once in onCreate; when it is null the activity finishes, so the other handlers use it
     * without a null check.
     */
    private ParseUser mParseUser;
    private TextInputLayout mFirstName;
    private TextInputLayout mLastName;
    private Button mUpdatePwd;
    private Button mRequestInfo;
    private CheckBox mNewsletter;

    /**
     * Visibility flags for the three password fields; false means masked, and each show/hide
     * button flips its own flag.
     */
    private boolean mShowOldPwd = false;
    private boolean mShowNewPwd = false;
    private boolean mShowCheckNewPwd = false;

    /**
     * These six password fields are reassigned each time loadDialogLayout inflates a new dialog,
     * so they always refer to the dialog opened most recently, which is the one modifyPwd and
     * isNewPwdVerified read.
     */
    TextInputLayout mOldPwd;
    private EditText mOldPwdEdit;
    TextInputLayout mNewPwd;
    EditText mNewPwdEdit;
    TextInputLayout mCheckNewPwd;
    private EditText mCheckNewPwdEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // May be null when no one is signed in; the view lookups and listeners below are set up
        // before that case is checked.
        mParseUser = ParseUser.getCurrentUser();
        final GravatarImageView gravatar = (GravatarImageView) findViewById(R.id.profile_photo);
        mFirstName = (TextInputLayout) findViewById(R.id.first_name);
        mLastName = (TextInputLayout) findViewById(R.id.last_name);
        mUpdatePwd = (Button) findViewById(R.id.update_pwd);
        mRequestInfo = (Button) findViewById(R.id.request_info);

        gravatar.setDefaultImageResId(R.drawable.profile_photo);

        mFirstName.getEditText().addTextChangedListener(this);
        mLastName.getEditText().addTextChangedListener(this);
        findViewById(R.id.log_out).setOnClickListener(this);
        // A fresh dialog layout is inflated on each click, so field text and error states never
        // carry over from an earlier dialog.
        mUpdatePwd.setOnClickListener(view -> {
            final View v = loadDialogLayout();
             final AlertDialog dialog = new AlertDialog.Builder(AccountViewActivity.this)
                    .setView(v)
                    .setTitle(R.string.change_pwd)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.show();
            // The positive button's listener is replaced after show(), because getButton returns
            // null before then. This keeps the dialog open when the password change fails, where
            // the builder's default handling would always dismiss it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v1 -> {
                // Connectivity is checked before the login round trip so that offline users get
                // the network toast at once.
                if (InternetUtils.isInternetAvailable(AccountViewActivity.this)){
                    modifyPwd(dialog);
                } else {
                    Toast.makeText(AccountViewActivity.this, R.string.popup_network_error, Toast.LENGTH_LONG).show();
                }
            });
        });
        mRequestInfo.setOnClickListener(v -> ReportInfoDialogFragment.instantiate(mParseUser.getEmail()).show(getSupportFragmentManager(), null));
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        // finish() does not return from onCreate, so the newsletter setup at the end still runs in
        // this case.
        if (mParseUser == null) {
            finish();
        } else {
            final String emailAddress = mParseUser.getEmail();
            gravatar.setEmailAddress(emailAddress);
            setTitle(emailAddress);

            if (AccountUtils.hasNetworkConnection(this)) {
                // The fetch callback can arrive after the names below have been set. It then
                // overwrites them, unless values were restored from saved state.
                mParseUser.fetchInBackground((GetCallback<ParseUser>) (object, e) -> {
                    if (object != null && savedInstanceState == null) {
                        mFirstName.getEditText().setText(object.getString("firstName"));
                        mLastName.getEditText().setText(object.getString("lastName"));
                    }
                });
            }

            // Names restored from saved state win over the ParseUser's cached fields, which may be
            // stale until the fetch above completes.
            if (savedInstanceState != null) {
                mFirstName.getEditText().setText(savedInstanceState.getString(KEY_FIRST_NAME, ""));
                mLastName.getEditText().setText(savedInstanceState.getString(KEY_LAST_NAME, ""));
            } else {
                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            }
        }
        mNewsletter = (CheckBox) findViewById(R.id.newsletter_cb);
        // mHelper comes from the base class; the box starts from the stored preference and is
        // written back only after a save.
        mNewsletter.setChecked(PreferencesHelper.isNewsletterChecked(mHelper));
    }

    /**
     * Inflates the change-password form, rebinds the six field references and installs its
     * validation and show/hide listeners. The errors set here on focus loss are later read by
     * isNewPwdVerified.
     */
    private View loadDialogLayout() {
        // Inflated with a null parent because the AlertDialog supplies the container; the lint
        // suppression covers that.
        @SuppressLint("InflateParams")
        View dialogLayout = View.inflate(AccountViewActivity.this, R.layout.modify_pwd, null);
        mOldPwd = (TextInputLayout) dialogLayout.findViewById(R.id.old_pwd);
        mOldPwdEdit = (EditText) dialogLayout.findViewById(R.id.old_pwd_edittext);
        mNewPwd = (TextInputLayout) dialogLayout.findViewById(R.id.new_pwd);
        mNewPwdEdit = (EditText) dialogLayout.findViewById(R.id.new_pwd_edittext);
        mCheckNewPwd = (TextInputLayout) dialogLayout.findViewById(R.id.check_new_pwd);
        mCheckNewPwdEdit = (EditText)dialogLayout.findViewById(R.id.check_new_pwd_edittext);

        // Runs on focus changes, but validation only happens when the field loses focus with text
        // in it, so untouched fields show no error. When the text is invalid, a TextWatcher is
        // added so the error clears or returns live as the user keeps typing.
        mOldPwdEdit.setOnFocusChangeListener((v, b) -> {
            if (v.hasFocus() == false && TextUtils.isEmpty(mOldPwdEdit.getText().toString()) == false) {
                if (Authenticator.isPasswordValid(mOldPwdEdit.getText().toString()) == false) {
                    mOldPwd.setError(getString(R.string.password_requirement));
                    mOldPwdEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (Authenticator.isPasswordValid(s.toString())) {
                                mOldPwd.setError(null);
                            } else {
                                mOldPwd.setError(getString(R.string.password_requirement));
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                } else {
                    mOldPwd.setError(null);
                }
            }
        });
        // When a valid new password loses focus, it is also compared with the confirmation.
        // Example: new "A1" and confirmation "A2" set the mismatch error on this field, while an
        // empty confirmation sets no error.
        mNewPwdEdit.setOnFocusChangeListener((v, b) -> {
            if (v.hasFocus() == false && TextUtils.isEmpty(mNewPwdEdit.getText().toString()) == false) {
                if (Authenticator.isPasswordValid(mNewPwdEdit.getText().toString()) == false) {
                    mNewPwd.setError(getString(R.string.password_requirement));
                    mNewPwdEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (Authenticator.isPasswordValid(s.toString())) {
                                mNewPwd.setError(null);
                                // Once the new password is valid and equals the confirmation, a
                                // leftover error on the confirmation field is cleared as well.
                                if (s.toString().equals(mCheckNewPwdEdit.getText().toString())) {
                                    mCheckNewPwd.setError(null);
                                }
                            } else {
                                mNewPwd.setError(getString(R.string.password_requirement));
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                } else {
                    mNewPwd.setError(null);
                    if (mNewPwdEdit.getText().toString().equals(mCheckNewPwdEdit.getText().toString())) {
                        mCheckNewPwd.setError(null);
                    } else if (TextUtils.isEmpty(mCheckNewPwdEdit.getText().toString()) == false) {
                        mNewPwd.setError(getString(R.string.password_confirmation_incorrect));
                    }
                }
            }
        });
        // Mirrors the new-password listener, but a mismatch is reported on the confirmation field,
        // and only when the new password is not empty.
        mCheckNewPwdEdit.setOnFocusChangeListener((v, b) -> {
            if (v.hasFocus() == false && TextUtils.isEmpty(mCheckNewPwdEdit.getText().toString()) == false) {
                if (Authenticator.isPasswordValid(mCheckNewPwdEdit.getText().toString()) == false) {
                    mCheckNewPwd.setError(getString(R.string.password_requirement));
                    mCheckNewPwdEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            if (Authenticator.isPasswordValid(s.toString())) {
                                mCheckNewPwd.setError(null);
                                if (s.toString().equals(mNewPwdEdit.getText().toString())) {
                                    mNewPwd.setError(null);
                                }
                            } else {
                                mCheckNewPwd.setError(getString(R.string.password_requirement));
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                } else {
                    mCheckNewPwd.setError(null);
                    if (mNewPwdEdit.getText().toString().equals(mCheckNewPwdEdit.getText().toString())) {
                        mNewPwd.setError(null);
                    } else if (TextUtils.isEmpty(mNewPwdEdit.getText().toString()) == false) {
                        mCheckNewPwd.setError(getString(R.string.password_confirmation_incorrect));
                    }
                }
            }
        });

        ImageButton showOldPwdButton = (ImageButton) dialogLayout.findViewById(R.id.show_old_password_button);
        showOldPwdButton.setOnClickListener(view -> {
            // Changing the input type moves the cursor, so the selection start is captured here
            // and restored after the switch.
            int cursorPosition = mOldPwdEdit.getSelectionStart();
            if (mShowOldPwd == true) {
                // Text plus password variation masks the characters; plain text shows them. The
                // icon shows the state the field is now in.
                mOldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mShowOldPwd = false;
                view.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
            } else {
                mOldPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                mShowOldPwd = true;
                view.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
            }
            mOldPwdEdit.setSelection(cursorPosition);
        });

        ImageButton showNewPwdButton = (ImageButton) dialogLayout.findViewById(R.id.show_new_password_button);
        showNewPwdButton.setOnClickListener(view -> {
            int cursorPosition = mNewPwdEdit.getSelectionStart();
            if (mShowNewPwd == true) {
                mNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mShowNewPwd = false;
                view.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
            } else {
                mNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                mShowNewPwd = true;
                view.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
            }
            mNewPwdEdit.setSelection(cursorPosition);
        });

        ImageButton showCheckNewPwdButton = (ImageButton) dialogLayout.findViewById(R.id.show_check_new_password_button);
        showCheckNewPwdButton.setOnClickListener(view -> {
            int cursorPosition = mCheckNewPwdEdit.getSelectionStart();
            if (mShowCheckNewPwd == true) {
                mCheckNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mShowCheckNewPwd = false;
                view.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
            } else {
                mCheckNewPwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                mShowCheckNewPwd = true;
                view.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
            }
            mCheckNewPwdEdit.setSelection(cursorPosition);
        });

        final View forgotPwdButton = dialogLayout.findViewById(R.id.forgot_password);
        // The dialog's reset request comes back through onResetPassword, with the signed-in user's
        // email.
        forgotPwdButton.setOnClickListener(view -> {
            CustomDialogFragment.instantiate(mParseUser.getEmail(), "reset_password")
                    .show(getSupportFragmentManager(), null);
        });
        return dialogLayout;
    }

    /**
     * This reads the error states set by the focus listeners and also compares the two fields, as
     * a field that never lost focus carries no error; a mismatch is shown on the confirmation.
     */
    private boolean isNewPwdVerified() {
        // A non-null error means a focus listener found the text invalid; an empty field fails
        // here even though the listeners skip empty text.
        if (TextUtils.isEmpty(mNewPwdEdit.getText()) || mNewPwd.getError() != null) {
            return false;
        }
        if (TextUtils.isEmpty(mCheckNewPwdEdit.getText()) || mCheckNewPwd.getError() != null) {
            return false;
        }
        // Needed because a field that never lost focus has no error set. Example: "abc" and "abd",
        // both error-free, get the confirmation error here and return false.
        if (!mNewPwdEdit.getText().toString().equals(mCheckNewPwdEdit.getText().toString())) {
            mCheckNewPwd.setError(getString(R.string.password_confirmation_incorrect));
            return false;
        }
        return true;
    }

    private void modifyPwd(final AlertDialog dialog) {
        // The old password is checked by logging in again with the user's email and the typed old
        // password. The new password is saved only if that login succeeds and isNewPwdVerified
        // passes. If the check fails after a successful login, the dialog stays open with only
        // the errors that check shows.
        ParseUser.logInInBackground(mParseUser.getEmail(), mOldPwdEdit.getText().toString(), (parseUser, e) -> {
            // A non-null user means the old password was correct; if verification then fails, the
            // dialog stays open with only the field errors as feedback.
            if (parseUser != null) {
                if (isNewPwdVerified()) {
                    savePwd();
                    dialog.dismiss();
                }
            } else if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                Toast.makeText(AccountViewActivity.this, R.string.popup_network_error, Toast.LENGTH_LONG).show();
            } else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                Toast.makeText(AccountViewActivity.this, R.string.popup_invalid_email_password, Toast.LENGTH_LONG).show();
            } else if (e != null && e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                // The callback can arrive after the activity started closing, and a dialog cannot
                // be shown on a finishing activity's window.
                if (!isFinishing()) {
                    new AlertDialog.Builder(AccountViewActivity.this).setMessage(getString(R.string.popup_account_not_validated)).setPositiveButton(android.R.string.ok, null).show();
                }
            }else {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(getClass().getName(), "ParseUser.logOutInBackground() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                Toast.makeText(AccountViewActivity.this, R.string.popup_log_in_error, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * setPassword only changes the local user object; saveInBackground sends it to the server.
     */
    private void savePwd() {
        mParseUser.setPassword(mNewPwdEdit.getText().toString());

        // Paired with the SUCCEED_MESSAGE notify that opens the save callback, which runs for both
        // success and failure.
        notify(this, "PROGRESS_MESSAGE");
        mParseUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                AccountViewActivity.this.notify(AccountViewActivity.this, "SUCCEED_MESSAGE");

                // The newsletter choice is stored locally whatever the save outcome, ahead of the
                // error check.
                PreferencesHelper.update(mHelper, mNewsletter.isChecked());

                // On success the new credentials are handed to LoginActivity through its flag
                // before the activity closes; on failure it stays open so the user can retry.
                if (e == null) {
                    //set password changed flag to true
                    LoginActivity.setPasswordChangedByMeFlag(true, mParseUser.getEmail(), mNewPwdEdit.getText().toString());
                    // Close the Activity
                    finish();

                } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                    Toast.makeText(AccountViewActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                    Log.e(getClass().getName(), "save() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                    Toast.makeText(AccountViewActivity.this, R.string.popup_save_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super runs first so the framework saves view state; the current names are then added
        // under this class's keys.
        super.onSaveInstanceState(outState);

        outState.putString(KEY_FIRST_NAME, mFirstName.getEditText().getText().toString());
        outState.putString(KEY_LAST_NAME, mLastName.getEditText().getText().toString());
    }

    @Override
    public String[]onRegisterScanner() {
        return SCANNERS;
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the cloud link is already up the button is enabled at once; otherwise it is greyed
        // out and the first check runs after 2000 ms.
        if (DeviceScanner.getInstance().isL4HCloudConnected()) {
            mRequestInfo.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
            mRequestInfo.setEnabled(true);
        } else {
            mRequestInfo.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_grey));
            mRequestInfo.setEnabled(false);
            mRequestInfo.postDelayed(mCheckL4HCloudConnection, 2000);
        }
        // Registered on every resume and removed in onPause, so data-change broadcasts reach the
        // screen only while it is in the foreground.
        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Removing the pending check stops the polling Runnable while paused; onResume posts it
        // again when needed.
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        mRequestInfo.removeCallbacks(mCheckL4HCloudConnection);
        // logOut and onDeleteAccount may already have unregistered the receiver, and unregistering
        // twice throws IllegalArgumentException, which is caught here.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the listeners that onCreate added to the name fields.
        mFirstName.getEditText().removeTextChangedListener(this);
        mLastName.getEditText().removeTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_account_view, menu);

        // A user flagged "lock" cannot start account deletion from the menu; with no user the item
        // stays enabled.
        final boolean lock = mParseUser != null ? mParseUser.getBoolean("lock") : false;
        if (lock) {
            menu.findItem(R.id.menu_delete).setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save:
                save();
                break;

            case R.id.menu_delete:
                delete();
                break;
        }
        // super is called after the custom handling, so the base class still handles items this
        // switch ignores, such as the toolbar's back arrow.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int s, int start, int after) {
        // NO-OP
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // NO-OP
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Any edit to either name field hides both fields' errors; save() sets them again if the
        // names are still invalid.
        mFirstName.setErrorEnabled(false);
        mLastName.setErrorEnabled(false);
    }

    @Override
    public void onClick(View v) {
        // Only the log-out button is registered with this listener in onCreate.
        switch (v.getId()) {
            case R.id.log_out:
                logOut();
                break;
        }
    }

    @Override
    public void onDeleteAccount() {
        notify(this, "PROGRESS_MESSAGE");

        // The email is read before deletion so the callback can find the matching device account
        // afterwards.
        final String email = mParseUser.getEmail();
        unregisterReceiver(mReceiver);

        ((MainApplication) SingletonApplication.INSTANCE.getApplicationContext()).deleteSmartLockCredential();

        mParseUser.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                AccountViewActivity.this.notify(AccountViewActivity.this, "SUCCEED_MESSAGE");

                if (e == null) {
                    // Only the first device account of the app's type whose name equals the
                    // deleted user's email has its automatic sync turned off.
                    for (final Account account : AccountManager.getInstance(AccountViewActivity.this).getAccountsByType("com.melmelio")) {
                        if (account.name.equals(email)) {
                            ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                            break;
                        }
                    }

                    FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("DeleteAccount", null);
                    // The flag is set before resetApp so other code that reads it can see why the
                    // account went away.
                    AccountUtils.mDeletedAccount = true;

                    resetApp();

                } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                    Toast.makeText(AccountViewActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                    Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : CONNECTION_FAILED " + e.getMessage());
                } else {
                    FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                    Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                    Toast.makeText(AccountViewActivity.this, R.string.popup_delete_account_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void save() {
        // Hide keyboard and remove focus.
        final View view = getCurrentFocus();
        if (view != null) {
            final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.linear_layout).requestFocus();

        // Validate the last name and first name.
        boolean error = false;
        final String firstName = mFirstName.getEditText().getText().toString();
        if (firstName.isEmpty()) {
            mFirstName.setError(getString(R.string.first_name_required));
            error = true;
        } else if (!Authenticator.isFirstNameValid(firstName)) {
            mFirstName.setError(getString(R.string.first_name_invalid));
            error = true;
        }
        final String lastName = mLastName.getEditText().getText().toString();
        if (lastName.isEmpty()) {
            mLastName.setError(getString(R.string.last_name_required));
            error = true;
        } else if (!Authenticator.isLastNameValid(lastName)) {
            mLastName.setError(getString(R.string.last_name_invalid));
            error = true;
        }
        // Nothing is sent to the server when any name check failed; the field errors are the
        // user's feedback.
        if (error) {
            Log.e(getClass().getName(), "save() error");
        } else {
            // put only changes the local ParseUser; saveInBackground sends both names in one
            // request.
            mParseUser.put("firstName", firstName);
            mParseUser.put("lastName", lastName);

            notify(this, "PROGRESS_MESSAGE");
            mParseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    AccountViewActivity.this.notify(AccountViewActivity.this, "SUCCEED_MESSAGE");

                    PreferencesHelper.update(mHelper, mNewsletter.isChecked());

                    // Success closes the screen; failures keep it open with the edits in place so
                    // the user can retry.
                    if (e == null) {
                        // Close the Activity
                        finish();

                    } else if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        Toast.makeText(AccountViewActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Log.e(getClass().getName(), "save() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AccountViewActivity.this, R.string.popup_save_error, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void delete() {
        // Only opens the confirmation dialog; the deletion itself runs in onDeleteAccount once the
        // user confirms.
        DeleteAccountDialogFragment.instantiate().show(getSupportFragmentManager(), null);
    }

    private void logOut() {
        notify(this, "PROGRESS_MESSAGE");

        //delete credential in case of SmartLock
        ((MainApplication) SingletonApplication.INSTANCE.getApplicationContext()).deleteSmartLockCredential();

        // The email is captured before logout because the current user is cleared once Parse logs
        // out.
        String email2 = null;
        if (ParseUser.getCurrentUser() != null) {
            email2 = ParseUser.getCurrentUser().getEmail();
        }

        // Copied to a final local so the anonymous callback below can capture it.
        final String email = email2;
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }

        // The callback ignores its exception, so sync is disabled and the app reset even when the
        // server logout fails.
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("logout", null);
                AccountUtils.mIsLoggedOut = true;

                for (final Account account : AccountManager.getInstance(AccountViewActivity.this).getAccountsByType("com.melmelio")) {
                    if (account.name.equals(email)) {
                        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                        break;
                    }
                }

                resetApp();
            }
        });
    }

    /**
     * Clears per-user state: rating-prompt settings, shared preferences, the cloud link and bridge
     * through the base class's mDeviceScanner, all scans, and the new-device popup flag. It then
     * returns RESULT_OK with KEY_ACTION_DELETE set, so the caller treats logout and deletion
     * alike.
     */
    private void resetApp() {
        AppRate.with(getApplicationContext()).clearSettingsParam();
        AccountUtils.clearSharedPreferences(getApplicationContext());
        mDeviceScanner.resetL4HConnexion();
        mDeviceScanner.unlinkBridgeAndShutdown();
        DeviceScanner.getInstance().stopScanAll();
        DeviceUtils.resetPopupNewDevice(PreferenceManager.getDefaultSharedPreferences(this));

        notify(this, "SUCCEED_MESSAGE");
        final Intent intent = new Intent();
        intent.putExtra(KEY_ACTION_DELETE, true);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * On a data-change broadcast it reloads the newsletter flag from the settings table and resets
     * the names from the cached user, dropping unsaved edits.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String[] projection = {"newsletter_opt_in"};
            final Cursor cursor = mHelper.query("settings", projection, null, null, null);
            // Only the first row is read; a stored 1 checks the box and any other value clears it,
            // and an empty result leaves it unchanged.
            if (cursor.moveToNext()) {
                int checked = cursor.getInt(cursor.getColumnIndex("newsletter_opt_in"));
                mNewsletter.setChecked(checked == 1);
            }
            cursor.close();

            if (mParseUser != null && mFirstName.getEditText() != null && mLastName.getEditText() != null) {
                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            }

            // Rebuilds the menu so onCreateOptionsMenu checks the user's lock flag again.
            invalidateOptionsMenu();
        }
    };

    @Override
    public void onResetPassword(String emailAddress) {
        requestPasswordReset(emailAddress);
    }

    /**
     * Asks Parse to mail a password reset link, as the login screen does.
     */
    private void requestPasswordReset(String emailAddress) {
        // Success shows a confirmation dialog; a connection failure gets the network toast and any
        // other error the generic reset toast.
        ParseUser.requestPasswordResetInBackground(emailAddress, e -> {
            if (e == null) {
                new AlertDialog.Builder(AccountViewActivity.this).setMessage(R.string.reset_sent)
                        .setPositiveButton(android.R.string.ok, null).show();
            } else {
                Toast.makeText(AccountViewActivity.this, e.getCode() == ParseException.CONNECTION_FAILED
                        ? R.string.popup_network_error : R.string.popup_reset_password_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Three outcomes: when the gateware scanner or its manager is missing or not started, it
     * reposts itself after 3000 ms. When started but not connected, it marks the cloud as needed
     * and starts an L4HConnectionChecker that reports back through this activity's listener
     * methods. When already connected, it enables the button. Example: first run 2000 ms after
     * resume, then at 5000 and 8000 ms while the manager is not started.
     */
    private Runnable mCheckL4HCloudConnection = new Runnable() {
        @Override
        public void run() {
            boolean retry = false;
            final GatewareScanner gatewareScanner = (GatewareScanner) DeviceScanner.getInstance().getGatewareScanner();
            if (gatewareScanner == null || gatewareScanner.getGatewareManager() == null || gatewareScanner.getGatewareManager().isStarted() == false) {
                retry = true;
            } else if (gatewareScanner.isL4HCloudConnected() == false) {
                DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
                final Timer timer = new Timer();
                final L4HConnectionChecker checkL4HConnection = new L4HConnectionChecker(MainApplication.getCloudType(), timer, AccountViewActivity.this);
                checkL4HConnection.schedule(timer, 0);
            } else {
                onConnectedToL4H();
            }
            if (retry) {
                mRequestInfo.postDelayed(mCheckL4HCloudConnection, 3000);
            }
        }
    };

    @Override
    public void onConnectedToL4H() {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRequestInfo.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
                    mRequestInfo.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onL4HConnectionError(String errorMsg) {
        Log.e(getClass().getName(), "onL4HConnectionError errorMsg:" + errorMsg);
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRequestInfo.setTextColor(ContextCompat.getColor(MainApplication.getContext(), R.color.light_grey));
                    mRequestInfo.setEnabled(false);
                }
            });
        }
    }
}
