/*
 * Drives sign-in: it either skips the form for a user who is already verified, or logs in with
 * typed, Smart Lock or pending password-change credentials, then moves on to the next screen.
 * onStart decides whether the form is needed and may ask Smart Lock for saved credentials, whose
 * answer feeds onCredentialSuccess and then logIn. onResume either consumes a pending password
 * change through doLogin or, when the form is skipped, runs postponeLogin. For a verified user,
 * doLogin logs out, logs in with Parse, registers the system account and sync, and saves the
 * credential to Smart Lock. It then waits for the sync-finished broadcast or a timer before
 * goToHome. The static password-change fields and hasManuallyLoggedIn are shared across instances
 * and with the static nextActivity.
 */
package com.melmelio.smart.control;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.cloud.AccountManager;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.smart.control.cloud.Authenticator;
import com.melmelio.smart.control.cloud.AuthenticatorActivity;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.install_connect_wifi.WifiDiscoveryActivity;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FunctionCallback;
import com.parse.LogInCallback;
import com.parse.LogOutCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.melnerix.helpstack.HSHelpStack;
import com.melnerix.helpstack.gears.HSHappyfoxGear;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends AuthenticatorActivity so a successful login can be handed back with
 * setAccountAuthenticatorResult. It implements ResultCallback so the result of the Smart Lock save
 * started in doLogin arrives in onResult.
 */
public class LoginActivity extends AuthenticatorActivity implements ResultCallback {

    public final static String TAG = LoginActivity.class.getSimpleName();

    /**
     * Layout passed to setContentView by the override below.
     */
    public final static int LAYOUT_ID = R.layout.activity_login;

    /**
     * Lowest accepted value of the library's Google Play services version code;
     * checkGooglePlayServiceAvailability returns false below it, and Smart Lock saving is then
     * skipped.
     */
    public static final int MIN_VERSION_GOOGLE_PLAY_SERVICES = 12451000;

    /**
     * Request codes for startResolutionForResult; onActivityResult tells the save, request and
     * chooser flows apart by them, so the three values must stay distinct.
     */
    private static final int REQUEST_CREDENTIALS_SAVE = 1;
    private static final int REQUEST_CREDENTIALS = 2;
    private static final int REQUEST_CREDENTIALS_READ = 3;
    /**
     * Milliseconds doLogin waits for the sync-finished broadcast before its fallback timer runs:
     * 30000 ms is 30 seconds.
     */
    public static final int LOGIN_TIMEOUT = 30000;

    @BindView(R.id.debug_app_version)
    TextView debug_app_version;
    @BindView(R.id.password_edittext)
    EditText passwordEditText;
    @BindView(R.id.why_account_link)
    TextView why_account_link;
    @BindView(R.id.show_password_button)
    ImageButton showPasswordButton;
    /**
     * True while the password is shown as plain text; only the show-password button flips it.
     */
    boolean showPassword = false;

    /**
     * These fields are static so that setPasswordChangedByMeFlag can set them without an instance.
     * They are cleared when onResume consumes them.
     */
    static boolean mPasswordChangedByMe = false;
    static String mEmail = "";
    static String mPwd = "";
    /**
     * Static so the static nextActivity can pass it to MainActivity; reset to false on every
     * resume and set true only by the sync-finished receiver.
     */
    static boolean hasManuallyLoggedIn;
    /**
     * Read from the launching intent in onStart; when true, nextActivity opens Wi-Fi discovery
     * instead of the main screen.
     */
    boolean doStartPlugWifiDiscovery;
    /**
     * Created only when onStart asks for saved Smart Lock credentials, so it stays null otherwise.
     */
    CredentialsClient mCredentialsClient;
    /**
     * Guards each unregister call, since unregistering a receiver that is not registered throws;
     * both the receiver and onPause check and clear it.
     */
    boolean mReceiverRegistered = false;

