package com.melmelio.smart.control;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Offers to take a new photo, choose one, or go back to the default image. The choice is handed
 * to the host activity, which must implement ChangePhotoListener.
 */
public class ChangePhotoDialogFragment extends DialogFragment {

    public interface ChangePhotoListener {
        void takeNewPhoto();

        void choosePhoto();

        void restoreDefaultPhoto();
    }

    public static ChangePhotoDialogFragment instantiate() {
        return new ChangePhotoDialogFragment();
    }

    /**
     * Creates a new empty JPEG file with a unique name in the given directory.
     */
    public static File createImageFile(File directory) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", directory);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] items = {
                getString(R.string.take_new_photo),
                getString(R.string.choose_photo),
                getString(R.string.restore_default_photo)
        };
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.change_photo)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ChangePhotoListener listener = (ChangePhotoListener) getActivity();
                        if (which == 0) {
                            listener.takeNewPhoto();
                        } else if (which == 1) {
                            listener.choosePhoto();
                        } else {
                            listener.restoreDefaultPhoto();
                        }
                    }
                })
                .create();
    }
}
