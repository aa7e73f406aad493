/*
 * Asks the user to confirm deleting the account, with a message chosen by whether any mesh devices
 * are counted, and passes a Delete click to the host activity, which must implement
 * OnDeleteAccountListener.
 */
package com.melmelio.smart.control.cloud;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.appcompat.app.AlertDialog;

import com.melmelio.core.util.MeshUtils;
import com.melmelio.smart.control.R;

public class DeleteAccountDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public interface OnDeleteAccountListener {
        void onDeleteAccount();
    }

    public static DeleteAccountDialogFragment instantiate() {
        return new DeleteAccountDialogFragment();
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The device count is read once, when the dialog is built; a count of zero selects the
        // message for an account with no mesh devices.
        return new AlertDialog.Builder(getActivity())
                .setMessage(MeshUtils.getMeshDevicesCount(getContext(), true) == 0 ?
                        R.string.delete_account_no_mesh_devices : R.string.delete_account_mesh_devices)
                .setNegativeButton(android.R.string.cancel, this)
                .setPositiveButton(R.string.delete, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel does nothing here; the dialog closes itself after either button.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            OnDeleteAccountListener onDeleteAccountListener = (OnDeleteAccountListener)getActivity();
            onDeleteAccountListener.onDeleteAccount();
        }
    }
}
