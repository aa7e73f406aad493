/*
 * Connects WifiOldDiscoveryResultsFragment to its inflated layout using ButterKnife. The
 * constructor looks up each required view by id and stores it in the fragment's field. It also
 * routes clicks on three buttons to the fragment's access-point, restart and help methods through
 * debouncing listeners. unbind nulls those fields and removes the listeners, and may be called
 * only once.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiOldDiscoveryResultsFragment_ViewBinding implements Unbinder {
  private WifiOldDiscoveryResultsFragment target;

  /**
   * Each of these three fields keeps a clicked view so unbind can remove its listener.
   */
  private View view7f0a04c6;

  private View view7f0a04ca;

  private View view7f0a028d;

  public WifiOldDiscoveryResultsFragment_ViewBinding(final WifiOldDiscoveryResultsFragment target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView and findRequiredViewAsType throw if the id is absent from the layout or has
    // the wrong type, so every field here is non-null after construction.
    target.results_list = Utils.findRequiredViewAsType(source, R.id.results_list, "field 'results_list'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.wifi_use_access_point, "field 'wifi_use_access_point' and method 'startWifiAccessPointMode'");
    target.wifi_use_access_point = Utils.castView(view, R.id.wifi_use_access_point, "field 'wifi_use_access_point'", Button.class);
    view7f0a04c6 = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks, so a double tap does not start
    // access-point mode twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startWifiAccessPointMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_discovery_start_again, "field 'wifi_discovery_start_again' and method 'startAgainWifiDiscovery'");
    target.wifi_discovery_start_again = Utils.castView(view, R.id.wifi_discovery_start_again, "field 'wifi_discovery_start_again'", Button.class);
    view7f0a04ca = view;
    // Restarts discovery through the parent activity; repeated taps are likewise debounced.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startAgainWifiDiscovery();
      }
    });
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    target.discovering_devices = Utils.findRequiredViewAsType(source, R.id.discovering_devices, "field 'discovering_devices'", LinearLayout.class);
    target.access_point_mode_info_layout = Utils.findRequiredViewAsType(source, R.id.access_point_mode_info_layout, "field 'access_point_mode_info_layout'", LinearLayout.class);
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.keep_device_near_router_text = Utils.findRequiredViewAsType(source, R.id.keep_device_near_router_text, "field 'keep_device_near_router_text'", TextView.class);
    view = Utils.findRequiredView(source, R.id.help_button, "field 'help_button' and method 'displayHelpFAQ'");
    target.help_button = Utils.castView(view, R.id.help_button, "field 'help_button'", ImageButton.class);
    view7f0a028d = view;
    // Also reached from the "no product found" dialog's FAQ button, which calls the fragment
    // method directly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayHelpFAQ();
      }
    });
    target.no_device_found_text = Utils.findRequiredViewAsType(source, R.id.no_device_found_text, "field 'no_device_found_text'", TextView.class);
  }

  @Override
  public void unbind() {
    WifiOldDiscoveryResultsFragment target = this.target;
    // A second call throws, because the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.results_list = null;
    target.wifi_use_access_point = null;
    target.wifi_discovery_start_again = null;
    target.progress_bar = null;
    target.discovering_devices = null;
    target.access_point_mode_info_layout = null;
    target.info_message = null;
    target.keep_device_near_router_text = null;
    target.help_button = null;
    target.no_device_found_text = null;

    // Removing the listeners stops these views from keeping the fragment reachable after
    // unbinding.
    view7f0a04c6.setOnClickListener(null);
    view7f0a04c6 = null;
    view7f0a04ca.setOnClickListener(null);
    view7f0a04ca = null;
    view7f0a028d.setOnClickListener(null);
    view7f0a028d = null;
  }
}
