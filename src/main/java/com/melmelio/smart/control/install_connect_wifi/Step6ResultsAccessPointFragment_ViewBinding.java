/*
 * Binds the fragment's views. The constructor looks up each bound id in the inflated view, stores
 * it in the fragment's field, and wires the help and start-again buttons to displayHelpFAQ and
 * startWifiAccessPointMode. unbind clears those fields and listeners so the fragment and its views
 * stop referencing each other.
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

public class Step6ResultsAccessPointFragment_ViewBinding implements Unbinder {
  private Step6ResultsAccessPointFragment target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View helpButtonView;

  private View wifiStartAgainView;

  public Step6ResultsAccessPointFragment_ViewBinding(
      final Step6ResultsAccessPointFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or has the wrong type; the quoted text
    // names the field in that exception.
    target.progress_bar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'progress_bar'", ProgressBar.class);
    target.results_list = Utils.findRequiredViewAsType(source, R.id.results_list, "field 'results_list'", RecyclerView.class);
    target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
    target.discovery_step_layout = Utils.findRequiredViewAsType(source, R.id.discovery_step_layout, "field 'discovery_step_layout'", LinearLayout.class);
    target.info_message = Utils.findRequiredViewAsType(source, R.id.info_message, "field 'info_message'", TextView.class);
    target.current_step = Utils.findRequiredViewAsType(source, R.id.current_step, "field 'current_step'", TextView.class);
    target.please_wait_text_view = Utils.findRequiredViewAsType(source, R.id.please_wait_text_view, "field 'please_wait_text_view'", TextView.class);
    target.layout_on_error = Utils.findRequiredViewAsType(source, R.id.layout_on_error, "field 'layout_on_error'", LinearLayout.class);
    // This view is both a field and a click target, so it is looked up once and then cast for the
    // field.
    view = Utils.findRequiredView(source, R.id.help_button, "field 'help_button' and method 'displayHelpFAQ'");
    target.help_button = Utils.castView(view, R.id.help_button, "field 'help_button'", ImageButton.class);
    helpButtonView = view;
    // A debouncing listener ignores a second click that arrives before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.displayHelpFAQ();
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_start_again, "field 'wifi_start_again' and method 'startWifiAccessPointMode'");
    target.wifi_start_again = Utils.castView(view, R.id.wifi_start_again, "field 'wifi_start_again'", Button.class);
    wifiStartAgainView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startWifiAccessPointMode();
      }
    });
  }

  @Override
  public void unbind() {
    Step6ResultsAccessPointFragment target = this.target;
    // A second call to unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progress_bar = null;
    target.results_list = null;
    target.progress_spinner = null;
    target.discovery_step_layout = null;
    target.info_message = null;
    target.current_step = null;
    target.please_wait_text_view = null;
    target.layout_on_error = null;
    target.help_button = null;
    target.wifi_start_again = null;

    // Removing the listeners stops the views from keeping the fragment reachable through the
    // anonymous classes.
    helpButtonView.setOnClickListener(null);
    helpButtonView = null;
    wifiStartAgainView.setOnClickListener(null);
    wifiStartAgainView = null;
  }
}
