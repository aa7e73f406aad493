/*
 * Connects Step3BlinkingFragment's annotated fields and click methods to the views of its inflated
 * layout. The constructor looks up each view by id, casts it to the field's type and stores it on
 * the fragment. For the two clickable views it also keeps its own reference and installs a click
 * listener that calls seeHelp or continueDiscovery. unbind undoes this exactly once: it clears the
 * fragment fields, detaches the listeners and drops its references, and a second call throws
 * IllegalStateException.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class Step3BlinkingFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value marks the binding as already released.
   */
  private Step3BlinkingFragment target;

  /**
   * Holds the see_help view so unbind can detach its listener after the fragment's field has been
   * nulled.
   */
  private View view7f0902a4;

  /**
   * Same for the confirm_blinking view.
   */
  private View view7f0900c2;

  @UiThread
  public Step3BlinkingFragment_ViewBinding(final Step3BlinkingFragment target, View source) {
    this.target = target;

    View view;
    // Throws IllegalStateException if the id is missing from the layout or the view has another
    // type; the quoted text names the field in that message.
    target.wifi_discovery_blinking_help = Utils.findRequiredViewAsType(source, R.id.wifi_discovery_blinking_help, "field 'wifi_discovery_blinking_help'", TextView.class);
    // One lookup serves both the field and the click handler, which is why the description names
    // the field and the method.
    view = Utils.findRequiredView(source, R.id.see_help, "field 'see_help' and method 'seeHelp'");
    target.see_help = Utils.castView(view, R.id.see_help, "field 'see_help'", TextView.class);
    view7f0902a4 = view;
    // The debouncing listener drops repeat clicks that arrive in quick succession, so seeHelp does
    // not open twice from a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.seeHelp();
      }
    });
    target.step_2_fast_blink_image = Utils.findRequiredViewAsType(source, R.id.step_2_fast_blink_image, "field 'step_2_fast_blink_image'", ImageView.class);
    target.step_4_slow_blink_image = Utils.findRequiredViewAsType(source, R.id.step_4_slow_blink_image, "field 'step_4_slow_blink_image'", ImageView.class);
    target.confirm_slow_blinking_checkbox = Utils.findRequiredViewAsType(source, R.id.confirm_slow_blinking_checkbox, "field 'confirm_slow_blinking_checkbox'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.confirm_blinking, "field 'confirm_blinking' and method 'continueDiscovery'");
    target.confirm_blinking = Utils.castView(view, R.id.confirm_blinking, "field 'confirm_blinking'", Button.class);
    view7f0900c2 = view;
    // Routes confirm clicks to continueDiscovery, which the fragment only makes reachable while
    // its button is enabled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueDiscovery();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Step3BlinkingFragment target = this.target;
    // Guards against a second unbind, which would otherwise act on fields the first call already
    // cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the fragment drop its view references once its view is destroyed.
    target.wifi_discovery_blinking_help = null;
    target.see_help = null;
    target.step_2_fast_blink_image = null;
    target.step_4_slow_blink_image = null;
    target.confirm_slow_blinking_checkbox = null;
    target.confirm_blinking = null;

    // Detaching the listeners stops the views from calling back into the fragment after it has
    // been released.
    view7f0902a4.setOnClickListener(null);
    view7f0902a4 = null;
    view7f0900c2.setOnClickListener(null);
    view7f0900c2 = null;
  }
}
