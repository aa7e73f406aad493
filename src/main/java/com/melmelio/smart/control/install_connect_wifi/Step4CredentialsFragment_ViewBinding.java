/*
 * Connects Step4CredentialsFragment's annotated fields and click methods to the views of its
 * inflated layout. The constructor looks up each of the ten views by id, casts it to the field's
 * type and stores it on the fragment. For the three clickable views it also keeps its own
 * reference and installs a debouncing click listener that calls openWifiSettings,
 * continueDiscovery or displayWifiInfo. unbind undoes all of this once, and a second call throws
 * IllegalStateException.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class Step4CredentialsFragment_ViewBinding implements Unbinder {
  /**
   * Fragment whose fields are filled; cleared by unbind to mark the binding as released.
   */
  private Step4CredentialsFragment target;

  /**
   * Holds the change_wifi_aps view so unbind can detach its listener after the fragment field is
   * nulled.
   */
  private View view7f0900a5;

  /**
   * Holds the wifi_discovery_continue view for the same reason.
   */
  private View view7f090362;

  /**
   * Holds the wifi_info_button view for the same reason.
   */
  private View view7f090367;

  @UiThread
  public Step4CredentialsFragment_ViewBinding(final Step4CredentialsFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws IllegalStateException naming the field when the id is absent
    // from the layout or the view has another type.
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.selected_wifi_network = Utils.findRequiredViewAsType(source, R.id.selected_wifi_network, "field 'selected_wifi_network'", TextView.class);
    target.manually_typed_ssid = Utils.findRequiredViewAsType(source, R.id.manually_typed_ssid, "field 'manually_typed_ssid'", TextView.class);
    // One lookup serves both the field and the click handler, so the description names the field
    // and its method.
    view = Utils.findRequiredView(source, R.id.change_wifi_aps, "field 'change_wifi_aps' and method 'openWifiSettings'");
    target.change_wifi_aps = Utils.castView(view, R.id.change_wifi_aps, "field 'change_wifi_aps'", TextView.class);
    view7f0900a5 = view;
    // Debounced clicks on the change-network link open the system Wi-Fi settings through
    // openWifiSettings.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openWifiSettings();
      }
    });
    target.wifi_password = Utils.findRequiredViewAsType(source, R.id.wifi_password, "field 'wifi_password'", EditText.class);
    // The continue button shares the lookup between its field and continueDiscovery, whose click
    // starts the internet check.
    view = Utils.findRequiredView(source, R.id.wifi_discovery_continue, "field 'wifi_discovery_continue' and method 'continueDiscovery'");
    target.wifi_discovery_continue = Utils.castView(view, R.id.wifi_discovery_continue, "field 'wifi_discovery_continue'", Button.class);
    view7f090362 = view;
    // Debouncing drops rapid repeat taps that would otherwise start several internet checks at
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueDiscovery();
      }
    });
    target.checking_internet_access = Utils.findRequiredViewAsType(source, R.id.checking_internet_access, "field 'checking_internet_access'", TextView.class);
    target.no_internet_message = Utils.findRequiredViewAsType(source, R.id.no_internet_message, "field 'no_internet_message'", TextView.class);
    target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
    // The info button is a LinearLayout, so the whole row is clickable and calls displayWifiInfo.
    view = Utils.findRequiredView(source, R.id.wifi_info_button, "field 'wifi_info_button' and method 'displayWifiInfo'");
    target.wifi_info_button = Utils.castView(view, R.id.wifi_info_button, "field 'wifi_info_button'", LinearLayout.class);
    view7f090367 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayWifiInfo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Step4CredentialsFragment target = this.target;
    // Guards against a second call, which would otherwise dereference listener views already set
    // to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every bound field, so later access from the fragment sees null rather than a detached
    // view.
    target.info_message = null;
    target.selected_wifi_network = null;
    target.manually_typed_ssid = null;
    target.change_wifi_aps = null;
    target.wifi_password = null;
    target.wifi_discovery_continue = null;
    target.checking_internet_access = null;
    target.no_internet_message = null;
    target.progress_spinner = null;
    target.wifi_info_button = null;

    // Detaches each of the three listeners so the views no longer call into the fragment, then
    // drops the references.
    view7f0900a5.setOnClickListener(null);
    view7f0900a5 = null;
    view7f090362.setOnClickListener(null);
    view7f090362 = null;
    view7f090367.setOnClickListener(null);
    view7f090367 = null;
  }
}
