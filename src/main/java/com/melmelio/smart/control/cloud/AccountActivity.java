/*
 * Shows the signed-in cloud user's account screen: it edits first and last name plus a newsletter
 * choice, and it offers log-out and account deletion. onCreate fills the name fields from the
 * cached user, from the server, or from saved state. save validates both names before a background
 * save. logOut and onDeleteAccount (reached through the confirmation dialog) both end in resetApp,
 * which clears local state and returns RESULT_OK. While resumed, a broadcast receiver reloads the
 * newsletter flag and names whenever the data-changed action fires.
 */
package com.melmelio.smart.control.cloud;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.google.android.material.textfield.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.ToolbarActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.db.PreferencesHelper;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.GravatarImageView;
import com.crashlytics.android.Crashlytics;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class AccountActivity extends ToolbarActivity implements TextWatcher, View.OnClickListener,
        DeleteAccountDialogFragment.OnDeleteAccountListener {
    /**
     * Extra key that resetApp sets to true in the result Intent, after both log-out and deletion.
     */
    public static final String KEY_ACTION_DELETE = "ACTION";
    /**
     * Bundle keys that keep the typed names across activity recreation.
     */
    private static final String KEY_FIRST_NAME = "first_name";
    private static final String KEY_LAST_NAME = "last_name";
    /**
     * User captured once in onCreate; save, delete and the receiver all act on this same object.
     */
    private ParseUser mParseUser;
    private TextInputLayout mFirstName;
    private TextInputLayout mLastName;
    private CheckBox mNewsletter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParseUser = ParseUser.getCurrentUser();
        GravatarImageView profilePhoto = (GravatarImageView) findViewById(R.id.profile_photo);
        mFirstName = (TextInputLayout) findViewById(R.id.first_name);
        mLastName = (TextInputLayout) findViewById(R.id.last_name);
        profilePhoto.setDefaultImageResId(R.drawable.profile_photo);
        mFirstName.getEditText().addTextChangedListener(this);
        mLastName.getEditText().addTextChangedListener(this);
        findViewById(R.id.log_out).setOnClickListener(this);

        // With no signed-in user the activity finishes, but execution still continues past this
        // if/else to set up the newsletter box.
        if (mParseUser == null) {
            finish();
        } else {
            String accountName = mParseUser.getEmail();
            profilePhoto.setEmailAddress(accountName);
            setTitle(accountName);

            if (AccountUtils.hasNetworkConnection(this)) {
                // The fetch callback replaces the field text whenever it arrives, which can be
                // after the cached or restored values below have been set.
                mParseUser.fetchInBackground(new GetCallback<ParseUser>() {
                    public void done(ParseUser object, ParseException e) {
                        if (object != null) {
                            mFirstName.getEditText().setText(object.getString("firstName"));
                            mLastName.getEditText().setText(object.getString("lastName"));
                        }
                    }
                });
            }

            // A fresh start shows the cached user's names; after recreation it shows what was
            // typed before, with "" as the default.
            if (savedInstanceState == null) {
                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            } else {
                mFirstName.getEditText().setText(savedInstanceState.getString(KEY_FIRST_NAME, ""));
                mLastName.getEditText().setText(savedInstanceState.getString(KEY_LAST_NAME, ""));
            }
        }

        mNewsletter = (CheckBox) findViewById(R.id.newsletter_cb);
        mNewsletter.setChecked(PreferencesHelper.isNewsletterChecked(mHelper));

    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_account);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_FIRST_NAME, mFirstName.getEditText().getText().toString());
        outState.putString(KEY_LAST_NAME, mLastName.getEditText().getText().toString());
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and is paired with the unregister in
        // onPause.
        IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        notify(this, "SUCCEED_MESSAGE");
        super.onPause();
        // logOut and onDeleteAccount unregister the receiver early, so this second unregister
        // would throw IllegalArgumentException; the catch only logs it.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(this, "mReceiver already unregister");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFirstName.getEditText().removeTextChangedListener(this);
        mLastName.getEditText().removeTextChangedListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_account, menu);

        // The lock flag is read from the locally cached user; invalidateOptionsMenu in the
        // receiver makes it re-evaluated after data changes.
        final boolean lock = mParseUser != null && mParseUser.getBoolean("lock");
        if (lock) {
            MenuItem deleteItem = menu.findItem(R.id.menu_delete);
            deleteItem.setEnabled(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_delete:
                delete();
                break;
            case R.id.menu_save:
                save();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // ignore
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An edit in either field clears the error state of both fields.
        mFirstName.setErrorEnabled(false);
        mLastName.setErrorEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.log_out:
                logOut();
                break;
            default:
                break;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteAccount() {
        notify(this, "PROGRESS_MESSAGE");

        // The email is read before deletion because it is needed after logout to find the matching
        // device account.
        final String email = ParseUser.getCurrentUser().getEmail();
        // The receiver is unregistered before the request starts, and the catch in onPause absorbs
        // the later duplicate unregister.
        unregisterReceiver(mReceiver);
        mParseUser.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                // Sent on both success and failure, before the result is inspected.
                AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");

                if (e == null) {
                    final Account[] accounts = AccountManager.getInstance(AccountActivity.this).getAccountsByType("com.melmelio");
                    // Automatic sync for HomeContract.AUTHORITY is turned off only on the first
                    // account whose name equals the email; if none matches, no account is changed.
                    for (Account account : accounts) {
                        if (account.name.equals(email)) {
                            ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                            break;
                        }
                    }
                    // The logout callback ignores its exception, so the deleted-account flag and
                    // resetApp run even if logout fails.
                    ParseUser.logOutInBackground(new LogOutCallback() {
                        public void done(ParseException e) {
                            AccountUtils.mDeletedAccount = true;
                            resetApp();
                        }
                    });
                } else {
                    // A connection failure only shows a toast; any other code is also sent to
                    // Crashlytics and logcat with its message and code.
                    if (e.getCode() == ParseException.CONNECTION_FAILED) {
                        Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Crashlytics.log(6, "onDeleteAccount()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                        Log.e(getClass().getName(), "onDeleteAccount() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                        Toast.makeText(AccountActivity.this, R.string.popup_delete_account_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private void save() {
        // Hides the keyboard from whichever view holds focus, then moves focus to the layout so no
        // field stays active.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        findViewById(R.id.linear_layout).requestFocus();

        // Both fields are checked without short-circuiting, so an empty first name and an invalid
        // last name show two errors at once, and cancel ends true.
        boolean cancel = false;
        String firstName = mFirstName.getEditText().getText().toString();
        if (firstName.isEmpty()) {
            mFirstName.setError(getString(R.string.first_name_required));
            cancel = true;
        } else if (!Authenticator.isFirstNameValid(firstName)) {
            mFirstName.setError(getString(R.string.first_name_invalid));
            cancel = true;
        }

        String lastName = mLastName.getEditText().getText().toString();
        if (lastName.isEmpty()) {
            mLastName.setError(getString(R.string.last_name_required));
            cancel = true;
        } else if (!Authenticator.isLastNameValid(lastName)) {
            mLastName.setError(getString(R.string.last_name_invalid));
            cancel = true;
        }

        if (!cancel) {
            // The names are put on the user before saving, so they stay on the local object even
            // if the save fails.
            mParseUser.put("firstName", firstName);
            mParseUser.put("lastName", lastName);

            notify(this, "PROGRESS_MESSAGE");

            mParseUser.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    AccountActivity.this.notify(AccountActivity.this, "SUCCEED_MESSAGE");
                    // The newsletter choice is stored after every save attempt, successful or not;
                    // the activity finishes only when e is null.
                    PreferencesHelper.update(mHelper, mNewsletter.isChecked());
                    if (e == null) {
                        finish();
                    } else {
                        if (e.getCode() == ParseException.CONNECTION_FAILED) {
                            Toast.makeText(AccountActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Crashlytics.log(6, "save()", "PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                            Crashlytics.logException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                            Log.e(getClass().getName(), "save() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                            Toast.makeText(AccountActivity.this, R.string.popup_save_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    private void delete() {
        // Confirming in this dialog calls back into onDeleteAccount through the listener
        // interface.
        DeleteAccountDialogFragment.instantiate().show(getSupportFragmentManager(), null);
    }

    /**
     * Log out the current user.
     */
    @TargetApi(22)
    private void logOut() {
        // Unlike onDeleteAccount, the logout callback has no error branch: the logged-out flag,
        // the sync change and resetApp all run regardless of e.
        notify(AccountActivity.this, "PROGRESS_MESSAGE");

        // Captured before logout, because the callback runs after the current user has been
        // cleared.
        final String email = ParseUser.getCurrentUser().getEmail();
        unregisterReceiver(mReceiver);
        ParseUser.logOutInBackground(new LogOutCallback() {
            public void done(ParseException e) {
                AccountUtils.mIsLoggedOut = true;
                final Account[] accounts = AccountManager.getInstance(AccountActivity.this).getAccountsByType("com.melmelio");
                // Disables automatic sync on the first device account whose name matches the
                // user's email, then stops searching.
                for (Account account : accounts) {
                    if (account.name.equals(email)) {
                        ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, false);
                        break;
                    }
                }
                resetApp();
            }
        });
    }

    private void resetApp() {
        // Clears app preferences, shuts down the scanner bridge and resets the new-device popup
        // preference before reporting the result.
        AccountUtils.clearSharedPreferences(getApplicationContext());

        mDeviceScanner.unlinkBridgeAndShutdown();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DeviceUtils.resetPopupNewDevice(preferences);

        notify(this, "SUCCEED_MESSAGE");
        Intent result = new Intent();
        result.putExtra(KEY_ACTION_DELETE, true);
        // The caller receives RESULT_OK with the extra set to true on both the delete and the
        // logout paths, so it cannot tell them apart from this result.
        setResult(RESULT_OK, result);
        finish();
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads only the first row of the settings table; a value of 1 checks the box, and an
            // empty table leaves it unchanged.
            final String[] projection = new String[]{"newsletter_opt_in"};
            Cursor cursor = mHelper.query("settings", projection, null, null, null);
            if (cursor.moveToNext()) {
                mNewsletter.setChecked(cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) == 1);
            }
            cursor.close();

            // Resets the names from the cached user, which discards any edits not yet saved.
            if (mParseUser != null && mFirstName.getEditText() != null && mLastName.getEditText() != null) {
                mFirstName.getEditText().setText(mParseUser.getString("firstName"));
                mLastName.getEditText().setText(mParseUser.getString("lastName"));
            }

            // Rebuilds the menu so that onCreateOptionsMenu re-reads the lock flag.
            invalidateOptionsMenu();
        }
    };
}