    /**
     * Ends the wait for the sync-finished broadcast. It hides the progress dialog and unregisters
     * itself, so a second broadcast cannot go home twice, then marks the login as manual and calls
     * goToHome.
     */
    private final BroadcastReceiver receiverParseSynced = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideProgressDialog();
            if (mReceiverRegistered) {
                unregisterReceiver(receiverParseSynced);
                mReceiverRegistered = false;
            }
            hasManuallyLoggedIn = true;
            goToHome();
        }
    };

    /**
     * Fallback timer scheduled by doLogin; a new login and goToHome cancel it, so at most one is
     * pending.
     */
    Timer loginTimer;

    /**
     * True until onStart finds a verified current user; onResume passes it to displaySplashscreen,
     * where false skips the form. onStart runs before onResume, so the flag is set in time.
     */
    private boolean displayLoginScreen = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        RelativeLayout layout = findViewById(R.id.rootLayout);
        // Sets rootLayout as the parent for snackbars shown through mSnackbarManager.
        mSnackbarManager.setParent(layout);

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the input type can move the cursor, so its position is saved here and
                // restored after the switch.
                int cursorPosition = passwordEditText.getSelectionStart();

                if (showPassword) {
                    // Hiding restores the password variation and showing uses plain text; the
                    // button background is swapped to match the new state.
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    showPassword = false;
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_hide_password));
                } else {
                    passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    showPassword = true;
                    showPasswordButton.setBackground(getResources().getDrawable(R.drawable.ic_show_password));
                }

                passwordEditText.setSelection(cursorPosition);
            }
        });

        StringUtils.stripUnderlines(why_account_link);
        why_account_link.setMovementMethod(LinkMovementMethod.getInstance()); //for clickable URL

    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Stores credentials for a login that must run without the form, such as after a password
     * change. Being static, it can be called before this screen exists. The next onResume copies,
     * clears and submits them through doLogin, and onStart skips the Smart Lock request while the
     * flag is set.
     */
    public static void setPasswordChangedByMeFlag(boolean passwordChangedByMe, String email, String pwd) {
        mPasswordChangedByMe = passwordChangedByMe;
        mEmail = email;
        mPwd = pwd;
    }

    @Override
    public void onClick(View view) {
        // Dispatches the form's buttons by view id; ids not listed here are ignored.
        switch (view.getId()) {
            case R.id.log_in: {
                logIn();
                break;
            }
            case R.id.create_account: {
                createAccount();
                break;
            }
            case R.id.forgot_password: {
                resetPassword();
                break;
            }
            case R.id.validation_email: {
                resendValidationEmail();
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Shows the logo again before the default back handling runs.
        mLogo.setVisibility(View.VISIBLE);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resets the shared DeviceManager each time this screen comes to the front.
        DeviceManager.getInstance().reset();
        mSnackbarManager.checkInternetAccess(true);
        // Registered on every resume and unregistered in onPause, so the broadcast is only handled
        // while this screen is in front.
        registerReceiver(receiverParseSynced, new IntentFilter("com.melmelio.smart.control.action.SYNC_FINISHED"));
        mReceiverRegistered = true;
        // Cleared here so that only a sync finishing after this resume marks the login as manual.
        hasManuallyLoggedIn = false;

        ((Toolbar) findViewById(R.id.toolbar)).setVisibility(View.GONE);
        // When onStart found a verified user, this skips the form through postponeLogin.
        displaySplashscreen(displayLoginScreen);

        // The static values are copied and cleared before doLogin runs, so a later resume cannot
        // log in again with the same pending password. doLogin skips the field validation that
        // logIn applies.
        if (mPasswordChangedByMe) {
            String email = mEmail;
            String pwd = mPwd;
            mPasswordChangedByMe = false;
            mEmail = "";
            mPwd = "";
            doLogin(email, pwd);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver may already have unregistered itself after a broadcast, hence the check.
        if (mReceiverRegistered) {
            unregisterReceiver(receiverParseSynced);
            mReceiverRegistered = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing extra defaults to false, so the main screen follows login.
        doStartPlugWifiDiscovery = getIntent().getBooleanExtra("PLUG_WIFI_DISCOVERY_ACTIVITY", false);
        ParseUser user = ParseUser.getCurrentUser();
        // A current user counts as signed in only if the account was not deleted and emailVerified
        // is present and true. The null check comes first because the cast unboxes the value.
        // Example: a missing emailVerified leaves the form shown.
        if (user != null && !AccountUtils.mDeletedAccount && user.get("emailVerified") != null
                && (boolean) user.get("emailVerified")) {
            displayLoginScreen = false;
        }
        // Smart Lock is asked only when the form will be shown and no password-change login is
        // pending, so it does not start a second login alongside the one onResume starts.
        if (displayLoginScreen && !mPasswordChangedByMe) {
            // The CredentialsClient retrieves saved Smart Lock credentials
            mCredentialsClient = Credentials.getClient(getApplicationContext());
            // Only password credentials are requested.
            CredentialRequest compositeRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            //Request for credential
            mCredentialsClient.request(compositeRequest).addOnCompleteListener(
                    new OnCompleteListener<CredentialRequestResponse>() {
                        @Override
                        public void onComplete(Task<CredentialRequestResponse> task) {
                            if (task.isSuccessful()) {
                                // Successfully read the credential without any user interaction, this
                                // means there was only a single credential and the user has auto
                                // sign-in enabled.
                                CredentialRequestResponse response = task.getResult();
                                onCredentialSuccess(response.getCredential());
                                return;
                            }


                            // This is most likely a case where the user has multiple credentials
                            // saved or the user does not have auto sign-in enabled.
                            Exception exception = task.getException();
                            if (exception instanceof ResolvableApiException) {
                                // This is most likely the case where the user has multiple credentials
                                // saved. startResolutionForResult will display a dialog letting the
                                // user choose a credentials.
                                ResolvableApiException rae = (ResolvableApiException) exception;
                                // The chooser's outcome comes back through onActivityResult under
                                // REQUEST_CREDENTIALS_READ.
                                resolveResult(rae, REQUEST_CREDENTIALS_READ);
                            } else if (exception instanceof ApiException) {
                                // The user must create an account or sign in manually.
                                Log.e(TAG, "Unsuccessful credential request.", exception.getMessage());

                                ApiException apiException = (ApiException) exception;
                                int errorCode = apiException.getStatusCode();
                            }
                        }
                    });
        }
    }

    /**
     * Starts the resolution UI for a Smart Lock exception. If it cannot be sent, the failure is
     * only logged and the form stays for manual entry.
     */
    private void resolveResult(ResolvableApiException rae, int requestCode) {
        // Try to resolve the request. This will prompt the user to choose a credential.
        try {
            rae.startResolutionForResult(this, requestCode);
        } catch (IntentSender.SendIntentException e) {
            // Could not resolve the request
            Log.e(getLocalClassName(), "Failed to send resolution.", e);
        }
    }

    /**
     * Acts only on credentials without an account type, that is plain email and password entries;
     * credentials with an account type are ignored. The credential is remembered in the
     * application and copied into both fields. logIn then validates and submits it like typed
     * input.
     */
    private void onCredentialSuccess(Credential credential) {
        if (credential.getAccountType() == null) {
            ((MainApplication) getApplicationContext()).setSmartLockCredential(credential);
            mEmailAddress.getEditText().setText(credential.getId());
            mPassword.getEditText().setText(credential.getPassword());
            logIn();
        }
    }

    /**
     * Handles results sent to this ResultCallback. A credential request result either feeds
     * onCredentialSuccess or starts its resolution. Any other result, such as the Smart Lock save
     * from doLogin, is only inspected when it failed.
     */
    @Override
    public void onResult(Result result) {
        if (result instanceof CredentialRequestResult) {
            Status status = result.getStatus();
            if (status.isSuccess()) {
                CredentialRequestResult credentialRequestResult =
                        (CredentialRequestResult) result;
                Credential smartLockCredential = credentialRequestResult.getCredential();
                onCredentialSuccess(smartLockCredential);
            } else if (status.getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {


                try {
                    // Needs user action; the outcome returns under REQUEST_CREDENTIALS and is only
                    // logged there when not OK.
                    status.startResolutionForResult(this, REQUEST_CREDENTIALS);

                } catch (IntentSender.SendIntentException e) {
                    Log.e(getLocalClassName(), "onResult() CredentialRequestResult : SendIntentException : " + e.getMessage());
                    e.printStackTrace();
                }

            }
        } else {
            Status status = result.getStatus();
            if (!status.isSuccess()) {
                // A failed save that has a resolution opens it under REQUEST_CREDENTIALS_SAVE;
                // without one the failure is only logged and login is unaffected.
                if (status.hasResolution()) {
                    try {
                        status.startResolutionForResult(this, REQUEST_CREDENTIALS_SAVE);

                    } catch (IntentSender.SendIntentException e) {
                        Log.e(getLocalClassName(), "onResult() " + e.getMessage());
                    }
                } else {
                    Log.e(getLocalClassName(), "onResult() saving smart lock credential failed : status message = " + status.getStatusMessage());
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Of the three request codes, only a successful REQUEST_CREDENTIALS_READ leads to action:
        // the chosen credential under Credential.EXTRA_KEY goes to onCredentialSuccess. Every
        // other outcome is only logged.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CREDENTIALS_SAVE) {
            if (resultCode != RESULT_OK) {
                Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS_SAVE not OK : resultCode = " + resultCode);

            }
        } else if (requestCode == REQUEST_CREDENTIALS) {
            if (resultCode != RESULT_OK) {
                Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS not OK : resultCode = " + resultCode);
            }
        } else if (requestCode == REQUEST_CREDENTIALS_READ) {
            if (resultCode == RESULT_OK) {
                onCredentialSuccess((Credential) data.getParcelableExtra(Credential.EXTRA_KEY));
            } else {
                Log.e(getLocalClassName(), "onActivityResult() REQUEST_CREDENTIALS_READ not OK : resultCode = " + resultCode);
            }
        }
    }

    /**
     * Validates the form and starts doLogin. Without internet it returns at once, with nothing but
     * a log entry.
     */
    private void logIn() {
        if (!InternetUtils.isInternetAvailable(getApplicationContext())) {
            Log.e(getLocalClassName(), "logIn() Cannot login without internet access");
            return;
        }
        boolean cancel = false;
        // Hides the soft keyboard and moves focus off both fields before validation shows its
        // errors.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View cview = this.getCurrentFocus();
        if (cview != null) {
            imm.hideSoftInputFromWindow(cview.getWindowToken(), 0);
        }
        findViewById(R.id.linear_layout).requestFocus();

        String emailAddressParam = mEmailAddress.getEditText().getText().toString(); //renamed to avoid confusion with mEmailAddress
        // Both fields are checked before deciding, so each gets its own error in one pass.
        // Example: with both fields empty, email_address_required and password_required are both
        // set and doLogin is not called.
        if (emailAddressParam.isEmpty()) {
            Log.e(getClass().getName(), "logIn() emailAddress is empty");
            mEmailAddress.setError(getString(R.string.email_address_required));
            cancel = true;
        } else {
            // A non-empty address must still pass Authenticator's lax check; below, the password
            // is checked the same way with isPasswordValid.
            if (!Authenticator.isEmailAddressValidLax(emailAddressParam)) {
                Log.e(getClass().getName(), "logIn() emailAddress is not valid");
                mEmailAddress.setError(getString(R.string.email_address_invalid));
                cancel = true;
            }
        }

        final String password = mPassword.getEditText().getText().toString();
        if (password.isEmpty()) {
            Log.e(getClass().getName(), "logIn() password is empty");
            mPassword.setError(getString(R.string.password_required));
            cancel = true;
        } else {
            if (!Authenticator.isPasswordValid(password)) {
                Log.e(getClass().getName(), "logIn() password is not valid");
                mPassword.setError(getString(R.string.password_requirement));
                cancel = true;
            }
        }

        // Errors are already shown on the fields, so a cancelled login only logs.
        if (cancel) {
            Log.e(getClass().getName(), "logIn() error");
        } else {
            doLogin(emailAddressParam, password);
        }
    }

    /**
     * Runs the Parse login for input that needs no further checks: it shows the progress dialog,
     * logs out any current user and then logs in. The login callback either sets up the account,
     * sync, help-desk fields and Smart Lock, or reports the failure and hides the dialog.
     */
    private void doLogin(String emailAddressParam, final String password) {
        showProgressDialog();
        final String emailAddressLowerCase = emailAddressParam.toLowerCase(Locale.ROOT);

        // Login starts inside the logout callback whatever the logout error, so it always follows
        // the logout.
        ParseUser.logOutInBackground(new LogOutCallback() {
            @Override
            public void done(ParseException e) {
                ParseUser.logInInBackground(emailAddressLowerCase, password, new LogInCallback() {
                    @Override
                    public void done(final ParseUser user, ParseException e) {
                        // Cleared before the user is checked; the addAccountExplicitly failure
                        // path sets it back to true.
                        AccountUtils.mIsLoggedOut = false;

                        if (user != null) {
                            // A login only proceeds when the server marks the email as verified;
                            // otherwise the dialog below reports the unverified link.
                            if (user.getBoolean("emailVerified")) {
                                // The progress dialog stays open with a new message; the
                                // sync-finished receiver or the fallback timer closes it.
                                updateProgressDialogMessage(getString(R.string.cloud_initializing));

                                // Link this installation to the user
                                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                                // Links this device's installation to the user; the save runs in
                                // the background and is not awaited.
                                parseInstallation.put("user", user);
                                parseInstallation.saveInBackground();

                                AccountManager accountManager = AccountManager.getInstance(LoginActivity.this);
                                // Account equality uses both name and type, so the lowercased
                                // address is added to the system account manager only once and
                                // later logins reuse it.
                                Account[] accounts = accountManager.getAccountsByType("com.melmelio");
                                Account account = new Account(emailAddressLowerCase, "com.melmelio");
                                if (!Arrays.asList(accounts).contains(account)) {
                                    try {
                                        // The password is stored with the system account. A
                                        // SecurityException aborts the login: the dialog closes,
                                        // an error toast and an analytics event follow, and
                                        // mIsLoggedOut is set back to true.
                                        accountManager.getAccountManager().addAccountExplicitly(account, password, null);
                                    } catch (SecurityException exception) {
                                        Log.e(TAG, "logIn() Error occured in addAccountExplicitly() " + exception.getMessage());
                                        exception.printStackTrace();
                                        hideProgressDialog();
                                        Toast.makeText(LoginActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();

                                        Bundle params = new Bundle();
                                        params.putBoolean("success", false);
                                        params.putString("reason", "logIn() Error occured in addAccountExplicitly() : " + exception.getMessage());
                                        FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);

                                        AccountUtils.mIsLoggedOut = true;
                                        return;
                                    }
                                }

                                // Turns on global auto-sync and auto-sync of the HomeContract
                                // authority for this account.
                                ContentResolver.setMasterSyncAutomatically(true);
                                ContentResolver.setSyncAutomatically(account, HomeContract.AUTHORITY, true);

                                // The authAccount and accountType extras become both the
                                // authenticator result and the activity result returned to whoever
                                // started this screen.
                                final Intent intent = new Intent();
                                intent.putExtra("authAccount", emailAddressLowerCase);
                                intent.putExtra("accountType", "com.melmelio");
                                setAccountAuthenticatorResult(intent.getExtras());
                                setResult(RESULT_OK, intent);

                                // Add user personal informations to helpstack custom fields
                                HSHappyfoxGear gear = (HSHappyfoxGear) HSHelpStack.getInstance(getApplicationContext()).getGear();
                                // Fills the help-desk gear's custom fields with the Parse user's
                                // id, username, first name and last name.
                                gear.setParseUserId(user.getObjectId());
                                gear.setParseUserEmail(user.getUsername());
                                gear.setParseUserFirstName(user.getString("firstName"));
                                gear.setParseUserLastName(user.getString("lastName"));

                                // Smart Lock saving is skipped with a log entry when Play services
                                // fail the availability or version check; login continues either
                                // way.
                                if (checkGooglePlayServiceAvailability(getApplicationContext())) {
                                    // The credential uses the lowercased address as both id and
                                    // name, plus the typed password.
                                    final Credential credential = new Credential.Builder(emailAddressLowerCase)
                                            .setName(emailAddressLowerCase)
                                            .setPassword(password)
                                            .build();

                                    // blockingConnect blocks, so it runs in doInBackground.
                                    // onPostExecute then runs on the main thread and saves only
                                    // when the client is connected, with the save result delivered
                                    // to onResult.
                                    new AsyncTask<GoogleApiClient, Void, GoogleApiClient>() {
                                        @Override
                                        protected GoogleApiClient doInBackground(GoogleApiClient... googleApiClients) {
                                            // Connection failures are only logged; the isConnected
                                            // check in onPostExecute then skips the save.
                                            googleApiClients[0].registerConnectionFailedListener(
                                                    new GoogleApiClient.OnConnectionFailedListener() {

                                                        @Override
                                                        public void onConnectionFailed(ConnectionResult connectionResult) {
                                                            Log.e(TAG, "onConnectionFailed() : " + connectionResult);
                                                        }
                                                    }
                                            );
                                            googleApiClients[0].blockingConnect();
                                            return googleApiClients[0];
                                        }

                                        @Override
                                        protected void onPostExecute(GoogleApiClient googleApiClient) {
                                            if (googleApiClient.isConnected()) {
                                                Auth.CredentialsApi.save(googleApiClient,
                                                        credential).setResultCallback(LoginActivity.this);
                                                // Remembered so that a log-out removes it again.
                                                ((MainApplication) getApplicationContext()).setSmartLockCredential(credential);

                                                // The pending password-change values are cleared
                                                // here as well. onResume has already cleared them
                                                // before calling doLogin.
                                                mPasswordChangedByMe = false;
                                                mPwd = "";
                                                mEmail = "";
                                            }
                                        }
                                    }.execute(((MainApplication) getApplicationContext()).getGoogleCredentialsApiClient());
                                } else {
                                    Log.e(TAG, "Current version of GOOGLE PLAY SERVICES is too old to use Google Smart Lock");
                                }

                                // Fallback for a missing sync-finished broadcast. After
                                // LOGIN_TIMEOUT it runs on the timer's thread and hides the
                                // dialog. It goes home only if the current user is still present,
                                // not deleted and verified; otherwise the form stays.
                                TimerTask timerTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        Log.e(getClass().getName(), "After 15 seconds, Initializing... pop-up is still displayed");
                                        hideProgressDialog();
                                        ParseUser parseUser = ParseUser.getCurrentUser();
                                        if (parseUser != null && !AccountUtils.mDeletedAccount && parseUser.get("emailVerified") != null
                                                && (boolean) parseUser.get("emailVerified")) {
                                            Log.w(getClass().getName(), "User account is verified => move to app home screen");
                                            goToHome();
                                        }
                                    }
                                };
                                // Cancelling an earlier timer keeps repeated logins from
                                // scheduling two fallbacks.
                                if (loginTimer != null) {
                                    loginTimer.cancel();
                                }
                                loginTimer = new Timer();
                                loginTimer.schedule(timerTask, LOGIN_TIMEOUT);
                            } else {
                                hideProgressDialog();
                                // A screen destroyed while the login ran has no window for the dialog.
                                if (!isDestroyed()) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(R.string.link_not_verified)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                                // Each failure path logs a "login" analytics event with success
                                // false and a reason string.
                                Bundle params = new Bundle();
                                params.putBoolean("success", false);
                                params.putString("reason", "link not verified");
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);
                            }
                        } else {
                            // Failed logins are split by Parse error code: a connection failure or
                            // an unknown object shows a toast, and an unfound email shows the
                            // account-not-validated dialog. Any other code is recorded in
                            // Crashlytics, logged with its message and code, and shown as a
                            // generic error toast.
                            if (e != null && e.getCode() == ParseException.CONNECTION_FAILED) {
                                hideProgressDialog();
                                Toast.makeText(LoginActivity.this, R.string.popup_network_error, Toast.LENGTH_SHORT).show();
                                Bundle params = new Bundle();
                                params.putBoolean("success", false);
                                params.putString("reason", "CONNECTION_FAILED");
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);
                            } else if (e != null && e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                hideProgressDialog();
                                Toast.makeText(LoginActivity.this, R.string.popup_invalid_email_password, Toast.LENGTH_SHORT).show();
                                Bundle params = new Bundle();
                                params.putBoolean("success", false);
                                params.putString("reason", "popup_invalid_email_password");
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);
                            } else if (e != null && e.getCode() == ParseException.EMAIL_NOT_FOUND) {
                                hideProgressDialog();
                                Bundle params = new Bundle();
                                params.putBoolean("success", false);
                                params.putString("reason", "EMAIL_NOT_FOUND");
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);
                                // The dialog is only built while the activity is neither finishing
                                // nor destroyed, since showing a dialog on either can fail.
                                if (!isFinishing() && !isDestroyed()) {
                                    new AlertDialog.Builder(LoginActivity.this)
                                            .setMessage(getString(R.string.popup_account_not_validated))
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            } else {
                                hideProgressDialog();
                                // Record a non-fatal in Crashlytics
                                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_PARSE_ERROR"));
                                Log.e(getClass().getName(), "ParseUser.logOutInBackground() PARSE ERROR : " + e.getMessage() + " CODE = " + e.getCode());
                                Toast.makeText(LoginActivity.this, R.string.popup_log_in_error, Toast.LENGTH_SHORT).show();
                                Bundle params = new Bundle();
                                params.putBoolean("success", false);
                                params.putString("reason", e.getMessage());
                                FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Cancels the fallback timer so it cannot call goToHome a second time. It starts the next
     * screen and finishes this one, so back does not return to the form.
     */
    private void goToHome() {
        if (loginTimer != null) {
            loginTimer.cancel();
        }

        nextActivity(this, doStartPlugWifiDiscovery);
        finish();
    }

    /**
     * Static and context-based, so it needs no instance of this screen. It renews the Parse
     * session, then opens PendingActionActivity while the Room migration is pending; otherwise it
     * prepares DeviceManager and opens Wi-Fi discovery or the main screen.
     */
    public static void nextActivity(Context context, boolean doStartPlugWifiDiscovery) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            // The renewal runs in the background and is not awaited before the next screen starts.
            renewParseSession(parseUser.getSessionToken());
        }
        // While the migration is pending, no success event is logged and DeviceManager is left
        // untouched.
        if (!RoomUtils.isMigrationDone(context)) {
            context.startActivity(new Intent(context, PendingActionActivity.class));
        } else {
            DeviceManager.getInstance().reset();
            DeviceManager.getInstance().enableAutoConnect();
            DeviceManager.getInstance().initBLEMEshEntryPointElector();
            if (doStartPlugWifiDiscovery) {
                Intent wifiDiscoveryIntent = new Intent(context, WifiDiscoveryActivity.class);
                wifiDiscoveryIntent.putExtra("INTENT_PARAM_DO_PLUG_WIFI_DISCOVERY", true);
                context.startActivity(wifiDiscoveryIntent);
            } else {
                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                // Carries hasManuallyLoggedIn, which is true only when the sync-finished receiver
                // set it after the last resume.
                mainActivityIntent.putExtra("INTENT_PARAM_HAS_LOGGED_IN_MANUALLY", hasManuallyLoggedIn);
                context.startActivity(mainActivityIntent);
            }

            Bundle params = new Bundle();
            params.putBoolean("success", true);
            FirebaseAnalytics.getInstance(MainApplication.getContext()).logEvent("login", params);
        }
    }

    /**
     * Acts only when the form is to be skipped; with displayLoginScreen true the form simply stays
     * visible.
     */
    private void displaySplashscreen(final boolean displayLoginScreen) {
        if (!displayLoginScreen) {
            postponeLogin();
        }
    }

    /**
     * For a user who is already verified, it either goes home at once or shows the progress dialog
     * and requests a sync; the sync-finished receiver then goes home. Example: a stored mesh
     * password, or no internet, gives goToHome at once; no stored password while online gives the
     * sync path.
     */
    private void postponeLogin() {
        boolean internetAvailable = InternetUtils.isInternetAvailable(getApplicationContext());
        // Without mesh credentials and with internet access, sync before going home
        if (MeshCredentialsUtils.getBLEMeshCredentialsFromLocalPreferences(getApplicationContext())
                .get("MESH_PASSWORD") != null || !internetAvailable) {
            this.goToHome();
        } else {
            showProgressDialog();
            ContentResolver.setMasterSyncAutomatically(true);
            SyncAdapter.requestSync(this, false);
        }
    }

    /**
     * True only when Play services report SUCCESS and the library's version code is at least
     * MIN_VERSION_GOOGLE_PLAY_SERVICES; both must hold.
     */
    public static boolean checkGooglePlayServiceAvailability(Context context) {
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS && GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE >= MIN_VERSION_GOOGLE_PLAY_SERVICES) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Calls the "renewSession" cloud function with the token under the key "session". The response
     * is ignored and an error is only logged, so callers never wait on it.
     */
    public static void renewParseSession(final String sessionToken) {
        HashMap<String, Object> renewSessionParams = new HashMap<>();
        renewSessionParams.put("session", sessionToken);
        ParseCloud.callFunctionInBackground("renewSession", renewSessionParams, new FunctionCallback<Object>() {
            @Override
            public void done(Object response, ParseException e) {
                if (e != null) {
                    Log.e(getClass().getName(), "renewSession() ERROR : " + e.getMessage());
                }
            }
        });
    }
}
