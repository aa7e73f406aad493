/*
 * Lets the user view and change the "target" key of the "awlogd" section in an INI file kept in
 * the app's internal files directory. A click makes sure the file exists, loads it with ini4j and
 * opens a dialog prefilled with the current value. The dialog's positive button writes the typed
 * text back, or removes the key when the field is empty, and then saves the file. I/O failures on
 * load or save are only printed.
 */
package com.melmelio.smart.control;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;

import org.ini4j.Wini;

class DebugIpAddressClickListener implements View.OnClickListener {

    final MainActivity activity;

    DebugIpAddressClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        File configDir = activity.getFilesDir(); // Path of Internal Storage Directory
        File targetFile = new File(configDir, "_awLog.com.awox.smart.control.ini");

        try {
            // createNewFile does nothing when the file already exists, so on first use this gives
            // ini4j an empty file to read instead of failing to load.
            targetFile.createNewFile();
            Wini wini = new org.ini4j.Wini(targetFile);
            String currentAddress = wini.get("awlogd", "target");

            View dialogView = View.inflate(this.activity, R.layout.dialog_edit_text, null);

            final EditText text = (EditText) dialogView.findViewById(R.id.edit_text);
            // An absent key makes get return null, so the field starts empty.
            if(currentAddress != null) {
                text.append(currentAddress);
            }

            final Wini finalWini = wini;
            new AlertDialog.Builder(this.activity)
                    .setView(dialogView)
                    .setTitle("Debug IP Address")
                    .setMessage("Enter IP Address to Debug:")
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Set Env", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            try {
                                // Empty input removes the key rather than storing an empty value,
                                // so the next open shows an empty field again.
                                if (!text.getText().toString().isEmpty()) {
                                    finalWini.put("awlogd", "target", text.getText());
                                    finalWini.store();
                                } else {
                                    finalWini.remove("awlogd", "target");
                                    finalWini.store();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
