/*
 * Binds four LoginActivity view fields to views found in a source view and clears them again on
 * unbind.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Without an explicit source, views are looked up in the activity window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Each lookup uses the view id and names the field in the error raised when the view is
    // missing or of another type.
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.password_edittext, "field 'passwordEditText'", EditText.class);
    target.showPasswordButton = Utils.findRequiredViewAsType(source, R.id.show_password_button, "field 'showPasswordButton'", ImageButton.class);
    target.why_account_link = Utils.findRequiredViewAsType(source, R.id.why_account_link, "field 'why_account_link'", TextView.class);
    target.debug_app_version = Utils.findRequiredViewAsType(source, R.id.debug_app_version, "field 'debug_app_version'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // Unbinding twice throws, since the target reference is dropped on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.passwordEditText = null;
    target.showPasswordButton = null;
    target.why_account_link = null;
    target.debug_app_version = null;
  }
}
