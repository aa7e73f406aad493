/*
 * Binds the four DIO1PairingFragment views used for the waiting text, progress bar, connected
 * indicator and step label, and clears them in unbind. Each lookup fails if the id is missing from
 * source or is not of the given type, so the layout must contain all four.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DIO1PairingFragment_ViewBinding implements Unbinder {
    private DIO1PairingFragment target;

    public DIO1PairingFragment_ViewBinding(DIO1PairingFragment target, View source) {
        this.target = target;

        target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
        target.connectingBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'connectingBar'", ProgressBar.class);
        target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
        target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        DIO1PairingFragment target = this.target;
        // A second unbind finds target null and throws rather than clearing again. The fields stay
        // null afterwards, so the fragment must not use them once unbound.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.pleaseWaitTextView = null;
        target.connectingBar = null;
        target.connectedToWifiIndicator = null;
        target.stepLabelTextView = null;
    }
}
