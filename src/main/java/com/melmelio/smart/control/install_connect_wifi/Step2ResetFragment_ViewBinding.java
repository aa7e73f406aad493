/*
 * Binds Step2ResetFragment's view fields, wires its two click handlers, and undoes both in unbind.
 * The clickable views are also kept here so their listeners can be removed later. unbind may run
 * only once.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class Step2ResetFragment_ViewBinding implements Unbinder {
  private Step2ResetFragment target;

  /**
   * Kept separately because unbind clears target's fields first, yet the listeners still have to
   * be detached from these views.
   */
  private View seeHelpView;
  private View confirmResetStateLinkView;

  @UiThread
  public Step2ResetFragment_ViewBinding(final Step2ResetFragment target, View source) {
    this.target = target;

    target.wifi_discovery_reset_intro = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_reset_intro, "field 'wifi_discovery_reset_intro'", TextView.class);
    View view;
    // One lookup serves both the field and the listener; castView then checks that the view is a
    // TextView.
    view = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
    target.see_help = Utils.castView(view, R.id.see_help, "field 'see_help'", TextView.class);
    seeHelpView = view;
    // DebouncingOnClickListener ignores clicks that arrive before the main thread has handled the
    // previous one, so a fast double tap calls seeHelp once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.seeHelp();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirm_reset_state_link, "field 'confirm_reset_state_link' and method 'moveToBlinkingStateFragment'");
    target.confirm_reset_state_link = Utils.castView(view, R.id.confirm_reset_state_link, "field 'confirm_reset_state_link'", TextView.class);
    confirmResetStateLinkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.moveToBlinkingStateFragment();
      }
    });
    target.reset_device_image = Utils.findRequiredViewAsType(source, R.id.reset_device_image, "field 'reset_device_image'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Step2ResetFragment target = this.target;
    // A second unbind throws, because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.wifi_discovery_reset_intro = null;
    target.see_help = null;
    target.confirm_reset_state_link = null;
    target.reset_device_image = null;

    // Detaching the listeners removes the old views' references back to the fragment.
    seeHelpView.setOnClickListener(null);
    seeHelpView = null;
    confirmResetStateLinkView.setOnClickListener(null);
    confirmResetStateLinkView = null;
  }
}
