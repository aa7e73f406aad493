/*
 * Binds the provisioning fragment's four view fields (progress bar, please-wait text, connected
 * indicator and step label) to views under a given root view, and nulls them on unbind. Each
 * lookup throws if its id is missing or the view has another type, so the layout must contain all
 * four.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class WifiProvisioningFragment_ViewBinding implements Unbinder {
  private WifiProvisioningFragment target;

  public WifiProvisioningFragment_ViewBinding(WifiProvisioningFragment target, View source) {
    this.target = target;

    target.pleaseWaitTextView = Utils.findRequiredViewAsType(source, R.id.please_wait_for_connexion, "field 'pleaseWaitTextView'", TextView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.connecting_progress_bar, "field 'progressBar'", ProgressBar.class);
    target.connectedToWifiIndicator = Utils.findRequiredViewAsType(source, R.id.connected_to_wifi, "field 'connectedToWifiIndicator'", FloatingActionButton.class);
    target.stepLabelTextView = Utils.findRequiredViewAsType(source, R.id.step_label_text_view, "field 'stepLabelTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiProvisioningFragment target = this.target;
    // target is cleared before the fields, so a second unbind throws IllegalStateException instead
    // of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pleaseWaitTextView = null;
    target.progressBar = null;
    target.connectedToWifiIndicator = null;
    target.stepLabelTextView = null;
  }
}
