/*
 * Binds the password fragment's EditText and TextView fields to views found under a given root
 * view, and nulls them again on unbind. Each lookup throws if the id is missing or the view has
 * another type.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiPasswordFragment_ViewBinding implements Unbinder {
  private WifiPasswordFragment target;

  public WifiPasswordFragment_ViewBinding(WifiPasswordFragment target, View source) {
    this.target = target;

    target.mWifiPassword = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'mWifiPassword'", EditText.class);
    target.selectedWifiNetworkSSIDTextView = Utils.findRequiredViewAsType(source, R.id.selected_wifi_network, "field 'selectedWifiNetworkSSIDTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiPasswordFragment target = this.target;
    // unbind works once: target is cleared first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWifiPassword = null;
    target.selectedWifiNetworkSSIDTextView = null;
  }
}
