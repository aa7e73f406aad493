package com.melmelio.smart.control.plugs;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.melmelio.smart.control.common.Log;

/**
 * Enables okButton only while the text parses as a float. For example "1,5" becomes "1.5" and
 * enables it.
 */
public class FloatTextWatcher implements TextWatcher {

    Button okButton;

    FloatTextWatcher(Button okButton) {
        super();
        this.okButton = okButton;
    }

    public void afterTextChanged(Editable editText) {
        String textFromEditView = editText.toString();

        // Certains claviers fournissent une virgule (par exemple le clavier numérique privilégiéen français), d'autres un point.
        // Remplace la virgule par le point pour tous.
        textFromEditView = textFromEditView.replace(',', '.');

        try {
            // Empty or partial text such as "" or "-" throws here and disables the button.
            Float.parseFloat(textFromEditView);
            okButton.setEnabled(true);
        } catch (NumberFormatException e) {
            Log.e(getClass().getName(), "FloatTextWatcher.afterTextChanged() : textFromEditView = " + textFromEditView);
            okButton.setEnabled(false);
        }
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // NOOP
    }

    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // NOOP
    }
}
