/*
 * Connects DeviceSettingsActivity to its views. The constructor looks up each required view by id
 * and stores it in the activity's fields. It also wires three debug buttons to the activity's
 * Zigbee mesh methods through debounced click listeners. unbind reverses this by nulling the
 * fields and detaching the listeners, and it may be called only once per binding.
 */
package com.melmelio.smart.control;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class DeviceSettingsActivity_ViewBinding implements Unbinder {
  private DeviceSettingsActivity target;

  private View createZigbeeMeshNetworkView;

  private View joinZigbeeMeshNetworkView;

  private View openZigbeeMeshNetworkView;

  /**
   * Searches the window's decor view, so the activity's content must already be set, or the
   * required lookups fail.
   */
  public DeviceSettingsActivity_ViewBinding(DeviceSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public DeviceSettingsActivity_ViewBinding(final DeviceSettingsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted text names the field in that error.
    target.mCover = Utils.findRequiredViewAsType(source, R.id.cover, "field 'mCover'", ImageView.class);
    target.fab_power_state = Utils.findRequiredViewAsType(source, R.id.fab_power_state, "field 'fab_power_state'", FloatingActionButton.class);
    target.connecting_spinner = Utils.findRequiredViewAsType(source, R.id.connecting_spinner, "field 'connecting_spinner'", ProgressBar.class);
    target.debug_device_id = Utils.findRequiredViewAsType(source, R.id.debug_device_id, "field 'debug_device_id'", TextView.class);
    target.debug_zigbee_mesh_layout = Utils.findRequiredViewAsType(source, R.id.debug_zigbee_mesh_layout, "field 'debug_zigbee_mesh_layout'", LinearLayout.class);
    // The clickable views are kept in fields so unbind can detach their listeners later.
    View view;
    view = Utils.findRequiredView(source, R.id.debug_create_zigbee_mesh_network, "field 'debug_create_zigbee_mesh_network' and method 'debugCreateZigbeeMeshNetwork'");
    target.debug_create_zigbee_mesh_network = Utils.castView(view, R.id.debug_create_zigbee_mesh_network, "field 'debug_create_zigbee_mesh_network'", Button.class);
    createZigbeeMeshNetworkView = view;
    // DebouncingOnClickListener drops clicks that arrive right after one it has handled, so a
    // quick double tap runs the action once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.debugCreateZigbeeMeshNetwork();
      }
    });
    view = Utils.findRequiredView(source, R.id.debug_join_zigbee_mesh_network, "field 'debug_join_zigbee_mesh_network' and method 'debugJoinZigbeeMeshNetwork'");
    target.debug_join_zigbee_mesh_network = Utils.castView(view, R.id.debug_join_zigbee_mesh_network, "field 'debug_join_zigbee_mesh_network'", Button.class);
    joinZigbeeMeshNetworkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.debugJoinZigbeeMeshNetwork();
      }
    });
    // This button has no activity field; only its click handler is bound.
    view = Utils.findRequiredView(source, R.id.debug_open_zigbee_mesh_network, "method 'debugOpenZigbeeMeshNetwork'");
    openZigbeeMeshNetworkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.debugOpenZigbeeMeshNetwork();
      }
    });
  }

  @Override
  public void unbind() {
    DeviceSettingsActivity target = this.target;
    // A second unbind fails here because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCover = null;
    target.fab_power_state = null;
    target.connecting_spinner = null;
    target.debug_device_id = null;
    target.debug_zigbee_mesh_layout = null;
    target.debug_create_zigbee_mesh_network = null;
    target.debug_join_zigbee_mesh_network = null;

    // Removing the listeners releases the anonymous classes that hold a reference to the activity.
    createZigbeeMeshNetworkView.setOnClickListener(null);
    createZigbeeMeshNetworkView = null;
    joinZigbeeMeshNetworkView.setOnClickListener(null);
    joinZigbeeMeshNetworkView = null;
    openZigbeeMeshNetworkView.setOnClickListener(null);
    openZigbeeMeshNetworkView = null;
  }
}
