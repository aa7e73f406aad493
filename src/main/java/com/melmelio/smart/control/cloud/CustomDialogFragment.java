/*
 * Builds the single email-address dialog used both to request a password reset and to resend a
 * verification link, chosen by a type string stored in the fragment arguments. instantiate packs
 * the prefilled address and the type into the arguments so they survive recreation, and
 * onCreateDialog reads them to set the title and button labels. onStart replaces the positive
 * button's click handling so that an empty or invalid address keeps the dialog open. A valid
 * address is passed to the host activity, cast to the listener that matches the type. The host
 * activity must implement the interface for each type it opens.
 */
package com.melmelio.smart.control.cloud;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.textfield.TextInputLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.appcompat.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;

import com.melmelio.smart.control.R;

public class CustomDialogFragment extends DialogFragment implements TextWatcher, DialogInterface.OnClickListener {
    /**
     * Type values kept in the arguments. Any type other than reset gets the resend title and OK
     * button, but only these two values trigger a callback.
     */
    protected static final String TYPE_RESET_PASSWORD = "reset_password";
    protected static final String TYPE_RESEND_LINK = "resend_link";
    private static final String KEY_EMAIL_ADDRESS = "email_address";
    private static final String KEY_TYPE = "type";
    /**
     * Set in onCreateDialog and used by onStart, the click handler and the text watcher, so those
     * run only after the dialog is built.
     */
    private TextInputLayout mEmailAddress;

    public interface OnResetPasswordListener {
        public void onResetPassword(String emailAddress);
    }

    public interface OnResendLinkListener {
        public void onResendLink(String emailAddress);
    }

    public static CustomDialogFragment instantiate(String emailAddress, String finalEmailAddressType) {
        Bundle args = new Bundle();
        args.putString(KEY_EMAIL_ADDRESS, emailAddress);
        args.putString(KEY_TYPE, finalEmailAddressType);
        CustomDialogFragment customDialogFragment = new CustomDialogFragment();
        customDialogFragment.setArguments(args);
        return customDialogFragment;
    }

    /**
     * Inflating with a null parent is expected here because the AlertDialog supplies the container
     * for the view.
     */
    @SuppressLint("InflateParams")
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final String emailAddress = args.getString(KEY_EMAIL_ADDRESS);
        final String type = args.getString(KEY_TYPE);

        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_fragment_reset_password, null);
        mEmailAddress = (TextInputLayout) view.findViewById(R.id.email_address);
        // append puts the cursor after the prefilled address.
        mEmailAddress.getEditText().append(emailAddress);

        return new AlertDialog.Builder(getActivity())
                .setTitle(type.equals(TYPE_RESET_PASSWORD) ? R.string.reset_password : R.string.resend_link)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(type.equals(TYPE_RESET_PASSWORD) ? R.string.reset : android.R.string.ok, this)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The watcher is added in onStart and removed in onStop, so it is attached only while the
        // dialog is started.
        mEmailAddress.getEditText().addTextChangedListener(this);
        // Runs the watcher once by hand, so any error still shown from before the dialog was
        // stopped is cleared.
        afterTextChanged(mEmailAddress.getEditText().getText());

        final AlertDialog alertDialog = (AlertDialog) getDialog();
        // A listener set on the button itself after the dialog is shown replaces AlertDialog's
        // default dismiss on every click. The dialog now closes only through the dismiss call
        // below, after the address is valid.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String emailAddress = mEmailAddress.getEditText().getText().toString();
                        if (emailAddress.isEmpty()) {
                            mEmailAddress.setError(getString(R.string.email_address_required));
                        } else if (!Authenticator.isEmailAddressValid(emailAddress)) {
                            mEmailAddress.setError(getString(R.string.email_address_invalid));
                        } else {
                            // The type is read again from the arguments at click time. The cast
                            // fails with ClassCastException if the host activity lacks the
                            // matching interface.
                            String type = getArguments().getString(KEY_TYPE);
                            if (type.equals(TYPE_RESET_PASSWORD)) {
                                OnResetPasswordListener onResetPasswordListener = (OnResetPasswordListener)getActivity();
                                onResetPasswordListener.onResetPassword(emailAddress);
                            } else if (type.equals(TYPE_RESEND_LINK)) {
                                OnResendLinkListener onResendLinkListener = (OnResendLinkListener)getActivity();
                                onResendLinkListener.onResendLink(emailAddress);
                            }
                            alertDialog.dismiss();
                        }
                    }
                }
        );
    }

    @Override
    public void onStop() {
        super.onStop();

        mEmailAddress.getEditText().removeTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        mEmailAddress.setError(null);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    /**
     * Left empty: Cancel closes through AlertDialog's default behaviour, and positive clicks go to
     * the listener set in onStart.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
