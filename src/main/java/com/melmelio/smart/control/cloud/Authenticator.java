package com.melmelio.smart.control.cloud;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melmelio.smart.control.LoginActivity;
import com.parse.ParseUser;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The authenticator of the "com.melmelio" accounts, bound by AuthenticatorService. Adding an
 * account opens LoginActivity; the token of type "oauth2" is the Parse session of the signed-in
 * user. It also holds the checks the account screens make on what the user types.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    static final String ACCOUNT_TYPE = "com.melmelio";
    static final String AUTHTOKEN_TYPE = "oauth2";
    /**
     * Sent when an account is removed; AccountsReceiver then logs the Parse user out if its
     * account is gone.
     */
    static final String ACTION_AUTHTOKEN = "authtoken";

    static final int PASSWORD_MIN_LENGTH = 8;
    static final int NAME_MAX_LENGTH = 50;

    private static final Pattern EMAIL_ADDRESS = Pattern.compile(
            "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}$");
    private static final Pattern EMAIL_ADDRESS_LAX = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern NAME = Pattern.compile("^\\p{L}[\\p{L}\\p{M} '.-]*$");
    private static final List<String> DISPOSABLE_EMAIL_DOMAINS = Arrays.asList(
            "mailinator.com", "yopmail.com", "yopmail.fr", "guerrillamail.com", "sharklasers.com",
            "10minutemail.com", "temp-mail.org", "tempmail.com", "trashmail.com", "throwawaymail.com",
            "dispostable.com", "getnada.com", "maildrop.cc", "jetable.org");

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    // Checks on the account fields

    /**
     * The address a new account may have: a plain local part, an "@" and a domain with a
     * top-level part of letters.
     */
    public static boolean isEmailAddressValid(String emailAddress) {
        return emailAddress != null && EMAIL_ADDRESS.matcher(emailAddress).matches();
    }

    /**
     * The looser check of the login screen, so that an address accepted before still signs in.
     */
    public static boolean isEmailAddressValidLax(String emailAddress) {
        return emailAddress != null && EMAIL_ADDRESS_LAX.matcher(emailAddress.trim()).matches();
    }

    public static boolean isEmailNotDisposable(String emailAddress) {
        if (emailAddress == null) {
            return false;
        }
        String domain = emailAddress.substring(emailAddress.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT);
        return !DISPOSABLE_EMAIL_DOMAINS.contains(domain);
    }

    public static boolean isPasswordValid(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH && !password.trim().isEmpty();
    }

    public static boolean isFirstNameValid(String firstName) {
        return isNameValid(firstName);
    }

    public static boolean isLastNameValid(String lastName) {
        return isNameValid(lastName);
    }

    private static boolean isNameValid(String name) {
        return name != null && name.length() <= NAME_MAX_LENGTH && NAME.matcher(name.trim()).matches();
    }

    // AbstractAccountAuthenticator

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return loginIntentBundle(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    /**
     * The session of the signed-in Parse user when it is this account's; otherwise the login screen.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        if (!AUTHTOKEN_TYPE.equals(authTokenType)) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null && account.name.equalsIgnoreCase(parseUser.getEmail()) && parseUser.getSessionToken() != null) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, parseUser.getSessionToken());
            return result;
        }
        return loginIntentBundle(response);
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return AUTHTOKEN_TYPE.equals(authTokenType) ? authTokenType : null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return loginIntentBundle(response);
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    /**
     * The removal is allowed; once it is answered, AccountsReceiver is told, so the Parse user of
     * a removed account is logged out.
     */
    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        response.onResult(result);
        mContext.sendBroadcast(new Intent(ACTION_AUTHTOKEN).setPackage(mContext.getPackageName()));
        return null;
    }

    private Bundle loginIntentBundle(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}
