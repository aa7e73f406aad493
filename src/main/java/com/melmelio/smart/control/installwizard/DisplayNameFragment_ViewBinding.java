/*
 * Binds the display-name fragment's EditText field to the view with id display_name_text_view and
 * sets it back to null on unbind, which throws if called a second time.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DisplayNameFragment_ViewBinding implements Unbinder {
  private DisplayNameFragment target;

  @UiThread
  public DisplayNameFragment_ViewBinding(DisplayNameFragment target, View source) {
    this.target = target;

    // Throws if the view is missing or is not an EditText.
    target.mDisplayName = Utils.findRequiredViewAsType(source, R.id.display_name_text_view, "field 'mDisplayName'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DisplayNameFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDisplayName = null;
  }
}
