package com.melmelio.smart.control.cloud;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import com.melmelio.smart.control.NotifierActivity;

/**
 * The platform's AccountAuthenticatorActivity behaviour on the app's AppCompat base: the response
 * handed over by the authenticator gets the result set with setAccountAuthenticatorResult when the
 * activity finishes, or "canceled" when none was set. Subclasses supply their layout through
 * setContentView(), which runs in onCreate.
 */
public abstract class AccountAuthenticatorActivity extends NotifierActivity {

    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    private Bundle mResultBundle = null;

    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAccountAuthenticatorResponse != null) {
            mAccountAuthenticatorResponse.onRequestContinued();
        }
        setContentView();
    }

    protected abstract void setContentView();

    @Override
    public void finish() {
        if (mAccountAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }
        super.finish();
    }
}
