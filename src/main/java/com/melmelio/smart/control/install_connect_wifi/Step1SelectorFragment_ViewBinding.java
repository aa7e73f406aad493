/*
 * Binds Step1SelectorFragment's annotated fields to views found under a given root, and clears
 * them again. The constructor fills every field at once. unbind may be called once afterwards; a
 * second call throws.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class Step1SelectorFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields were filled. It is null after unbind, which is how a repeated unbind
   * is detected.
   */
  private Step1SelectorFragment target;

  @UiThread
  public Step1SelectorFragment_ViewBinding(Step1SelectorFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws IllegalStateException naming the quoted field when the id is
    // missing from the layout or the view is not of the given class. The layout and the fields
    // must therefore stay in step.
    target.selector_intro = Utils.findRequiredViewAsType(source, R.id.selector_intro, "field 'selector_intro'", TextView.class);
    target.connect_wifi_bulb = Utils.findRequiredViewAsType(source, R.id.connect_wifi_bulb, "field 'connect_wifi_bulb'", TextView.class);
    target.connect_wifi_plug = Utils.findRequiredViewAsType(source, R.id.connect_wifi_plug, "field 'connect_wifi_plug'", TextView.class);
    target.connect_shutter_switch_wifi = Utils.findRequiredViewAsType(source, R.id.connect_shutter_switch_wifi, "field 'connect_shutter_switch_wifi'", TextView.class);
    target.connect_light_switch_wifi = Utils.findRequiredViewAsType(source, R.id.connect_light_switch_wifi, "field 'connect_light_switch_wifi'", TextView.class);
    target.add_light_dio1_color_color = Utils.findRequiredViewAsType(source, R.id.add_light_dio1_color_color, "field 'add_light_dio1_color_color'", LinearLayout.class);
    target.bulb_layout = Utils.findRequiredViewAsType(source, R.id.bulb_layout, "field 'bulb_layout'", LinearLayout.class);
    target.add_plug_dio1 = Utils.findRequiredViewAsType(source, R.id.add_plug_dio1, "field 'add_plug_dio1'", LinearLayout.class);
    target.add_shutter_switch_dio1 = Utils.findRequiredViewAsType(source, R.id.add_shutter_switch_dio1, "field 'add_shutter_switch_dio1'", LinearLayout.class);
    target.add_light_switch_dio1 = Utils.findRequiredViewAsType(source, R.id.add_light_switch_dio1, "field 'add_light_switch_dio1'", LinearLayout.class);
    target.add_light_using_qr_code = Utils.findRequiredViewAsType(source, R.id.add_light_using_qr_code, "field 'add_light_using_qr_code'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Step1SelectorFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that the state check above fails on any later call.
    this.target = null;

    // Dropping the view references lets the old view hierarchy be collected while the fragment
    // itself lives on.
    target.selector_intro = null;
    target.connect_wifi_bulb = null;
    target.connect_wifi_plug = null;
    target.connect_shutter_switch_wifi = null;
    target.connect_light_switch_wifi = null;
    target.add_light_dio1_color_color = null;
    target.bulb_layout = null;
    target.add_plug_dio1 = null;
    target.add_shutter_switch_dio1 = null;
    target.add_light_switch_dio1 = null;
    target.add_light_using_qr_code = null;
  }
}
