/*
 * Connects Step2ResetHelpFragment's view fields to a root view and sends see-help and
 * confirm-button clicks to seeHelp and moveToBlinkingStateFragment. unbind reverses all of it. The
 * fragment calls unbind from onDestroyView through the Unbinder that ButterKnife.bind returns.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class Step2ResetHelpFragment_ViewBinding implements Unbinder {
  private Step2ResetHelpFragment target;

  /**
   * Held so unbind can detach the listeners after the target's fields are cleared.
   */
  private View seeHelpView;
  private View confirmResetStateButtonView;

  @UiThread
  public Step2ResetHelpFragment_ViewBinding(final Step2ResetHelpFragment target, View source) {
    this.target = target;

    target.wifi_discovery_reset_help_intro = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_reset_help_intro, "field 'wifi_discovery_reset_help_intro'", TextView.class);
    target.wifi_discovery_reset_step1 = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_reset_step1, "field 'wifi_discovery_reset_step1'", TextView.class);
    View view;
    // Looked up once and used for both the field and the click listener; castView fails if the
    // view is not a TextView.
    view = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
    target.see_help = Utils.castView(view, R.id.see_help, "field 'see_help'", TextView.class);
    seeHelpView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.seeHelp();
      }
    });
    // The checkbox gets no listener here; the fragment installs its own change listener after
    // binding.
    target.confirm_reset_state_checkbox = Utils.findRequiredViewAsType(source, R.id.confirm_reset_state_checkbox, "field 'confirm_reset_state_checkbox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.confirm_reset_state_button, "field 'confirm_reset_state_button' and method 'moveToBlinkingStateFragment'");
    target.confirm_reset_state_button = Utils.castView(view, R.id.confirm_reset_state_button, "field 'confirm_reset_state_button'", Button.class);
    confirmResetStateButtonView = view;
    // Debounced: a second tap before the first click is handled does not call
    // moveToBlinkingStateFragment again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveToBlinkingStateFragment();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Step2ResetHelpFragment target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wifi_discovery_reset_help_intro = null;
    target.wifi_discovery_reset_step1 = null;
    target.see_help = null;
    target.confirm_reset_state_checkbox = null;
    target.confirm_reset_state_button = null;

    // Removes the listeners that point back at the fragment, then drops the views.
    seeHelpView.setOnClickListener(null);
    seeHelpView = null;
    confirmResetStateButtonView.setOnClickListener(null);
    confirmResetStateButtonView = null;
  }
}
