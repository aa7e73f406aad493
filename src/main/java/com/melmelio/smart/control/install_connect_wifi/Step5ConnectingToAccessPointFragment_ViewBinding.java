/*
 * Connects Step5ConnectingToAccessPointFragment to its inflated layout. The constructor looks up
 * each annotated view and assigns it to the fragment's matching field. It also attaches debounced
 * click listeners that call openWifiSettings and continueProvisioning. unbind reverses all of
 * this, and it can run only once.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class Step5ConnectingToAccessPointFragment_ViewBinding implements Unbinder {
  private Step5ConnectingToAccessPointFragment target;

  /**
   * The two clickable views are kept so unbind can remove their listeners after the fragment's
   * fields are cleared.
   */
  private View view7f0900a5;

  private View view7f090360;

  @UiThread
  public Step5ConnectingToAccessPointFragment_ViewBinding(final Step5ConnectingToAccessPointFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup fails with an error that includes the quoted description if the view is
    // missing or has another type.
    target.alternative_mode_desc = Utils.findRequiredViewAsType(source, R.id.alternative_mode_desc, "field 'alternative_mode_desc'", TextView.class);
    view = Utils.findRequiredView(source, R.id.change_wifi_aps, "field 'change_wifi_aps' and method 'openWifiSettings'");
    target.change_wifi_aps = Utils.castView(view, R.id.change_wifi_aps, "field 'change_wifi_aps'", Button.class);
    view7f0900a5 = view;
    // The debouncing listener drops rapid repeat taps, so one quick double tap cannot open
    // settings twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openWifiSettings();
      }
    });
    target.select_awox_access_point_image_view = Utils.findRequiredViewAsType(source, R.id.select_awox_access_point_image_view, "field 'select_awox_access_point_image_view'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.wifi_access_point_continue, "field 'wifi_access_point_continue' and method 'continueProvisioning'");
    target.wifi_access_point_continue = Utils.castView(view, R.id.wifi_access_point_continue, "field 'wifi_access_point_continue'", Button.class);
    view7f090360 = view;
    // The same debouncing applies here, so a double tap cannot start provisioning twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueProvisioning();
      }
    });
    target.discovering_access_point_layout = Utils.findRequiredViewAsType(source, R.id.discovering_access_point_layout, "field 'discovering_access_point_layout'", LinearLayout.class);
    target.use_os_settings_to_connect = Utils.findRequiredViewAsType(source, R.id.use_os_settings_to_connect, "field 'use_os_settings_to_connect'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Step5ConnectingToAccessPointFragment target = this.target;
    // A second unbind throws, because target was nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alternative_mode_desc = null;
    target.change_wifi_aps = null;
    target.select_awox_access_point_image_view = null;
    target.wifi_access_point_continue = null;
    target.discovering_access_point_layout = null;
    target.use_os_settings_to_connect = null;

    // Listeners are detached so the retained views no longer reference the fragment.
    view7f0900a5.setOnClickListener(null);
    view7f0900a5 = null;
    view7f090360.setOnClickListener(null);
    view7f090360 = null;
  }
}
