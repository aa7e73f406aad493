/*
 * Binds WifiDiscoveryActivity's root_layout and fragment_container; note that fragment_container
 * is looked up by the tutorial_view_pager id. unbind nulls both fields and throws if it is called
 * twice.
 */
package com.melmelio.smart.control.install_connect_wifi;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class WifiDiscoveryActivity_ViewBinding implements Unbinder {
  private WifiDiscoveryActivity target;

  public WifiDiscoveryActivity_ViewBinding(WifiDiscoveryActivity target) {
    // Uses the window's decor view as the source, so the whole activity view hierarchy is
    // searched.
    this(target, target.getWindow().getDecorView());
  }

  public WifiDiscoveryActivity_ViewBinding(WifiDiscoveryActivity target, View source) {
    this.target = target;

    target.root_layout = Utils.findRequiredViewAsType(source, R.id.root_layout, "field 'root_layout'", FrameLayout.class);
    target.fragment_container = Utils.findRequiredViewAsType(source, R.id.tutorial_view_pager, "field 'fragment_container'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    WifiDiscoveryActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.root_layout = null;
    target.fragment_container = null;
  }
}
