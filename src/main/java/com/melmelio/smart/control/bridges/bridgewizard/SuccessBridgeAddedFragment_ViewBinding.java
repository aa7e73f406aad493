/*
 * Binds the congratulations_text field of a SuccessBridgeAddedFragment to the TextView with that
 * id in the given view, and clears the field again on unbind.
 */
package com.melmelio.smart.control.bridges.bridgewizard;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class SuccessBridgeAddedFragment_ViewBinding implements Unbinder {
  private SuccessBridgeAddedFragment target;

  public SuccessBridgeAddedFragment_ViewBinding(SuccessBridgeAddedFragment target, View source) {
    this.target = target;

    // Throws if the id is missing or the view is not a TextView, naming the quoted field in the
    // error.
    target.congratulations_text = Utils.findRequiredViewAsType(source, R.id.congratulations_text, "field 'congratulations_text'", TextView.class);
  }

  @Override
  public void unbind() {
    SuccessBridgeAddedFragment target = this.target;
    // The first unbind nulls target, so any later unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.congratulations_text = null;
  }
}
