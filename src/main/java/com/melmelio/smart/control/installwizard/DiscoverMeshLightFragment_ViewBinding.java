/*
 * Assigns the discovery fragment's two TextViews and its ProgressBar from an inflated view and
 * clears them on unbind. Unbind succeeds once and throws on any later call.
 */
package com.melmelio.smart.control.installwizard;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melmelio.smart.control.R;

public class DiscoverMeshLightFragment_ViewBinding implements Unbinder {
  private DiscoverMeshLightFragment target;

  @UiThread
  public DiscoverMeshLightFragment_ViewBinding(DiscoverMeshLightFragment target, View source) {
    this.target = target;

    // Throws if a view id is missing or the view has another type, so a layout without these views
    // cannot be bound.
    target.no_device_found = Utils.findRequiredViewAsType(source, R.id.no_device_found, "field 'no_device_found'", TextView.class);
    target.next_step_info = Utils.findRequiredViewAsType(source, R.id.next_step_info, "field 'next_step_info'", TextView.class);
    target.progress_spinner = Utils.findRequiredViewAsType(source, R.id.progress_spinner, "field 'progress_spinner'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DiscoverMeshLightFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling the target before clearing the fields makes a repeated call hit the check above.
    this.target = null;

    target.no_device_found = null;
    target.next_step_info = null;
    target.progress_spinner = null;
  }
}
