/*
 * Fills four view fields of a NewDeviceFoundFragment from a view tree and later clears them. The
 * constructor looks up each field by id and expected type, and unbind nulls them again; unbind may
 * run only once per binding.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

/**
 * Binds the title, the user message, the never-ask-again box and the debug id on the target. A
 * missing view makes the binding throw.
 */
public class NewDeviceFoundFragment_ViewBinding implements Unbinder {
  private NewDeviceFoundFragment target;

  public NewDeviceFoundFragment_ViewBinding(NewDeviceFoundFragment target, View source) {
    this.target = target;

    // A view of the wrong type also throws; the quoted name labels the field in the exception
    // message.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    target.user_info_message = Utils.findRequiredViewAsType(source, R.id.user_info_message, "field 'user_info_message'", TextView.class);
    target.check_box_never_ask_again = Utils.findRequiredViewAsType(source, R.id.check_box_never_ask_again, "field 'check_box_never_ask_again'", CheckBox.class);
    target.debugDeviceIdTextView = Utils.findRequiredViewAsType(source, R.id.debug_device_id, "field 'debugDeviceIdTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    NewDeviceFoundFragment target = this.target;
    // A second unbind finds the target already null and throws, so each binding can be unbound
    // only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding stops holding the fragment even though the fields
    // are nulled afterwards.
    this.target = null;

    target.mTitle = null;
    target.user_info_message = null;
    target.check_box_never_ask_again = null;
    target.debugDeviceIdTextView = null;
  }
}
